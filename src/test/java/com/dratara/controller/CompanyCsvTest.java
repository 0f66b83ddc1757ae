/*
 * Checks the CSV encoder on one header row and two data rows: output starts with a byte-order
 * mark, every cell is quoted with inner quotes doubled, null becomes an empty quoted cell, rows
 * end in CRLF, and cells starting with a space or tab gain a leading apostrophe.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class CompanyCsvTest {
    @Test
    void quotesEveryCellAndDefusesFormulas() {
        String csv = CompanyCsv.encode(List.of("Name", "Note"),
                List.of(Arrays.asList("say \"hi\"", null), List.of(" =1+1", "\tTab")));
        assertEquals("\uFEFF\"Name\",\"Note\"\r\n\"say \"\"hi\"\"\",\"\"\r\n\"' =1+1\",\"'\tTab\"\r\n", csv);
    }
}
