/*
 * Drives WindowsHostEnrollmentStore through WindowsHostStartupRead63.read across three states of
 * the same file. With no file the state is ABSENT, with bytes sealed by the protector the token
 * comes back, and with bytes the protector cannot unseal the state is HELD. The store and the test
 * share one protector, so the test can write sealed content directly without going through the
 * store.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsHostEnrollmentStoreTest {
    @Test
    void startupReadsTheSealedTokenAndHoldsAnUnreadableOne(@TempDir Path directory) throws Exception {
        // Runs powershell.exe from PATH (stubs/bin on Linux) with the store's DPAPI script.
        WindowsSessionStore.Protector protector = WindowsSessionStore.dpapiProtector("Front Support Host enrollment v1");
        Path file = directory.resolve("Host").resolve("host-enrollment.dpapi");
        WindowsHostEnrollmentStore store = new WindowsHostEnrollmentStore(file, protector);
        // Neither the Host directory nor the file exists yet at this point.
        assertEquals(WindowsHostStartupRead63.State.ABSENT, WindowsHostStartupRead63.read(store::load).state());

        String token = "Qm9yZWFsaXMtZW5yb2xsbWVudC10b2tlbi0wMDAwMDA";
        // The parent directory has to exist before Files.write can create the file.
        Files.createDirectories(file.getParent());
        Files.write(file, protector.protect(token.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Optional.of(token), WindowsHostStartupRead63.read(store::load).enrollmentToken());

        // Three arbitrary bytes replace the sealed content, so unsealing fails; a file that cannot
        // be read is reported as HELD, not ABSENT.
        Files.write(file, new byte[] {1, 2, 3});
        assertEquals(WindowsHostStartupRead63.State.HELD, WindowsHostStartupRead63.read(store::load).state());
    }
}
