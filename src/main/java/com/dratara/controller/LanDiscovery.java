/*
 * Finds a support host on the local network over UDP broadcast. discover sends a request carrying
 * the nine-digit identifier and a random nonce to port 8990 on every candidate target at once. It
 * returns "address:8989" from the first reply that echoes the nonce and port. targets() collects
 * IPv4 non-loopback interfaces that are up and have a broadcast address, ranks them, removes
 * duplicates, and adds a loopback target last unless one is already present. All probes share one
 * deadline; a timeout, no matching reply or failure on every target ends in IOException.
 */
package com.dratara.controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class LanDiscovery {
    private static final int DISCOVERY_PORT = 8990;
    private static final int SUPPORT_PORT = 8989;
    private static final String REQUEST = "FRONTS_SUPPORT_DISCOVER/1";
    private static final String RESPONSE = "FRONTS_SUPPORT_HERE/1";
    /**
     * Caps both the number of parallel probes and the target list: up to 11 interface targets plus
     * loopback.
     */
    private static final int MAX_TARGETS = 12;

    private LanDiscovery() {}

    static String discover(String identifier, Duration timeout) throws IOException {
        return discover(identifier, timeout, targets());
    }

    static String discover(String identifier, Duration timeout, List<Target> candidateTargets) throws IOException {
        // The whole string must be exactly nine ASCII digits.
        if (identifier == null || !identifier.matches("[0-9]{9}")) {
            throw new IOException("A valid 9-digit Front Support ID is required");
        }
        // A null, zero or negative timeout is reported the same way as having no interface.
        if (timeout == null || timeout.isZero() || timeout.isNegative() || candidateTargets.isEmpty()) {
            throw new IOException("No usable LAN or Wi-Fi discovery interface is available");
        }
        // A 32-hex-character nonce; only replies that echo it are accepted, so stale or unrelated
        // replies are ignored.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        byte[] request = (REQUEST + " " + identifier + " " + nonce).getBytes(StandardCharsets.UTF_8);
        // One absolute deadline shared by every probe and by the waiting loop below.
        long deadline = System.nanoTime() + timeout.toNanos();
        // Daemon threads, so probes still running do not keep the JVM alive.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "front-support-lan-discovery");
            thread.setDaemon(true);
            return thread;
        };
        // Sized to min(targets, 12) but at least 1, so each submitted target gets its own thread
        // and all probe at once.
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.max(1, Math.min(candidateTargets.size(), MAX_TARGETS)), factory);
        CompletionService<String> completion = new ExecutorCompletionService<>(executor);
        List<Future<String>> futures = new ArrayList<>();
        try {
            for (Target target : candidateTargets.stream().limit(MAX_TARGETS).toList()) {
                futures.add(completion.submit(() -> discoverOn(target, request, nonce, deadline)));
            }
            // Takes results in the order they finish, and moves on when a probe yields null. The
            // loop ends once every future is taken, the deadline passes, or poll times out.
            for (int index = 0; index < futures.size(); index++) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                Future<String> future = completion.poll(remaining, TimeUnit.NANOSECONDS);
                if (future == null) break;
                try {
                    String endpoint = future.get();
                    if (endpoint != null) return endpoint;
                } catch (Exception ignored) {
                    // A failed interface does not fail discovery; later interfaces may still answer.
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("LAN discovery was interrupted", exception);
        } finally {
            // Runs on every exit, including success, so the remaining probes are interrupted; each
            // probe checks the interrupt flag before every attempt.
            for (Future<String> future : futures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
        // Reached when no probe produced an endpoint before the deadline.
        throw new IOException("Front Support Host was not found on this LAN or Wi-Fi network");
    }

    private static String discoverOn(Target target, byte[] request, String nonce, long deadline) {
        // Binds to the target's local address on an ephemeral port, so the request is sent from
        // that interface's address. The socket makes up to four sends, each followed by a receive
        // window of up to 900 ms, all cut short by the deadline.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(target.localAddress(), 0));
            for (int attempt = 0; attempt < 4 && !Thread.currentThread().isInterrupted(); attempt++) {
                if (System.nanoTime() >= deadline) return null;
                DatagramPacket packet = new DatagramPacket(
                        request, request.length, target.destination(), DISCOVERY_PORT);
                socket.send(packet);
                long end = Math.min(deadline, System.nanoTime() + Duration.ofMillis(900).toNanos());
                while (System.nanoTime() < end) {
                    // The timeout is the time left in the window, clamped to 1..900 ms; the floor
                    // of 1 matters because a timeout of 0 would make receive wait forever.
                    socket.setSoTimeout((int) Math.max(1, Math.min(900,
                            TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime()))));
                    try {
                        // Datagrams longer than 256 bytes are truncated, so they cannot match.
                        byte[] bytes = new byte[256];
                        DatagramPacket response = new DatagramPacket(bytes, bytes.length);
                        socket.receive(response);
                        String[] parts = new String(response.getData(), response.getOffset(),
                                response.getLength(), StandardCharsets.UTF_8).trim().split(" ");
                        // A reply must be exactly three space-separated tokens: RESPONSE, the
                        // nonce and "8989". Any other packet is ignored and receiving continues
                        // within the window. The endpoint uses the sender's address.
                        if (parts.length == 3 && RESPONSE.equals(parts[0])
                                && nonce.equals(parts[1])
                                && Integer.toString(SUPPORT_PORT).equals(parts[2])) {
                            return response.getAddress().getHostAddress() + ":" + SUPPORT_PORT;
                        }
                    } catch (SocketTimeoutException ignored) {
                        // A timeout closes this window and leads to the next send.
                        break;
                    }
                }
            }
        } catch (IOException ignored) {
            // Try the next candidate interface.
        }
        return null;
    }

    static List<Target> targets() throws SocketException {
        List<RankedTarget> ranked = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> nativeInterfaces = interfaces == null ? List.of() : Collections.list(interfaces);
        // Sorts by index, then by name, so the order is stable before ranking.
        nativeInterfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex)
                .thenComparing(NetworkInterface::getName));
        for (NetworkInterface networkInterface : nativeInterfaces) {
            try {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    InetAddress local = address.getAddress();
                    InetAddress broadcast = address.getBroadcast();
                    // Only IPv4 addresses that have a broadcast address can be probed.
                    if (!(local instanceof Inet4Address) || broadcast == null) continue;
                    int preference = WindowsNetworkAddress.candidatePreference(local,
                            networkInterface.isPointToPoint(), networkInterface.isVirtual(),
                            networkInterface.getName(), networkInterface.getDisplayName());
                    ranked.add(new RankedTarget(new Target(local, broadcast), preference,
                            networkInterface.getIndex()));
                }
            } catch (SocketException ignored) {
                // Skip interfaces that cannot be queried.
            }
        }
        // A lower preference value sorts first; ties fall back to interface index, then local
        // address text.
        ranked.sort(Comparator.comparingInt(RankedTarget::preference)
                .thenComparingInt(RankedTarget::interfaceIndex)
                .thenComparing(target -> target.target().localAddress().getHostAddress()));
        Map<String, Target> unique = new LinkedHashMap<>();
        for (RankedTarget target : ranked) {
            // Keyed by local and broadcast address; putIfAbsent keeps the best-ranked entry.
            // Stopping at 11 leaves room for loopback within MAX_TARGETS.
            String key = target.target().localAddress().getHostAddress() + "|"
                    + target.target().destination().getHostAddress();
            unique.putIfAbsent(key, target.target());
            if (unique.size() >= MAX_TARGETS - 1) break;
        }
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            unique.putIfAbsent(loopback.getHostAddress() + "|" + loopback.getHostAddress(),
                    new Target(loopback, loopback));
        } catch (UnknownHostException impossible) {
            // Numeric loopback cannot fail.
        }
        // Returns an unmodifiable copy in ranked insertion order.
        return List.copyOf(unique.values());
    }

    record Target(InetAddress localAddress, InetAddress destination) {
        Target {
            if (localAddress == null || destination == null) {
                throw new IllegalArgumentException("Discovery addresses are required");
            }
        }
    }

    /**
     * Used only to sort the targets before duplicates are removed.
     */
    private record RankedTarget(Target target, int preference, int interfaceIndex) {}
}
