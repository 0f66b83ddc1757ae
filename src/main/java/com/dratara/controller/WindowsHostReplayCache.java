/*
 * Rejects replayed nonces. consume accepts only a non-null nonce it is not already holding, and
 * stores it until issuedAt + 30000 on the caller's clock. Expired entries are pruned on each call,
 * and above 1024 entries the oldest insertions are evicted.
 */
package com.dratara.controller;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class WindowsHostReplayCache {
    static final int MAX_ENTRIES = 1024;
    private final LinkedHashMap<String, Long> accepted = new LinkedHashMap<>();

    synchronized boolean consume(String nonce, long issuedAt, long now) {
        prune(now);
        if (nonce == null || accepted.containsKey(nonce)) return false;
        accepted.put(nonce, issuedAt + 30000L);
        while (accepted.size() > MAX_ENTRIES) {
            Iterator<String> iterator = accepted.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        return true;
    }

    synchronized int sizeForTest() { return accepted.size(); }

    synchronized void clear() { accepted.clear(); }

    /**
     * Scans every entry because insertion order need not follow expiry order.
     */
    private void prune(long now) {
        Iterator<Map.Entry<String, Long>> iterator = accepted.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= now) iterator.remove();
        }
    }
}
