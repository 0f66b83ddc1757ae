package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MiniJsonTest {
    @Test
    void integersAreLongAndFractionsDouble() {
        Map<?, ?> value = (Map<?, ?>) MiniJson.parse("{\"a\":1,\"b\":-12,\"c\":1.5,\"d\":[2]}");
        assertEquals(1L, value.get("a"));
        assertEquals(-12L, value.get("b"));
        assertEquals(1.5d, value.get("c"));
        assertEquals(List.of(2L), value.get("d"));
    }

    @Test
    void malformedOrOversizedTextIsIllegalArgument() {
        for (String bad : new String[] {"{\"a\":", "{\"a\":1} x", "[1,]", "tru", "99999999999999999999"}) {
            assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(bad), bad);
        }
        // The limit counts UTF-8 bytes: "é" is two.
        assertEquals("é", MiniJson.parse("\"é\"", 4));
        assertThrows(IllegalArgumentException.class, () -> MiniJson.parse("\"é\"", 3));
        assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(null, 10));
    }

    @Test
    void jsonNullIsAPresentKeyAndWritesBackInOrder() {
        Map<?, ?> value = (Map<?, ?>) MiniJson.parse("{\"z\":null,\"a\":true}");
        assertTrue(value.containsKey("z"));
        assertEquals(null, value.get("z"));
        assertEquals("{\"z\":null,\"a\":true}", MiniJson.write(value));
    }

    @Test
    void exponentsParseAndControlCharactersAreWrittenEscaped() {
        assertEquals(1.5e10d, MiniJson.parseStrict("1.5e10"));
        assertEquals(2.0e-3d, MiniJson.parse("2E-3"));
        String written = MiniJson.write("a\bb\fc");
        assertEquals("\"a\\u0008b\\u000cc\"", written);
        assertEquals("a\bb\fc", MiniJson.parseStrict(written));
    }
}
