/*
 * Checks that each offered translation defines every key of the root message bundle and uses the
 * same placeholders in the same order. placeholders turns a message into an ordered list of
 * percent tokens, so both the count and the order of tokens must match.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class UiFontsMessagesTest {
    /**
     * Matches a percent sign and one lowercase letter, such as "%s" or "%d"; "%%" and "%1$s"
     * produce no match.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[a-z]");

    @Test
    void everyOfferedLanguageHoldsEveryKeyWithTheSamePlaceholders() {
        ResourceBundle base = UiFonts.messages(Locale.ROOT);
        for (String language : List.of("zh", "es", "ko", "vi")) {
            // The language's own file, not its parent: a missing key would fall back to English.
            PropertyResourceBundle bundle = (PropertyResourceBundle) UiFonts.messages(Locale.forLanguageTag(language));
            // Confirms that the loaded bundle belongs to this language rather than to a fallback.
            assertEquals(language, bundle.getLocale().getLanguage());
            for (String key : base.keySet()) {
                Object text = bundle.handleGetObject(key);
                assertNotNull(text, language + " " + key);
                assertEquals(placeholders(base.getString(key)), placeholders((String) text), language + " " + key);
            }
        }
    }

    private static List<String> placeholders(String text) {
        // For "%s of %d" this yields ["%s", "%d"]; list equality means a swapped order fails the
        // comparison.
        return PLACEHOLDER.matcher(text).results().map(MatchResult::group).toList();
    }
}
