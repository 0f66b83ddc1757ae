/*
 * Builds a localized label such as "Build 42" from the locale's language; a null or unlisted
 * locale gets the English word, and negative builds are refused.
 */
package com.dratara.controller;

import java.util.Locale;

final class ClientBuildLabel {
    private ClientBuildLabel() {}

    static String text(Locale locale, int build) {
        if (build < 0) throw new IllegalArgumentException("Build must not be negative");
        String word = switch (locale == null ? "" : locale.getLanguage()) {
            case "vi" -> "Bản dựng";
            case "es" -> "Compilación";
            case "ko" -> "빌드";
            case "zh" -> "构建";
            default -> "Build";
        };
        return word + ' ' + build;
    }
}
