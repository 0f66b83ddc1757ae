/*
 * Binds one ephemeral UDP socket and lists the machine's usable interface addresses as host
 * candidates on that socket's port. It then sends a STUN Binding request from the same socket and,
 * if a valid success response arrives in time, adds the mapped non-private address as a
 * server-reflexive candidate. Discovery uses the same socket that socket() later hands out, so the
 * reflexive candidate describes that socket's mapping. A STUN failure is swallowed, so the host
 * candidates alone remain usable. The gatherer owns the socket until close(), and its candidate
 * list is fixed at construction.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** STUN (RFC 5389) candidate gatherer sharing one UDP socket. */
public final class StunCandidateGatherer implements AutoCloseable {
    /**
     * STUN magic cookie: written into every request header and checked in responses. Its bytes,
     * followed by the transaction id, form the XOR mask for mapped ports and addresses.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    /**
     * Attribute type whose value carries the XOR-masked mapped address; parseBindingResponse skips
     * every other attribute type.
     */
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    /**
     * Shared generator for the 12-byte transaction ids that tie a response to its request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DatagramSocket socket;
    private final List<P2pCandidate> candidates;

    private StunCandidateGatherer(DatagramSocket socket, List<P2pCandidate> candidates) {
        this.socket = socket;
        // Buffer sizes are only requests to the OS, so a refusal is ignored and the defaults stay
        // in place.
        try { socket.setReceiveBufferSize(1_048_576); socket.setSendBufferSize(262_144); }
        catch (SocketException ignored) { }
        // The copy is made unmodifiable, so later changes to the caller's list never reach
        // candidates().
        this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
    }

    /**
     * Rejects bad input before any socket exists: host must be non-blank and at most 253
     * characters, port 1 to 65535, and timeout 250 to 10,000 ms. Errors outside the STUN exchange,
     * such as binding or interface enumeration, propagate and close the socket.
     */
    public static StunCandidateGatherer gather(String host, int port, int timeoutMillis)
            throws IOException {
        if (host == null || host.trim().isEmpty() || host.length() > 253 ||
                port < 1 || port > 65_535 || timeoutMillis < 250 || timeoutMillis > 10_000)
            throw new IllegalArgumentException("Invalid STUN configuration");
        // Created unbound so SO_REUSEADDR can be set before bind; bind then takes an ephemeral
        // port on the wildcard address.
        DatagramSocket datagramSocket = new DatagramSocket(null);
        // Ownership flag: finally closes the socket unless it has been handed to the new gatherer.
        boolean success = false;
        try {
            datagramSocket.setReuseAddress(false);
            datagramSocket.bind(new InetSocketAddress(0));
            List<P2pCandidate> gathered = localCandidates(datagramSocket.getLocalPort());
            InetSocketAddress reflexive = null;
            // Resolution and exchange failures, including an unknown host, only leave reflexive
            // null.
            try {
                InetAddress stunAddress = preferredAddress(host);
                reflexive = binding(datagramSocket,
                        new InetSocketAddress(stunAddress, port), timeoutMillis);
            } catch (IOException ignored) { /* local fallback remains usable */ }
            // A mapped address that is private, loopback, link-local, any-local or multicast is
            // dropped.
            if (reflexive != null && isUsableServerReflexive(reflexive.getAddress())) {
                P2pCandidate candidate = new P2pCandidate("srflx-1",
                        P2pCandidate.Type.SERVER_REFLEXIVE, canonical(reflexive.getAddress()),
                        reflexive.getPort(), 1_694_498_815L);
                if (!gathered.contains(candidate)) gathered.add(candidate);
            }
            // binding() leaves a short receive timeout on the socket; zero restores blocking
            // receives for later users of socket().
            datagramSocket.setSoTimeout(0);
            success = true;
            return new StunCandidateGatherer(datagramSocket, gathered);
        } finally {
            if (!success) datagramSocket.close();
        }
    }

    public static StunCandidateGatherer loopbackForTest() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        return new StunCandidateGatherer(socket, Collections.singletonList(new P2pCandidate(
                "test-loopback", P2pCandidate.Type.HOST, "127.0.0.1",
                socket.getLocalPort(), 2_113_937_151L)));
    }

    /**
     * Test-only STUN-like candidate whose transport endpoint is loopback.
     * This exercises server-reflexive signalling without requiring Internet access.
     */
    static StunCandidateGatherer serverReflexiveLoopbackForTest() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        return new StunCandidateGatherer(socket, Collections.singletonList(new P2pCandidate(
                "test-srflx", P2pCandidate.Type.SERVER_REFLEXIVE, "127.0.0.1",
                socket.getLocalPort(), 1_694_498_815L)));
    }

    public DatagramSocket socket() { return socket; }
    public List<P2pCandidate> candidates() { return candidates; }

    public boolean hasServerReflexiveCandidate() {
        return candidates.stream().anyMatch(c -> c.type() == P2pCandidate.Type.SERVER_REFLEXIVE);
    }

    /**
     * True when any candidate is server-reflexive, or is a host whose address passes
     * isGlobalUnicastIpv6. Private IPv4 and fc00::/7 hosts do not count.
     */
    public boolean hasInternetCandidate() {
        for (P2pCandidate candidate : candidates) {
            if (candidate.type() == P2pCandidate.Type.SERVER_REFLEXIVE) return true;
            if (candidate.type() == P2pCandidate.Type.HOST) {
                try {
                    // Every candidate built in this class has an IP literal as its address, so
                    // getByName parses it without a DNS query; a parse failure only skips that
                    // candidate.
                    if (isGlobalUnicastIpv6(InetAddress.getByName(candidate.address()))) return true;
                } catch (IOException ignored) { }
            }
        }
        return false;
    }

    /**
     * Scans interfaces that are up and not loopback and keeps the addresses isUsableHost accepts.
     * Entries are keyed by canonical text, so an address seen on two interfaces appears once, in
     * discovery order.
     */
    private static List<P2pCandidate> localCandidates(int port) throws IOException {
        Map<String, P2pCandidate> candidates = new LinkedHashMap<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) return new ArrayList<>();
        int sequence = 1;
        for (NetworkInterface networkInterface : Collections.list(interfaces)) {
            try {
                // An interface whose state cannot be read is skipped rather than failing the whole
                // scan.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
            } catch (IOException ignored) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!isUsableHost(address)) continue;
                String text = canonical(address);
                // Arguments evaluate left to right: the first address is named host-1, sequence
                // becomes 2, and its value is the base constant minus 2. The candidate is built
                // before putIfAbsent, so a duplicate address still uses up a sequence number and
                // leaves a gap in the names.
                candidates.putIfAbsent(text, new P2pCandidate("host-" + (sequence++),
                        P2pCandidate.Type.HOST, text, port, 2_113_937_151L - sequence));
                // The early return caps the list at 7 host candidates.
                if (candidates.size() >= 7) return new ArrayList<>(candidates.values());
            }
        }
        return new ArrayList<>(candidates.values());
    }

    /**
     * Returns the first IPv4 result, or else the first result of any family.
     */
    private static InetAddress preferredAddress(String host) throws IOException {
        InetAddress[] resolved = InetAddress.getAllByName(host);
        for (InetAddress address : resolved) if (address instanceof Inet4Address) return address;
        if (resolved.length == 0) throw new IOException("STUN host did not resolve");
        return resolved[0];
    }

    /**
     * Sends a Binding request and waits up to timeoutMillis for a matching success response.
     * Returns the mapped address, or null at the deadline.
     */
    private static InetSocketAddress binding(DatagramSocket socket,
                                             InetSocketAddress endpoint,
                                             int timeoutMillis) throws IOException {
        byte[] transactionId = new byte[12];
        RANDOM.nextBytes(transactionId);
        // 20-byte header with no attributes: Binding request type, zero length, magic cookie,
        // transaction id.
        byte[] request = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) 0x0001)
                .putShort((short) 0)
                .putInt(MAGIC_COOKIE)
                .put(transactionId)
                .array();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        // Zero lets the first pass through the loop send at once.
        long nextSend = 0;
        long retryMillis = 500;
        // receive truncates a longer response to 576 bytes, which then fails the declared-length
        // check.
        byte[] receiveBytes = new byte[576];
        while (System.nanoTime() < deadline) {
            long now = System.nanoTime();
            if (now >= nextSend) {
                socket.send(new DatagramPacket(request, request.length, endpoint));
                nextSend = now + TimeUnit.MILLISECONDS.toNanos(retryMillis);
                // Resend intervals double from 500 ms up to a 2,000 ms cap, so sends go out at 0,
                // 500, 1,500 and 3,500 ms, then every 2 s. With a 3,000 ms timeout, three requests
                // are sent.
                retryMillis = Math.min(2_000, retryMillis * 2);
            }
            // Waits until the next resend or the deadline, whichever comes first. The 1 ms floor
            // avoids 0, which DatagramSocket treats as waiting forever.
            long waitNanos = Math.min(deadline, nextSend) - System.nanoTime();
            socket.setSoTimeout((int) Math.max(1L, TimeUnit.NANOSECONDS.toMillis(waitNanos)));
            DatagramPacket packet = new DatagramPacket(receiveBytes, receiveBytes.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException ignored) {
                continue;
            }
            // Datagrams from any other address or port are ignored, and the wait goes on until the
            // deadline.
            if (!packet.getAddress().equals(endpoint.getAddress()) ||
                    packet.getPort() != endpoint.getPort()) continue;
            InetSocketAddress mapped = parseBindingResponse(packet.getData(),
                    packet.getOffset(), packet.getLength(), transactionId);
            // A response that fails parsing, such as one with another transaction id, is skipped
            // rather than ending the wait.
            if (mapped != null) return mapped;
        }
        return null;
    }

    /** Parses a binding success response; returns null when it is malformed or foreign. */
    static InetSocketAddress parseBindingResponse(byte[] bytes, int offset, int length,
                                                  byte[] transactionId) {
        // These bounds checks keep every later read inside bytes[offset, offset + length).
        if (bytes == null || transactionId == null || transactionId.length != 12 ||
                offset < 0 || length < 20 || offset + length > bytes.length) return null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.BIG_ENDIAN);
        // Only Binding success responses are accepted, so error responses yield null.
        if (Short.toUnsignedInt(buffer.getShort()) != 0x0101) return null;
        int messageLength = Short.toUnsignedInt(buffer.getShort());
        // The declared attribute length must fit in the received bytes, and message bytes 8 to 19
        // must equal the transaction id that was sent.
        if (buffer.getInt() != MAGIC_COOKIE || messageLength > length - 20 ||
                !Arrays.equals(transactionId, Arrays.copyOfRange(bytes, offset + 8, offset + 20)))
            return null;
        // ByteBuffer.wrap keeps absolute array positions, so the first attribute starts at offset
        // + 20.
        buffer.position(offset + 20);
        int attributeEnd = offset + 20 + messageLength;
        // Each attribute is a 4-byte type and length header followed by a value padded to a 4-byte
        // boundary.
        while (buffer.position() + 4 <= attributeEnd) {
            int type = Short.toUnsignedInt(buffer.getShort());
            int valueLength = Short.toUnsignedInt(buffer.getShort());
            if (valueLength > attributeEnd - buffer.position()) return null;
            int valueStart = buffer.position();
            // Lengths 8 and 20 fit the IPv4 and IPv6 forms: reserved byte, family, port, then 4 or
            // 16 address bytes.
            if (type == XOR_MAPPED_ADDRESS && (valueLength == 8 || valueLength == 20)) {
                buffer.get();
                int family = Byte.toUnsignedInt(buffer.get());
                int port = Short.toUnsignedInt(buffer.getShort()) ^ (MAGIC_COOKIE >>> 16);
                int addressLength = family == 1 ? 4 : family == 2 ? 16 : 0;
                // Family 1 needs an 8-byte value and family 2 a 20-byte one. Any other pairing
                // falls through and is skipped like an unknown attribute.
                if (addressLength == valueLength - 4) {
                    byte[] address = new byte[addressLength];
                    buffer.get(address);
                    byte[] xorKey = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                            .putInt(MAGIC_COOKIE).put(transactionId).array();
                    // IPv4 uses only the first 4 mask bytes, the cookie; IPv6 uses all 16.
                    for (int i = 0; i < address.length; i++) address[i] ^= xorKey[i];
                    try {
                        return new InetSocketAddress(InetAddress.getByAddress(address), port);
                    } catch (Exception ignored) {
                        return null;
                    }
                }
            }
            // Rounds up to a multiple of 4: a 5-byte value takes 8 bytes, and a 4-byte value stays
            // 4.
            int padded = (valueLength + 3) & ~3;
            if (valueStart + padded > attributeEnd) return null;
            buffer.position(valueStart + padded);
        }
        return null;
    }

    /**
     * Accepts only private IPv4 ranges, fc00::/7 or global IPv6, so a public IPv4 interface
     * address never becomes a host candidate.
     */
    static boolean isUsableHost(InetAddress address) {
        return address != null && !address.isAnyLocalAddress() && !address.isLoopbackAddress() &&
                !address.isLinkLocalAddress() && !address.isMulticastAddress() &&
                (isPrivate(address) || isGlobalUnicastIpv6(address));
    }

    /**
     * Unlike isUsableHost, this rejects private ranges and accepts public IPv4.
     */
    private static boolean isUsableServerReflexive(InetAddress address) {
        return address != null && !address.isAnyLocalAddress() && !address.isLoopbackAddress() &&
                !address.isLinkLocalAddress() && !address.isMulticastAddress() && !isPrivate(address);
    }

    /**
     * IPv4 10/8, 172.16/12, 192.168/16 and 100.64/10, or IPv6 fc00::/7, whose first byte is 0xFC
     * or 0xFD.
     */
    private static boolean isPrivate(InetAddress address) {
        byte[] b = address.getAddress();
        if (address instanceof Inet4Address && b.length == 4) {
            int first = b[0] & 0xFF;
            int second = b[1] & 0xFF;
            return first == 10 || (first == 172 && second >= 16 && second <= 31) ||
                    (first == 192 && second == 168) || (first == 100 && second >= 64 && second <= 127);
        }
        return address instanceof Inet6Address && b.length == 16 && (b[0] & 0xFE) == 0xFC;
    }

    /**
     * Any IPv6 address that is neither site-local nor fc00::/7, so ::1 passes here on its own;
     * isUsableHost adds the loopback, link-local and multicast checks.
     */
    private static boolean isGlobalUnicastIpv6(InetAddress address) {
        return address instanceof Inet6Address && !address.isSiteLocalAddress() && !isPrivate(address);
    }

    /**
     * Lowercases the address and strips any zone suffix, so FE80::1%eth0 becomes fe80::1 and one
     * address always gives one key.
     */
    private static String canonical(InetAddress address) {
        return address.getHostAddress().toLowerCase(Locale.ROOT).split("%", 2)[0];
    }

    @Override public void close() { socket.close(); }
}
