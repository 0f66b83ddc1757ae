/*
 * Builds CSV text with a leading U+FEFF byte order mark and CRLF line ends, double-quoting every
 * field and prefixing an apostrophe to values a spreadsheet could read as a formula.
 */
package com.dratara.controller;

import java.util.List;

final class CompanyCsv {
    static String encode(List<String> header, List<List<String>> rows) {
        StringBuilder out = new StringBuilder("\uFEFF");
        row(out, header);
        for (List<String> value: rows) row(out, value);
        return out.toString();
    }

    private static void row(StringBuilder out, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append(',');
            String value = values.get(i) == null ? "" : values.get(i);
            String first = value.stripLeading();
            // The test skips leading whitespace, so " =1" is written as "' =1"; null cells become
            // empty strings.
            if (!first.isEmpty() && "=+-@".indexOf(first.charAt(0)) >= 0) value = "'" + value;
            if (!value.isEmpty() && (value.charAt(0) == '\t' || value.charAt(0) == '\r' || value.charAt(0) == '\n')) {
                value = "'" + value;
            }
            out.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        out.append("\r\n");
    }

    private CompanyCsv() {}
}
