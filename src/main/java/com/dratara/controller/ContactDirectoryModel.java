/*
 * Checks parsed JSON-like values, as maps, lists, strings, numbers and booleans, from contact
 * directory, conversation and messaging responses. Each entry point either returns validated data
 * or throws the same IllegalArgumentException. page builds an immutable contact page, conversation
 * extracts a direct conversation id, sent checks a send acknowledgement against its request, and
 * messages returns read-only copies of message maps. All of them rely on the shared field checkers
 * below.
 */
package com.dratara.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Strict validator for company contact directory, conversation and message responses. */
final class ContactDirectoryModel {
    static final Set<String> ROLES = Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING");

    record Contact(String accountId, String name, String email, String role) {}
    record Page(String selfAccountId, List<Contact> contacts, boolean hasMore) {
        /**
         * Copies the contact list into an immutable list, which also rejects null elements.
         */
        Page { contacts = List.copyOf(contacts); }
    }

    private ContactDirectoryModel() {}

    static Page page(Object raw, String expectedSelfId) {
        Map<?, ?> root = object(raw);
        String self = uuid(root.get("selfAccountId"));
        // A null expected id skips the self check; otherwise the response must belong to that
        // account.
        if (expectedSelfId != null && !expectedSelfId.equals(self)) throw invalid();
        if (!(root.get("hasMore") instanceof Boolean hasMore) || !(root.get("contacts") instanceof List<?> values)
                || values.size() > 1_000) {
            throw invalid();
        }
        var contacts = new ArrayList<Contact>();
        var ids = new HashSet<String>();
        for (Object value : values) {
            Map<?, ?> item = object(value);
            String id = uuid(item.get("accountId"));
            // Rejects a contact that is the caller itself or repeats an earlier account id.
            if (id.equals(self) || !ids.add(id)) throw invalid();
            String role = literal(item.get("role"), 32);
            if (!ROLES.contains(role)) throw invalid();
            // Display names are limited to 500 characters and emails to 320, and neither may be
            // blank.
            contacts.add(new Contact(id, literal(item.get("displayName"), 500), literal(item.get("email"), 320), role));
        }
        return new Page(self, contacts, hasMore);
    }

    static String conversation(Object raw) {
        Map<?, ?> root = object(object(raw).get("conversation"));
        if (!"DIRECT".equals(root.get("kind"))) throw invalid();
        return uuid(root.get("conversationId"));
    }

    static void sent(Object raw, Map<String, Object> request) {
        Map<?, ?> root = object(raw);
        Map<?, ?> message = object(root.get("message"));
        if (!(root.get("duplicate") instanceof Boolean duplicate)) throw invalid();
        Object identity = message.get("messageId");
        messageId(identity);
        timestamp(message.get("createdAt"));
        // For a duplicate acknowledgement, the stored message must match the request's
        // conversationId and body exactly. For example, request body "hi" against stored "hi " is
        // rejected.
        if (duplicate && (!Objects.equals(message.get("conversationId"), request.get("conversationId"))
                || !Objects.equals(message.get("body"), request.get("body")))) throw invalid();
    }

    static List<Map<String, Object>> messages(Object raw) {
        Map<?, ?> root = object(raw);
        if (!(root.get("messages") instanceof List<?> values) || values.size() > 100) throw invalid();
        var messages = new ArrayList<Map<String, Object>>();
        var ids = new HashSet<String>();
        for (Object value : values) {
            Map<?, ?> item = object(value);
            Object identity = item.get("messageId");
            if (!ids.add(messageId(identity))) throw invalid();
            uuid(item.get("senderAccountId"));
            literal(item.get("displayName"), 500);
            literal(item.get("body"), 4000);
            timestamp(item.get("createdAt"));
            Map<String, Object> copy = new LinkedHashMap<>();
            // Copies only string-keyed entries, preserving the source order; values are not copied
            // deeply.
            for (var entry : item.entrySet()) {
                if (entry.getKey() instanceof String key) copy.put(key, entry.getValue());
            }
            messages.add(Collections.unmodifiableMap(copy));
        }
        return List.copyOf(messages);
    }

    private static Map<?, ?> object(Object value) {
        if (value instanceof Map<?, ?> map) return map;
        throw invalid();
    }

    static String uuid(Object value) {
        // Accepts only lowercase hex in 8-4-4-4-12 form, so an uppercase UUID is rejected.
        if (value instanceof String text && text.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) return text;
        throw invalid();
    }

    private static String literal(Object value, int max) {
        if (value instanceof String text && !text.isBlank() && text.length() <= max) return text;
        throw invalid();
    }

    private static String messageId(Object value) {
        // Requires a positive decimal with no leading zero and 1 to 19 digits. parseLong then
        // rejects 19-digit values above Long.MAX_VALUE, such as "9999999999999999999".
        if (!(value instanceof String text) || !text.matches("[1-9][0-9]{0,18}")) throw invalid();
        try { Long.parseLong(text); return text; } catch (NumberFormatException ignored) { throw invalid(); }
    }

    private static void timestamp(Object value) {
        // Requires a finite, positive, whole number. For example, 1.5 fails because its long value
        // 1 differs from 1.5.
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.longValue() <= 0 || number.doubleValue() != number.longValue()) throw invalid();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid company contact response");
    }
}
