package com.dratara.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

/**
 * The installed way to start the RTC worker child: this program's own Java runtime and class
 * path running {@link WindowsRtcWorkerEntry59}, whose only argument is the 32-byte call nonce as
 * 64 lowercase hex digits.
 */
final class WindowsRtcInstalledLaunch59 {
    private final Path java;
    private final String classPath;

    private WindowsRtcInstalledLaunch59(Path java, String classPath) {
        this.java = java;
        this.classPath = classPath;
    }

    /**
     * Returns null when this runtime has no launcher executable (javaw.exe on Windows, java
     * elsewhere) as a regular file under java.home, or when the class path is empty.
     */
    static WindowsRtcInstalledLaunch59 inspectInstalled() {
        String home = System.getProperty("java.home");
        String classPath = System.getProperty("java.class.path");
        if (home == null || home.isBlank() || classPath == null || classPath.isBlank()) return null;
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        Path java = Path.of(home, "bin", windows ? "javaw.exe" : "java").toAbsolutePath().normalize();
        if (!Files.isRegularFile(java, LinkOption.NOFOLLOW_LINKS)) return null;
        return new WindowsRtcInstalledLaunch59(java, classPath);
    }

    /**
     * Reserves one worker owner for the scope; the owner is prepared (not yet launched) for
     * exactly this scope and token, which also becomes the child's argument.
     */
    WindowsRtcWorkerOwner59 reserve(Object scope, byte[] token32) throws IOException {
        return WindowsRtcWorkerOwner59.reserve(scope, token32, java, List.of("-cp", classPath,
                WindowsRtcWorkerEntry59.class.getName(), HexFormat.of().formatHex(token32)));
    }

    @Override public String toString() { return "WindowsRtcInstalledLaunch59[installed-runtime,redacted]"; }
}
