/*
 * Unit tests for two static parts of PortalClient. validateBaseUrl normalizes or rejects a portal
 * address, and Json parses and writes values in a loose mode and a strict mode.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import org.junit.jupiter.api.Test;

class PortalClientTest {
    @Test
    void baseUrlAllowsPlainHttpOnlyOnLoopbackAndDropsOneTrailingSlash() {
        // Surrounding spaces are trimmed and a single trailing slash is dropped.
        assertEquals("http://127.0.0.1:8787", PortalClient.validateBaseUrl(" http://127.0.0.1:8787/ "));
        assertEquals("https://portal.example.com", PortalClient.validateBaseUrl("https://portal.example.com"));
        // Refused, in order: plain http off loopback, credentials in the URL, a query string, a
        // non-HTTP scheme, and the empty string.
        for (String refused : new String[] {"http://portal.example.com", "https://user:pw@portal.example.com",
                "https://portal.example.com?x=1", "ftp://127.0.0.1", ""}) {
            assertThrows(IllegalArgumentException.class, () -> PortalClient.validateBaseUrl(refused), refused);
        }
    }

    @Test
    void jsonKeepsIntegersAsLongAndStrictParsingRefusesDuplicatesAndLooseNumbers() {
        // Integers parse as Long and decimals as Double, null keeps its key, and write reproduces
        // the input text.
        var value = (Map<?, ?>) PortalClient.Json.parse("{\"n\":3,\"d\":1.5,\"z\":null}");
        assertEquals(3L, value.get("n"));
        assertEquals(1.5, value.get("d"));
        assertEquals("{\"n\":3,\"d\":1.5,\"z\":null}", PortalClient.Json.write(value));
        // parseStrict refuses a repeated key, a number with a leading zero, and an input of 65_537
        // characters.
        assertThrows(IllegalArgumentException.class, () -> PortalClient.Json.parseStrict("{\"a\":1,\"a\":2}"));
        assertThrows(IllegalArgumentException.class, () -> PortalClient.Json.parseStrict("{\"a\":01}"));
        assertThrows(IllegalArgumentException.class, () -> PortalClient.Json.parseStrict("x".repeat(65_537)));
    }
}
