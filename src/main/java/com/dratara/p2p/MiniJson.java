/*
 * Parses and writes JSON over one cursor. Each parse entry point builds a single-use instance
 * whose parseWhole calls readValue; readValue picks a reader from the next non-blank character,
 * and readObject and readArray call back into readValue for each member, so all readers advance
 * the same offset through consume and expect. The strict flag travels the same path and only adds
 * checks. Writing is static and needs no instance: writeValue recurses through maps and iterables
 * and sends every string and key through writeString.
 */
package com.dratara.p2p;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer, also behind PortalClient.Json. Objects become LinkedHashMap in
 * document order (a JSON null is a present key with a null value), arrays become ArrayList,
 * integers become Long and decimals become Double. Malformed input throws
 * IllegalArgumentException. Each parser instance is used once, with offset as its cursor.
 */
public final class MiniJson {
    private final String source;
    private final boolean strict;
    /**
     * Index of the next unread character; only ever moves forward, and on failure it is left
     * wherever the error was found.
     */
    private int offset;
    /**
     * Count of values currently being read, kept only in strict mode; it goes up in readValue
     * before dispatch and down in its finally block.
     */
    private int depth;

    private MiniJson(String source, boolean strict) {
        this.source = source;
        this.strict = strict;
    }

    /**
     * Lenient mode: no depth limit, and a repeated key keeps its first position in the
     * LinkedHashMap but takes the later value.
     */
    public static Object parse(String json) {
        return new MiniJson(json, false).parseWhole();
    }

    /** Like {@link #parse(String)}, but a null text or one over maxBytes UTF-8 bytes is refused. */
    public static Object parse(String json, int maxBytes) {
        // The char count is a cheap first test, since every char encodes to at least one UTF-8
        // byte; the byte test still catches wider text, for example "é" is one char but two bytes,
        // so it fails with maxBytes 1.
        if (json == null || json.length() > maxBytes
                || json.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IllegalArgumentException("JSON too large");
        }
        return parse(json);
    }

    /**
     * The strict form of {@link #parse(String)} (PortalClient.Json.parseStrict): nesting is
     * limited to 32 levels, and duplicate keys, raw control characters in strings and
     * non-canonical numbers are rejected. No size limit is applied here.
     */
    public static Object parseStrict(String json) {
        return new MiniJson(json, true).parseWhole();
    }

    private Object parseWhole() {
        Object value = readValue();
        skipWhitespace();
        // Only whitespace may follow the top-level value, so "1 2" or "{}x" is refused after the
        // first value is read.
        if (offset != source.length()) {
            throw new IllegalArgumentException("Trailing JSON data");
        }
        return value;
    }

    /**
     * Writes Map (keys as strings, order kept), Iterable, String, Number, Boolean and null, with
     * no whitespace; any other type throws IllegalArgumentException.
     */
    public static String write(Object value) {
        StringBuilder result = new StringBuilder();
        writeValue(result, value);
        return result.toString();
    }

    private Object readValue() {
        skipWhitespace();
        if (offset >= source.length()) {
            throw new IllegalArgumentException("Empty JSON");
        }
        // A top-level scalar is depth 1, so 31 nested arrays around a number pass and 32 fail,
        // because the innermost number reaches 33.
        if (strict && ++depth > 32) {
            throw new IllegalArgumentException("JSON nesting too deep");
        }
        try {
            return switch (source.charAt(offset)) {
                case '{' -> readObject();
                case '[' -> readArray();
                case '"' -> readString();
                case 't' -> readLiteral("true", Boolean.TRUE);
                case 'f' -> readLiteral("false", Boolean.FALSE);
                case 'n' -> readLiteral("null", null);
                // Any other first character goes to readNumber, which turns a stray character such
                // as ']' or 'x' into an empty number and then an error.
                default -> readNumber();
            };
        } finally {
            if (strict) {
                depth--;
            }
        }
    }

    private Map<String, Object> readObject() {
        expect('{');
        Map<String, Object> result = new LinkedHashMap<>();
        skipWhitespace();
        if (consume('}')) {
            return result;
        }
        while (true) {
            // readString skips leading whitespace itself, so a key may follow '{' or ',' after
            // blanks; a trailing comma, as in {"a":1,}, fails here because '}' is not a quote.
            String key = readString();
            skipWhitespace();
            expect(':');
            // The duplicate test runs before the value is read, so a repeated key is refused
            // without parsing its value.
            if (strict && result.containsKey(key)) {
                throw new IllegalArgumentException("Duplicate JSON key");
            }
            result.put(key, readValue());
            skipWhitespace();
            if (consume('}')) {
                return result;
            }
            expect(',');
            skipWhitespace();
        }
    }

    private List<Object> readArray() {
        expect('[');
        List<Object> result = new ArrayList<>();
        skipWhitespace();
        if (consume(']')) {
            return result;
        }
        while (true) {
            // readValue skips the whitespace after the comma, and "[1,]" fails there because ']'
            // falls through to readNumber.
            result.add(readValue());
            skipWhitespace();
            if (consume(']')) {
                return result;
            }
            expect(',');
        }
    }

    private String readString() {
        skipWhitespace();
        expect('"');
        StringBuilder result = new StringBuilder();
        while (offset < source.length()) {
            char current = source.charAt(offset++);
            if (current == '"') {
                return result.toString();
            }
            if (current == '\\') {
                if (offset >= source.length()) {
                    throw new IllegalArgumentException("Invalid JSON escape");
                }
                char escape = source.charAt(offset++);
                switch (escape) {
                    case '"' -> result.append('"');
                    case '\\' -> result.append('\\');
                    case '/' -> result.append('/');
                    case 'b' -> result.append('\b');
                    case 'f' -> result.append('\f');
                    case 'n' -> result.append('\n');
                    case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case 'u' -> {
                        if (offset + 4 > source.length()) {
                            throw new IllegalArgumentException("Invalid Unicode escape");
                        }
                        // A non-hex digit makes Integer.parseInt throw NumberFormatException,
                        // itself an IllegalArgumentException. Each escape adds one UTF-16 unit, so
                        // a surrogate pair written as two escapes becomes one code point.
                        result.append((char) Integer.parseInt(source.substring(offset, offset + 4), 16));
                        offset += 4;
                    }
                    default -> throw new IllegalArgumentException("Invalid JSON escape");
                }
            } else {
                // Lenient mode keeps raw control characters such as a literal newline inside the
                // string.
                if (strict && current < 0x20) {
                    throw new IllegalArgumentException("Invalid JSON string");
                }
                result.append(current);
            }
        }
        throw new IllegalArgumentException("Unterminated JSON string");
    }

    private Object readLiteral(String text, Object value) {
        // Only the prefix is matched, so "trueX" reads true and the "X" is then refused as
        // trailing data or a missing separator.
        if (!source.startsWith(text, offset)) {
            throw new IllegalArgumentException("Invalid JSON literal");
        }
        offset += text.length();
        return value;
    }

    private Number readNumber() {
        int start = offset;
        consume('-');
        // The scan is permissive and only collects the span; lenient mode then relies on the parse
        // below, which accepts "01" as Long 1, "1." as Double 1.0 and ".5" as Double 0.5.
        while (offset < source.length() && Character.isDigit(source.charAt(offset))) {
            offset++;
        }
        if (consume('.')) {
            while (offset < source.length() && Character.isDigit(source.charAt(offset))) {
                offset++;
            }
        }
        if (consume('e') || consume('E')) {
            if (!consume('+')) {
                consume('-');
            }
            while (offset < source.length() && Character.isDigit(source.charAt(offset))) {
                offset++;
            }
        }
        String number = source.substring(start, offset);
        // Strict grammar: an optional minus sign, no leading zeros, at least one digit
        // after a dot, and an optional exponent with at least one digit. Rejected examples:
        // "01", "1.", ".5", "-".
        if (strict && !number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            throw new IllegalArgumentException("Invalid JSON number");
        }
        try {
            // Text containing a dot or an exponent becomes Double, otherwise Long: "-12" gives Long -12 and
            // "1.5" gives Double 1.5. Integer text outside the long range, or empty text,
            // throws IllegalArgumentException. (Not a ?: of the two parses: that would widen the
            // Long to a Double.)
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.parseDouble(number);
            }
            return Long.parseLong(number);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid JSON number", error);
        }
    }

    private void skipWhitespace() {
        while (offset < source.length() && Character.isWhitespace(source.charAt(offset))) {
            offset++;
        }
    }

    private void expect(char expected) {
        if (!consume(expected)) {
            throw new IllegalArgumentException("Expected " + expected);
        }
    }

    private boolean consume(char expected) {
        if (offset < source.length() && source.charAt(offset) == expected) {
            offset++;
            return true;
        }
        return false;
    }

    private static void writeValue(StringBuilder result, Object value) {
        if (value == null) {
            result.append("null");
        } else if (value instanceof String text) {
            writeString(result, text);
        } else if (value instanceof Number || value instanceof Boolean) {
            result.append(value);
        } else if (value instanceof Map<?, ?> source) {
            result.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                if (!first) {
                    result.append(',');
                }
                first = false;
                writeString(result, String.valueOf(entry.getKey()));
                result.append(':');
                writeValue(result, entry.getValue());
            }
            result.append('}');
        } else if (value instanceof Iterable<?> items) {
            result.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    result.append(',');
                }
                first = false;
                writeValue(result, item);
            }
            result.append(']');
        } else {
            throw new IllegalArgumentException("Unsupported JSON type");
        }
    }

    private static void writeString(StringBuilder result, String text) {
        result.append('"');
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            switch (character) {
                // Quote and backslash must be escaped or the reader would end the string or start
                // an escape early.
                case '"' -> result.append("\\\"");
                case '\\' -> result.append("\\\\");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    if (character < 0x20) {
                        result.append(String.format("\\u%04x", (int) character));
                    } else {
                        result.append(character);
                    }
                }
            }
        }
        result.append('"');
    }
}
