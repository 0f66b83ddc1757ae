/*
 * Checks that a credential is an unpadded base64url string of exactly 32 bytes and then hands it
 * to a caller-supplied `Saver`. Malformed input throws, but a save failure comes back inside
 * `Result`, so callers must check `saved`.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/** Validates custody state without allowing an acknowledged credential to be lost silently. */
final class CompanyHostCredentialCustody {
    private CompanyHostCredentialCustody() {
    }

    interface Saver {
        void save(String credential) throws IOException;
    }

    /**
     * On success `saved` is true and `error` is null; on failure `saved` is false and `error`
     * holds the saver's exception.
     */
    record Result(boolean saved, IOException error) {
    }

    static Result persist(String credential, Saver saver) throws IOException {
        validate(credential);
        try {
            saver.save(credential);
            return new Result(true, null);
        } catch (IOException e) {
            return new Result(false, e);
        }
    }

    static void validate(String credential) throws IOException {
        byte[] decoded = null;
        try {
            // 32 bytes need 43 unpadded base64 characters, since 32 × 4 / 3 rounds up to 43.
            if (credential == null || !credential.matches("[A-Za-z0-9_-]{43}")) {
                throw new IllegalArgumentException();
            }
            decoded = Base64.getUrlDecoder().decode(credential);
            // 43 characters carry 258 bits, but only 256 are used. Re-encoding rejects strings
            // whose two spare bits are nonzero.
            String canonical = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(decoded);
            if (decoded.length != 32 || !canonical.equals(credential)) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid acknowledged Host credential");
        } finally {
            if (decoded != null) {
                // This wipes the decoded bytes on every path, failures included.
                Arrays.fill(decoded, (byte) 0);
            }
        }
    }
}
