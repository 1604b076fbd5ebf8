package ru.garlanex.operator;

import static android.Manifest.permission.READ_CONTACTS;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, and prints its screen. Left out of the test run:
 * mvn -q test -Dtest=Launcher [-Dserver=http://127.0.0.1:PORT]. The host's part is a phone book
 * of two contacts that the app may read; with a server, the address goes into the app's own
 * connection dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        Phonebook.reset();
        Phonebook.add(1, "Анна Петрова", "Пекарня «Колос»", "Казань, ул. Мира, 5", "+79001112233");
        Phonebook.add(2, "Борис Волков", null, null, "+79002223344");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        Screen screen = new Screen();
        String server = System.getProperty("server");
        if (server != null) screen.connect(server);
        System.out.println(screen.text().trim());
        for (String row : screen.rows()) System.out.println("  " + row);
    }
}
