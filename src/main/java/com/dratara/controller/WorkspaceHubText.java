package com.dratara.controller;

import java.util.Locale;

/** Localized names of the meetings hub's sections, one row per language, one column per {@link Key}. */
final class WorkspaceHubText {
    /** Ordinals are column indexes into WORDS; a new constant needs a column in every row. */
    enum Key { MEETINGS, CONTACTS, CHAT }

    /** Row order must match the row numbers chosen in text(). */
    private static final String[][] WORDS = {
        {"Meetings", "Contacts", "Chat"},
        {"会议", "联系人", "聊天"},
        {"Reuniones", "Contactos", "Chat"},
        {"회의", "연락처", "채팅"},
        {"Cuộc họp", "Danh bạ", "Trò chuyện"}
    };

    static String text(Locale locale, Key key) {
        // Only the language code is matched, as in ReferenceChromeText; any language without a
        // row gets English.
        int row = switch (locale.getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        return WORDS[row][key.ordinal()];
    }

    private WorkspaceHubText() {}
}
