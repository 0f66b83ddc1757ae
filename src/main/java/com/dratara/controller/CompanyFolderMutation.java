/*
 * Checks a requested folder change against a verified snapshot and the current device rows, then
 * turns it into an immutable request body for create, rename, delete or move. Only OWNER and ADMIN
 * snapshots whose placements cover exactly the rows' devices are accepted. After the change is
 * sent, requireReceipt checks the response against that same body, so prepare comes first and the
 * same instance is used for checking. Every failed check raises the same IOException.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class CompanyFolderMutation {
    /**
     * An insertion-ordered, unmodifiable copy holding companyId, action and, depending on the
     * action, folderId, name and deviceIds.
     */
    private final Map<String, Object> body;

    private CompanyFolderMutation(Map<String, Object> body) {
        this.body = Collections.unmodifiableMap(new LinkedHashMap<>(body));
    }

    static CompanyFolderMutation prepare(
            CompanyFolderSnapshot snapshot, List<Map<String, Object>> rows,
            String action, String folderId, String name, List<String> deviceIds)
            throws IOException {
        if (snapshot == null || !Set.of("OWNER", "ADMIN").contains(snapshot.role())
                || !CompanyFolderSnapshot.deviceIds(rows).equals(
                snapshot.placements().keySet())) throw invalid();
        if (!Set.of("create", "rename", "delete", "move").contains(action)) {
            throw invalid();
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("companyId", snapshot.companyId());
        values.put("action", action);
        if (!action.equals("create")) {
            // Every action except create needs a folder listed in the snapshot. move alone also
            // accepts null, and that null is still stored under folderId.
            if (folderId == null ? !action.equals("move") : !snapshot.hasFolder(folderId)) {
                throw invalid();
            }
            values.put("folderId", folderId);
        }
        if (action.equals("create") || action.equals("rename")) {
            // Control characters are rejected before trimming, so of all whitespace only ordinary
            // spaces are left to collapse: "  Front   Desk " becomes "Front Desk". The
            // 80-character limit applies to the collapsed text.
            if (name == null || name.chars().anyMatch(Character::isISOControl)) {
                throw invalid();
            }
            String trimmed = name.strip().replaceAll("\\s+", " ");
            if (trimmed.isBlank() || trimmed.length() > 80) throw invalid();
            values.put("name", trimmed);
        }
        if (action.equals("move")) {
            // A move takes 1 to 100 distinct, non-null device ids. Each must have a movable
            // placement and a row granting both VIEW and MANAGE_ACCESS.
            if (deviceIds == null || deviceIds.isEmpty() || deviceIds.size() > 100) {
                throw invalid();
            }
            Set<String> selected = new LinkedHashSet<>();
            for (String deviceId : deviceIds) {
                if (deviceId == null || !selected.add(deviceId)) throw invalid();
                CompanyFolderSnapshot.Placement placement =
                        snapshot.placements().get(deviceId);
                Map<String, Object> row = rows.stream()
                        .filter(value -> deviceId.equals(value.get("deviceId")))
                        .findFirst().orElse(null);
                if (placement == null || !placement.movable() || row == null
                        || !(row.get("permissions") instanceof List<?> permissions)
                        || !permissions.contains("VIEW")
                        || !permissions.contains("MANAGE_ACCESS")) throw invalid();
            }
            // Ids are sorted so the body does not depend on selection order: ["200000000",
            // "100000000"] is sent as ["100000000", "200000000"].
            ArrayList<String> sortedIds = new ArrayList<>(selected);
            Collections.sort(sortedIds);
            values.put("deviceIds", List.copyOf(sortedIds));
        }
        return new CompanyFolderMutation(values);
    }

    Map<String, Object> body() {
        return body;
    }

    /**
     * Accepts a response only if it has exactly these five keys, updated is true, and companyId
     * and action match the body.
     */
    void requireReceipt(Map<String, Object> response) throws IOException {
        if (response == null || !response.keySet().equals(
                Set.of("updated", "companyId", "action", "folderId", "moved"))
                || !Boolean.TRUE.equals(response.get("updated"))
                || !body.get("companyId").equals(response.get("companyId"))
                || !body.get("action").equals(response.get("action"))) {
            throw invalid();
        }
        Object moved = response.get("moved");
        // moved must be an Integer or Long equal to the number of ids in the body. Only move
        // stores deviceIds, so every other action expects zero.
        long expected = body.get("deviceIds") instanceof List<?> values
                ? values.size() : 0L;
        if (!(moved instanceof Integer) && !(moved instanceof Long)
                || ((Number) moved).longValue() != expected) throw invalid();
        // create must return a lowercase UUID folder id. Every other action must echo the body's
        // folderId, which may be null for a move.
        if (body.get("action").equals("create")) {
            if (!(response.get("folderId") instanceof String id)
                    || !CompanyFolderSnapshot.uuid(id)) throw invalid();
        } else if (!Objects.equals(body.get("folderId"), response.get("folderId"))) {
            throw invalid();
        }
    }

    /**
     * Returned rather than thrown, so callers write throw invalid().
     */
    private static IOException invalid() {
        return new IOException("The original company folder change could not be verified");
    }

    @Override
    public String toString() {
        return "CompanyFolderMutation[original-company-intent,redacted]";
    }
}
