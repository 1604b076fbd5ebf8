package ru.garlanex.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

/** What Android's SMS stack reports back for one part, delivered as Android delivers it. */
final class Radio {
    /** Each part's sent callback: an ordered broadcast carrying the result code. */
    static void sent(Context context, List<PendingIntent> callbacks, int resultCode) {
        for (PendingIntent callback : callbacks) {
            context.sendOrderedBroadcast(shadowOf(callback).getSavedIntent(), null, null, null,
                    resultCode, null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each part's delivery report: the callback filled in with a 3GPP status-report PDU. */
    static void delivered(Context context, List<PendingIntent> callbacks, int status)
            throws Exception {
        byte[] pdu = {0x00, 0x06, 0x2A, 0x0B, (byte) 0x91, (byte) 0x97, (byte) 0x99, 0x21, 0x43,
                0x65, (byte) 0xF7, 0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x21, 0x52, 0x10, 0x51,
                0x21, 0x43, 0x66, 0x21, (byte) status};
        for (PendingIntent callback : callbacks) report(context, callback, pdu, "3gpp");
    }

    static void report(Context context, PendingIntent callback, byte[] pdu, String format)
            throws Exception {
        callback.send(context, 0, new Intent().putExtra("pdu", pdu).putExtra("format", format));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
