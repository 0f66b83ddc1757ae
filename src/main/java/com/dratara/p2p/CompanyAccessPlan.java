/*
 * Validates a request to give one member access to a set of a company's devices and expands it
 * into one grant map per device. The constructor deduplicates and checks the device list,
 * profilesFor limits which profiles a company role may offer, and request builds the map for one
 * reviewed device. apply sends these maps in order through a Writer, checking connectivity before
 * each, and stops at the first offline check or failed write, returning which devices were
 * confirmed, which one is uncertain and which were never tried.
 */
package com.dratara.p2p;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Expands a company access approval into one grant request per device. */
public record CompanyAccessPlan(String companyId, String email, List<String> deviceIds, Profile profile) {
  /**
   * Each profile's permissions include all of the previous profile's, adding one capability at a
   * time.
   */
  public enum Profile {
    VIEW_ONLY(List.of("VIEW")), CONTROL(List.of("VIEW", "REMOTE_CONTROL")),
    CONTROL_FILES(List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"));
    private final List<String> permissions;
    Profile(List<String> permissions) { this.permissions = permissions; }
    public List<String> permissions() { return permissions; }
  }

  /**
   * Any exception thrown here leaves that device's grant outcome unknown to apply.
   */
  public interface Writer { void write(Map<String, Object> request) throws Exception; }

  public CompanyAccessPlan(String companyId, String email, List<String> deviceIds, Profile profile) {
    if (companyId == null || companyId.isBlank() || email == null || !email.contains("@") || profile == null)
      throw new IllegalArgumentException("A company, member and access profile are required");
    // LinkedHashSet drops duplicates but keeps first-seen order, so [A, B, A] becomes [A, B]; a
    // null list throws NullPointerException.
    List<String> unique = List.copyOf(new LinkedHashSet<>(Objects.requireNonNull(deviceIds)));
    // The 100 limit counts devices after deduplication, and every ID must be exactly nine digits.
    if (unique.isEmpty() || unique.size() > 100 || unique.stream().anyMatch(id -> !id.matches("[0-9]{9}")))
      throw new IllegalArgumentException("Select between 1 and 100 valid device IDs");
    this.companyId = companyId; this.email = email; this.deviceIds = unique; this.profile = profile;
  }

  public static List<Profile> profilesFor(String companyRole) {
    // A null role becomes "" and, like any unknown or differently-cased role, gets no profiles.
    return switch (Objects.toString(companyRole, "")) {
      case "VIEWER" -> List.of(Profile.VIEW_ONLY);
      case "TECHNICIAN", "ADMIN" -> List.of(Profile.values());
      default -> List.of();
    };
  }

  public Map<String, Object> request(String deviceId) {
    // Only devices kept in this plan can be requested, so a request never targets a device outside
    // the reviewed list.
    if (!deviceIds.contains(deviceId)) throw new IllegalArgumentException("Device not reviewed");
    return Map.of("companyId", companyId, "email", email, "deviceId", deviceId,
        "action", "grant", "permissions", profile.permissions());
  }

  /** Outcome of apply: confirmed devices, the device whose write failed (empty if none), and devices not attempted. */
  public record Result(List<String> confirmed, String uncertainDevice, List<String> notAttempted) {
    /**
     * Copies both lists so the Result does not change later; uncertainDevice uses "" to mean none.
     */
    public Result { confirmed = List.copyOf(confirmed); notAttempted = List.copyOf(notAttempted); }
    public boolean complete() { return uncertainDevice.isEmpty() && notAttempted.isEmpty(); }
  }

  public Result apply(BooleanSupplier online, Writer writer) {
    List<String> confirmed = new ArrayList<>();
    for (int i = 0; i < deviceIds.size(); i++) {
      // When offline before device i, that device and all later ones are reported as not
      // attempted, with no uncertain device.
      if (!online.getAsBoolean()) return new Result(confirmed, "", deviceIds.subList(i, deviceIds.size()));
      String deviceId = deviceIds.get(i);
      // A device counts as confirmed only after write returns normally.
      try { writer.write(request(deviceId)); confirmed.add(deviceId); }
      catch (Exception exception) {
        // Restores the interrupt flag so the caller can still see the interruption.
        if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
        // For devices [A, B, C] where writing B throws, the result is confirmed [A], uncertain B,
        // not attempted [C].
        return new Result(confirmed, deviceId, deviceIds.subList(i + 1, deviceIds.size()));
      }
    }
    return new Result(confirmed, "", List.of());
  }
}
