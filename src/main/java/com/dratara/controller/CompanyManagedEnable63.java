/*
 * Static checks that turn raw portal maps into Preview and Receipt records. Any mismatch throws an
 * IOException carrying one generic message. preview cross-checks the membership list against the
 * company detail. requireOriginalLegacy demands two identical previews of an unmanaged company,
 * and receipt validates the enable response. requireEnabled ties the before preview, the receipt
 * and the after preview together. Each map must have exactly the expected key set, so a missing or
 * extra key fails.
 */
package com.dratara.controller;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Exact exceptional enablement contract for an unmanaged company owned directly by the caller. */
final class CompanyManagedEnable63 {
    /**
     * The exact key set the detail map must have.
     */
    private static final Set<String> DETAIL = Set.of("companyId", "role", "managed", "companyCode",
            "canEnableManaged", "canApproveAdmin", "requests");

    private CompanyManagedEnable63() {
    }

    record Preview(String companyId, String name, boolean managed, String companyCode) {
    }

    record Receipt(String companyId, String companyCode, boolean changed) {
    }

    static Preview preview(List<Map<String, Object>> memberships, Map<String, Object> detail,
                           String company, String name) throws IOException {
        uuid(company);
        // Names of up to 120 characters without control characters are accepted, and lists with
        // more than 1000 memberships are rejected.
        if (!text(name, 120) || memberships == null || memberships.size() > 1000) throw invalid();
        Map<String, Object> owned = null;
        for (Map<String, Object> row : memberships) {
            if (row == null) throw invalid();
            // Rows for other companies are skipped without any key check, but a null row anywhere
            // fails.
            if (!company.equals(row.get("companyId"))) continue;
            // A second row for the same company fails, as does a matching row with other keys, a
            // role other than OWNER, or a different name.
            if (owned != null || !row.keySet().equals(Set.of("companyId", "name", "role"))
                    || !"OWNER".equals(row.get("role")) || !name.equals(row.get("name"))) throw invalid();
            owned = row;
        }
        // An unmanaged company must have an empty code. A managed one needs eight characters from
        // A to Z and 2 to 9, excluding I, O, 0 and 1, so "AB23CDEF" passes and "AB01CDEF" fails.
        if (owned == null || detail == null || !detail.keySet().equals(DETAIL)
                || !company.equals(detail.get("companyId")) || !"OWNER".equals(detail.get("role"))
                || !(detail.get("managed") instanceof Boolean managed)
                || !Boolean.TRUE.equals(detail.get("canEnableManaged"))
                || !Boolean.TRUE.equals(detail.get("canApproveAdmin"))
                || !(detail.get("companyCode") instanceof String code)
                || !(detail.get("requests") instanceof List<?> requests) || requests.size() > 1000
                || (!managed && !code.isEmpty()) || managed && !code.matches("[A-HJ-NP-Z2-9]{8}")) throw invalid();
        // Tracks request account ids so that a repeated id fails.
        Set<String> ids = new HashSet<>();
        for (Object raw : requests) {
            if (!(raw instanceof Map<?, ?> request) || !request.keySet().equals(Set.of("accountId",
                    "email", "displayName", "status", "requestedAt"))
                    || !(request.get("accountId") instanceof String id)) throw invalid();
            uuid(id);
            if (!ids.add(id) || !"PENDING".equals(request.get("status"))
                    || !(request.get("email") instanceof String email) || !text(email, 254)
                    || !(request.get("displayName") instanceof String display) || !text(display, 80)
                    || !(request.get("requestedAt") instanceof String requestedAt)) throw invalid();
            // requestedAt must parse with Instant.parse, which expects an instant with a trailing
            // Z.
            try { Instant.parse(requestedAt); } catch (DateTimeParseException e) { throw invalid(); }
        }
        // The record takes company and name from the arguments, which the checks above proved
        // equal to the row values.
        return new Preview(company, name, managed, code);
    }

    static void requireOriginalLegacy(Preview first, Preview second) throws IOException {
        // Record equality compares all four fields, so any change between the two reads fails.
        if (first == null || second == null || first.managed() || !first.equals(second)) throw invalid();
    }

    static Receipt receipt(Map<String, Object> response, String expectedCompany) throws IOException {
        uuid(expectedCompany);
        // Exact keys, the expected company, managed true and the company-wide access policy are
        // all required.
        if (response == null || !response.keySet().equals(Set.of("accessPolicy", "changed", "companyCode",
                "companyId", "managed")) || !expectedCompany.equals(response.get("companyId"))
                || !Boolean.TRUE.equals(response.get("managed"))
                || !"APPROVED_ROLE_COMPANY_WIDE".equals(response.get("accessPolicy"))
                || !(response.get("changed") instanceof Boolean changed)
                || !(response.get("companyCode") instanceof String code)
                || !code.matches("[A-HJ-NP-Z2-9]{8}")) throw invalid();
        // changed is passed through as reported; false is still a valid receipt.
        return new Receipt(expectedCompany, code, changed);
    }

    static void requireEnabled(Preview before, Receipt receipt, Preview after) throws IOException {
        // The before preview must be unmanaged and the after preview managed. Company id, name and
        // code must agree across all three.
        if (before == null || before.managed() || receipt == null || after == null || !after.managed()
                || !before.companyId().equals(receipt.companyId()) || !before.companyId().equals(after.companyId())
                || !before.name().equals(after.name()) || !receipt.companyCode().equals(after.companyCode())) throw invalid();
    }

    private static void uuid(String value) throws IOException {
        // Only lowercase hex in 8-4-4-4-12 form passes, so an uppercase UUID is rejected.
        if (value == null || !value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw invalid();
    }
    private static boolean text(String value, int max) {
        // Length counts UTF-16 units, and any ISO control character, such as a tab or newline,
        // fails.
        return value != null && !value.isBlank() && value.length() <= max
                && value.codePoints().noneMatch(Character::isISOControl);
    }
    /**
     * Every failure uses the same message, which does not say which check failed.
     */
    private static IOException invalid() { return new IOException("Original owner company enablement could not be confirmed"); }
}
