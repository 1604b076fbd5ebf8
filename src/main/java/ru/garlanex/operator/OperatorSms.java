/*
 * Hands a prepared SMS to Android from the default SMS SIM. Each part gets its own sent and
 * delivery callbacks addressed to SmsStatusReceiver, and the attempt is recorded in SmsOutbox
 * before Android gets the message.
 */
package ru.garlanex.operator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.io.IOException;
import java.util.ArrayList;

/** Sending side of the SMS attempts that SmsOutbox tracks. */
final class OperatorSms {
    /**
     * Throws before any server call when the phone has no SIM chosen for SMS, so no attempt is
     * created that could never be sent.
     */
    static SmsManager manager(Context context) throws IOException {
        int subscription = SubscriptionManager.getDefaultSmsSubscriptionId();
        if (subscription == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            throw new IOException("На телефоне нет SIM-карты для отправки СМС.");
        }
        return SmsManager.getSmsManagerForSubscriptionId(subscription);
    }

    static void send(Context context, SmsManager manager, String attempt, String endpoint,
                     String phone, String text) throws Exception {
        ArrayList<String> parts = manager.divideMessage(text);
        SmsOutbox.start(context, attempt, endpoint, phone, parts.size());
        ArrayList<PendingIntent> sent = new ArrayList<>();
        ArrayList<PendingIntent> delivered = new ArrayList<>();
        for (int part = 0; part < parts.size(); part++) {
            sent.add(report(context, SmsStatusReceiver.SENT, attempt, part));
            delivered.add(report(context, SmsStatusReceiver.DELIVERY, attempt, part));
        }
        manager.sendMultipartTextMessage(phone, null, parts, sent, delivered);
    }

    /**
     * Extras do not make PendingIntents distinct, so the request code differs per attempt and
     * part. FLAG_MUTABLE lets Android add "pdu" and "format" to the delivery report.
     */
    private static PendingIntent report(Context context, String action, String attempt, int part) {
        Intent intent = new Intent(action)
                .setClass(context, SmsStatusReceiver.class)
                .putExtra("attempt", attempt)
                .putExtra("part", part);
        return PendingIntent.getBroadcast(context, (attempt + "/" + part).hashCode(), intent,
                PendingIntent.FLAG_MUTABLE);
    }

    private OperatorSms() {}
}
