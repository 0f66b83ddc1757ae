/*
 * Parses a controller's manual password-check frame and builds the canonical text of a manual host
 * approval, rejecting mismatched input with the shared held error. parsePassword checks size,
 * expected identifiers and the exact key set, then returns the normalized password in a one-shot
 * PasswordFrame that the caller must take or close. canonicalApproval requires exactly the
 * APPROVAL keys, the fixed purpose and lease protocol 1, then delegates to canonical with DOMAIN.
 */
package com.dratara.controller;

import com.dratara.p2p.ManualPassword62;
import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

final class WindowsManualApprovalWire63 {
    static final String PURPOSE = "MANUAL_HOST_PASSWORD_ALLOW_CAPTURE";
    static final String DOMAIN = "FRONT-SUPPORT-MANUAL-HOST-APPROVAL/1";

    /**
     * canonicalApproval compares these names as a set against the approval's keys and also passes
     * them to canonical, so any change here alters which approvals are accepted.
     */
    static final String[] APPROVAL = {
            "protocol", "purpose", "challengeId", "requestId", "sessionId", "openDigest", "answerDigest",
            "deviceId", "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion",
            "accountId", "browserSessionHash", "browserMfaRevision", "installationId", "installationKeyHash",
            "companyId", "assignmentRevision", "assignmentSequence", "controllerKeyHash", "controllerTransportKeyHash",
            "hostInstanceId", "hostNonce", "hostTransportKeyHash", "descriptionHash", "approvalId",
            "passwordReceiptId", "allowReceiptId", "captureReceiptId", "captureScopeHash", "leaseProtocol",
            "approvedAt", "expiresAt"
    };

    private WindowsManualApprovalWire63() {}

    static PasswordFrame parsePassword(byte[] bytes, String requestId, String sessionId,
                                       String openDigest, String answerDigest) throws Exception {
        // The raw body must hold 1 to 2048 bytes before decoding, and the parser gets the same
        // 2048 limit.
        if (bytes == null || bytes.length < 1 || bytes.length > 2048) {
            throw WindowsManualPreauthWire63.held();
        }
        WindowsManualPreauthWire63.uuid(requestId);
        WindowsManualPreauthWire63.encoded(sessionId, 16);
        WindowsManualPreauthWire63.encoded(openDigest, 32);
        WindowsManualPreauthWire63.encoded(answerDigest, 32);
        // Malformed or unmappable bytes raise a CharacterCodingException rather than being
        // silently replaced.
        Map<String, Object> document = WindowsManualPreauthWire63.map(MiniJson.parse(
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString(), 2048));
        WindowsManualPreauthWire63.exact(document, "type", "protocol", "requestId", "sessionId", "openDigest",
                "answerDigest", "password");
        WindowsManualPreauthWire63.one(document);
        // Each echoed field must equal the caller's expected value, so a frame meant for another
        // request or session is held.
        if (!"manual_password_check63".equals(WindowsManualPreauthWire63.text(document, "type"))
                || !requestId.equals(WindowsManualPreauthWire63.text(document, "requestId"))
                || !sessionId.equals(WindowsManualPreauthWire63.text(document, "sessionId"))
                || !openDigest.equals(WindowsManualPreauthWire63.text(document, "openDigest"))
                || !answerDigest.equals(WindowsManualPreauthWire63.text(document, "answerDigest"))) {
            throw WindowsManualPreauthWire63.held();
        }
        String value = WindowsManualPreauthWire63.text(document, "password");
        // The 64-character limit applies to the raw value before normalization; an empty password
        // skips normalize and yields an empty array.
        if (value.length() > 64) throw WindowsManualPreauthWire63.held();
        String canonical = value.isEmpty() ? "" : ManualPassword62.normalize(value);
        return new PasswordFrame(canonical.toCharArray());
    }

    /** Password frame that hands its password out once; close wipes a password not taken. */
    static final class PasswordFrame implements AutoCloseable {
        private char[] password;
        private PasswordFrame(char[] password) { this.password = password; }

        /**
         * Ownership of the array passes to the caller, who must wipe it; a second call finds null
         * and throws held.
         */
        synchronized char[] takeOnce() throws IOException {
            if (password == null) throw WindowsManualPreauthWire63.held();
            char[] value = password;
            password = null;
            return value;
        }

        @Override
        public synchronized void close() {
            // After takeOnce the field is null, so close leaves the caller's array untouched.
            if (password != null) { Arrays.fill(password, '\0'); password = null; }
        }

        @Override public String toString() { return "ManualPasswordFrame63[values-only,redacted]"; }
    }

    static String canonicalApproval(Map<String, Object> approval) throws IOException {
        // Set equality rejects both missing and extra keys, for example an approval lacking
        // expiresAt.
        if (approval == null || !approval.keySet().equals(Set.of(APPROVAL))) throw WindowsManualPreauthWire63.held();
        WindowsManualPreauthWire63.one(approval);
        if (!PURPOSE.equals(WindowsManualPreauthWire63.text(approval, "purpose"))
                || WindowsManualPreauthWire63.number(approval, "leaseProtocol") != 1L) {
            throw WindowsManualPreauthWire63.held();
        }
        return WindowsManualPreauthWire63.canonical(DOMAIN, approval, APPROVAL);
    }
}
