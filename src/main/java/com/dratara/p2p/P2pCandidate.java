/*
 * Models a direct UDP peer candidate and converts it to and from a generic map form. The compact
 * constructor validates every instance, including those built by fromMap, so a P2pCandidate always
 * has an allowed foundation, type, address, port and priority. toMap always writes transport
 * "udp", which fromMap requires, so its output parses back to an equal record. socketAddress
 * resolves the stored address text only when called.
 */
package com.dratara.p2p;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public record P2pCandidate(
    String foundation,
    Type type,
    String address,
    int port,
    long priority) {

  public enum Type {
    HOST("host"),
    SERVER_REFLEXIVE("srflx");

    private final String wireName;

    Type(String wireName) {
      this.wireName = wireName;
    }

    public String wireName() {
      return wireName;
    }

    /**
     * Reverses wireName. Any other string throws IllegalArgumentException.
     */
    public static Type fromWireName(String value) {
      return switch (value) {
        case "host" -> HOST;
        case "srflx" -> SERVER_REFLEXIVE;
        default -> throw new IllegalArgumentException("Unsupported candidate type");
      };
    }
  }

  /**
   * Ports below 1024 are rejected. Priority must fit in an unsigned 32-bit range, 0 to 4294967295.
   * The address is only checked for blankness and a 64-character limit here, not for syntax.
   */
  public P2pCandidate {
    if (foundation == null || !foundation.matches("[A-Za-z0-9_-]{1,32}")) {
      throw new IllegalArgumentException("Invalid candidate foundation");
    }
    if (type == null)
      throw new IllegalArgumentException("Invalid direct UDP candidate");
    if (address == null || address.trim().isEmpty() || address.length() > 64)
      throw new IllegalArgumentException("Invalid direct UDP candidate");
    if (port < 1024 || port > 65535)
      throw new IllegalArgumentException("Invalid direct UDP candidate");
    if (priority < 0 || priority > 0xffff_ffffL)
      throw new IllegalArgumentException("Invalid direct UDP candidate");
  }

  public InetSocketAddress socketAddress() {
    try {
      // getByName accepts a literal IP or a host name and may do a name lookup on each call.
      // Resolution failures come out as IllegalArgumentException.
      return new InetSocketAddress(InetAddress.getByName(address), port);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid candidate address", e);
    }
  }

  public Map<String, Object> toMap() {
    // LinkedHashMap keeps the fields in insertion order.
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("foundation", foundation);
    value.put("type", type.wireName());
    value.put("transport", "udp");
    value.put("address", address);
    value.put("port", port);
    value.put("priority", priority);
    return value;
  }

  public static P2pCandidate fromMap(Map<String, Object> value) {
    if (value == null || !"udp".equals(value.get("transport"))) {
      throw new IllegalArgumentException("Invalid direct UDP candidate");
    }
    // Numbers may arrive as any Number subtype, such as Double. Comparing doubleValue with
    // longValue rejects fractions, for example 5000.5.
    Object portValue = value.get("port");
    Object priorityValue = value.get("priority");
    // The int-cast comparison rejects ports outside int range. For example, 4294967296 casts to 0,
    // which differs, so it fails before Math.toIntExact. Range limits are then applied by the
    // constructor.
    if (!(value.get("foundation") instanceof String foundation) ||
        !(value.get("type") instanceof String type) ||
        !(value.get("address") instanceof String address)
        || !(portValue instanceof Number portNumber)
        || !(priorityValue instanceof Number priorityNumber)
        || portNumber.doubleValue() != portNumber.longValue()
        || portNumber.longValue() != (int) portNumber.longValue()
        || priorityNumber.doubleValue() != priorityNumber.longValue()) {
      throw new IllegalArgumentException("Invalid direct UDP candidate");
    }
    return new P2pCandidate(
        foundation,
        Type.fromWireName(type),
        address,
        Math.toIntExact(portNumber.longValue()),
        priorityNumber.longValue());
  }
}
