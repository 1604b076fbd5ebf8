/*
 * Keeps one JSON record per SMS attempt in the "sms-outbox" preferences, keyed by the attempt id.
 * start creates the record, each per-part callback goes through outcome, and outcome combines the
 * callbacks into one state. Whenever that state differs from the last state the server accepted
 * ("reported"), outcome schedules a persisted job that calls flush. flush sends every pending
 * record and marks it reported. The writing methods are synchronized, so callbacks in the same
 * process cannot overwrite each other's read-modify-write.
 */
package ru.garlanex.operator;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Durable record of SMS attempts and of which states were reported to the server. */
final class SmsOutbox {
    /**
     * Seven days in milliseconds (604,800,000); older records are dropped by start and skipped by
     * pending.
     */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    /**
     * Fixed id so schedule can find a job that is already queued instead of adding another.
     */
    private static final int JOB_ID = 1674;

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sms-outbox", Context.MODE_PRIVATE);
    }

    /**
     * Missing and unparsable text both come back as null, so callers treat a corrupt record as
     * absent.
     */
    private static JSONObject read(String text) {
        try { return text == null ? null : new JSONObject(text); }
        catch (JSONException ignored) { return null; }
    }

    /**
     * Drops expired or unreadable records in the same edit that adds the new one. The new record
     * starts with state equal to reported, so it is not pending until a callback changes its
     * state.
     */
    static synchronized void start(Context context, String attempt, String endpoint,
                                   String phone, int parts) throws Exception {
        SharedPreferences prefs = preferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
            JSONObject old = read((String) item.getValue());
            if (old == null || System.currentTimeMillis() - old.optLong("created") > MAX_AGE) {
                editor.remove(item.getKey());
            }
        }
        String value = new JSONObject()
                .put("attempt", attempt)
                .put("endpoint", endpoint)
                .put("phone", phone)
                .put("parts", parts)
                .put("created", System.currentTimeMillis())
                .put("state", "sending")
                .put("reported", "sending")
                .toString();
        // commit writes synchronously; if it fails, the exception tells the caller the attempt was
        // never recorded.
        if (!editor.putString(attempt, value).commit()) {
            throw new IOException("Не удалось сохранить отправку на устройстве.");
        }
    }

    /**
     * Part indexes outside 0..parts-1, unknown attempts and unknown kinds are ignored, so stray or
     * late broadcasts change nothing.
     */
    static synchronized void outcome(Context context, String attempt, int part, String kind) {
        SharedPreferences prefs = preferences(context);
        JSONObject value = read(prefs.getString(attempt, null));
        if (value == null || part < 0 || part >= value.optInt("parts")) return;
        // With parts = 3, all = 0b111 = 7, and part 1 gives mask = 2.
        int mask = 1 << part;
        int all = (1 << value.optInt("parts")) - 1;
        try {
            switch (kind) {
                case "sent" -> value.put("sent", value.optInt("sent") | mask);
                case "delivered" -> value.put("delivered", value.optInt("delivered") | mask);
                case "failed" -> value.put("sendFailed", true);
                case "undelivered" -> value.put("deliveryFailed", true);
                default -> { return; }
            }
            String state;
            int delivered = value.optInt("delivered");
            // Order of precedence: full delivery beats any failure, then a send failure, then
            // every part at least sent. Example with parts = 2: delivered = 1 and sent = 2 give 1
            // | 2 = 3 = all, so the state is "sent", or "undelivered" if any part reported a
            // delivery failure.
            if (delivered == all) state = "delivered";
            else if (value.optBoolean("sendFailed")) state = "failed";
            else if ((delivered | value.optInt("sent")) == all) {
                state = value.optBoolean("deliveryFailed") ? "undelivered" : "sent";
            } else state = "sending";
            value.put("state", state);
            // A job is scheduled only after the write succeeded and only when there is something
            // new to report. A repeated callback for a state the server already has schedules
            // nothing.
            if (prefs.edit().putString(attempt, value.toString()).commit()
                    && !state.equals(value.optString("reported"))) schedule(context);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Returns null both for an unknown attempt and for one still sending.
     */
    static String localState(Context context, String attempt) {
        JSONObject value = read(preferences(context).getString(attempt, null));
        if (value == null) return null;
        String state = value.optString("state");
        return "sending".equals(state) ? null : state;
    }

    /**
     * Marks the state reported only if the record still holds that same state. If a newer callback
     * changed the state during the upload, the record stays pending and the newer state is sent on
     * a later run.
     */
    static synchronized void reportSucceeded(Context context, String attempt, String state)
            throws JSONException {
        SharedPreferences prefs = preferences(context);
        JSONObject value = read(prefs.getString(attempt, null));
        if (value == null || !state.equals(value.optString("state"))) return;
        value.put("reported", state);
        prefs.edit().putString(attempt, value.toString()).apply();
    }

    /**
     * Returns the parsed records themselves, which flush reads for attempt, endpoint, phone and
     * state.
     */
    static List<JSONObject> pending(Context context) {
        List<JSONObject> result = new ArrayList<>();
        for (Object raw : preferences(context).getAll().values()) {
            JSONObject value = read((String) raw);
            if (value != null && System.currentTimeMillis() - value.optLong("created") <= MAX_AGE
                    && !value.optString("state").equals(value.optString("reported")))
                result.add(value);
        }
        return result;
    }

    /**
     * Returns true only when every pending record was accepted or permanently rejected. An
     * interrupt stops at once with false, leaving the remaining records pending. Credentials come
     * from per-endpoint preferences named "device-" plus the URI-encoded endpoint.
     */
    static boolean flush(Context context) {
        boolean retry = false;
        for (JSONObject item : pending(context)) {
            if (Thread.currentThread().isInterrupted()) return false;
            String attempt = item.optString("attempt");
            String state = item.optString("state");
            try {
                Installation installation = Installation.load(context.getSharedPreferences(
                        "device-" + Uri.encode(item.optString("endpoint")),
                        Context.MODE_PRIVATE));
                new ContactApi(item.optString("endpoint"), installation.bearer)
                        .reportSms(item.optString("phone"), attempt, state);
                reportSucceeded(context, attempt, state);
            } catch (ContactApi.ApiException e) {
                // The server will never accept this report, so stop retrying it.
                if (e.status == 401 || e.status == 403 || e.status == 404) {
                    try {
                        reportSucceeded(context, attempt, state);
                    } catch (JSONException failed) {
                        retry = true;
                    }
                } else {
                    retry = true;
                }
            } catch (Exception e) {
                retry = true;
            }
        }
        return !retry;
    }

    /**
     * Returns early while a job is still queued, so a burst of callbacks does not reset its
     * backoff. The job waits for any network, survives reboots and backs off exponentially from 30
     * seconds.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, SmsReportJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        scheduler.schedule(job);
    }

    private SmsOutbox() {}
}
