/*
 * Client of the company's server. Every call is one JSON request with the installation's bearer
 * token; an answer other than 200 becomes an ApiException that carries the HTTP status and the
 * server's own message, which the screen shows as it is.
 */
package ru.garlanex.operator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The operator API of one server, called with one device's token. */
final class ContactApi {
    /** An error answer: status is the HTTP status, the message is the server's text. */
    static final class ApiException extends IOException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One SMS attempt as the server knows it; startedAt is in milliseconds. */
    static final class SmsStatus {
        final String attempt;
        final String state;
        final long startedAt;

        SmsStatus(String attempt, String state, long startedAt) {
            this.attempt = attempt;
            this.state = state;
            this.startedAt = startedAt;
        }
    }

    /**
     * Everything the server knows about the phone book's numbers. The sets and maps are mutable,
     * because the screen adds its own uploads and sends to them; sms and invites are null when
     * the server sent none.
     */
    static final class Statuses {
        Set<String> imported;
        Set<String> blocked;
        Map<String, SmsStatus> sms;
        Map<String, Map<InviteChannel, SmsStatus>> invites;
    }

    private final String server;
    private final String bearer;

    ContactApi(String server, String bearer) {
        this.server = server;
        this.bearer = bearer;
    }

    /** Returns whether an admin has activated this device; the first call creates it. */
    boolean register(String deviceName) throws IOException, JSONException {
        return request("POST", "/api/operator/devices/register",
                new JSONObject().put("name", deviceName)).getBoolean("active");
    }

    Statuses synced() throws IOException, JSONException {
        JSONObject answer = request("GET", "/api/operator/statuses", null);
        Statuses result = new Statuses();
        result.imported = strings(answer.optJSONArray("imported"));
        result.blocked = strings(answer.optJSONArray("blocked"));
        JSONObject sms = answer.optJSONObject("sms");
        if (sms != null) {
            result.sms = new HashMap<>();
            for (Iterator<String> phones = sms.keys(); phones.hasNext(); ) {
                String phone = phones.next();
                result.sms.put(phone, status(sms.getJSONObject(phone)));
            }
        }
        JSONObject invites = answer.optJSONObject("invites");
        if (invites != null) {
            result.invites = new HashMap<>();
            for (Iterator<String> phones = invites.keys(); phones.hasNext(); ) {
                String phone = phones.next();
                JSONObject channels = invites.getJSONObject(phone);
                Map<InviteChannel, SmsStatus> known = new EnumMap<>(InviteChannel.class);
                // Keys of channels this version does not know are skipped.
                for (InviteChannel channel : InviteChannel.values()) {
                    JSONObject item = channels.optJSONObject(channel.key());
                    if (item != null) known.put(channel, status(item));
                }
                result.invites.put(phone, known);
            }
        }
        return result;
    }

    /** The answer's "created" is false when any of the contact's phones was uploaded before. */
    JSONObject exportContact(DeviceContacts.Contact contact) throws IOException, JSONException {
        return request("POST", "/api/operator/contacts", new JSONObject()
                .put("lookup", contact.lookup)
                .put("name", contact.name)
                .put("firstName", contact.firstName)
                .put("lastName", contact.lastName)
                .put("company", contact.company)
                .put("address", contact.address)
                .put("phones", new JSONArray(contact.phones)));
    }

    /** Creates a login attempt; the answer holds "attempt" and "password". */
    JSONObject prepareSms(String phone) throws IOException, JSONException {
        return request("POST", "/api/operator/sms/login", new JSONObject().put("phone", phone));
    }

    /** Creates an invitation attempt; the answer holds "attempt" and the SMS "text". */
    JSONObject prepareInviteSms(String phone, InviteChannel channel)
            throws IOException, JSONException {
        return request("POST", "/api/operator/sms/invite", new JSONObject()
                .put("phone", phone)
                .put("channel", channel.key()));
    }

    void reportSms(String phone, String attempt, String state) throws IOException, JSONException {
        request("POST", "/api/operator/sms/report", new JSONObject()
                .put("phone", phone)
                .put("attempt", attempt)
                .put("state", state));
    }

    /**
     * Turns what the user typed into "scheme://host[:port]": https when no scheme is given, http
     * and https only, the host in its ASCII (punycode) form, any path dropped. For example,
     * " пример.рф/api/ " gives "https://xn--e1afmkfd.xn--p1ai".
     */
    static String baseUrl(String address) {
        String text = address.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Укажите адрес сервера.");
        int separator = text.indexOf("://");
        String scheme = separator < 0 ? "https" : text.substring(0, separator).toLowerCase(Locale.ROOT);
        String authority = text.substring(separator < 0 ? 0 : separator + 3).split("[/?#]", 2)[0];
        int colon = authority.lastIndexOf(':');
        String port = colon < 0 || authority.endsWith("]") ? "" : authority.substring(colon);
        String host = authority.substring(0, authority.length() - port.length());
        try {
            String ascii = IDN.toASCII(host).toLowerCase(Locale.ROOT);
            URI uri = new URI(scheme + "://" + ascii + port);
            if ((scheme.equals("http") || scheme.equals("https")) && ascii.equals(uri.getHost())
                    && (port.isEmpty() || uri.getPort() >= 0)) {
                return scheme + "://" + ascii + port;
            }
        } catch (IllegalArgumentException | URISyntaxException unusable) {
            // Reported below with the same message as any other unusable address.
        }
        throw new IllegalArgumentException("Неверный адрес сервера: " + text);
    }

    private static Set<String> strings(JSONArray values) {
        Set<String> result = new HashSet<>();
        for (int index = 0; values != null && index < values.length(); index++) {
            result.add(values.optString(index));
        }
        return result;
    }

    private static SmsStatus status(JSONObject item) {
        return new SmsStatus(item.optString("attempt"), item.optString("state"),
                item.optLong("startedAt"));
    }

    /**
     * Sends one request and returns the answer's JSON object. Connecting may take 15 s and
     * reading 30 s.
     */
    private JSONObject request(String method, String path, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code == 200) return new JSONObject(text(connection.getInputStream()));
            String message = "";
            try {
                JSONObject error = new JSONObject(text(connection.getErrorStream()))
                        .optJSONObject("error");
                if (error != null) message = error.optString("message");
            } catch (JSONException unreadable) {
                // An error page that is not JSON gets the generic message below.
            }
            throw new ApiException(code, message.isEmpty()
                    ? "Сервер ответил ошибкой " + code + "." : message);
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the whole stream as UTF-8; a missing stream reads as "". */
    private static String text(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
