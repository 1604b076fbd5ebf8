/*
 * Checks the rules behind the app's jobs with Robolectric: SmsOutbox merging per-part outcomes and
 * flushing against a Stub server, OperatorSms decoding send results and 3GPP and CDMA status
 * reports fed through Radio, ContactApi.baseUrl normalising addresses, DeviceContacts reading rows
 * from Phonebook, and Installation identity per preferences file. The SMS tests share the attempt
 * id "attempt" and read its merged result through state().
 */
package ru.garlanex.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

/** The rules the jobs rest on: SMS outcomes and reports, addresses, the phone book, identity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String PHONE = "+79001112233";
    private final Application app = RuntimeEnvironment.getApplication();

    private String state() {
        return SmsOutbox.localState(app, "attempt");
    }

    /**
     * With two parts started, the merged state stays null until both have reported; then sent plus
     * delivered gives sent, a later undelivered or failed for part 0 takes over, and a later
     * delivered replaces part 0's failure.
     */
    @Test public void outcomeCombinesPartsByPrecedence() throws Exception {
        SmsOutbox.start(app, "attempt", "http://127.0.0.1:1", PHONE, 2);
        SmsOutbox.outcome(app, "attempt", 0, "sent");
        assertNull(state());
        SmsOutbox.outcome(app, "attempt", 1, "delivered");
        assertEquals("sent", state());
        SmsOutbox.outcome(app, "attempt", 0, "undelivered");
        assertEquals("undelivered", state());
        SmsOutbox.outcome(app, "attempt", 0, "failed");
        assertEquals("failed", state());
        SmsOutbox.outcome(app, "attempt", 0, "delivered");
        assertEquals("delivered", state());
        // A part index beyond the two started and the unknown word "lost" leave delivered in
        // place.
        SmsOutbox.outcome(app, "attempt", 2, "failed");
        SmsOutbox.outcome(app, "attempt", 1, "lost");
        assertEquals("delivered", state());
    }

    /** One sent attempt in an empty outbox, then a flush; true when the report ended. */
    private boolean flushed(String endpoint, String phone) throws Exception {
        // Clearing the outbox preferences first leaves this attempt as the only pending report, so
        // flush's result and an empty pending list must agree.
        SmsOutbox.preferences(app).edit().clear().commit();
        SmsOutbox.start(app, "attempt", endpoint, phone, 1);
        SmsOutbox.outcome(app, "attempt", 0, "sent");
        boolean ended = SmsOutbox.flush(app);
        assertEquals(ended, SmsOutbox.pending(app).isEmpty());
        return ended;
    }

    @Test public void flushEndsRefusedReportsAndKeepsTheRest() throws Exception {
        Stub down = new Stub();
        // Closed at once, so its address has no server behind it and the report stays pending.
        down.close();
        assertFalse(flushed(down.url, PHONE));
        try (Stub stub = new Stub()) {
            assertTrue(flushed(stub.url, PHONE));
            // Registers, and then activates, with the identity stored under the preferences named
            // for this server's encoded URL, so the same report is flushed in each account state;
            // only the empty phone number keeps it pending.
            Installation device = Installation.load(
                    app.getSharedPreferences("device-" + Uri.encode(stub.url), 0));
            new ContactApi(stub.url, device.bearer).register("test");
            assertTrue(flushed(stub.url, PHONE));
            stub.activate();
            assertTrue(flushed(stub.url, PHONE));
            assertFalse(flushed(stub.url, ""));
        }
    }

    /** A CDMA delivery acknowledgement whose message status has this error class. */
    private static byte[] cdmaReport(int errorClass) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pdu = new DataOutputStream(bytes);
        pdu.writeInt(0);
        pdu.writeInt(4098);
        pdu.writeInt(0);
        pdu.write(new byte[] {0, 0, 0, 0, 1, 1});
        pdu.writeInt(0);
        pdu.write(new byte[] {0, 0, 0});
        // The error class lands in the top two bits of the last byte: 3 gives 0xC1, 2 gives 0x81.
        byte[] bearer = {0x00, 0x03, 0x40, 0x00, 0x10, 0x14, 0x01, (byte) (errorClass << 6 | 1)};
        pdu.writeInt(bearer.length);
        pdu.write(bearer);
        return bytes.toByteArray();
    }

    @Test public void receiverDecodesSendResultsAndStatusReports() throws Exception {
        SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(1);
        // Each case holds the send result code, report format, status byte or CDMA error class,
        // and expected state; a generic send failure yields failed even though a status report
        // follows.
        Object[][] cases = {
                {Activity.RESULT_OK, "3gpp", 0x00, "delivered"},
                {Activity.RESULT_OK, "3gpp", 0x40, "undelivered"},
                {Activity.RESULT_OK, "3gpp", 0x20, "sent"},
                {Activity.RESULT_OK, "3gpp2", 3, "undelivered"},
                {Activity.RESULT_OK, "3gpp2", 2, "sent"},
                {SmsManager.RESULT_ERROR_GENERIC_FAILURE, "3gpp", 0x40, "failed"}};
        for (Object[] item : cases) {
            OperatorSms.send(app, manager, "attempt", "http://127.0.0.1:1", PHONE, "Тест");
            TextMultipartParams sms = shadowOf(manager).getLastSentMultipartTextMessageParams();
            Radio.sent(app, sms.getSentIntents(), (int) item[0]);
            int status = (int) item[2];
            if (item[1].equals("3gpp")) {
                Radio.delivered(app, sms.getDeliveryIntents(), status);
            } else {
                // The CDMA report goes only to the first part's callback, in the format 3gpp2.
                Radio.report(app, sms.getDeliveryIntents().get(0), cdmaReport(status), "3gpp2");
            }
            // The case itself is the assertion message, so a failure names the row that broke.
            assertEquals(List.of(item).toString(), item[3], state());
        }
    }

    @Test public void baseUrlKeepsSchemeHostAndPortOnly() {
        // No scheme gives https, the host is trimmed and lowercased, and the path and trailing
        // slash are dropped.
        assertEquals("https://example.ru", ContactApi.baseUrl(" Example.ru/api/ "));
        assertEquals("http://127.0.0.1:1337", ContactApi.baseUrl("http://127.0.0.1:1337/"));
        // Scheme case is ignored, a non-ASCII host comes back in its ASCII-compatible form, the
        // port stays, and path and query go.
        assertEquals("https://xn--e1afmkfd.xn--p1ai:8443",
                ContactApi.baseUrl("HTTPS://пример.рф:8443/вход?x=1"));
        assertEquals("Укажите адрес сервера.", assertThrows(IllegalArgumentException.class,
                () -> ContactApi.baseUrl("  ")).getMessage());
        // Rejected: an ftp scheme, a space in the host, an empty host and a non-numeric port.
        for (String bad : new String[] {"ftp://example.ru", "https://exa mple.ru", "https://:80",
                "https://example.ru:port"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> ContactApi.baseUrl(bad));
        }
    }

    @Test public void readGroupsRowsAndNormalisesPhones() {
        Phonebook.reset();
        Phonebook.row(7, "Яков Ли", Phone.CONTENT_ITEM_TYPE, "8 (900) 111-22-34", null, null);
        // Contact 7's rows lie on both sides of contact 3's, yet each comes out as one contact,
        // and Анна comes first though Яков's first row was added earlier.
        Phonebook.add(3, "Анна Петрова", "Пекарня", "Казань", "+7 900 111-22-33", " ",
                "+7 (900) 111 22 33", "8-900-111-22-34");
        Phonebook.row(7, "Яков Ли", Organization.CONTENT_ITEM_TYPE, "Кафе", null, null);
        List<DeviceContacts.Contact> contacts = DeviceContacts.read(app.getContentResolver());
        assertEquals(List.of("Анна Петрова", "Яков Ли"),
                contacts.stream().map(contact -> contact.name).collect(Collectors.toList()));
        DeviceContacts.Contact anna = contacts.get(0);
        assertEquals(List.of(3L, "lookup-3", "Анна", "Петрова", "Пекарня", "Казань"),
                List.of(anna.id, anna.lookup, anna.firstName, anna.lastName, anna.company,
                        anna.address));
        // Both +7 spellings collapse into one normalised number, the blank phone is dropped, and
        // the 8-prefixed number keeps its 8.
        assertEquals(List.of(PHONE, "89001112234"), List.copyOf(anna.phones));
        assertEquals(ContactsContract.Contacts.getLookupUri(3, "lookup-3"), anna.uri());
        DeviceContacts.Contact jacob = contacts.get(1);
        // A contact with no name row gets empty strings, not nulls, for its missing fields.
        assertEquals(List.of("", "", "Кафе", ""),
                List.of(jacob.firstName, jacob.lastName, jacob.company, jacob.address));
        assertEquals(List.of("89001112234"), List.copyOf(jacob.phones));
    }

    @Test public void installationIsStableAndSeparatePerServer() throws Exception {
        Installation first = Installation.load(app.getSharedPreferences("device-one", 0));
        Installation again = Installation.load(app.getSharedPreferences("device-one", 0));
        assertEquals(first.bearer, again.bearer);
        // The bearer starts with the id and a dot; another preferences file gets a different id.
        assertTrue(first.bearer.startsWith(first.id + "."));
        assertNotEquals(first.id, Installation.load(app.getSharedPreferences("device-two", 0)).id);
    }
}
