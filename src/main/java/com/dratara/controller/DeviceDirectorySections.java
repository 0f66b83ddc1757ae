/*
 * Groups directory devices by their owned flag: section() maps each device to OWNED or SHARED,
 * ordered() uses that as its sort key, and counts() tallies how many devices fall in each section.
 */
package com.dratara.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Splits directory devices into owned and shared sections. */
final class DeviceDirectorySections {
    enum Section {
        OWNED("owned"),
        SHARED("shared");

        final String translationKey;

        Section(String key) {
            // The key is built from the constant's suffix, e.g. OWNED gives
            // "devices.filter.owned".
            translationKey = "devices.filter." + key;
        }
    }

    private DeviceDirectorySections() {
    }

    static Section section(PortalClient.DeviceInfo device) {
        return device.owned() ? Section.OWNED : Section.SHARED;
    }

    static List<PortalClient.DeviceInfo> ordered(List<PortalClient.DeviceInfo> devices) {
        var copy = new ArrayList<>(devices);
        // Sorting by the enum puts OWNED before SHARED, and List.sort is stable, so devices keep
        // their input order within each section.
        copy.sort(Comparator.comparing(DeviceDirectorySections::section));
        return List.copyOf(copy);
    }

    static Map<Section, Integer> counts(List<PortalClient.DeviceInfo> devices) {
        var counts = new EnumMap<Section, Integer>(Section.class);
        // Seeding every section with zero means an empty section still reports 0 instead of being
        // absent.
        for (var item : Section.values()) counts.put(item, 0);
        for (var device : devices) {
            counts.merge(section(device), 1, Integer::sum);
        }
        return Collections.unmodifiableMap(counts);
    }
}
