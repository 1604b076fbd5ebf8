/*
 * The device's identity towards one server. The first load makes a random id and a random secret
 * and commits both, so every later load, from the screen or from the report job, returns the same
 * pair. The server reads the id out of the bearer token and shows its last eight characters to
 * the admin as the device code.
 */
package ru.garlanex.operator;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** Installation id and the bearer token that carries it. */
final class Installation {
    final String id;
    /** id + "." + secret, sent as "Authorization: Bearer". */
    final String bearer;

    private Installation(String id, String secret) {
        this.id = id;
        this.bearer = id + "." + secret;
    }

    /**
     * Synchronized, so the worker thread and the report job cannot both create an identity in the
     * same preferences file.
     */
    static synchronized Installation load(SharedPreferences preferences) throws IOException {
        String id = preferences.getString("id", null);
        String secret = preferences.getString("secret", null);
        if (id != null && secret != null) return new Installation(id, secret);
        id = UUID.randomUUID().toString();
        secret = UUID.randomUUID().toString().replace("-", "");
        if (!preferences.edit().putString("id", id).putString("secret", secret).commit()) {
            throw new IOException("Не удалось сохранить код устройства.");
        }
        return new Installation(id, secret);
    }
}
