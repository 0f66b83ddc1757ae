/*
 * Lets a controller choose which display of a Windows host it views and controls. Client sends a
 * display_select request with a random UUID, and Host answers with a display_result after checking
 * the chosen monitor against its startup snapshot and live inventory. The client then accepts
 * frames and sends input only when they carry that request id. Frames travel either as bare JPEG
 * bytes or as a packet whose 25-byte header holds the display number and request id.
 */
package com.dratara.controller;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/** Display selection for Windows hosts: protocol messages, tagged frame packets and host and client state. */
final class RemoteDisplayControl {
    /**
     * The header holds the 4-byte magic, a format version byte, the 4-byte display and the request
     * UUID as two longs, all big-endian, which is ByteBuffer's default.
     */
    private static final int MAGIC = 0x46534453, HEADER = 25;
    static final int MAX_VIDEO_BYTES = 4 * 1024 * 1024, MAX_DISPLAYS = 16;

    record Monitor(String id, Rectangle bounds) {
        Monitor { if (id == null || id.isBlank() || bounds == null || bounds.width <= 0 || bounds.height <= 0) throw new IllegalArgumentException();
            bounds = new Rectangle(bounds); }
        @Override public Rectangle bounds() { return new Rectangle(bounds); }
    }
    record Selection(String requestId, int display, Monitor monitor) {}
    record Frame(String requestId, int display, byte[] jpeg) {}
    record Request(String requestId, int display) {}
    private RemoteDisplayControl() {}

    /**
     * Returns null unless the message has exactly these four keys, version 1, a display from 1 to
     * MAX_DISPLAYS and a lowercase UUID as requestId; integer gives -1 for a missing field, so
     * that fails too.
     */
    static Request request(Map<?, ?> m) {
        if (m == null || m.size() != 4 || !"display_select".equals(m.get("type")) || integer(m.get("version")) != 1) return null;
        int display = integer(m.get("display")); Object r = m.get("requestId");
        return display < 1 || display > MAX_DISPLAYS || !(r instanceof String id) || !uuid(id) ? null : new Request(id, display);
    }
    static String requestText(String id, int display) {
        if (!uuid(id) || display < 1 || display > MAX_DISPLAYS) throw new IllegalArgumentException();
        return PortalClient.Json.write(Map.of("type","display_select","version",1,"requestId",id,"display",display));
    }
    /**
     * Without a selection the JPEG goes out untagged; with one, a 1000-byte JPEG becomes a
     * 1025-byte packet, which never exceeds MAX_VIDEO_BYTES.
     */
    static byte[] packet(Selection s, byte[] jpeg) {
        if (s == null) return jpeg; if (jpeg == null || jpeg.length == 0 || jpeg.length > MAX_VIDEO_BYTES - HEADER) throw new IllegalArgumentException();
        UUID id = UUID.fromString(s.requestId()); return ByteBuffer.allocate(HEADER + jpeg.length).putInt(MAGIC).put((byte) 1)
            .putInt(s.display()).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).put(jpeg).array();
    }
    /**
     * Data that does not start with the magic becomes an untagged frame; a tagged one needs a
     * payload after the header, version 1 and an in-range display, or null is returned.
     * UUID.toString yields the lowercase form that Client compares against.
     */
    static Frame frame(byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_VIDEO_BYTES * 2) return null;
        if (data.length < 4 || ByteBuffer.wrap(data).getInt() != MAGIC) return new Frame(null, 0, data);
        if (data.length <= HEADER) return null; ByteBuffer b = ByteBuffer.wrap(data); b.getInt();
        if (b.get() != 1) return null; int display = b.getInt();
        if (display < 1 || display > MAX_DISPLAYS) return null;
        String id = new UUID(b.getLong(), b.getLong()).toString(); byte[] jpeg = new byte[b.remaining()]; b.get(jpeg);
        return new Frame(id, display, jpeg);
    }
    /**
     * Yields the value only for a finite whole Number from 0 to Integer.MAX_VALUE: 3.0 gives 3,
     * while 3.5, -2, a String or null give -1.
     */
    static int integer(Object value) { return value instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() == n.longValue()
        && n.longValue() >= 0 && n.longValue() <= Integer.MAX_VALUE ? n.intValue() : -1; }
    static boolean uuid(String s) { return s != null && s.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"); }

    /**
     * Display numbers are 1-based positions in the monitor list captured at construction, and a
     * selection stays valid only while the live inventory holds a monitor with the same id and
     * bounds.
     */
    static final class Host {
        private final Supplier<List<Monitor>> inventory; private final List<Monitor> original;
        private Selection selected; private boolean failed;
        Host(Supplier<List<Monitor>> inventory) { this.inventory = inventory; original = List.copyOf(inventory.get());
            if (original.size() > MAX_DISPLAYS) throw new IllegalArgumentException(); }
        /**
         * A miss keeps the previous selection and returns DISPLAY_UNAVAILABLE; for example,
         * display 3 with two original monitors fails without querying the inventory.
         */
        synchronized Map<String, Object> select(Request request) {
            if (request == null) return null; Monitor found = null;
            if (request.display() <= original.size()) { Monitor source = original.get(request.display() - 1);
                for (Monitor current : inventory.get()) if (current.id().equals(source.id()) && current.bounds().equals(source.bounds())) { found = current; break; } }
            if (found == null) return result(request.requestId(), request.display(), false, "DISPLAY_UNAVAILABLE");
            selected = new Selection(request.requestId(), request.display(), found); failed = false;
            return result(request.requestId(), request.display(), true, "");
        }
        synchronized Selection selection() { return selected; }
        /**
         * Compares by reference, so a Selection from an earlier select is stale; a null candidate
         * is current only while nothing is selected and no failure is recorded.
         */
        synchronized boolean current(Selection candidate) { if (selected != candidate || failed) return false;
            if (candidate == null) return true; for (Monitor current : inventory.get()) if (current.id().equals(candidate.monitor().id())
                && current.bounds().equals(candidate.monitor().bounds())) return true; return false; }
        /**
         * The failed flag makes this report a lost display only once, and keeps current false,
         * until a new select succeeds.
         */
        synchronized Map<String, Object> unavailable(Selection candidate) {
            if (candidate == null || selected != candidate || failed) return null; failed = true;
            return result(candidate.requestId(), candidate.display(), false, "DISPLAY_UNAVAILABLE"); }
        synchronized boolean permitsInput(Map<?, ?> message, Selection target) {
            return current(target) && (target == null ? !message.containsKey("displayRequestId")
                : target.requestId().equals(message.get("displayRequestId"))); }
        int count() { return original.size(); }
    }
    private static Map<String, Object> result(String id, int display, boolean available, String error) {
        return Map.of("type","display_result","version",1,"requestId",id,"display",display,"available",available,"error",error); }

    static final class Client {
        private final int initial; private int count; private int display; private String requestId, error; private boolean supported, pending, selected;
        Client(int initialDisplay) { if (initialDisplay != 0 && initialDisplay != 2) throw new IllegalArgumentException(); initial = initialDisplay; pending = initial == 2; }
        synchronized void ready(Map<?, ?> m) { supported = "windows".equals(m.get("platform")) && integer(m.get("displayControlVersion")) == 1;
            count = supported ? integer(m.get("displayCount")) : 0; if (count < 1 || count > MAX_DISPLAYS) { count = 0; supported = false; }
            if (initial == 0 && supported && count > 1 && requestId == null) pending = true; }
        /**
         * Must follow ready: before it, supported is false, so choose records DISPLAY_UNSUPPORTED
         * and returns null.
         */
        synchronized String initialRequest() { return initial == 2 ? choose(2) : supported && count > 1 ? choose(1) : null; }
        /**
         * Failures keep pending set and selected cleared, which blocks frames and input; success
         * issues a fresh id, so results for older requests fail the id check.
         */
        synchronized String choose(int value) { if (!supported) { error = "DISPLAY_UNSUPPORTED"; pending = true; selected = false; return null; }
            if (value < 1 || value > count) { error = "DISPLAY_UNAVAILABLE"; pending = true; selected = false; return null; }
            display = value; requestId = UUID.randomUUID().toString(); pending = true; selected = false; error = null;
            return requestText(requestId, display); }
        /**
         * Returns false only for other message types so the caller can route them; a
         * display_result is always consumed, but changes state only if it answers the current
         * request with six keys while no error is recorded.
         */
        synchronized boolean result(Map<?, ?> m) { if (!"display_result".equals(m.get("type"))) return false;
            if (error != null) return true; if (m.size() != 6 || integer(m.get("version")) != 1 || requestId == null
                || !requestId.equals(m.get("requestId")) || integer(m.get("display")) != display || !(m.get("available") instanceof Boolean ok)) return true;
            if (ok && "".equals(m.get("error"))) { pending = false; selected = true; error = null; }
            else if (!ok && "DISPLAY_UNAVAILABLE".equals(m.get("error"))) { pending = true; selected = false; error = "DISPLAY_UNAVAILABLE"; }
            return true; }
        synchronized boolean accepts(Frame frame) { return frame != null && !pending && error == null && (selected
            ? requestId.equals(frame.requestId()) && display == frame.display() : frame.requestId() == null); }
        /**
         * With no selection and nothing pending, text passes unchanged. With a confirmed
         * selection, tap, swipe, key, text and global messages gain displayRequestId, which
         * Host.permitsInput checks, and other types pass as they are. Non-object JSON or a
         * non-string key gives null.
         */
        synchronized String input(String value) { if (pending || error != null) return null; if (!selected) return value;
            if (!(PortalClient.Json.parse(value) instanceof Map<?, ?> source)) return null;
            Object kind = source.get("type"); if (kind == null || !List.of("tap","swipe","key","text","global").contains(kind)) return value;
            LinkedHashMap<String, Object> out = new LinkedHashMap<>(); for (Map.Entry<?, ?> e : source.entrySet())
                if (e.getKey() instanceof String key) out.put(key, e.getValue()); else return null;
            out.put("displayRequestId", requestId); return PortalClient.Json.write(out); }
        synchronized String error() { return error; } synchronized boolean pending() { return pending; } synchronized boolean supported() { return supported; }
        synchronized int count() { return count; } synchronized int display() { return selected ? display : 0; } synchronized String requestId() { return requestId; }
        /**
         * Ignores a timer for an older id, or one firing after a result arrived, because pending,
         * error or the id no longer match.
         */
        synchronized void timeout(String expected) { if (pending && error == null && Objects.equals(expected, requestId)) error = "DISPLAY_TIMEOUT"; }
    }
}
