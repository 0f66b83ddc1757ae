/*
 * Parses and holds one verified view of a company's device folders: the folder list and each
 * device's placement, checked against the company, role and device rows the caller already has.
 * parse rejects a payload with extra or missing keys, bad ids, long or control-character names,
 * unknown folder references, duplicate devices, or a device set that differs from the rows. Filter
 * names the three ways to narrow devices, and includes says whether one device passes a filter.
 * The stored list and map are unmodifiable copies, and toString hides all content.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CompanyFolderSnapshot {
    enum FilterKind { ALL, UNFILED, NAMED }

    /**
     * ALL and UNFILED carry no folder id and NAMED needs a lowercase UUID; anything else throws
     * IllegalArgumentException.
     */
    record Filter(FilterKind kind, String folderId) {
        Filter {
            if (kind == null || (kind == FilterKind.NAMED
                    ? !uuid(folderId) : folderId != null)) {
                throw new IllegalArgumentException("Invalid company folder filter");
            }
        }
        static Filter all() { return new Filter(FilterKind.ALL, null); }
        static Filter unfiled() { return new Filter(FilterKind.UNFILED, null); }
        static Filter named(String folderId) {
            return new Filter(FilterKind.NAMED, folderId);
        }
    }

    record Folder(String folderId, String name) {}
    /**
     * folderId is null for an unfiled device; parse allows movable to be true only in OWNER or
     * ADMIN snapshots.
     */
    record Placement(String deviceId, String folderId, boolean movable) {}

    private final String companyId;
    private final String role;
    private final List<Folder> folders;
    private final Map<String, Placement> placements;

    private CompanyFolderSnapshot(
            String companyId, String role, List<Folder> folders,
            Map<String, Placement> placements) {
        this.companyId = companyId;
        this.role = role;
        this.folders = List.copyOf(folders);
        this.placements = Collections.unmodifiableMap(new LinkedHashMap<>(placements));
    }

    /**
     * A mismatch between placements and rows gets its own message, and every other failure uses
     * the generic IOException. The limits are 250 folders and 10,000 placements.
     */
    static CompanyFolderSnapshot parse(
            Object payload, String expectedCompanyId, String expectedRole,
            List<Map<String, Object>> rows) throws IOException {
        if (!uuid(expectedCompanyId) || !validRole(expectedRole)) throw invalid();
        Set<String> directory = deviceIds(rows);
        Map<?, ?> root = exact(payload, Set.of(
                "companyId", "role", "folders", "placements"));
        if (!expectedCompanyId.equals(root.get("companyId"))
                || !expectedRole.equals(root.get("role"))
                || !(root.get("folders") instanceof List<?> rawFolders)
                || rawFolders.size() > 250
                || !(root.get("placements") instanceof List<?> rawPlacements)
                || rawPlacements.size() > 10_000) throw invalid();
        List<Folder> values = new ArrayList<>();
        Set<String> folderIds = new LinkedHashSet<>();
        for (Object value : rawFolders) {
            Map<?, ?> row = exact(value, Set.of("folderId", "name"));
            // Folder ids must be unique lowercase UUIDs. Names must be non-blank, at most 80
            // characters and free of control characters.
            if (!(row.get("folderId") instanceof String id) || !uuid(id)
                    || !folderIds.add(id)
                    || !(row.get("name") instanceof String name)
                    || name.isBlank() || name.length() > 80
                    || name.chars().anyMatch(Character::isISOControl)) throw invalid();
            values.add(new Folder(id, name));
        }
        Map<String, Placement> seen = new LinkedHashMap<>();
        for (Object value : rawPlacements) {
            Map<?, ?> row = exact(value, Set.of("deviceId", "folderId", "movable"));
            Object folderId = row.get("folderId");
            // A placement's folderId must be null or name a folder listed above, which is why
            // folders are checked first.
            if (!(row.get("deviceId") instanceof String deviceId)
                    || !deviceId(deviceId)
                    || !(row.get("movable") instanceof Boolean movable)
                    || (movable && !Set.of("OWNER", "ADMIN").contains(expectedRole))
                    || (folderId != null
                    && (!(folderId instanceof String source)
                    || !folderIds.contains(source)))) throw invalid();
            // putIfAbsent returns the earlier placement when a device id repeats, and the repeat
            // is rejected.
            if (seen.putIfAbsent(deviceId, new Placement(deviceId, (String) folderId,
                    movable)) != null) throw invalid();
        }
        // Each row's device needs exactly one placement, and no placement may name a device that
        // is not in the rows.
        if (!directory.equals(seen.keySet())) {
            throw new IOException("The original company device directory changed; "
                    + "refresh company devices");
        }
        // For TECHNICIAN and VIEWER, the folder list must equal the set of folders that some
        // placement uses, so a folder with no devices is refused.
        if (!Set.of("OWNER", "ADMIN").contains(expectedRole)) {
            Set<String> referenced = new LinkedHashSet<>();
            for (Placement placement : seen.values()) {
                if (placement.folderId() != null) referenced.add(placement.folderId());
            }
            if (!folderIds.equals(referenced)) throw invalid();
        }
        return new CompanyFolderSnapshot(expectedCompanyId, expectedRole, values, seen);
    }

    /**
     * Verifies the rows: at most 10,000, each with a unique nine-digit deviceId and a permission
     * list that includes VIEW and otherwise holds only the four known permissions, each once.
     * Returns the ids in row order as an unmodifiable set.
     */
    static Set<String> deviceIds(List<Map<String, Object>> rows) throws IOException {
        if (rows == null || rows.size() > 10_000) throw invalid();
        Set<String> values = new LinkedHashSet<>();
        Set<String> permissions = Set.of(
                "VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS");
        for (Map<String, Object> row : rows) {
            if (row == null || !(row.get("deviceId") instanceof String id)
                    || !deviceId(id) || !values.add(id)
                    || !(row.get("permissions") instanceof List<?> granted)
                    || !granted.contains("VIEW")) throw invalid();
            Set<String> observed = new LinkedHashSet<>();
            for (Object value : granted) {
                if (!(value instanceof String permission) || !permissions.contains(permission)
                        || !observed.add(permission)) throw invalid();
            }
        }
        return Collections.unmodifiableSet(values);
    }

    /**
     * Unknown devices and a null filter give false. For a device placed in folder F, ALL and
     * NAMED(F) give true, while UNFILED and any other named folder give false.
     */
    boolean includes(String deviceId, Filter filter) {
        Placement placement = placements.get(deviceId);
        if (placement == null || filter == null) return false;
        return switch (filter.kind()) {
            case ALL -> true;
            case UNFILED -> placement.folderId() == null;
            case NAMED -> filter.folderId().equals(placement.folderId());
        };
    }

    boolean hasFolder(String folderId) {
        return folders.stream().anyMatch(value -> value.folderId().equals(folderId));
    }

    String companyId() { return companyId; }
    String role() { return role; }
    List<Folder> folders() { return folders; }
    Map<String, Placement> placements() { return placements; }

    /**
     * The map's key set must equal fields exactly; a missing or extra key fails.
     */
    private static Map<?, ?> exact(Object value, Set<String> fields)
            throws IOException {
        if (!(value instanceof Map<?, ?> values) || !values.keySet().equals(fields)) {
            throw invalid();
        }
        return values;
    }

    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 layout, so uppercase letters fail.
     */
    static boolean uuid(String value) {
        return value != null && value.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-"
                        + "[0-9a-f]{12}");
    }

    static boolean validRole(String role) {
        return role != null && Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER")
                .contains(role);
    }

    /**
     * Exactly nine ASCII digits.
     */
    private static boolean deviceId(String value) {
        return value != null && value.matches("[0-9]{9}");
    }

    private static IOException invalid() {
        return new IOException("Company folders could not be verified");
    }

    @Override
    public String toString() {
        return "CompanyFolderSnapshot[verified-company-metadata,redacted]";
    }
}
