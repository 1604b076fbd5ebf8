/*
 * Shows the device phone book as a searchable list and uploads chosen contacts to a server. It
 * also tracks, per phone number, whether the number was uploaded, blocked, sent a login SMS or
 * sent an invitation. Long work runs through execute on one background thread, guarded by the busy
 * flag, and results come back on the UI thread, which then calls filter to rebuild the visible
 * rows. sync registers the device and loads the server statuses, and most actions stay disabled
 * until that load succeeds. Invitation campaigns are paced by advanceCampaign, a one-second
 * main-thread tick that sends one SMS at a time.
 */
package ru.garlanex.operator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.IDN;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Everything runs on the main thread except the Callable bodies passed to execute and the body of
 * sendCampaignSms. Both of those go through the single worker thread, so a campaign send and an
 * execute task queue behind each other rather than running in parallel.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for the three permission prompts. onRequestPermissionsResult uses them to
     * route each answer back to the action that asked for it.
     */
    private static final int REQUEST_CONTACTS = 1;
    private static final int REQUEST_SMS = 2;
    private static final int REQUEST_INVITE_SMS = 3;
    private static final String LIVE_SITE =
            "https://culinary-house.example";
    private static final String LIVE_API =
            "https://api.culinary-house.example";
    private static final Typeface SANS_BOLD =
            Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface SERIF_BOLD =
            Typeface.create("serif", Typeface.BOLD);
    private static final int GREEN = 0xFF30543A;
    private static final int AMBER = 0xFF6C4822;
    private static final int GREEN_SOFT = 0xFFE4EDDF;
    private static final int SOFT = 0xFFF2E5D8;
    private static final int MUTED = 0xFF6D5143;

    /**
     * A single thread, so background jobs run strictly one after another. onDestroy shuts it down
     * with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The subset of contacts that matches the search box. It is rebuilt by filter and read by
     * ContactAdapter and by the list click handler, so its indexes match the rows on screen.
     */
    private final List<DeviceContacts.Contact> displayed = new ArrayList<>();
    /**
     * Lookup keys of uploaded contacts whose phone-book details changed after an edit. badge
     * reports them as "Есть изменения" until export clears the key again.
     */
    private final Set<String> edited = new HashSet<>();
    /**
     * Lookup keys ticked for invitations. The set is persisted under "invite-selection" and can
     * hold keys of contacts that no longer exist; updateSelection and chooseCampaign count only
     * keys that are still present in contacts.
     */
    private final Set<String> selectedContacts = new HashSet<>();
    /**
     * Main-looper handler that drives the campaign tick. Every path that reposts campaignTick
     * first removes it, so at most one tick is queued at a time.
     */
    private final Handler campaignClock = new Handler(Looper.getMainLooper());
    private final Runnable campaignTick = this::advanceCampaign;
    private ContactAdapter adapter;
    private EditText search;
    private TextView status;
    private TextView deviceStatus;
    private TextView emptyState;
    private Button permission;
    private Button refresh;
    private Button campaignButton;
    private SharedPreferences settings;
    private Installation installation;
    private String server;
    private String site;
    /**
     * True while an execute task is in flight. execute, showSettings, showContact and
     * inviteStatuses-dependent actions all refuse to start while it is set.
     */
    private boolean busy;
    /**
     * True only after sync has obtained server statuses. It gates upload, the login SMS and
     * invitations.
     */
    private boolean active;
    /**
     * Phone numbers the server reports as uploaded. Null means statuses were never loaded or the
     * last sync failed, which badge shows as "Статус не проверен".
     */
    private Set<String> synced;
    private Map<String, ContactApi.SmsStatus> smsStatuses;
    private Map<String, Map<InviteChannel, ContactApi.SmsStatus>> inviteStatuses;
    private Set<String> blockedPhones = Collections.emptySet();
    /**
     * Set when readContacts is called during a busy task. resumeRead replays the read once that
     * task finishes.
     */
    private boolean readPending;
    /**
     * Set when sync is called during a busy task. resumeRead replays the sync once that task
     * finishes, before any deferred read.
     */
    private boolean syncPending;
    /**
     * Lookup key of the contact opened in the external editor. It is kept across recreation so the
     * next readContacts can tell whether the edit changed an uploaded contact.
     */
    private String editing;
    /**
     * Number waiting for the SEND_SMS permission answer. It is cleared as soon as the answer
     * arrives so a later grant cannot resend to it.
     */
    private String smsPermissionPhone;
    private Campaign campaign;
    /**
     * Campaign that was created before SEND_SMS was granted. onRequestPermissionsResult starts it
     * if the grant succeeds.
     */
    private Campaign pendingCampaign;
    private List<DeviceContacts.Contact> contacts = new ArrayList<>();
    /**
     * Written on the main thread and read by the worker inside sendCampaignSms. volatile makes a
     * pause visible to a send that is already in progress.
     */
    private volatile boolean foreground;
    /**
     * Repaints the rows whenever the SmsOutbox preferences change, so delivery reports that arrive
     * in the background show up without another sync. It is registered only between onResume and
     * onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSmsReport = (prefs, key) -> {
        if (adapter != null) adapter.notifyDataSetChanged();
    };

    /**
     * Restores the invite selection from preferences and the editing and permission state from the
     * saved bundle, then builds the UI and starts a sync. The server and site addresses are the
     * ones bindSaveListener saved, or the built-in constants when none is saved.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("operator", MODE_PRIVATE);
        // The stored set is added into the live HashSet rather than kept as is, so later edits
        // never touch the instance that SharedPreferences returned.
        selectedContacts.addAll(settings.getStringSet("invite-selection", Collections.emptySet()));
        if (state != null) {
            editing = state.getString("editing");
            smsPermissionPhone = state.getString("smsPermissionPhone");
        }
        server = settings.getString("server", LIVE_API);
        site = settings.getString("site", LIVE_SITE);
        showScreen();
        sync();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("editing", editing);
        state.putString("smsPermissionPhone", smsPermissionPhone);
    }

    /**
     * Runs on every return to the foreground. It subscribes to SMS reports and restarts outbox
     * delivery if messages are still queued. It re-reads the phone book, which is also how edits
     * made in the system contact editor get picked up, and resumes a running campaign.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        SmsOutbox.preferences(this)
                .registerOnSharedPreferenceChangeListener(onSmsReport);
        // Only reschedules when SmsOutbox still holds unfinished messages, so resuming the app
        // does not create empty work.
        if (!SmsOutbox.pending(this).isEmpty()) SmsOutbox.schedule(this);
        readContacts();
        // The tick was removed in onPause, so a running campaign stays frozen in the background
        // until this call restarts it.
        if (campaign != null) advanceCampaign();
    }

    /**
     * foreground is cleared before the tick is removed. A send that is already on the worker
     * thread then sees the pause and reports its attempt as failed instead of handing it to
     * Android.
     */
    @Override protected void onPause() {
        foreground = false;
        campaignClock.removeCallbacks(campaignTick);
        SmsOutbox.preferences(this)
                .unregisterOnSharedPreferenceChangeListener(onSmsReport);
        super.onPause();
    }

    @Override protected void onDestroy() {
        campaignClock.removeCallbacks(campaignTick);
        // Marks the campaign stopped so the worker thread, which reads the volatile flag, stops
        // after the current recipient. shutdownNow then interrupts the executor.
        if (campaign != null) campaign.stopped = true;
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the whole screen in code, top to bottom: header, status card, title, permission
     * button, search box, campaign buttons, then the list and its empty view. Fields such as
     * status, refresh and campaignButton are assigned here, and the rest of the class expects them
     * to be set.
     */
    private void showScreen() {
        LinearLayout root = column();
        root.setBackgroundColor(PAPER);
        root.setPadding(dp(16), dp(12), dp(16), 0);
        root.setFocusableInTouchMode(true);
        // Фирменная шапка: знак, бренд, подпись. Скрывается, пока
        // открыта клавиатура.
        LinearLayout brand = brandHeader();
        root.addView(brand, spaced(dp(12)));
        // On API 30 and later the padding includes both the system bars and the keyboard. That way
        // the weighted list shrinks above the keyboard, and the header is hidden while the
        // keyboard is visible. On older versions the padding set above stays in place.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = windowInsets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.ime());
                view.setPadding(
                        dp(16) + bars.left, dp(12) + bars.top,
                        dp(16) + bars.right, bars.bottom);
                brand.setVisibility(windowInsets.isVisible(
                        WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
            }
            return windowInsets;
        });

        // Статус устройства и основные действия — одной карточкой.
        LinearLayout statusCard = column();
        statusCard.setBackground(surface(PANEL, 20, LINE));
        statusCard.setPadding(dp(14), dp(12), dp(14), dp(10));
        deviceStatus = text("", 13, INK);
        deviceStatus.setTypeface(SANS_BOLD);
        deviceStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        deviceStatus.setPadding(dp(11), dp(6), dp(11), dp(6));
        statusCard.addView(deviceStatus, new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT));
        // Placeholder text that sync replaces once registration finishes.
        setDeviceStatus("Устройство подключается…", false);

        status = text("Разрешите доступ к телефонной книге.", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(8), 0, dp(8));
        statusCard.addView(status);

        LinearLayout actions = new LinearLayout(this);
        Button settingsButton =
                button("Настройки", this::showSettings);
        refresh = actionButton("Обновить статусы", this::sync, true);
        LinearLayout.LayoutParams settingsWeight = new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1);
        settingsWeight.setMarginEnd(dp(8));
        actions.addView(settingsButton, settingsWeight);
        actions.addView(refresh, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        statusCard.addView(actions);
        root.addView(statusCard, spaced(dp(16)));

        TextView title = text("Контакты магазинов", 23, INK);
        title.setTypeface(SERIF_BOLD);
        root.addView(title, spaced(dp(8)));
        permission = actionButton(
                "Разрешить доступ к контактам", this::requestContacts, true);
        root.addView(permission, spaced(dp(8)));

        // The search box. Each keystroke calls filter, which rebuilds the visible list from the
        // loaded contacts.
        search = new EditText(this);
        search.setHint("Имя, компания или телефон");
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setPadding(dp(13), dp(9), dp(13), dp(9));
        search.setMinHeight(dp(49));
        search.setBackground(surface(PANEL, 15, LINE));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(
                    CharSequence value, int start, int before, int count) {
                filter();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        root.addView(search, spaced(dp(8)));
        LinearLayout campaignActions = new LinearLayout(this);
        LinearLayout.LayoutParams statisticsWeight = new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1);
        statisticsWeight.setMarginEnd(dp(8));
        campaignActions.addView(
                button("Статистика", this::showStatistics), statisticsWeight);
        campaignButton = actionButton("Приглашения", this::chooseCampaign, true);
        campaignActions.addView(
                campaignButton,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(campaignActions, spaced(dp(8)));
        // Called before the list exists so the campaign button already shows the count restored
        // from preferences. updateSelection returns early only if campaignButton is still null.
        updateSelection();

        ListView list = new ListView(this);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(7));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setPadding(0, 0, 0, dp(12));
        list.setClipToPadding(false);
        adapter = new ContactAdapter();
        list.setAdapter(adapter);
        // The click index refers to displayed, which is the adapter's backing list, so the tapped
        // row and the opened contact always match.
        list.setOnItemClickListener((parent, view, index, id) ->
                showContact(displayed.get(index)));
        // The list and the empty view both take the remaining height with weight 1. setEmptyView
        // hides whichever one does not apply.
        root.addView(list, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1));
        emptyState = text("", 15, MUTED);
        emptyState.setGravity(Gravity.CENTER);
        emptyState.setPadding(dp(16), dp(20), dp(16), dp(20));
        root.addView(emptyState, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1));
        list.setEmptyView(emptyState);

        setContentView(root);
        // Moves focus to the focusable root so the search field does not grab it and open the
        // keyboard on start.
        root.requestFocus();
    }

    private LinearLayout brandHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(15), dp(14), dp(15), dp(14));
        android.graphics.drawable.GradientDrawable banner =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[] { HERO, 0xFF76422F });
        banner.setCornerRadius(dp(23));
        header.setBackground(banner);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.traditions_chef);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        logo.setBackground(surface(0xFFF7E8CF, 20, 0));
        logo.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(65), dp(65));
        logoParams.setMarginEnd(dp(13));
        header.addView(logo, logoParams);

        LinearLayout labels = column();
        TextView brand = text("Семейный стол", 24, Color.WHITE);
        brand.setTypeface(SERIF_BOLD);
        labels.addView(brand);
        TextView role = text("Для операторов", 14, 0xFFF6DCC4);
        role.setTypeface(SANS_BOLD);
        role.setPadding(0, dp(2), 0, 0);
        labels.addView(role);
        header.addView(labels, new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        return header;
    }

    /**
     * Full-width, wrap-height layout params with only a bottom margin. Used for vertical spacing
     * between stacked views.
     */
    private LinearLayout.LayoutParams spaced(int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Rounded rectangle filled with color, with the radius given in dp. A strokeColor of 0 means
     * no border; any other value draws a 1 dp outline.
     */
    private android.graphics.drawable.GradientDrawable surface(
            int color, int radiusDp, int strokeColor) {
        android.graphics.drawable.GradientDrawable drawable =
                new android.graphics.drawable.GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Shows the activation text in green on a soft green background when ready, otherwise in
     * amber. Nothing else about the device state is stored here.
     */
    private void setDeviceStatus(String value, boolean ready) {
        deviceStatus.setText(value);
        deviceStatus.setTextColor(ready ? GREEN : AMBER);
        deviceStatus.setBackground(surface(
                ready ? GREEN_SOFT : AMBER_SOFT, 16, 0));
    }

    /**
     * Asks for READ_CONTACTS once. After a previous request, shouldShowRequestPermissionRationale
     * returning false means Android will no longer show the prompt, so the app opens its settings
     * page instead. The stored flag is needed because the rationale check is also false before the
     * very first request.
     */
    private void requestContacts() {
        if (settings.getBoolean("contacts_requested", false)
                && !shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_CONTACTS)) {
            openAndroidSettings();
            return;
        }
        settings.edit().putBoolean("contacts_requested", true).apply();
        requestPermissions(
                new String[]{Manifest.permission.READ_CONTACTS},
                REQUEST_CONTACTS);
    }

    /**
     * Routes each permission answer by request code. A contacts answer always triggers
     * readContacts, which itself handles a denial. The SMS branches resume the saved phone or
     * campaign only when the first grant is PERMISSION_GRANTED; an empty grants array, as on a
     * cancelled prompt, counts as a denial.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == REQUEST_CONTACTS) readContacts();
        if (requestCode == REQUEST_SMS) {
            // The pending number is read and cleared before the grant is checked, so a denial
            // cannot leave it behind for a later answer.
            String phone = smsPermissionPhone;
            smsPermissionPhone = null;
            if (grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED
                    && phone != null) {
                sendSms(phone);
            } else {
                status.setText("Нет разрешения на СМС. Проверьте "
                        + "разрешения Android в настройках приложения.");
            }
        }
        if (requestCode == REQUEST_INVITE_SMS) {
            Campaign found = pendingCampaign;
            pendingCampaign = null;
            if (grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED
                    && found != null) {
                showCampaign(found);
            } else {
                status.setText("Для приглашений нужно разрешить отправку "
                        + "СМС в Android.");
            }
        }
    }

    /**
     * Loads the phone book on the worker thread. When permission is missing it clears the list and
     * shows the request button. If another task is running, the read is deferred through
     * readPending and resumeRead instead of being dropped.
     */
    private void readContacts() {
        boolean allowed = checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        permission.setVisibility(allowed ? View.GONE : View.VISIBLE);
        if (!allowed) {
            contacts = new ArrayList<>();
            filter();
            status.setText("Разрешите доступ, чтобы увидеть контакты "
                    + "на устройстве.");
            return;
        }
        if (busy) {
            readPending = true;
            return;
        }
        // The edited key is taken and cleared before the async read, so only this one read
        // compares the contact's details before and after the edit.
        String editedRecord = editing;
        editing = null;
        execute("Читаю телефонную книгу…",
                () -> DeviceContacts.read(getContentResolver()),
                loaded -> {
                    if (editedRecord != null) {
                        // The old record is looked up by lookup key in the previous list. In the
                        // new list a match by lookup key or by the old numeric id is accepted,
                        // because saving in the contact editor can change the key.
                        DeviceContacts.Contact old = contacts.stream()
                                .filter(found -> editedRecord.equals(found.lookup))
                                .findFirst().orElse(null);
                        DeviceContacts.Contact current = loaded.stream()
                                .filter(found -> editedRecord.equals(found.lookup)
                                        || old != null && old.id == found.id)
                                .findFirst().orElse(null);
                        // A contact is flagged only if it was already partly uploaded and its
                        // joined details changed. For example, renaming a contact whose phone is
                        // in synced marks it "Есть изменения"; renaming one that was never
                        // uploaded does not.
                        if (old != null && current != null && synced != null
                                && old.phones.stream().anyMatch(synced::contains)
                                && !details(old).equals(details(current))) {
                            edited.add(current.lookup);
                        }
                    }
                    contacts = loaded;
                    filter();
                    // The wording depends on whether server statuses are known, while the count is
                    // always the full phone book, not the filtered list.
                    status.setText((synced == null ? "Контакты на телефоне: " :
                            "Найдено контактов: ")
                            + contacts.size());
                });
    }

    /**
     * Rebuilds displayed from contacts. A contact matches when the search box is empty, when the
     * lower-cased text appears in its joined details, or when the typed digits appear inside one
     * of its phone strings. For example, "+7 912" gives digits "7912", which matches any phone
     * string containing "7912". Text with no digits matches on the details only.
     */
    private void filter() {
        String needle = search.getText().toString()
                .toLowerCase(Locale.ROOT).trim();
        String digits = needle.replaceAll("[^0-9]", "");
        displayed.clear();
        for (DeviceContacts.Contact contact : contacts) {
            boolean matches = needle.isEmpty()
                    || details(contact).toLowerCase(Locale.ROOT).contains(needle)
                    || !digits.isEmpty() && contact.phones.stream()
                            .anyMatch(value -> value.contains(digits));
            if (matches) displayed.add(contact);
        }
        // emptyState is created after the search box, so this null check covers calls that happen
        // before the screen is fully built.
        if (emptyState != null) {
            emptyState.setText(!needle.isEmpty() ? "Контакты не найдены." :
                    checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED
                    ? "В телефонной книге пока нет контактов."
                    : "Здесь появится телефонная книга.");
        }
        // The adapter exists from showScreen onward, and every caller of filter runs after that.
        adapter.notifyDataSetChanged();
        updateSelection();
    }

    /**
     * Joins the name fields, company, address and comma-separated phones into one
     * newline-separated string. It serves both as the search text and as the fingerprint compared
     * in readContacts to detect edits.
     */
    private static String details(DeviceContacts.Contact contact) {
        return String.join(
                "\n",
                contact.name,
                contact.firstName,
                contact.lastName,
                contact.company,
                contact.address,
                String.join(", ", contact.phones));
    }

    /**
     * Chooses the upload badge in priority order: no phones, statuses unknown, edited, none
     * uploaded, all uploaded, some uploaded. For example, a contact with two phones of which only
     * one is in synced gets "Выгружена часть номеров". ContactRow colours the badge by comparing
     * against these exact strings.
     */
    private String badge(DeviceContacts.Contact contact) {
        if (contact.phones.isEmpty()) return "Нет номера для выгрузки";
        if (synced == null) return "Статус не проверен";
        long matched = contact.phones.stream()
                .filter(synced::contains)
                .count();
        if (edited.contains(contact.lookup)) return "Есть изменения";
        if (matched == 0) return "Не выгружен";
        return matched == contact.phones.size()
                ? "Выгружен" : "Выгружена часть номеров";
    }

    /**
     * Counts only ticked keys that belong to currently loaded contacts. For example, five stored
     * keys of which three are still in the phone book show "Приглашения · 3".
     */
    private void updateSelection() {
        if (campaignButton == null) return;
        long selected = contacts.stream()
                .filter(contact -> selectedContacts.contains(contact.lookup))
                .count();
        campaignButton.setText(selected == 0
                ? "Приглашения"
                : "Приглашения · " + selected);
    }

    /**
     * Persists a fresh copy of the selection on every toggle, so SharedPreferences never holds the
     * same mutable set that later toggles change.
     */
    private void selectContact(
            DeviceContacts.Contact contact, boolean selected) {
        if (selected) selectedContacts.add(contact.lookup);
        else selectedContacts.remove(contact.lookup);
        settings.edit()
                .putStringSet("invite-selection", new HashSet<>(selectedContacts))
                .apply();
        updateSelection();
    }

    /**
     * A number can be invited only if the server reports it as uploaded and not blocked. When
     * synced is null nothing qualifies.
     */
    private boolean canInvite(String phone) {
        return synced != null && synced.contains(phone)
                && !blockedPhones.contains(phone);
    }


    /**
     * Looks up the invitation status of one phone for one channel. It returns null when statuses
     * are not loaded or that phone or channel has no entry.
     */
    private ContactApi.SmsStatus invitation(
            String phone, InviteChannel channel) {
        if (inviteStatuses == null) return null;
        Map<InviteChannel, ContactApi.SmsStatus> channels =
                inviteStatuses.get(phone);
        return channels == null ? null : channels.get(channel);
    }

    /**
     * Any recorded invitation except a resolved "failed" counts as already sent. That includes
     * sending, sent, delivered, undelivered and unknown, so only failed attempts can be retried on
     * the same channel.
     */
    private boolean alreadyInvited(String phone, InviteChannel channel) {
        ContactApi.SmsStatus item = invitation(phone, channel);
        return item != null && !"failed".equals(resolvedSmsState(item));
    }

    /**
     * A message counts as sent once it has left the device. Delivered and undelivered both
     * qualify. A null status resolves to "none" and so does not.
     */
    private boolean sentSms(ContactApi.SmsStatus item) {
        String state = resolvedSmsState(item);
        return "sent".equals(state) || "delivered".equals(state)
                || "undelivered".equals(state);
    }

    /**
     * Counts contacts for which at least one phone shows a sent invitation on the given channel.
     * Each contact counts at most once.
     */
    private long contactsInvited(InviteChannel channel) {
        return contacts.stream()
                .filter(contact -> contact.phones.stream().anyMatch(phone ->
                        sentSms(invitation(phone, channel))))
                .count();
    }

    /**
     * Builds a plain-text summary dialog. The server-backed sections appear only when the matching
     * status map is loaded. A "Кому отправлены" button is added only when invitation statuses
     * exist.
     */
    private void showStatistics() {
        long company = contacts.stream()
                .filter(contact -> !contact.company.trim().isEmpty())
                .count();
        StringBuilder message = new StringBuilder()
                .append("В телефонной книге: ").append(contacts.size())
                .append("\nС заполненной компанией: ").append(company);
        if (synced == null) {
            message.append("\n\nОбновите статусы устройства, чтобы увидеть данные сервера.");
        } else {
            // Fully uploaded requires at least one phone and every phone in synced. Partly
            // uploaded requires at least one but not all. The third figure is the remainder, so
            // contacts without phones count as not uploaded. For example, 10 contacts with 4 full
            // and 2 partial give 4 not uploaded.
            long full = contacts.stream()
                    .filter(contact -> !contact.phones.isEmpty()
                            && synced.containsAll(contact.phones))
                    .count();
            long partial = contacts.stream()
                    .filter(contact -> !synced.containsAll(contact.phones)
                            && contact.phones.stream().anyMatch(synced::contains))
                    .count();
            message.append("\n\nВыгружено: ").append(full)
                    .append("\nВыгружено частично: ").append(partial)
                    .append("\nНе выгружено: ")
                    .append(contacts.size() - full - partial);
            if (smsStatuses != null) {
                long invited = contacts.stream()
                        .filter(contact -> contact.phones.stream()
                                .anyMatch(phone -> sentSms(
                                        smsStatuses.get(phone))))
                        .count();
                message.append("\n\nПолучатели СМС для входа: ").append(invited);
            }
            if (inviteStatuses != null) {
                // A contact counts once if any of its phones has a sent invitation on any channel.
                // The per-channel lines below can therefore add up to more than this total.
                long sent = contacts.stream()
                        .filter(contact -> contact.phones.stream()
                                .anyMatch(phone -> inviteStatuses.get(phone) != null
                                        && inviteStatuses.get(phone).values()
                                                .stream().anyMatch(this::sentSms)))
                        .count();
                message.append("\n\nКонтакты с отправленным приглашением: ")
                        .append(sent);
                for (InviteChannel available : InviteChannel.values()) {
                    message.append("\n").append(available.title).append(": ")
                            .append(contactsInvited(available));
                }
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Статистика контактов")
                .setMessage(message)
                .setPositiveButton("Готово", null);
        if (inviteStatuses != null) {
            dialog.setNeutralButton(
                    "Кому отправлены",
                    (value, id) -> chooseChannel(this::showInvitedContacts));
        }
        dialog.show();
    }

    /**
     * Lists contacts with a sent invitation on one channel, labelled "name · company" when a
     * company is set. Tapping an entry opens the same detail dialog as tapping a list row.
     */
    private void showInvitedContacts(InviteChannel channel) {
        List<DeviceContacts.Contact> invited = contacts.stream()
                .filter(contact -> contact.phones.stream()
                        .anyMatch(phone -> sentSms(invitation(phone, channel))))
                .collect(java.util.stream.Collectors.toList());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Приглашения · " + channel.title)
                .setNegativeButton("Закрыть", null);
        if (invited.isEmpty()) {
            dialog.setMessage("Отправленных приглашений пока нет.");
        } else {
            String[] labels = new String[invited.size()];
            for (int index = 0; index < invited.size(); index++) {
                DeviceContacts.Contact contact = invited.get(index);
                labels[index] = contact.company.trim().isEmpty()
                        ? contact.name : contact.name + " · " + contact.company;
            }
            dialog.setItems(
                    labels,
                    (value, index) -> showContact(invited.get(index)));
        }
        dialog.show();
    }

    /**
     * Starts a campaign from the ticked contacts once the device is ready. After a channel is
     * chosen it picks at most one number per contact.
     */
    private void chooseCampaign() {
        if (!inviteReady()) return;
        List<DeviceContacts.Contact> selected = contacts.stream()
                .filter(contact -> selectedContacts.contains(contact.lookup))
                .collect(java.util.stream.Collectors.toList());
        if (selected.isEmpty()) {
            status.setText("Отметьте галочками контакты, которым нужно "
                    + "отправить приглашение.");
            return;
        }
        chooseChannel(channel -> {
            // For each selected contact, the first number that can be invited and has not yet been
            // invited on this channel is used. LinkedHashSet keeps the contacts' order and drops a
            // number shared by two contacts.
            LinkedHashSet<String> recipients = new LinkedHashSet<>();
            for (DeviceContacts.Contact contact : selected) {
                contact.phones.stream()
                        .filter(this::canInvite)
                        .filter(phone -> !alreadyInvited(phone, channel))
                        .findFirst()
                        .ifPresent(recipients::add);
            }
            confirmCampaign(channel, new ArrayList<>(recipients));
        });
    }

    /**
     * Returns false without a message while a task or campaign is running. It explains the problem
     * only when the device is inactive, unregistered or has no invitation statuses.
     */
    private boolean inviteReady() {
        if (busy || campaign != null) return false;
        if (!active || installation == null || inviteStatuses == null) {
            status.setText("Обновите статусы. Для приглашений нужен "
                    + "сервер с поддержкой рассылки.");
            return false;
        }
        return true;
    }

    /**
     * Shows every InviteChannel by title and passes the one chosen to action. Cancelling calls
     * nothing.
     */
    private void chooseChannel(Consumer<InviteChannel> action) {
        InviteChannel[] available = InviteChannel.values();
        String[] labels = new String[available.length];
        for (int index = 0; index < available.length; index++) {
            labels[index] = available[index].title;
        }
        new AlertDialog.Builder(this)
                .setTitle("Куда пригласить по СМС")
                .setItems(labels, (value, index) ->
                        action.accept(available[index]))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * An empty list shows an explanation instead of sending. A single number is named in the
     * prompt. A larger batch states the 1–3 minute pacing that finishRecipient applies.
     */
    private void confirmCampaign(
            InviteChannel channel, List<String> phones) {
        if (phones.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Нет получателей")
                    .setMessage("Проверьте выгрузку, блокировку и статус "
                            + "приглашения по выбранному каналу.")
                    .setPositiveButton("Готово", null)
                    .show();
            return;
        }
        String message = phones.size() == 1
                ? "Отправить приглашение с SIM-карты на " + phones.get(0) + "?"
                : "Получателей: " + phones.size()
                        + ". Пауза между сообщениями — от 1 до 3 минут. "
                        + "Держите приложение открытым.";
        new AlertDialog.Builder(this)
                .setTitle("Приглашение · " + channel.title)
                .setMessage(message)
                .setPositiveButton("Отправить", (value, index) -> {
                    // The campaign object is created on confirmation. Without SEND_SMS it is
                    // parked in pendingCampaign until onRequestPermissionsResult either starts it
                    // or drops it.
                    Campaign created = new Campaign(channel, phones);
                    if (checkSelfPermission(Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        showCampaign(created);
                    } else {
                        pendingCampaign = created;
                        requestPermissions(
                                new String[]{Manifest.permission.SEND_SMS},
                                REQUEST_INVITE_SMS);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Opens the progress dialog and makes this campaign the current one. inviteReady is checked
     * again because a sync or another campaign may have started while the permission prompt was
     * open.
     */
    private void showCampaign(Campaign created) {
        if (!inviteReady()) return;
        LinearLayout body = column();
        body.setPadding(dp(22), dp(8), dp(22), dp(12));
        created.progress = text("", 15, INK);
        created.progress.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(created.progress, spaced(dp(14)));
        created.bar = new ProgressBar(
                this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's maximum is the recipient count, so campaignStatus can feed processed to it
        // directly.
        created.bar.setMax(created.phones.size());
        body.addView(created.bar);
        created.dialog = new AlertDialog.Builder(this)
                .setTitle("Рассылка · " + created.channel.title)
                .setView(body)
                .setCancelable(false)
                .setNegativeButton("Остановить", null)
                .create();
        campaign = created;
        // Keeps the screen on for the whole run, because pausing the activity freezes the
        // campaign. finishCampaign clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The negative button's listener is replaced once the dialog is shown, so pressing
        // "Остановить" opens a confirmation instead of dismissing the non-cancelable dialog.
        created.dialog.setOnShowListener(value -> created.dialog.getButton(
                        AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(click -> new AlertDialog.Builder(this)
                        .setTitle("Остановить рассылку?")
                        .setMessage("Оставшиеся приглашения не будут отправлены.")
                        .setNegativeButton("Продолжить", null)
                        .setPositiveButton("Остановить", (dialog, id) ->
                                finishCampaign(created, "Рассылка остановлена."))
                        .show()));
        created.dialog.show();
        // The first tick runs immediately: nextAt starts at 0, so the first recipient is sent
        // without a delay.
        advanceCampaign();
    }

    /**
     * Renders the counters and the current step message. processed always equals sent plus failed
     * plus skipped plus unknown, because finishRecipient is reached exactly once per recipient
     * after one of them is incremented.
     */
    private void campaignStatus(Campaign running, String next) {
        running.bar.setProgress(running.processed);
        running.progress.setText("Обработано " + running.processed
                + " из " + running.phones.size()
                + "\nОтправлено: " + running.sent
                + " · Ошибки: " + running.failed
                + "\nПропущено: " + running.skipped
                + " · Нет ответа: " + running.unknown
                + "\n\n" + next);
    }

    /**
     * One step of the campaign state machine. It waits while a send is on the worker. It polls the
     * outbox for the Android report of the pending attempt. It waits out the random pause, sends
     * the next number, or finishes after the last one. Any tick it schedules replaces the previous
     * one.
     */
    private void advanceCampaign() {
        Campaign running = campaign;
        // A stopped or backgrounded campaign is not advanced. onResume calls back in, which
        // continues from the same recipient.
        if (running == null || running.stopped || !foreground) return;
        campaignClock.removeCallbacks(campaignTick);
        if (running.sending) {
            campaignStatus(running, "Передаём СМС Android…");
            return;
        }
        if (running.pending != null) {
            // Polls the outbox every second for the report on this attempt. After 45 s of
            // wall-clock time without one, the recipient is counted as "Нет ответа" and the
            // campaign moves on. Any local state other than "failed" counts as sent.
            String local = SmsOutbox.localState(this, running.pending.attempt);
            boolean timedOut = local == null
                    && System.currentTimeMillis() - running.pending.startedAt
                    >= 45_000;
            if (local == null && !timedOut) {
                campaignStatus(running,
                        "Ждём отчёт Android. Держите приложение открытым.");
                campaignClock.postDelayed(campaignTick, 1_000);
                return;
            }
            if (local == null) running.unknown++;
            else if ("failed".equals(local)) running.failed++;
            else running.sent++;
            finishRecipient(running);
        }
        // processed doubles as the index of the next phone, so reaching the list size means every
        // recipient was handled.
        if (running.processed == running.phones.size()) {
            finishCampaign(running, "Рассылка завершена.");
            return;
        }
        long wait = running.nextAt - SystemClock.elapsedRealtime();
        if (wait > 0) {
            // Rounds the remaining wait up to whole seconds. For example, 61,500 ms gives 62 s,
            // shown as "1 мин 2 сек". The next tick comes after at most one second so the
            // countdown keeps updating.
            long seconds = (wait + 999) / 1_000;
            campaignStatus(running, "Следующее СМС через "
                    + seconds / 60 + " мин " + seconds % 60
                    + " сек. Держите приложение открытым.");
            campaignClock.postDelayed(campaignTick, Math.min(wait, 1_000));
            return;
        }
        sendCampaignSms(running);
    }

    /**
     * Sends the invitation for the phone at index processed. On the worker it asks the server to
     * prepare an attempt and its text, then hands the SMS to Android through OperatorSms. The
     * outcome goes back to the UI thread, which either records a pending report or counts the
     * recipient as skipped or failed.
     */
    private void sendCampaignSms(Campaign running) {
        String phone = running.phones.get(running.processed);
        // The server is captured so a response from one server is never stored in statuses that
        // belong to another.
        String currentServer = server;
        ContactApi api = new ContactApi(
                currentServer, installation.bearer);
        running.sending = true;
        campaignStatus(running, "Передаём СМС Android…");
        worker.execute(() -> {
            String attempt = null;
            try {
                // The SmsManager is obtained before the server is asked for an attempt, so a
                // missing SIM or SMS service fails without creating an attempt on the server.
                SmsManager manager = OperatorSms.manager(this);
                org.json.JSONObject invite = api.prepareInviteSms(
                        phone, running.channel);
                attempt = invite.getString("attempt");
                // Re-checked after the network call, which can take a while. A campaign that was
                // stopped or backgrounded meanwhile reports the prepared attempt as failed instead
                // of sending it. If the campaign is still current, clearing sending lets a later
                // onResume resend to the same recipient with a new attempt.
                if (running.stopped || !foreground) {
                    // Рассылка остановлена до передачи в SmsManager:
                    // попытка помечается как неудачная.
                    api.reportSms(phone, attempt, "failed");
                    runOnUiThread(() -> {
                        if (running == campaign) {
                            running.sending = false;
                            advanceCampaign();
                        }
                    });
                    return;
                }
                OperatorSms.send(
                        this, manager, attempt, currentServer, phone,
                        invite.getString("text"));
                // The attempt is recorded as "sending" with its start time. advanceCampaign uses
                // that time for its 45 s report timeout.
                ContactApi.SmsStatus pending =
                        new ContactApi.SmsStatus(
                                attempt, "sending", System.currentTimeMillis());
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Stores the pending invitation only if statuses are loaded and still belong
                    // to the same server, then repaints the rows so the contact shows it
                    // immediately.
                    if (inviteStatuses != null
                            && currentServer.equals(server)) {
                        inviteStatuses.computeIfAbsent(
                                        phone,
                                        value -> new EnumMap<>(
                                                InviteChannel.class))
                                .put(running.channel, pending);
                        filter();
                    }
                    // A campaign that was finished or replaced meanwhile ignores this result.
                    // finishCampaign has already cleared campaign.
                    if (running != campaign) return;
                    running.sending = false;
                    running.pending = pending;
                    advanceCampaign();
                });
            } catch (Exception error) {
                // The failed report is sent only when the server issued an attempt. A failure
                // before prepareInviteSms returned has nothing to report.
                if (attempt != null) {
                    try {
                        api.reportSms(phone, attempt, "failed");
                    } catch (Exception ignored) {
                        // Ошибка отчёта не важнее исходной ошибки отправки.
                    }
                }
                runOnUiThread(() -> {
                    if (running != campaign || isDestroyed()) return;
                    running.sending = false;
                    // A 403 ends the whole campaign, because it concerns the device's access and
                    // would fail every remaining number. 404 and 409 skip only this recipient. Any
                    // other error counts as failed. Both of the last two still apply the usual
                    // pause before the next number.
                    if (error instanceof ContactApi.ApiException
                            && ((ContactApi.ApiException) error).status == 403) {
                        finishCampaign(running,
                                "Обновите статус активации устройства.");
                        return;
                    }
                    if (error instanceof ContactApi.ApiException
                            && (((ContactApi.ApiException) error).status == 404
                            || ((ContactApi.ApiException) error).status == 409)) {
                        running.skipped++;
                    } else {
                        running.failed++;
                    }
                    finishRecipient(running);
                    advanceCampaign();
                });
            }
        });
    }

    /**
     * Moves to the next recipient and schedules it between 60,000 and 180,000 ms later; nextLong
     * excludes its upper bound of 180,001. SystemClock.elapsedRealtime is used, so changes to the
     * wall clock do not shorten or stretch the pause.
     */
    private void finishRecipient(Campaign running) {
        running.processed++;
        running.pending = null;
        running.nextAt = SystemClock.elapsedRealtime()
                + ThreadLocalRandom.current()
                .nextLong(60_000, 180_001);
    }

    /**
     * campaign is cleared first, so worker callbacks that are still in flight see running !=
     * campaign and do nothing. The dialog stays open with the final counters, and its button now
     * simply closes it.
     */
    private void finishCampaign(Campaign running, String next) {
        campaign = null;
        running.stopped = true;
        campaignClock.removeCallbacks(campaignTick);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        campaignStatus(running, next);
        running.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Закрыть");
        running.dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(click -> running.dialog.dismiss());
    }

    /**
     * Opens the system's app-details page, where the user can change permissions that Android will
     * no longer prompt for.
     */
    private void openAndroidSettings() {
        startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Shows the contacts permission state and the last eight characters of the installation id.
     * The buttons are added after the dialog is created so their handlers can dismiss it before
     * opening the next screen.
     */
    private void showSettings() {
        if (busy) return;
        LinearLayout body = column();
        body.setPadding(dp(22), dp(6), dp(22), dp(8));
        body.addView(text(checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                ? "Доступ к контактам разрешён"
                : "Доступ к контактам не разрешён",
                14, MUTED), spaced(dp(9)));
        if (installation != null) {
            String id = installation.id;
            body.addView(text("Код устройства: "
                    + id.substring(id.length() - 8),
                    14, MUTED), spaced(dp(9)));
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Настройки")
                .setView(body)
                .setNegativeButton("Закрыть", null)
                .create();
        body.addView(button("Подключение к серверу", () -> {
            dialog.dismiss();
            connectionDialog();
        }), spaced(dp(6)));
        body.addView(button("Разрешения Android", () -> {
            dialog.dismiss();
            openAndroidSettings();
        }), spaced(dp(6)));
        body.addView(text("Версия 0.1.3", 13, MUTED));
        dialog.show();
    }

    private void connectionDialog() {
        if (busy) return;
        // The API address is shown with its own scheme and port. The host is converted with
        // IDN.toUnicode, so an internationalised domain appears in readable form rather than as
        // punycode.
        URI address = URI.create(server);
        String shown = address.getScheme() + "://" + IDN.toUnicode(address.getHost())
                + (address.getPort() < 0 ? "" : ":" + address.getPort());
        int input = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI;
        EditText api = field("Адрес API", server, input);
        EditText website = field("Адрес сайта", site, input);
        LinearLayout body = column();
        body.setPadding(dp(22), 0, dp(22), 0);
        body.addView(api);
        body.addView(website);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Подключение к серверу")
                .setMessage("Адрес API\n" + shown)
                .setView(body)
                .setNegativeButton("Закрыть", null)
                .setPositiveButton("Проверить", (value, index) -> sync())
                .create();
        dialog.setOnShowListener(
                shownDialog -> bindSaveListener(dialog, api, website, shownDialog));
        dialog.show();
    }

    // Сохраняет адреса API и сайта из полей диалога подключения.
    private void bindSaveListener(
            AlertDialog dialog, EditText api, EditText site,
            DialogInterface ignored) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            // The error goes to the field whose address is being checked.
            EditText checked = api;
            try {
                String currentApi = ContactApi.baseUrl(
                        api.getText().toString());
                checked = site;
                String currentSite = ContactApi.baseUrl(
                        site.getText().toString());
                // Switching to a different API address drops every status, the installation and
                // the activation, because they belong to the old server. The list is then
                // repainted as unchecked before the new sync runs.
                if (!server.equals(currentApi)) {
                    synced = null;
                    smsStatuses = null;
                    inviteStatuses = null;
                    blockedPhones = Collections.emptySet();
                    smsPermissionPhone = null;
                    installation = null;
                    active = false;
                    filter();
                }
                server = currentApi;
                this.site = currentSite;
                settings.edit()
                        .putString("server", server)
                        .putString("site", this.site)
                        .apply();
                dialog.dismiss();
                sync();
            } catch (IllegalArgumentException error) {
                checked.setError(error.getMessage());
            }
        });
    }

    /**
     * Registers the device with the current server and, when registration reports true, fetches
     * all statuses. The result is stored as the active state. active is cleared first so actions
     * stay blocked until the answer arrives. A call made while busy is replayed by resumeRead.
     */
    private void sync() {
        if (busy) {
            syncPending = true;
            return;
        }
        String currentServer = server;
        active = false;
        setDeviceStatus("Проверяю активацию…", false);
        execute("Подключаюсь к Strapi…", () -> {
            // Device identity is kept in preferences named after the encoded server address, so
            // each server has its own installation and token.
            SharedPreferences identity = getSharedPreferences(
                    "device-" + Uri.encode(currentServer),
                    MODE_PRIVATE);
            Installation current = Installation.load(identity);
            ContactApi api = new ContactApi(
                    currentServer, current.bearer);
            // register decides whether statuses are fetched at all. When it returns false the
            // device is treated as waiting for activation and every status stays null.
            ContactApi.Statuses updated = api.register(
                            Build.MANUFACTURER + " " + Build.MODEL)
                    ? api.synced()
                    : null;
            return new Registration(current, updated);
        }, response -> {
            installation = response.device;
            synced = response.statuses == null
                    ? null : response.statuses.imported;
            smsStatuses = response.statuses == null
                    ? null : response.statuses.sms;
            inviteStatuses = response.statuses == null
                    ? null : response.statuses.invites;
            blockedPhones = response.statuses == null
                    ? Collections.emptySet() : response.statuses.blocked;
            // Activation is derived only from having received the uploaded set. An empty set still
            // counts as active.
            active = synced != null;
            String code = installation.id.substring(
                    installation.id.length() - 8);
            setDeviceStatus((active
                    ? "Устройство активировано" :
                    "Ожидает активации") + " · " + code, active);
            filter();
            status.setText(active
                    ? "Статусы обновлены. Выберите контакт для выгрузки."
                    : "Попросите администратора включить устройство, "
                            + "затем обновите статусы.");
        }, () -> {
            // On failure every server status is dropped so no stale numbers stay invitable. active
            // already became false when the sync started.
            synced = null;
            smsStatuses = null;
            inviteStatuses = null;
            blockedPhones = Collections.emptySet();
            filter();
            setDeviceStatus("Активация не подтверждена", false);
        });
    }

    /**
     * Builds the detail dialog for one contact: company, phones with their blocked, login and
     * per-channel invitation states, address and upload badge. The action buttons that follow are
     * added only when their preconditions hold.
     */
    private void showContact(DeviceContacts.Contact contact) {
        if (busy) return;
        LinearLayout body = column();
        body.setPadding(dp(22), dp(8), dp(22), dp(10));
        if (!contact.company.isEmpty()) {
            body.addView(text(contact.company, 16, INK));
        }
        if (contact.phones.isEmpty()) {
            body.addView(text("Нет телефона", 16, INK));
        }
        for (String phone : contact.phones) {
            body.addView(text(phone, 16, INK));
            if (blockedPhones.contains(phone)) {
                body.addView(text("Доступ отключён", 13, AMBER),
                        spaced(dp(4)));
            }
            if (smsStatuses != null) {
                body.addView(text(
                        "Вход: " + smsLabel(smsState(phone)),
                        13, MUTED), spaced(dp(4)));
            }
            if (inviteStatuses != null) {
                for (InviteChannel available : InviteChannel.values()) {
                    String state = resolvedSmsState(
                            invitation(phone, available));
                    body.addView(text(
                            available.title + ": " + smsLabel(state),
                            13, MUTED), spaced(dp(3)));
                }
            }
        }
        body.addView(text(contact.address.isEmpty()
                ? "Адрес не указан"
                : "Адрес: " + contact.address, 14, MUTED), spaced(dp(6)));
        body.addView(text(badge(contact), 14, MUTED));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(contact.name.isEmpty() ? "Контакт" : contact.name)
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .create();
        // Buttons are added after the dialog is created so each handler can dismiss it before
        // starting its own flow.
        body.addView(button("Редактировать контакт и адрес", () -> {
            dialog.dismiss();
            edit(contact);
        }), spaced(dp(6)));
        if (active && !contact.phones.isEmpty()) {
            body.addView(actionButton(
                    "Выгрузить / обновить", () -> {
                dialog.dismiss();
                export(contact);
            }, true), spaced(dp(6)));
        }
        // Only numbers that pass canInvite while the device is active can receive a login SMS or
        // an invitation.
        List<String> availableNumbers = new ArrayList<>();
        if (active) {
            for (String phone : contact.phones) {
                if (canInvite(phone)) availableNumbers.add(phone);
            }
        }
        if (smsStatuses != null && !availableNumbers.isEmpty()) {
            body.addView(button("Отправить СМС для входа", () -> {
                dialog.dismiss();
                if (availableNumbers.size() == 1) {
                    confirmInvite(availableNumbers.get(0));
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Номер получателя")
                            .setItems(
                                    availableNumbers.toArray(new String[0]),
                                    (value, index) -> confirmInvite(
                                            availableNumbers.get(index)))
                            .setNegativeButton("Отмена", null)
                            .show();
                }
            }), spaced(dp(6)));
        }
        if (inviteStatuses != null && !availableNumbers.isEmpty()) {
            body.addView(button("Отправить приглашение", () -> {
                dialog.dismiss();
                // Numbers already invited on the chosen channel are removed. With zero or one
                // left, confirmCampaign is called directly, and an empty list shows the "Нет
                // получателей" dialog. With more, the user picks a single number.
                chooseChannel(channel -> {
                    List<String> fresh = availableNumbers.stream()
                            .filter(phone -> !alreadyInvited(phone, channel))
                            .collect(java.util.stream.Collectors.toList());
                    if (fresh.size() < 2) {
                        confirmCampaign(channel, fresh);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Номер получателя")
                                .setItems(
                                        fresh.toArray(new String[0]),
                                        (value, index) ->
                                                confirmCampaign(
                                                        channel,
                                                        Collections.singletonList(
                                                                fresh.get(index))))
                                .setNegativeButton("Отмена", null)
                                .show();
                    }
                });
            }));
        }
        dialog.show();
    }

    /**
     * Records the lookup key before launching the system editor, so the readContacts in the next
     * onResume can compare details. The extra asks the editor to return here after saving. If no
     * editor exists, the key is cleared again.
     */
    private void edit(DeviceContacts.Contact contact) {
        try {
            editing = contact.lookup;
            startActivity(new Intent(Intent.ACTION_EDIT, contact.uri())
                    .putExtra("finishActivityOnSaveCompleted", true));
        } catch (ActivityNotFoundException error) {
            editing = null;
            status.setText("На устройстве не найден редактор контактов.");
        }
    }

    /**
     * Uploads one contact. On success all its phones are added to synced and its edited flag is
     * cleared. The server's "created" field chooses between the created and updated messages.
     */
    private void export(DeviceContacts.Contact contact) {
        if (!active || installation == null) return;
        ContactApi api = new ContactApi(server, installation.bearer);
        execute("Выгружаю выбранный контакт…", () -> api.exportContact(contact), result -> {
            edited.remove(contact.lookup);
            synced.addAll(contact.phones);
            filter();
            status.setText(result.optBoolean("created")
                    ? "Контакт выгружен."
                    : "Контакт обновлён.");
        });
    }

    /**
     * Confirms a login SMS to one number. Without SEND_SMS the number is parked in
     * smsPermissionPhone and sent from onRequestPermissionsResult once permission is granted.
     */
    private void confirmInvite(String phone) {
        new AlertDialog.Builder(this)
                .setTitle("Вход для магазина")
                .setMessage("Отправить СМС с паролем на " + phone
                        + " с SIM-карты этого телефона?")
                .setPositiveButton("Отправить СМС", (value, index) -> {
                    if (checkSelfPermission(Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        sendSms(phone);
                    } else {
                        smsPermissionPhone = phone;
                        requestPermissions(
                                new String[]{Manifest.permission.SEND_SMS},
                                REQUEST_SMS);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Sends a login SMS through execute. The server prepares an attempt and a password, the text
     * is built from the current site address and the phone, and the SMS is handed to Android. The
     * result is stored as a "sending" status for that number.
     */
    private void sendSms(String phone) {
        if (!active || installation == null || smsStatuses == null) {
            status.setText("Обновите статусы контактов перед отправкой.");
            return;
        }
        // Server and site are captured on the UI thread so the whole send uses one consistent
        // pair.
        String currentServer = server;
        String currentSite = site;
        ContactApi api = new ContactApi(
                currentServer, installation.bearer);
        execute("Отправляю СМС…", () -> {
            SmsManager manager = OperatorSms.manager(this);
            org.json.JSONObject invite = api.prepareSms(phone);
            String attempt = invite.getString("attempt");
            String message = "Кулинарный дом «Семейный стол». "
                    + "Оставьте заявку на сайте: " + currentSite
                    + "/store\nЛогин: " + phone
                    + "\nПароль: " + invite.getString("password");
            try {
                OperatorSms.send(
                        this, manager, attempt, currentServer, phone, message);
            } catch (Exception sendError) {
                try {
                    api.reportSms(phone, attempt, "failed");
                } catch (Exception ignored) {
                    // Ошибка отчёта не заменяет исходную ошибку отправки.
                }
                throw sendError;
            }
            return new ContactApi.SmsStatus(
                    attempt, "sending", System.currentTimeMillis());
        }, pending -> {
            smsStatuses.put(phone, pending);
            filter();
            status.setText("СМС передана Android. Статус появится рядом с "
                    + "контактом.");
        }, () -> { });
    }

    /**
     * Resolved login-SMS state for one number, or "none" when nothing is known.
     */
    private String smsState(String phone) {
        return resolvedSmsState(
                smsStatuses == null ? null : smsStatuses.get(phone));
    }

    /**
     * Combines the server state with the local outbox report. Final server states (delivered,
     * failed, undelivered) win. Otherwise a local report is used. A "sending" entry older than 120
     * s with no report becomes "unknown". For example, a server "sent" with a local "delivered"
     * shows delivered, while a server "delivered" is never overridden.
     */
    private String resolvedSmsState(ContactApi.SmsStatus item) {
        if (item == null) return "none";
        String local = SmsOutbox.localState(this, item.attempt);
        if ("delivered".equals(item.state) || "failed".equals(item.state)
                || "undelivered".equals(item.state)) {
            return item.state;
        }
        if (local != null) return local;
        if ("sending".equals(item.state) && item.startedAt > 0
                && System.currentTimeMillis() - item.startedAt
                        > 120_000) return "unknown";
        return item.state;
    }

    /**
     * Maps a resolved state to its label. "none" and any unrecognised state fall through to "СМС
     * не отправлена".
     */
    private String smsLabel(String state) {
        switch (state) {
            case "delivered": return "СМС доставлена";
            case "sent": return "СМС отправлена";
            case "unknown": return "Статус СМС неизвестен";
            case "failed": return "Ошибка отправки СМС";
            case "undelivered": return "СМС не доставлена";
            case "sending": return "СМС отправляется";
            default: return "СМС не отправлена";
        }
    }

    /**
     * Summarises the login-SMS state of all of a contact's numbers. It returns null when there are
     * no phones or statuses are not loaded, which hides the row badge. One phone shows its own
     * label. Several phones are judged by priority: sending, failed, undelivered, unknown, then
     * counts.
     */
    private String smsBadge(DeviceContacts.Contact contact) {
        if (contact.phones.isEmpty() || smsStatuses == null) return null;
        if (contact.phones.size() == 1) {
            return smsLabel(smsState(contact.phones.iterator().next()));
        }
        boolean sending = false, failed = false, undelivered = false,
                unknown = false;
        // Доставленные номера учитываются и среди отправленных.
        int delivered = 0, sent = 0;
        for (String phone : contact.phones) {
            switch (smsState(phone)) {
                case "sending": sending = true; break;
                case "delivered": delivered++; sent++; break;
                case "sent": sent++; break;
                case "unknown": unknown = true; break;
                case "failed": failed = true; break;
                case "undelivered": undelivered = true; break;
            }
        }
        if (sending) return "СМС отправляется";
        if (failed) return "Ошибка отправки СМС";
        if (undelivered) return "СМС не доставлена";
        if (unknown) return "Статус СМС неизвестен";
        // For example, three phones resolved as delivered, sent and none give delivered = 1 and
        // sent = 2, so the label is "СМС: 2 из 3 номеров". Numbers in state "none" are ignored by
        // the switch.
        if (delivered == contact.phones.size()) return "СМС доставлена";
        if (sent == contact.phones.size()) return "СМС отправлена";
        if (sent > 0) {
            return "СМС: " + sent + " из " + contact.phones.size()
                    + " номеров";
        }
        return "СМС не отправлена";
    }

    /**
     * Variant with no failure callback.
     */
    private <T> void execute(String label, Callable<T> work,
            Consumer<T> success) {
        execute(label, work, success, () -> { });
    }

    /**
     * Runs work on the worker thread with the busy flag held and the refresh button disabled,
     * showing label meanwhile. Results are delivered on the UI thread unless the activity was
     * destroyed. A call made while busy is dropped without any notice.
     */
    private <T> void execute(String label, Callable<T> work,
            Consumer<T> success, Runnable failed) {
        if (busy) return;
        busy = true;
        refresh.setEnabled(false);
        status.setText(label);
        worker.execute(() -> {
            try {
                T result = work.call();
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // busy is cleared before the callback, so a callback can start the next task.
                    // resumeRead runs last so a deferred contacts read never pre-empts it.
                    complete();
                    success.accept(result);
                    resumeRead();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    complete();
                    // Only ApiException and plain IOException show their own message. Any other
                    // exception, including IOException subclasses, gets the generic permissions
                    // and connection hint.
                    String message = error instanceof ContactApi.ApiException
                            || error.getClass() == IOException.class
                            ? error.getMessage()
                            : "Действие не выполнено. Проверьте разрешения и "
                                    + "подключение.";
                    status.setText(message);
                    failed.run();
                    resumeRead();
                });
            }
        });
    }

    private void complete() {
        busy = false;
        refresh.setEnabled(true);
    }

    /**
     * Replays a sync or readContacts that was deferred while a task was running. Each flag is
     * cleared before its call so the work is not repeated; a replayed sync holds the read back
     * until it finishes.
     */
    private void resumeRead() {
        if (syncPending && !busy) {
            syncPending = false;
            sync();
        }
        if (readPending && !busy) {
            readPending = false;
            readContacts();
        }
    }


    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private EditText field(String hint, String value, int input) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(input);
        field.setSingleLine(true);
        field.setText(value);
        return field;
    }

    private TextView text(String message, int sp, int color) {
        TextView value = new TextView(this);
        value.setText(message);
        value.setTextColor(color);
        value.setTextSize(sp);
        return value;
    }

    private Button button(String label, Runnable action) {
        return actionButton(label, action, false);
    }

    private Button actionButton(
            String label, Runnable action, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(SANS_BOLD);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : BRAND);
        button.setMinimumHeight(dp(48));
        button.setMinHeight(dp(48));
        button.setMinWidth(0);
        button.setPadding(dp(9), dp(5), dp(9), dp(5));
        button.setStateListAnimator(null);
        int fill = primary ? BRAND : PANEL;
        button.setBackground(new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(primary ? 0x25FFFFFF : 0x23934628),
                surface(fill, 13, primary ? 0 : LINE), null));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Converts dp to pixels at the screen density and rounds to the nearest pixel. For example, 16
     * dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Carries the installation and the optional statuses from the worker to the UI callback in
     * sync. statuses is null when register did not succeed.
     */
    private static final class Registration {
        final Installation device;
        final ContactApi.Statuses statuses;
        Registration(
                Installation device, ContactApi.Statuses statuses) {
            this.device = device;
            this.statuses = statuses;
        }
    }

    private static final int AMBER_SOFT = 0xFFF8EACD;
    private static final int LINE = 0xFFE7D8C9;
    private static final int PANEL = 0xFFFFFCF7;
    private static final int BRAND = 0xFF934628;
    private static final int HERO = 0xFF512C22;
    private static final int INK = 0xFF38271F;
    private static final int PAPER = 0xFFF9F4EA;

    /**
     * One list row: a selection checkbox, name and subtitle, and a column with the upload badge,
     * the login-SMS badge and the invitation counter. Rows are recycled by ContactAdapter, so bind
     * must reset every piece of view state.
     */
    private final class ContactRow extends LinearLayout {
        private final CheckBox selection;
        private final TextView name;
        private final TextView company;
        private final TextView state;
        private final TextView sms;
        private final TextView invitations;

        ContactRow() {
            super(MainActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), dp(10), dp(10), dp(10));
            setBackground(new android.graphics.drawable.RippleDrawable(
                    ColorStateList.valueOf(0x20934628),
                    surface(PANEL, 16, LINE), null));
            selection = new CheckBox(MainActivity.this);
            selection.setButtonTintList(ColorStateList.valueOf(BRAND));
            // Not focusable, so the row itself still takes list clicks while the checkbox still
            // responds to touches.
            selection.setFocusable(false);
            LinearLayout.LayoutParams selector =
                    new LinearLayout.LayoutParams(dp(40), dp(48));
            selector.setMarginEnd(dp(7));
            addView(selection, selector);

            LinearLayout texts = column();
            name = text("", 16, INK);
            name.setTypeface(SANS_BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            company = text("", 13, MUTED);
            company.setMaxLines(1);
            company.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(company);
            addView(texts, new LayoutParams(0, WRAP_CONTENT, 1));

            state = text("", 12, MUTED);
            state.setTypeface(SANS_BOLD);
            state.setGravity(Gravity.CENTER);
            state.setMaxWidth(dp(110));
            state.setPadding(dp(8), dp(5), dp(8), dp(5));
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            margin.setMarginStart(dp(6));
            LinearLayout badgeColumn = column();
            badgeColumn.setGravity(Gravity.END);
            badgeColumn.addView(state,
                    new LinearLayout.LayoutParams(
                            WRAP_CONTENT, WRAP_CONTENT));
            sms = text("", 12, MUTED);
            sms.setTypeface(SANS_BOLD);
            sms.setGravity(Gravity.CENTER);
            sms.setMaxWidth(dp(110));
            sms.setPadding(dp(8), dp(4), dp(8), dp(4));
            LinearLayout.LayoutParams smsMargin =
                    new LinearLayout.LayoutParams(
                            WRAP_CONTENT, WRAP_CONTENT);
            smsMargin.topMargin = dp(4);
            badgeColumn.addView(sms, smsMargin);
            invitations = text("", 12, GREEN);
            invitations.setTypeface(SANS_BOLD);
            invitations.setPadding(dp(8), dp(4), dp(8), dp(4));
            invitations.setBackground(surface(GREEN_SOFT, 12, 0));
            LinearLayout.LayoutParams inviteMargin =
                    new LinearLayout.LayoutParams(
                            WRAP_CONTENT, WRAP_CONTENT);
            inviteMargin.topMargin = dp(4);
            badgeColumn.addView(invitations, inviteMargin);
            addView(badgeColumn, margin);
        }

        void bind(DeviceContacts.Contact contact) {
            String label = contact.name.isEmpty()
                    ? "Без имени" : contact.name;
            // The listener is removed before setChecked, so binding a recycled row does not fire
            // selectContact for the contact the row showed before.
            selection.setOnCheckedChangeListener(null);
            selection.setContentDescription(
                    "Выбрать для приглашений: " + label);
            // Contacts without phones cannot be ticked, because they would never yield a
            // recipient.
            selection.setEnabled(!contact.phones.isEmpty());
            selection.setChecked(selectedContacts.contains(contact.lookup));
            selection.setOnCheckedChangeListener(
                    (value, checked) -> selectContact(contact, checked));
            name.setText(label);
            // The subtitle falls back to the first phone when the company is empty, and the line
            // is hidden when both are empty.
            company.setText(!contact.company.isEmpty()
                    ? contact.company
                    : contact.phones.isEmpty()
                        ? ""
                        : contact.phones.iterator().next());
            company.setVisibility(company.length() == 0
                    ? View.GONE : View.VISIBLE);
            String uploadBadge = badge(contact);
            state.setText(uploadBadge);
            // Colours depend on the exact label strings from badge: green for fully uploaded,
            // amber for edited or partly uploaded, muted otherwise.
            boolean done = "Выгружен".equals(uploadBadge);
            boolean attention = edited.contains(contact.lookup)
                    || "Выгружена часть номеров".equals(uploadBadge);
            state.setTextColor(done ? GREEN
                    : attention ? AMBER : MUTED);
            state.setBackground(surface(
                    done ? GREEN_SOFT
                            : attention ? AMBER_SOFT : SOFT, 12, 0));
            String smsLabel = smsBadge(contact);
            sms.setVisibility(smsLabel == null
                    ? View.GONE : View.VISIBLE);
            sms.setText(smsLabel);
            if (smsLabel != null) {
                // Green for all sent or delivered. Amber for mixed counts, errors or undelivered.
                // Muted for sending, unknown or not sent.
                boolean dispatched = "СМС отправлена".equals(smsLabel)
                        || "СМС доставлена".equals(smsLabel);
                boolean partial = smsLabel.startsWith("СМС:")
                        || smsLabel.contains("Ошибка")
                        || smsLabel.contains("не доставлена");
                sms.setTextColor(dispatched ? GREEN
                        : partial ? AMBER : MUTED);
                sms.setBackground(surface(
                        dispatched ? GREEN_SOFT
                                : partial ? AMBER_SOFT : SOFT, 12, 0));
            }
            // Counts the channels on which at least one of the contact's numbers has a sent
            // invitation. The label shows that count over a fixed 4.
            int sentInvitations = 0;
            for (InviteChannel channel : InviteChannel.values()) {
                if (contact.phones.stream().anyMatch(phone ->
                        sentSms(invitation(phone, channel)))) {
                    sentInvitations++;
                }
            }
            invitations.setVisibility(sentInvitations == 0
                    ? View.GONE : View.VISIBLE);
            invitations.setText("Приглашения " + sentInvitations + "/4");
        }
    }

    /**
     * Serves displayed to the list and reuses rows whose class is ContactRow. Item ids are the
     * contacts' numeric ids.
     */
    private final class ContactAdapter extends BaseAdapter {
        @Override public int getCount() { return displayed.size(); }
        @Override public DeviceContacts.Contact getItem(int index) {
            return displayed.get(index);
        }
        @Override public long getItemId(int index) { return getItem(index).id; }
        @Override public View getView(
                int index, View reused, ViewGroup parent) {
            ContactRow row = reused instanceof ContactRow
                    ? (ContactRow) reused : new ContactRow();
            row.bind(getItem(index));
            return row;
        }
    }

    /**
     * State of one invitation run. Counters and the send flags change only on the UI thread.
     * stopped is volatile because the worker reads it in the middle of a send.
     */
    private static final class Campaign {
        final InviteChannel channel;
        final List<String> phones;
        AlertDialog dialog;
        TextView progress;
        ProgressBar bar;
        /**
         * Number of recipients handled so far. It is also the index of the next phone to send.
         */
        int processed;
        int sent;
        int skipped;
        int failed;
        int unknown;
        /**
         * True while the worker is preparing or handing over an SMS. advanceCampaign waits while
         * it is set.
         */
        boolean sending;
        volatile boolean stopped;
        /**
         * elapsedRealtime before which the next SMS must not be sent. It starts at 0, so the first
         * recipient goes out immediately.
         */
        long nextAt;
        /**
         * Attempt handed to Android whose outbox report is still awaited. It is cleared by
         * finishRecipient.
         */
        ContactApi.SmsStatus pending;

        Campaign(
                InviteChannel channel, List<String> phones) {
            this.channel = channel;
            this.phones = phones;
        }
    }
}
