/*
 * Builds an ordered inventory of the Windows host and passes it to a shared publisher. Without
 * authorization, serial and MAC are reported as NOT_REQUESTED and no process or interface lookup
 * runs. With authorization, the serial comes from a PowerShell BIOS query with a four-second
 * limit. The MAC comes from the first active, non-loopback, non-virtual interface whose six-byte
 * address the publisher reports as AVAILABLE.
 */
package com.dratara.controller;

import com.dratara.p2p.HostAssetPublisher;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

final class WindowsHostAssetCollector {
  private static final HostAssetPublisher PUBLISHER =
      new HostAssetPublisher("front-support-windows-assets");

  static void observe(
      String deviceId, boolean authorization, HostAssetPublisher.Transport transport) {
    // collect is handed over as a method reference together with the authorization flag and the
    // transport.
    PUBLISHER.observe(deviceId, authorization, WindowsHostAssetCollector::collect, transport);
  }

  static Map<String, Object> collect(boolean authorization) throws Exception {
    // LinkedHashMap keeps the keys in insertion order, starting with schemaVersion.
    Map<String, Object> inventory = new LinkedHashMap<>();
    inventory.put("schemaVersion", 1);
    inventory.put("platform", "WINDOWS");
    inventory.put("manufacturer", "");
    inventory.put("model", "");
    // OS name and version are joined by a space; if both are missing, the value is a single space,
    // and long values are cut to 120 characters.
    inventory.put("osVersion", safe(System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")));
    if (!authorization) {
      inventory.put("serial", Map.of("state", "NOT_REQUESTED", "value", ""));
      inventory.put("mac", HostAssetPublisher.mac(null, "NOT_REQUESTED", "UNKNOWN"));
      return inventory;
    }
    inventory.put("serial", serial());
    inventory.put("mac", mac());
    return inventory;
  }

  private static Map<String, Object> serial() {
    // Skips the PowerShell call entirely on any OS whose name lacks "windows".
    if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows")) {
      return Map.of("state", "UNSUPPORTED", "value", "");
    }
    Process process = null;
    try {
      process = new ProcessBuilder(
              "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
              "-Command", "(Get-CimInstance Win32_BIOS -ErrorAction Stop).SerialNumber")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      // A timeout or a nonzero exit both yield UNAVAILABLE; at most 512 bytes of stdout are read
      // and passed to the publisher's parser.
      if (!process.waitFor(4, TimeUnit.SECONDS) || process.exitValue() != 0) {
        return Map.of("state", "UNAVAILABLE", "value", "");
      }
      return HostAssetPublisher.identifier(
          new String(process.getInputStream().readNBytes(512), StandardCharsets.UTF_8), "UNAVAILABLE");
    } catch (Exception ignored) {
      return Map.of("state", "UNAVAILABLE", "value", "");
    } finally {
      // A process still running after a timeout or an exception is killed here.
      if (process != null && process.isAlive()) process.destroyForcibly();
    }
  }

  private static Map<String, Object> mac() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces != null) {
        while (interfaces.hasMoreElements()) {
          NetworkInterface nif = interfaces.nextElement();
          if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue;
          byte[] address = nif.getHardwareAddress();
          if (address == null || address.length != 6) continue;
          StringJoiner join = new StringJoiner(":");
          // The mask gives 0–255, so each byte prints as two hex digits; for example byte -1
          // becomes FF.
          for (byte b : address) join.add(String.format(Locale.ROOT, "%02X", b & 0xFF));
          Map<String, Object> result = HostAssetPublisher.mac(join.toString(), "UNAVAILABLE", "UNKNOWN");
          // Interfaces the publisher does not mark AVAILABLE are skipped and the next one is
          // tried.
          if (result.get("state").equals("AVAILABLE")) return result;
        }
      }
    } catch (Exception ignored) {
      // Any exception while enumerating yields RESTRICTED; finding no usable interface yields
      // UNAVAILABLE.
      return HostAssetPublisher.mac(null, "RESTRICTED", "UNKNOWN");
    }
    return HostAssetPublisher.mac(null, "UNAVAILABLE", "UNKNOWN");
  }

  private static String safe(String value) {
    return value.length() > 120 ? value.substring(0, 120) : value;
  }
}
