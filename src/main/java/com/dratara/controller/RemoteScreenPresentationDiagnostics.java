/*
 * Builds a bounded text report of the geometry last used to paint the remote frame, with every
 * input checked against fixed limits. current() packs the caller's source, panel, visible-area,
 * device-scale and zoom values into a Current, or returns null when any of them fails. painted()
 * turns a valid Current plus the logical paint target size into a Snapshot of device-pixel extents
 * and source-to-device ratios. report() prints that Snapshot only when it still matches the
 * Current passed in; otherwise it prints an unavailable status. All three entry points run the
 * same private validators, so report re-checks its inputs and does not rely on how they were
 * built.
 */
package com.dratara.controller;

import com.dratara.p2p.RemoteFrameDimensions;

/** Pure diagnostic contract for the captured native-panel paint target. Target extent is raster placement, not visible clipping, scanout, readability, or FPS. */
final class RemoteScreenPresentationDiagnostics {
    /**
     * Inclusive upper bound for panel extents and for the logical paint target passed to painted.
     */
    private static final int MAX_LOGICAL_EXTENT = 1_048_576;
    /**
     * Device scales are accepted only within [1/16, 16], inclusive on both ends.
     */
    private static final double MIN_DEVICE_SCALE = 1d / 16d;
    private static final double MAX_DEVICE_SCALE = 16d;
    /**
     * Bounds device-pixel target extents and source-to-device ratios; it equals MAX_LOGICAL_EXTENT
     * times MAX_DEVICE_SCALE.
     */
    private static final double MAX_DEVICE_EXTENT = 16_777_216d;
    /**
     * A report longer than this is replaced by the short unavailable report.
     */
    private static final int MAX_REPORT_CHARACTERS = 2048;
    private static final String HEADER = "Front Support screen presentation geometry v1\n";
    private static final String LIMITS = "Target extent is raster placement, not visible/clip coverage, scanout, readability or FPS.\n";
    private RemoteScreenPresentationDiagnostics() {}
    /**
     * A zoom of 0 is reported as FIT mode; any other allowed zoom is reported as EXPLICIT.
     */
    record Current(int sourceWidth, int sourceHeight, int panelWidth, int panelHeight, int visibleX, int visibleY,
            int visibleWidth, int visibleHeight, double deviceScaleX, double deviceScaleY, double zoom) {}
    /**
     * Built by painted; valid(Snapshot) requires both ratios to equal the division recomputed from
     * the stored extents and source size.
     */
    record Snapshot(Current current, double targetDeviceWidth, double targetDeviceHeight,
            double sourceToDeviceX, double sourceToDeviceY) {}

    /**
     * Out-of-range input yields null rather than clamped values, so callers must treat null as
     * "nothing painted".
     */
    static Current current(int sourceWidth, int sourceHeight, int panelWidth, int panelHeight,
            int visibleX, int visibleY, int visibleWidth, int visibleHeight,
            double deviceScaleX, double deviceScaleY, double zoom) {
        Current current = new Current(sourceWidth, sourceHeight, panelWidth, panelHeight, visibleX, visibleY,
                visibleWidth, visibleHeight, deviceScaleX, deviceScaleY, zoom);
        // Invalid current state is unpainted, never defaulted.
        return valid(current) ? current : null;
    }

    /**
     * Example: a target of 800x600 at device scale 1.5 gives 1200x900 device pixels; against a
     * 1920x1080 source the ratios are 0.625 and 0.8333…
     */
    static Snapshot painted(Current current, double targetWidth, double targetHeight) {
        if (!valid(current) || !positiveBounded(targetWidth, MAX_LOGICAL_EXTENT)
                || !positiveBounded(targetHeight, MAX_LOGICAL_EXTENT)) return null;
        double deviceWidth = targetWidth * current.deviceScaleX(), deviceHeight = targetHeight * current.deviceScaleY();
        if (!positiveBounded(deviceWidth, MAX_DEVICE_EXTENT) || !positiveBounded(deviceHeight, MAX_DEVICE_EXTENT)) return null;
        // A zero source extent would make the ratio infinite, and positiveBounded rejects infinite
        // values.
        double xRatio = deviceWidth / current.sourceWidth(), yRatio = deviceHeight / current.sourceHeight();
        // Both ratios must remain individually finite, positive and bounded.
        if (!positiveBounded(xRatio, MAX_DEVICE_EXTENT) || !positiveBounded(yRatio, MAX_DEVICE_EXTENT)) return null;
        return new Snapshot(current, deviceWidth, deviceHeight, xRatio, yRatio);
    }

    /**
     * Record equality compares every component, so any change in source, panel, visible area,
     * scale or zoom since painting yields paint_status=unpainted_or_unavailable.
     */
    static String report(Snapshot snapshot, Current current) {
        if (!valid(current) || !valid(snapshot) || !current.equals(snapshot.current()))
            return HEADER + "paint_status=unpainted_or_unavailable\n" + LIMITS;
        StringBuilder report = new StringBuilder(HEADER);
        report.append("paint_status=last_paint_geometry_current\n")
                .append("source_raster=").append(current.sourceWidth()).append('x').append(current.sourceHeight()).append('\n')
                .append("panel_logical=").append(current.panelWidth()).append('x').append(current.panelHeight()).append('\n')
                .append("visible_logical=").append(current.visibleX()).append(',').append(current.visibleY()).append(',')
                .append(current.visibleWidth()).append('x').append(current.visibleHeight()).append('\n');
        report.append("device_scale=").append(current.deviceScaleX()).append('x').append(current.deviceScaleY())
                .append('\n')
                .append("zoom_mode=").append(current.zoom() == 0 ? "FIT" : "EXPLICIT")
                .append("\nrequested_device_zoom=").append(current.zoom()).append('\n')
                .append("target_device_placement=").append(snapshot.targetDeviceWidth()).append('x')
                .append(snapshot.targetDeviceHeight()).append('\n')
                .append("source_to_device_ratio=").append(snapshot.sourceToDeviceX()).append('x')
                .append(snapshot.sourceToDeviceY()).append('\n').append(LIMITS);
        return report.length() <= MAX_REPORT_CHARACTERS ? report.toString()
                : HEADER + "paint_status=unpainted_or_unavailable\n" + LIMITS;
    }
    /**
     * The visible rectangle must lie inside the panel; the sums are done in long so that x plus
     * width cannot wrap past Integer.MAX_VALUE. Zoom must be 0 or lie within [0.25, 4].
     */
    private static boolean valid(Current current) {
        return current != null && RemoteFrameDimensions.allowed(current.sourceWidth(), current.sourceHeight())
                && logicalExtent(current.panelWidth()) && logicalExtent(current.panelHeight())
                && current.visibleX() >= 0 && current.visibleY() >= 0
                && current.visibleWidth() >= 0 && current.visibleHeight() >= 0
                && (long) current.visibleX() + current.visibleWidth() <= current.panelWidth()
                && (long) current.visibleY() + current.visibleHeight() <= current.panelHeight()
                && deviceScale(current.deviceScaleX()) && deviceScale(current.deviceScaleY())
                && Double.isFinite(current.zoom())
                && (current.zoom() == 0d || current.zoom() >= 0.25d && current.zoom() <= 4d);
    }
    /**
     * The target extent is also capped at the logical maximum times this Current's scale, which is
     * the largest product painted can produce.
     */
    private static boolean valid(Snapshot snapshot) {
        if (snapshot == null || !valid(snapshot.current()) || !positiveBounded(snapshot.targetDeviceWidth(), MAX_DEVICE_EXTENT)
                || !positiveBounded(snapshot.targetDeviceHeight(), MAX_DEVICE_EXTENT)
                || snapshot.targetDeviceWidth() > MAX_LOGICAL_EXTENT * snapshot.current().deviceScaleX()
                || snapshot.targetDeviceHeight() > MAX_LOGICAL_EXTENT * snapshot.current().deviceScaleY()
                || !positiveBounded(snapshot.sourceToDeviceX(), MAX_DEVICE_EXTENT)
                || !positiveBounded(snapshot.sourceToDeviceY(), MAX_DEVICE_EXTENT)) return false;
        // Double.compare demands bit-identical values; painted performs the same division, so its
        // own Snapshots pass.
        return Double.compare(snapshot.sourceToDeviceX(),
                snapshot.targetDeviceWidth() / snapshot.current().sourceWidth()) == 0
                && Double.compare(snapshot.sourceToDeviceY(),
                snapshot.targetDeviceHeight() / snapshot.current().sourceHeight()) == 0;
    }
    private static boolean logicalExtent(int extent) { return extent > 0 && extent <= MAX_LOGICAL_EXTENT; }
    private static boolean deviceScale(double scale) { return Double.isFinite(scale)
            && scale >= MIN_DEVICE_SCALE && scale <= MAX_DEVICE_SCALE; }
    /**
     * NaN and infinities fail isFinite; zero and negative values fail the positivity test.
     */
    private static boolean positiveBounded(double value, double maximum) {
        return Double.isFinite(value) && value > 0d && value <= maximum;
    }
}
