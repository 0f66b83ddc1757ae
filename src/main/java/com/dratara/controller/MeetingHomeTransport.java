/*
 * Sends one authenticated meeting API call and returns the top-level JSON object of the reply. The
 * request method checks the token's shape and then runs validate on the method and fields. Read
 * methods go out as GET, with an optional cursor query; all others go out as a JSON POST. The
 * reply is read through LimitedBody, then decoded as strict UTF-8 and parsed. Every failure
 * surfaces as an exception with a fixed message, and only the HTTP status is carried through. The
 * HttpClient must be built with redirects set to NEVER, or every call is refused before anything
 * is sent.
 */
package com.dratara.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Redirect-refusing meeting transport with size-limited responses; its error
 * messages carry no URLs, response bodies or credentials.
 */
final class MeetingHomeTransport {
    private final HttpClient client;
    private final String origin;

    MeetingHomeTransport(HttpClient client, String origin) {
        this.client = client;
        // The origin is validated once at construction, and every request URL is this origin plus
        // a fixed path plus the method name.
        this.origin = PortalClient.validateBaseUrl(origin);
    }

    /**
     * The token must be 16 to 8192 letters, digits, underscores or hyphens, and the method and
     * fields must pass validate. Otherwise an IllegalArgumentException is thrown before any
     * request is built.
     */
    Map<String, Object> request(String token, String method,
            Map<String, Object> fields) throws Exception {
        if (token == null || !token.matches("[A-Za-z0-9_-]{16,8192}")) {
            throw new IllegalArgumentException("Account session required");
        }
        validate(method, fields);
        // Snapshots the validated fields in their insertion order, so the POST body keeps the
        // caller's key order.
        Map<String, Object> body =
                Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        // capabilities, list and scheduling-context are sent as GET with no body, and every other
        // method that passed validate is a POST.
        boolean emptyGet = Set.of("capabilities", "list", "scheduling-context").contains(method);
        String url = origin + "/api/v1/meetings/" + method;
        // Only scheduling-context allows a field (the optional cursor), so a non-empty body here
        // always holds a cursor string, which is URL-encoded into the query.
        if (emptyGet && !body.isEmpty()) {
            url += "?cursor=" + URLEncoder.encode(
                    (String) body.get("cursor"), StandardCharsets.UTF_8);
        }
        // Per-request timeout of 15 seconds; the outer wait below allows 16, so the client's own
        // timeout normally fires first.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json");
        if (emptyGet) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            PortalClient.Json.write(body), StandardCharsets.UTF_8));
        }
        // Checked before sendAsync, so no request leaves through a client that could follow a
        // redirect.
        if (client.followRedirects() != HttpClient.Redirect.NEVER) {
            throw new IllegalArgumentException("Redirects prohibited");
        }
        // Each call gets a fresh LimitedBody capped at 65,536 bytes, whatever the status, and a
        // larger body fails the future with an IOException.
        CompletableFuture<HttpResponse<byte[]>> future = client.sendAsync(
                request.build(), info -> new LimitedBody(65_536));
        HttpResponse<byte[]> response;
        try {
            response = future.get(16, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Cancels the pending exchange and restores the interrupt flag before rethrowing, so
            // callers up the stack still see the interruption.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (TimeoutException expired) {
            // Reached only if the client's own 15-second timeout has not already failed the
            // future; the exchange is cancelled and a fixed-message timeout is thrown.
            future.cancel(true);
            throw new HttpTimeoutException("Meeting service timed out");
        } catch (ExecutionException failed) {
            future.cancel(true);
            // Unwraps checked and runtime causes, such as the overflow IOException from
            // LimitedBody, so callers see them directly; a cause that is not an Exception becomes
            // a generic IOException.
            if (failed.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw new IOException("Meeting service unavailable");
        }
        int status = response.statusCode();
        // Any status outside 200 to 299 fails, including 3xx because redirects are never followed;
        // the error code is the status appended to "meeting_http_", so 404 gives meeting_http_404,
        // and the body never reaches the message.
        if (status < 200 || status >= 300) {
            throw new PortalClient.PortalException(status,
                    "Meeting request failed", "meeting_http_" + status);
        }
        // REPORT makes malformed or unmappable bytes throw a CharacterCodingException, which is an
        // IOException, instead of silently replacing them.
        String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(response.body())).toString();
        Object parsed;
        try {
            // Parse errors are replaced by a fixed message, so no response content is echoed into
            // the exception.
            parsed = PortalClient.Json.parseStrict(json);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid meeting response");
        }
        // Only a JSON object is accepted, and a top-level array or scalar is rejected with the
        // same message.
        if (!(parsed instanceof Map<?, ?> map)) {
            throw new IOException("Invalid meeting response");
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> field : map.entrySet()) {
            // Keys are cast to String, as JSON object keys are. Values are kept as parsed, so only
            // the top level is copied and made unmodifiable.
            copy.put((String) field.getKey(), field.getValue());
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Validates by allowlist. Each method has required and optional key sets, and the map must
     * hold every required key and nothing else. Each value is then checked by key, workspaceId and
     * expectedHostPolicyRevision must come together, and the JSON form must fit in 4,096 UTF-8
     * bytes. For example, cancel with code "123456789" and expectedRevision 3 passes, and adding a
     * title fails with Invalid meeting fields.
     */
    static void validate(String method, Map<String, Object> fields) {
        if (method == null || fields == null) {
            throw new IllegalArgumentException("Invalid meeting request");
        }
        Set<String> required = Set.of();
        Set<String> optional = Set.of();
        switch (method) {
            // capabilities and list accept no fields at all, so any key fails the allowlist check.
            case "capabilities", "list" -> required = Set.of();
            case "create" -> required = Set.of("title", "waitingRoom", "clientMeetingId");
            case "schedule" -> {
                required = Set.of("title", "waitingRoom", "clientMeetingId",
                        "startsAt", "endsAt", "timeZone");
                optional = Set.of("workspaceId", "expectedHostPolicyRevision");
            }
            case "reschedule" -> required = Set.of("code", "expectedRevision",
                    "title", "startsAt", "endsAt", "timeZone");
            case "cancel" -> required = Set.of("code", "expectedRevision");
            case "scheduling-context" -> optional = Set.of("cursor");
            default -> throw new IllegalArgumentException(
                    "Unsupported meeting overview action");
        }
        // These are effectively final copies, because the lambda below cannot capture the
        // reassigned locals.
        Set<String> expected = required;
        Set<String> allowed = optional;
        if (!fields.keySet().containsAll(expected)
                || fields.keySet().stream().anyMatch(key ->
                        !expected.contains(key) && !allowed.contains(key))) {
            throw new IllegalArgumentException("Invalid meeting fields");
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            switch (field.getKey()) {
                case "title" -> {
                    // A title must be non-blank and at most 120 code points, so a surrogate pair
                    // counts once. It must contain no character below 0x20 and none from 0x7F
                    // through 0x9F.
                    if (!(value instanceof String text) || text.isBlank()
                            || text.codePointCount(0, text.length()) > 120
                            || text.codePoints().anyMatch(c -> c < 0x20
                            || c >= 0x7f && c <= 0x9f)) {
                        throw new IllegalArgumentException("Invalid meeting title");
                    }
                }
                case "waitingRoom" -> {
                    if (!(value instanceof Boolean)) {
                        throw new IllegalArgumentException("Invalid waiting room policy");
                    }
                }
                case "clientMeetingId", "workspaceId", "cursor" -> {
                    // Only the lowercase hyphenated 8-4-4-4-12 hex form is accepted, so an
                    // uppercase identifier is rejected.
                    if (!(value instanceof String text)
                            || !text.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                        throw new IllegalArgumentException("Invalid resource identity");
                    }
                }
                case "code" -> {
                    // The code must be exactly nine ASCII digits. It is kept as a string, so
                    // leading zeros survive.
                    if (!(value instanceof String text) || !text.matches("[0-9]{9}")) {
                        throw new IllegalArgumentException("Invalid meeting ID");
                    }
                }
                case "expectedRevision", "expectedHostPolicyRevision" -> {
                    // expectedRevision must lie in 0 to 2,147,483,646, and
                    // expectedHostPolicyRevision in 1 to 9,007,199,254,740,991. Only Integer or
                    // Long pass, so a Double 3.0 or a BigInteger fails even when in range.
                    long maximum = field.getKey().equals("expectedRevision")
                            ? ((1L << 31) - 2L) : 9_007_199_254_740_991L;
                    long minimum = field.getKey().equals("expectedRevision") ? 0L : 1L;
                    if (!(value instanceof Number number)
                            || (!(value instanceof Integer) && !(value instanceof Long))
                            || number.longValue() < minimum || number.longValue() > maximum) {
                        throw new IllegalArgumentException("Invalid revision");
                    }
                }
                case "startsAt", "endsAt" -> {
                    // The length is capped at 40 before parsing; the text must then parse with
                    // Instant.parse, and any DateTimeException becomes a fixed message.
                    if (!(value instanceof String text) || text.length() > 40) {
                        throw new IllegalArgumentException("Invalid meeting time");
                    }
                    try {
                        Instant.parse(text);
                    } catch (DateTimeException invalid) {
                        throw new IllegalArgumentException("Invalid meeting time");
                    }
                }
                case "timeZone" -> {
                    if (!(value instanceof String text) || text.length() > 64) {
                        throw new IllegalArgumentException("Invalid meeting time zone");
                    }
                    try {
                        // ZoneId.of accepts region IDs and offset forms. An unknown region throws
                        // ZoneRulesException, a DateTimeException, so it is caught here too.
                        ZoneId.of(text);
                    } catch (DateTimeException invalid) {
                        throw new IllegalArgumentException("Invalid meeting time zone");
                    }
                }
                // Every allowed key has a case above, so this fires only if a key set gains an
                // entry without a matching value check.
                default -> throw new IllegalArgumentException("Invalid meeting fields");
            }
        }
        // The two keys must be both present or both absent, and only schedule allows either of
        // them.
        if (fields.containsKey("workspaceId")
                != fields.containsKey("expectedHostPolicyRevision")) {
            throw new IllegalArgumentException("Incomplete meeting scope");
        }
        // Sized with the same JSON writer that produces the POST body.
        if (PortalClient.Json.write(fields).getBytes(StandardCharsets.UTF_8).length > 4_096) {
            throw new IllegalArgumentException("Meeting request too large");
        }
    }

    /**
     * Collects the response into memory up to limit bytes and demands one batch at a time. All
     * callbacks are synchronized, so the size check and the write never interleave, and a callback
     * after completion has no effect.
     */
    static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
        private final int limit;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final CompletableFuture<byte[]> result = new CompletableFuture<>();
        private Flow.Subscription subscription;
        LimitedBody(int limit) { this.limit = limit; }
        @Override public CompletionStage<byte[]> getBody() { return result; }
        @Override public synchronized void onSubscribe(Flow.Subscription subscription) {
            // A second subscription, or one arriving after the result is done, is cancelled at
            // once.
            if (this.subscription != null || result.isDone()) {
                subscription.cancel();
            } else {
                this.subscription = subscription;
                subscription.request(1);
            }
        }
        @Override public synchronized void onNext(List<ByteBuffer> chunks) {
            if (result.isDone()) return;
            for (ByteBuffer chunk : chunks) {
                // The check runs before copying. With 65,000 of 65,536 bytes buffered, a 600-byte
                // chunk exceeds the 536 left, so the subscription is cancelled and the result
                // fails; filling exactly to the limit is allowed.
                if (chunk.remaining() > limit - bytes.size()) {
                    subscription.cancel();
                    result.completeExceptionally(new IOException("Meeting response too large"));
                    return;
                }
                byte[] copy = new byte[chunk.remaining()];
                chunk.get(copy);
                bytes.writeBytes(copy);
            }
            // The next batch is requested only after this one is stored, so at most one batch is
            // outstanding.
            subscription.request(1);
        }
        @Override public synchronized void onError(Throwable error) { result.completeExceptionally(error); }
        @Override public synchronized void onComplete() { result.complete(bytes.toByteArray()); }
    }
}
