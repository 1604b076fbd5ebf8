/*
 * The four channels an invitation SMS can lead to. Rows count them as "N/4", the chooser shows
 * title, and the server knows each by its lower-case key.
 */
package ru.garlanex.operator;

import java.util.Locale;

/** Where an invitation asks the store to join. */
enum InviteChannel {
    SITE("Сайт"),
    TELEGRAM("Telegram"),
    WHATSAPP("WhatsApp"),
    VK("ВКонтакте");

    final String title;

    InviteChannel(String title) {
        this.title = title;
    }

    /** The channel's name on the wire, for example "whatsapp". */
    String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
