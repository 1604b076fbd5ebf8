package ru.garlanex.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Uses MainActivity as a person does: reads the screen, taps labels, waits for its work. */
final class Screen {
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    Screen() throws InterruptedException {
        settle();
    }

    /** Waits until the app's background task is over and the refresh button is enabled again. */
    void settle() throws InterruptedException {
        waitFor(() -> views(root(), TextView.class).stream()
                .anyMatch(view -> view.getText().toString().equals("Обновить статусы")
                        && view.isEnabled()));
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(10)) {
            pass(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Waited; " + text());
        }
    }

    /** Lets the app's clock run: drawing waits for the next frame, a campaign for its pause. */
    void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    /** The open dialog, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What is shown on top, a line a text: the open dialog, else the screen. */
    String text() {
        StringBuilder shown = new StringBuilder();
        View top = dialog() != null ? dialog().getWindow().getDecorView() : root();
        for (TextView view : views(top, TextView.class)) shown.append(view.getText()).append('\n');
        return shown.toString();
    }

    /** Taps the shown view with that label, in the open dialog first. */
    void tap(String label) {
        List<TextView> found = new ArrayList<>();
        if (dialog() != null) found.addAll(views(dialog().getWindow().getDecorView(), TextView.class));
        found.addAll(views(root(), TextView.class));
        found.stream().filter(view -> view.getText().toString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + label + " in " + text()))
                .performClick();
        pass(Duration.ofMillis(20));
    }

    /** Picks an item of the open list dialog. */
    void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        pass(Duration.ofMillis(20));
    }

    /** The fields of the open dialog. */
    List<EditText> fields() {
        return views(dialog().getWindow().getDecorView(), EditText.class);
    }

    /** The contact list, shown or hidden behind its empty text. */
    ListView list() {
        ViewGroup screen = (ViewGroup) ((ViewGroup) root().findViewById(android.R.id.content))
                .getChildAt(0);
        for (int index = 0; ; index++) {
            if (screen.getChildAt(index) instanceof ListView) {
                return (ListView) screen.getChildAt(index);
            }
        }
    }

    /** A row as the list draws it. */
    View row(int index) {
        return list().getChildAt(index);
    }

    /** The drawn rows' texts, " | " between the texts of one row. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        pass(Duration.ofMillis(20));
        if (!list().isShown()) return rows;
        for (int index = 0; index < list().getChildCount(); index++) {
            List<String> texts = new ArrayList<>();
            for (TextView view : views(row(index), TextView.class)) {
                if (view.length() > 0) texts.add(view.getText().toString());
            }
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** Taps the row that shows this name. */
    void open(String name) {
        List<String> rows = rows();
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).startsWith(name + " |")) {
                list().performItemClick(row(index), index, index);
                pass(Duration.ofMillis(20));
                return;
            }
        }
        throw new AssertionError("No row " + name + " in " + rows);
    }

    /** Settings, then the connection dialog: enters the API address and presses "Проверить". */
    void connect(String api) throws InterruptedException {
        tap("Настройки");
        tap("Подключение к серверу");
        fields().get(0).setText(api);
        tap("Проверить");
        settle();
    }

    /** Views of that type that are shown under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup && !(root instanceof ListView)) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                found.addAll(views(group.getChildAt(index), type));
            }
        }
        return found;
    }
}
