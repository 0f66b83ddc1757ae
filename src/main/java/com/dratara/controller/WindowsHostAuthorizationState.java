/*
 * Keeps, per device ID, the highest accepted authorization version in java.util.prefs under a key
 * made from a fixed prefix and the device ID. accept admits versions of at least 1 that are not
 * below the recorded value and saves only increases. The second constructor uses any Store, so the
 * same rules apply without preferences.
 */
package com.dratara.controller;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class WindowsHostAuthorizationState {
  private static final String KEY_PREFIX = "windowsCapabilityAuthorizationVersion.";
  private final Store store;

  WindowsHostAuthorizationState(Preferences preferences, String deviceId) {
    // The ID must be exactly nine ASCII digits; null or anything else is rejected.
    if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
      throw new IllegalArgumentException("Authorization state requires a device ID");
    }
    String key = KEY_PREFIX + deviceId;
    this.store = new Store() {
      // An absent key loads as 0, so the first version 1 is accepted.
      @Override public long load() { return preferences.getLong(key, 0L); }

      @Override
      public boolean save(long version) {
        preferences.putLong(key, version);
        try {
          // A failed flush makes save return false, and accept then rejects the version.
          preferences.flush();
          return true;
        } catch (BackingStoreException error) {
          return false;
        }
      }

      @Override
      public void clear() {
        preferences.remove(key);
        // Unlike save, clear ignores a flush failure.
        try { preferences.flush(); } catch (BackingStoreException ignored) {}
      }
    };
  }

  WindowsHostAuthorizationState(Store store) {
    this.store = store;
  }

  /**
   * With 3 recorded: version 2 gives false, version 3 gives true without saving, and version 5 is
   * saved and gives true only if the save succeeds.
   */
  synchronized boolean accept(long version) {
    long recorded = store.load();
    if (!isAcceptable(recorded, version)) return false;
    if (version > recorded && !store.save(version)) return false;
    return true;
  }

  synchronized long greatestRecordedMetadata61() {
    long recorded = store.load();
    // Returns 0 when nothing is recorded; only a negative stored value throws.
    if (recorded < 0) throw new IllegalStateException("Original authorization floor is invalid");
    return recorded;
  }

  synchronized void clear() { store.clear(); }

  static boolean isAcceptable(long recorded, long version) {
    // Versions 0 and below are never acceptable, whatever is recorded.
    return version >= 1 && version >= recorded;
  }

  interface Store {
    long load();
    boolean save(long version);
    void clear();
  }
}
