package com.dratara.controller;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Fail-closed Windows Host startup read of the saved enrollment token.
 * Any failure or invalid result is held instead of treated as absent.
 */
final class WindowsHostStartupRead63 {
    @FunctionalInterface
    interface OriginalRead {
        Optional<String> load() throws IOException;
    }

    enum State {
        PRESENT,
        ABSENT,
        HELD
    }

    static final class Capture {
        private final State state;
        private final String token;
        private final Throwable firstFailure;

        private Capture(State state, String token, Throwable firstFailure) {
            this.state = state;
            this.token = token;
            this.firstFailure = firstFailure;
        }

        State state() {
            return state;
        }

        Optional<String> enrollmentToken() {
            return Optional.ofNullable(token);
        }

        boolean held() {
            return state == State.HELD;
        }

        /** Only a proved-absent state may begin the guest path. */
        boolean guestFallbackAllowed() {
            return state == State.ABSENT;
        }

        Capture holdGuestFailure(Throwable failure) {
            return held() ? this : new Capture(State.HELD, null, failure);
        }

        String fixedWarning() {
            return held()
                    ? "The saved Windows Host credential could not be verified. Original records were retained; do not reinstall or clear app data."
                    : "";
        }

        @Override
        public String toString() {
            return "OriginalWindowsHostStartupRead[" + state + ",redacted]";
        }
    }

    /**
     * Requires the credential to be present and not deleted, with a length
     * between 1 and the given maximum.
     */
    static void requireExistingMetadata(boolean present, boolean deleted,
            long length, long maximum) throws IOException {
        if (!present || deleted || maximum < 1L || length < 1L || length > maximum) {
            throw new IOException("The existing Windows Host credential could not be verified");
        }
    }

    static Capture read(OriginalRead source) {
        if (source == null) return new Capture(State.HELD, null, null);
        try {
            Optional<String> loaded = source.load();
            if (loaded == null) {
                throw new IOException("Original enrollment result is invalid");
            }
            if (loaded.isEmpty()) return new Capture(State.ABSENT, null, null);
            String token = loaded.get();
            if (token.length() < 20 || token.length() > 2048
                    || token.indexOf('\u0000') >= 0
                    || token.indexOf('\r') >= 0
                    || token.indexOf('\n') >= 0) {
                throw new IOException("Original enrollment result is invalid");
            }
            return new Capture(State.PRESENT, token, null);
        } catch (IOException | RuntimeException | LinkageError failure) {
            return new Capture(State.HELD, null, failure);
        }
    }

    /** Strict UTF-8 decoder for the enrollment token bytes. */
    static String decodeEnrollmentUtf8(byte[] bytes) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    private WindowsHostStartupRead63() {
    }
}
