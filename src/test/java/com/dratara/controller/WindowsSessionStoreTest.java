/*
 * Round-trips an account session through WindowsSessionStore with a DPAPI protector. It saves the
 * session, checks that the raw file bytes do not contain the token, loads an equal record back,
 * and finds nothing after clear.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsSessionStoreTest {
    @Test
    void remembersTheSessionSealedThroughPowershellDpapi(@TempDir Path directory) throws Exception {
        // Runs powershell.exe from PATH (stubs/bin on Linux) with the store's DPAPI script.
        Path file = directory.resolve("Controller").resolve("session.dpapi");
        var store = new WindowsSessionStore(file,
                WindowsSessionStore.dpapiProtector("Front Support account session v1"));
        var session = new WindowsSessionStore.StoredSession(
                "token_0123456789abcdef", "ana@example.com", "Ana");
        store.save(session);
        // ISO-8859-1 maps every byte to one char, so any file content decodes, and a token stored
        // in plain form would appear as a substring.
        assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                .contains("token_0123456789abcdef"));
        // Record equality compares all three components, so the token, address and name must all
        // survive the round trip.
        assertEquals(Optional.of(session), store.load());
        store.clear();
        assertTrue(store.load().isEmpty());
    }
}
