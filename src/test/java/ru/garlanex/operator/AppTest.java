package ru.garlanex.operator;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** One test a job of the app, driven through its screen as an operator uses it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String ANNA = "Анна Петрова";
    /** The start of Anna's row: name and company. */
    private static final String ROW = ANNA + " | Пекарня «Колос» | ";
    private final Application app = RuntimeEnvironment.getApplication();
    private Stub stub;

    @Before public void phoneBook() {
        Phonebook.reset();
        Phonebook.add(1, ANNA, "Пекарня «Колос»", "Казань, ул. Мира, 5", "+7 (900) 111-22-33");
        Phonebook.add(2, "Борис Волков", null, null, "8 900 222-33-44");
        shadowOf(app).grantPermissions(READ_CONTACTS);
    }

    @After public void stopServer() throws Exception {
        if (stub != null) stub.close();
    }

    /** The app pointed at a fresh stand-in server. */
    private Screen connected() throws Exception {
        stub = new Stub();
        Screen screen = new Screen();
        screen.connect(stub.url);
        return screen;
    }

    /** Connected, activated by the admin, statuses loaded. */
    private Screen activated() throws Exception {
        Screen screen = connected();
        stub.activate();
        screen.tap("Обновить статусы");
        screen.settle();
        return screen;
    }

    private static void upload(Screen screen, String name) throws Exception {
        screen.open(name);
        screen.tap("Выгрузить / обновить");
        screen.settle();
    }

    private Installation installation() throws Exception {
        return Installation.load(app.getSharedPreferences("device-" + Uri.encode(stub.url), 0));
    }

    private String code() throws Exception {
        String id = installation().id;
        return id.substring(id.length() - 8);
    }

    /** A SIM for SMS; returns the manager the app sends through. */
    private static SmsManager sim() {
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        return SmsManager.getSmsManagerForSubscriptionId(1);
    }

    /** Sends Anna's login SMS from her details and returns what Android was handed. */
    private TextMultipartParams loginSms(Screen screen) throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS);
        SmsManager manager = sim();
        screen.open(ANNA);
        screen.tap("Отправить СМС для входа");
        screen.tap("Отправить СМС");
        screen.settle();
        return shadowOf(manager).getLastSentMultipartTextMessageParams();
    }

    private static void shows(Screen screen, String fragment) {
        assertTrue(screen.text(), screen.text().contains(fragment));
    }

    @Test public void startBuildsTheScreen() throws Exception {
        shadowOf(app).denyPermissions(READ_CONTACTS);
        Screen screen = new Screen();
        String text = screen.text();
        for (String shown : new String[] {"Семейный стол", "Для операторов",
                "Активация не подтверждена", "Настройки", "Обновить статусы",
                "Контакты магазинов", "Разрешить доступ к контактам", "Статистика",
                "Приглашения", "Здесь появится телефонная книга."}) {
            assertTrue(shown, text.contains(shown + "\n"));
        }
        assertTrue(Screen.views(screen.root(), ImageView.class).stream()
                .anyMatch(logo -> logo.getDrawable() != null && shadowOf(logo.getDrawable())
                        .getCreatedFromResId() == R.drawable.traditions_chef));
    }

    @Test public void deniedContactsKeepTheButtonThenOpenAndroidSettings() throws Exception {
        shadowOf(app).denyPermissions(READ_CONTACTS);
        Screen screen = new Screen();
        screen.tap("Разрешить доступ к контактам");
        assertEquals(List.of(READ_CONTACTS), List.of(shadowOf(screen.activity)
                .getLastRequestedPermission().requestedPermissions));
        screen.activity.onRequestPermissionsResult(1, new String[] {READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.settle();
        shows(screen, "Разрешите доступ, чтобы увидеть контакты на устройстве.");
        screen.tap("Разрешить доступ к контактам");
        Intent opened = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:ru.garlanex.operator", opened.getDataString());
    }

    @Test public void phoneBookBecomesRows() throws Exception {
        Screen screen = new Screen();
        assertEquals(List.of(ROW + "Статус не проверен",
                "Борис Волков | 89002223344 | Статус не проверен"), screen.rows());
        shows(screen, "Контакты на телефоне: 2");
    }

    @Test public void searchMatchesDetailsAndDigits() throws Exception {
        Screen screen = new Screen();
        EditText search = Screen.views(screen.root(), EditText.class).get(0);
        search.setText("мира");
        assertEquals(List.of(ROW + "Статус не проверен"), screen.rows());
        search.setText("900 222");
        assertEquals(List.of("Борис Волков | 89002223344 | Статус не проверен"), screen.rows());
        search.setText("Кулебяка");
        assertTrue(screen.rows().isEmpty());
        shows(screen, "Контакты не найдены.");
    }

    @Test public void syncWaitsForActivationThenLoadsStatuses() throws Exception {
        Screen screen = connected();
        shows(screen, "Ожидает активации · " + code());
        stub.activate();
        screen.tap("Обновить статусы");
        screen.settle();
        shows(screen, "Устройство активировано · " + code());
        assertEquals(ROW + "Не выгружен | СМС не отправлена", screen.rows().get(0));
    }

    @Test public void settingsShowPermissionCodeAndVersion() throws Exception {
        Screen screen = connected();
        screen.tap("Настройки");
        String text = screen.text();
        assertTrue(text.contains("Доступ к контактам разрешён\nКод устройства: " + code()));
        assertTrue(text.contains("Подключение к серверу\nРазрешения Android\nВерсия 0.1.3"));
        screen.tap("Разрешения Android");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(screen.activity).getNextStartedActivity().getAction());
    }

    @Test public void connectionDialogSavesOnlyAUsableAddress() throws Exception {
        stub = new Stub();
        Screen screen = new Screen();
        screen.tap("Настройки");
        screen.tap("Подключение к серверу");
        shows(screen, "Адрес API\nhttps://api.culinary-house.example");
        List<EditText> fields = screen.fields();
        assertEquals("https://culinary-house.example", fields.get(1).getText().toString());
        fields.get(0).setText(" ");
        screen.tap("Проверить");
        assertEquals("Укажите адрес сервера.", fields.get(0).getError().toString());
        fields.get(0).setText(stub.url + "/admin/");
        fields.get(1).setText(" ");
        screen.tap("Проверить");
        assertEquals("Укажите адрес сервера.", fields.get(1).getError().toString());
        fields.get(1).setText("shop.example");
        screen.tap("Проверить");
        screen.settle();
        assertNull(Screen.dialog());
        shows(screen, "Ожидает активации · " + code());
        // A restart or a turn of the phone makes a new activity: it keeps the saved addresses.
        screen = new Screen();
        shows(screen, "Ожидает активации · " + code());
        screen.tap("Настройки");
        screen.tap("Подключение к серверу");
        shows(screen, "Адрес API\n" + stub.url + "\n");
        assertEquals("https://shop.example", screen.fields().get(1).getText().toString());
    }

    @Test public void detailsShowStatesAndTheActionsThatApply() throws Exception {
        Phonebook.add(3, "Вера Ким", null, null, "+7 900 333-00-01", "+7 900 333-00-02");
        Screen screen = activated();
        screen.open(ANNA);
        String text = screen.text();
        assertTrue(text, text.startsWith(ANNA + "\nПекарня «Колос»\n+79001112233\n"
                + "Вход: СМС не отправлена\nСайт: СМС не отправлена\nTelegram: СМС не отправлена\n"
                + "WhatsApp: СМС не отправлена\nВКонтакте: СМС не отправлена\n"
                + "Адрес: Казань, ул. Мира, 5\nНе выгружен\nРедактировать контакт и адрес\n"
                + "Выгрузить / обновить\n"));
        assertFalse(text.contains("Отправить"));
        Screen.dialog().dismiss();
        upload(screen, "Вера Ким");
        stub.post("/admin/block", "", "{\"phone\": \"+79003330002\"}");
        screen.tap("Обновить статусы");
        screen.settle();
        screen.open("Вера Ким");
        text = screen.text();
        assertTrue(text.contains("Адрес не указан\nВыгружен\n"));
        assertTrue(text.contains("+79003330002\nДоступ отключён\n"));
        assertEquals(text.indexOf("Доступ отключён"), text.lastIndexOf("Доступ отключён"));
        assertTrue(text.contains("Отправить СМС для входа\nОтправить приглашение\n"));
    }

    @Test public void editOpensTheEditorAndFlagsChangedUploads() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        screen.open(ANNA);
        screen.tap("Редактировать контакт и адрес");
        Intent editor = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "lookup-1"), editor.getData());
        Phonebook.remove(1);
        Phonebook.add(1, ANNA, "Пекарня «Колос»", "Казань, ул. Мира, 7", "+7 (900) 111-22-33");
        screen.controller.pause().resume();
        screen.settle();
        assertEquals(ROW + "Есть изменения | СМС не отправлена", screen.rows().get(0));
        shadowOf(app).checkActivities(true);
        screen.open(ANNA);
        screen.tap("Редактировать контакт и адрес");
        shows(screen, "На устройстве не найден редактор контактов.");
    }

    @Test public void uploadCreatesThenUpdates() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        shows(screen, "Контакт выгружен.");
        assertEquals(ROW + "Выгружен | СМС не отправлена", screen.rows().get(0));
        upload(screen, ANNA);
        shows(screen, "Контакт обновлён.");
    }

    @Test public void loginSmsAsksForPermissionThenHandsTheTextToAndroid() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        SmsManager manager = sim();
        screen.open(ANNA);
        screen.tap("Отправить СМС для входа");
        shows(screen, "Отправить СМС с паролем на +79001112233");
        screen.tap("Отправить СМС");
        assertEquals(List.of(SEND_SMS), List.of(shadowOf(screen.activity)
                .getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(SEND_SMS);
        screen.activity.onRequestPermissionsResult(2, new String[] {SEND_SMS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.settle();
        TextMultipartParams sent = shadowOf(manager).getLastSentMultipartTextMessageParams();
        assertEquals("+79001112233", sent.getDestinationAddress());
        assertTrue(String.join("", sent.getParts()).matches("(?s).*"
                + "https://culinary-house.example/store\nЛогин: \\+79001112233\nПароль: \\d{8}"));
        assertEquals(ROW + "Выгружен | СМС отправляется", screen.rows().get(0));
    }

    @Test public void tickedContactsAreKeptForInvitations() throws Exception {
        Screen screen = new Screen();
        Screen.views(screen.row(1), CheckBox.class).get(0).setChecked(true);
        shows(screen, "Приглашения · 1\n");
        assertEquals(Set.of("lookup-2"), app.getSharedPreferences("operator", 0)
                .getStringSet("invite-selection", null));
        assertTrue(new Screen().text().contains("Приглашения · 1\n"));
    }

    @Test public void campaignSendsOneNumberAtATimeWithPauses() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        upload(screen, "Борис Волков");
        shadowOf(app).grantPermissions(SEND_SMS);
        SmsManager manager = sim();
        Screen.views(screen.row(0), CheckBox.class).get(0).setChecked(true);
        Screen.views(screen.row(1), CheckBox.class).get(0).setChecked(true);
        screen.tap("Приглашения · 2");
        assertEquals(List.of("Сайт", "Telegram", "WhatsApp", "ВКонтакте"),
                List.of(shadowOf(Screen.dialog()).getItems()));
        screen.choose(1);
        shows(screen, "Получателей: 2. Пауза между сообщениями — от 1 до 3 минут.");
        screen.tap("Отправить");
        for (String phone : new String[] {"+79001112233", "89002223344"}) {
            screen.waitFor(() -> screen.text().contains("Ждём отчёт Android."));
            TextMultipartParams sent = shadowOf(manager).getLastSentMultipartTextMessageParams();
            assertEquals(phone, sent.getDestinationAddress());
            assertTrue(String.join("", sent.getParts()).contains("Telegram"));
            Radio.sent(app, sent.getSentIntents(), Activity.RESULT_OK);
            screen.pass(Duration.ofSeconds(1));
            if (phone.startsWith("+")) {
                shows(screen, "Следующее СМС через");
                screen.pass(Duration.ofMinutes(3));
            }
        }
        shows(screen, "Обработано 2 из 2\nОтправлено: 2 · Ошибки: 0\n"
                + "Пропущено: 0 · Нет ответа: 0\n\nРассылка завершена.");
        screen.tap("Закрыть");
        assertEquals("Борис Волков | 89002223344 | Выгружен | СМС не отправлена | Приглашения 1/4",
                screen.rows().get(1));
    }

    @Test public void campaignSkipsRefusedNumbersCountsErrorsAndStopsWithoutAccess()
            throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        upload(screen, "Борис Волков");
        shadowOf(app).grantPermissions(SEND_SMS);
        sim();
        Screen.views(screen.row(0), CheckBox.class).get(0).setChecked(true);
        Screen.views(screen.row(1), CheckBox.class).get(0).setChecked(true);
        stub.post("/admin/block", "", "{\"phone\": \"+79001112233\"}");
        screen.tap("Приглашения · 2");
        screen.choose(0);
        screen.tap("Отправить");
        screen.waitFor(() -> screen.text().contains("Пропущено: 1"));
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(-1);
        screen.pass(Duration.ofMinutes(3));
        screen.waitFor(() -> screen.text().contains("Рассылка завершена."));
        shows(screen, "Обработано 2 из 2\nОтправлено: 0 · Ошибки: 1\nПропущено: 1 ·");
        screen.tap("Закрыть");
        sim();
        stub.restart();
        stub.post("/api/operator/devices/register", installation().bearer, "{}");
        screen.tap("Приглашения · 2");
        screen.choose(0);
        screen.tap("Отправить");
        screen.waitFor(() -> screen.text().contains("Обновите статус активации устройства."));
        shows(screen, "Обработано 0 из 2");
    }

    @Test public void inviteOneContactFromDetails() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        shadowOf(app).grantPermissions(SEND_SMS);
        SmsManager manager = sim();
        screen.open(ANNA);
        screen.tap("Отправить приглашение");
        screen.choose(3);
        shows(screen, "Отправить приглашение с SIM-карты на +79001112233?");
        screen.tap("Отправить");
        screen.waitFor(() -> screen.text().contains("Ждём отчёт Android."));
        TextMultipartParams sent = shadowOf(manager).getLastSentMultipartTextMessageParams();
        assertEquals("+79001112233", sent.getDestinationAddress());
        assertTrue(String.join("", sent.getParts()).contains("ВКонтакте"));
        Radio.sent(app, sent.getSentIntents(), Activity.RESULT_OK);
        screen.pass(Duration.ofSeconds(1));
        shows(screen, "Отправлено: 1 · Ошибки: 0\n");
        shows(screen, "Рассылка завершена.");
    }

    @Test public void statisticsCountAndListInvitedContacts() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        ContactApi api = new ContactApi(stub.url, installation().bearer);
        JSONObject invite = api.prepareInviteSms("+79001112233", InviteChannel.SITE);
        api.reportSms("+79001112233", invite.getString("attempt"), "delivered");
        screen.tap("Обновить статусы");
        screen.settle();
        screen.tap("Статистика");
        assertEquals("В телефонной книге: 2\nС заполненной компанией: 1\n\nВыгружено: 1\n"
                + "Выгружено частично: 0\nНе выгружено: 1\n\nПолучатели СМС для входа: 0\n\n"
                + "Контакты с отправленным приглашением: 1\nСайт: 1\nTelegram: 0\n"
                + "WhatsApp: 0\nВКонтакте: 0", shadowOf(Screen.dialog()).getMessage().toString());
        screen.tap("Кому отправлены");
        screen.choose(0);
        assertEquals("Приглашения · Сайт", shadowOf(Screen.dialog()).getTitle().toString());
        assertEquals(List.of(ANNA + " · Пекарня «Колос»"),
                List.of(shadowOf(Screen.dialog()).getItems()));
        screen.choose(0);
        assertTrue(screen.text().startsWith(ANNA + "\n"));
        shows(screen, "Сайт: СМС доставлена\n");
    }

    @Test public void smsReportsReachTheServer() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        TextMultipartParams sent = loginSms(screen);
        Radio.sent(app, sent.getSentIntents(), Activity.RESULT_OK);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1674));
        SmsReportJob job = Robolectric.setupService(SmsReportJob.class);
        job.onStartJob(null);
        screen.waitFor(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("sent", new ContactApi(stub.url, installation().bearer).synced()
                .sms.get("+79001112233").state);
    }

    @Test public void reportsRepaintTheOpenScreen() throws Exception {
        Screen screen = activated();
        upload(screen, ANNA);
        TextMultipartParams sent = loginSms(screen);
        Radio.sent(app, sent.getSentIntents(), Activity.RESULT_OK);
        assertEquals(ROW + "Выгружен | СМС отправлена", screen.rows().get(0));
        Radio.delivered(app, sent.getDeliveryIntents(), 0x00);
        assertEquals(ROW + "Выгружен | СМС доставлена", screen.rows().get(0));
    }
}
