/*
 * Turns per-part SMS broadcasts into SmsOutbox.outcome calls. The send callback's result code
 * chooses sent or failed, and a delivery status report chooses delivered or undelivered.
 */
package ru.garlanex.operator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

/** Receives Android's send and delivery callbacks for every SMS part. */
public final class SmsStatusReceiver extends BroadcastReceiver {
    static final String SENT = "ru.garlanex.operator.SMS_SENT";
    static final String DELIVERY = "ru.garlanex.operator.SMS_DELIVERY";

    @Override public void onReceive(Context context, Intent intent) {
        String attempt = intent.getStringExtra("attempt");
        int part = intent.getIntExtra("part", -1);
        // Both extras must be present; the default of -1 for a missing part drops the broadcast.
        if (attempt == null || part < 0) return;
        if (SENT.equals(intent.getAction())) {
            SmsOutbox.outcome(context, attempt, part,
                    getResultCode() == Activity.RESULT_OK ? "sent" : "failed");
        } else if (DELIVERY.equals(intent.getAction())) {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            String format = intent.getStringExtra("format");
            if (pdu == null || format == null) return;
            SmsMessage message = SmsMessage.createFromPdu(pdu, format);
            // Only status reports count; anything else leaves the part unchanged.
            if (message == null || !message.isStatusReportMessage()) return;
            int status = message.getStatus();
            // A 3gpp2 status keeps its error class in bits 25-24 beside the message status, so a
            // delivered one is not zero; error class 0 means no error.
            if (status == Sms.STATUS_COMPLETE
                    || ("3gpp2".equals(format) && (status >>> 24 & 3) == 0)) {
                SmsOutbox.outcome(context, attempt, part, "delivered");
            } else if (("3gpp".equals(format) && status >= 64 && status <= 127)
                    || ("3gpp2".equals(format) && (status >>> 24 & 3) == 3)) {
                SmsOutbox.outcome(context, attempt, part, "undelivered");
            }
        }
    }
}
