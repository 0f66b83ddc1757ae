/*
 * Validates a loosely typed map, such as decoded JSON, that describes a Company's commercial
 * state, and extracts four non-negative usage counts into a Snapshot, returning null on any
 * mismatch. parse first requires billing to be off and unconfigured, then delegates to parseUsage
 * for the counts. Both go through count, which accepts only Integer or Long values within int
 * range.
 */
package com.dratara.controller;

import java.util.Map;

final class CompanyCommercialView {
    record Snapshot(int activeMembers, int pendingInvitations, int activeSupportUsers, int registeredHostDevices) {}

    static Snapshot parse(Map<?, ?> value, String expectedCompanyId) {
        // Every flag must match exactly: Boolean.FALSE rejects a missing key or the string
        // "false", and currentPlan must be present with an explicit null value, not merely absent.
        if (value == null || expectedCompanyId == null || expectedCompanyId.isBlank()
                || count(value, "schemaVersion") != 1
                || !expectedCompanyId.equals(value.get("companyId"))
                || !Boolean.FALSE.equals(value.get("billingEnabled"))
                || !Boolean.FALSE.equals(value.get("enforcementEnabled"))
                || !"UNCONFIGURED".equals(value.get("provider"))
                || !"NOT_CONFIGURED".equals(value.get("status"))
                || !Boolean.FALSE.equals(value.get("concurrencyMeasured"))
                || !value.containsKey("currentPlan") || value.get("currentPlan") != null) return null;
        return parseUsage(value, expectedCompanyId);
    }

    static Snapshot parseUsage(Map<?, ?> value, String expectedCompanyId) {
        if (value == null || expectedCompanyId == null || expectedCompanyId.isBlank()
                || count(value, "schemaVersion") != 1
                || !expectedCompanyId.equals(value.get("companyId"))
                || !(value.get("usage") instanceof Map<?, ?> usage)) return null;
        int members = count(usage, "activeMembers"), invitations = count(usage, "pendingInvitations");
        int activeSupport = count(usage, "activeSupportUsers"), registeredHosts = count(usage, "registeredHostDevices");
        // Active support users must be a subset of members, so 3 support users with 2 members
        // yields null; a -1 from any bad count also fails here.
        return members >= 0 && invitations >= 0 && activeSupport >= 0
                && registeredHosts >= 0 && activeSupport <= members
                ? new Snapshot(members, invitations, activeSupport, registeredHosts) : null;
    }

    private static int count(Map<?, ?> value, String key) {
        Object raw = value.get(key);
        // Other Number types such as Double or Short are rejected, so a schemaVersion of 1.0 fails
        // the version check.
        if (!(raw instanceof Integer) && !(raw instanceof Long)) return -1;
        long parsed = ((Number) raw).longValue();
        // -1 doubles as the failure marker; a Long of 3000000000 exceeds Integer.MAX_VALUE and
        // maps to -1.
        return parsed >= 0 && parsed <= Integer.MAX_VALUE ? (int) parsed : -1;
    }
}
