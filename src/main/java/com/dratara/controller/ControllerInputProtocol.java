/*
 * Turns keyboard and IME input into small JSON messages of type "text" or "key". Static helpers
 * validate and escape text, cut long pasted text into chunks of at most 256 chars without
 * splitting surrogate pairs, and map a few editing keys to names. KeyboardState carries state from
 * one call to the next. After imeCommitted, keyTyped drops characters that repeat the committed
 * text within half a second, and it joins a high surrogate with the following low surrogate into
 * one message.
 */
package com.dratara.controller;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

final class ControllerInputProtocol {
    private static final int MAX_TEXT_CHARS = 256;
    private static final int MAX_PASTE_CHARS = 4096;
    /**
     * Half a second in nanoseconds: how long committed IME text stays pending for echo matching.
     */
    private static final long IME_DEDUPLICATION_NANOS = 500_000_000L;

    private ControllerInputProtocol() {
    }

    /**
     * Returns null for null, empty, over-256-char text or text holding a lone surrogate; otherwise
     * a"b becomes {"type":"text","text":"a\"b"}. The extra capacity of 25 is the fixed wrapper: 23
     * chars before the text and 2 after.
     */
    static String textMessage(String text) {
        if (text == null || text.isEmpty() || text.length() > MAX_TEXT_CHARS || hasUnpairedSurrogate(text)) {
            return null;
        }
        StringBuilder message = new StringBuilder(text.length() + 25);
        message.append("{\"type\":\"text\",\"text\":\"");
        appendJsonString(message, text);
        return message.append("\"}").toString();
    }

    /**
     * Allows up to 4096 chars and returns an empty immutable list, not null, on rejection.
     */
    static List<String> textMessages(String text) {
        if (text == null || text.isEmpty() || text.length() > MAX_PASTE_CHARS || hasUnpairedSurrogate(text)) {
            return List.of();
        }
        var messages = new ArrayList<String>();
        for (int start = 0; start < text.length(); ) {
            // For 600 chars with no surrogates the chunks are 0–256, 256–512 and 512–600; when the
            // boundary falls after a high surrogate the chunk is 255 chars and the pair starts the
            // next chunk.
            int end = Math.min(text.length(), start + MAX_TEXT_CHARS);
            // Never split a surrogate pair across two chunks.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            String message = textMessage(text.substring(start, end));
            // Any chunk rejected drops the whole result, so a paste is never sent only in part.
            if (message == null) return List.of();
            messages.add(message);
            start = end;
        }
        return List.copyOf(messages);
    }

    /**
     * Only these eight key codes produce a message; every other code returns null.
     */
    static String keyMessage(int code) {
        String key = switch (code) {
            case KeyEvent.VK_BACK_SPACE -> "backspace";
            case KeyEvent.VK_TAB -> "tab";
            case KeyEvent.VK_ENTER -> "enter";
            case KeyEvent.VK_LEFT -> "left";
            case KeyEvent.VK_RIGHT -> "right";
            case KeyEvent.VK_HOME -> "home";
            case KeyEvent.VK_END -> "end";
            case KeyEvent.VK_DELETE -> "delete";
            default -> null;
        };
        return key == null ? null : "{\"type\":\"key\",\"key\":\"" + key + "\"}";
    }

    /**
     * CHAR_UNDEFINED is what AWT reports for key events with no character; ISO controls such as
     * backspace (0x08) or line feed (0x0A) are also refused as text.
     */
    static boolean isPrintable(char character) {
        return character != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(character);
    }

    /**
     * Plain mutable state with no synchronization. pendingImeText holds the committed characters
     * not yet matched by an echo, and pendingHighSurrogate holds the first half of a pair typed
     * one char at a time.
     */
    static final class KeyboardState {
        private String pendingImeText = "";
        private long pendingImeExpiresAt;
        private Character pendingHighSurrogate;

        /**
         * Rejected text resets all state and returns the empty list; accepted text is remembered
         * in full for echo matching from this timestamp, and any half-typed pair is dropped.
         */
        List<String> imeCommitted(String text, long timestampNanos) {
            var chunks = textMessages(text);
            if (chunks.isEmpty()) {
                reset();
                return chunks;
            }
            pendingImeText = text;
            pendingImeExpiresAt = timestampNanos + IME_DEDUPLICATION_NANOS;
            pendingHighSurrogate = null;
            return chunks;
        }

        /**
         * After imeCommitted("ab", t), keyTyped('a', t+1ms) and then keyTyped('b', …) both return
         * null. A char that differs, or comes after expiry, clears the pending text and is then
         * handled as normal input. Also returns null for a held high surrogate, an unpaired low
         * surrogate and non-printable chars.
         */
        String keyTyped(char character, long timestampNanos) {
            // Swallow key-typed echoes of text that was just committed through the IME.
            if (!pendingImeText.isEmpty()) {
                // Echoes are consumed one char at a time in order; the expiry is not extended by a
                // match.
                if (timestampNanos <= pendingImeExpiresAt && character == pendingImeText.charAt(0)) {
                    pendingImeText = pendingImeText.substring(1);
                    return null;
                }
                pendingImeText = "";
            }
            // The high half is held until the next call and replaces any earlier held half.
            if (Character.isHighSurrogate(character)) {
                pendingHighSurrogate = character;
                return null;
            }
            String text;
            if (Character.isLowSurrogate(character)) {
                if (pendingHighSurrogate == null) return null;
                text = new String(new char[]{pendingHighSurrogate, character});
                pendingHighSurrogate = null;
            } else {
                // Any char other than a low surrogate discards a held high half.
                pendingHighSurrogate = null;
                if (!isPrintable(character)) return null;
                text = String.valueOf(character);
            }
            return textMessage(text);
        }

        void reset() {
            pendingImeText = "";
            pendingImeExpiresAt = 0;
            pendingHighSurrogate = null;
        }
    }

    private static void appendJsonString(StringBuilder output, String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\' -> output.append("\\\\");
                case '"' -> output.append("\\\"");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                default -> {
                    if (character < 0x20) output.append(String.format("\\u%04x", (int) character));
                    else output.append(character);
                }
            }
        }
    }

    /**
     * A valid pair is a high surrogate directly followed by a low one, and index++ skips that low
     * half. A trailing high surrogate or any low surrogate reached on its own returns true.
     */
    private static boolean hasUnpairedSurrogate(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(index + 1))) return true;
                index++;
            } else if (Character.isLowSurrogate(character)) {
                return true;
            }
        }
        return false;
    }
}
