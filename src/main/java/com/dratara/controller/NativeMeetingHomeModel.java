/*
 * Validates the maps exchanged with a meeting service and turns them into immutable records for a
 * meeting home screen. Replies flow through capabilities, context and directory, which demand
 * exact key sets. Outgoing bodies are built by draft, editBody, cancelBody or a Submission, and
 * request checks them before use. A Submission holds one bound body so that a retried create,
 * schedule, reschedule or cancel reuses the same client nonce, and result checks the server's
 * reply against that body and the scope it was sent under. Failures throw the
 * IllegalArgumentException from invalid, except that capabilities and context return their
 * UNAVAILABLE values instead.
 */
package com.dratara.controller;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

final class NativeMeetingHomeModel {
    /**
     * LEGACY scopes carry no workspace or policy revision, and DEVELOPMENT scopes carry both.
     * scope, validScope and Context.selection enforce this pairing.
     */
    static final String LEGACY = "LEGACY_UNCHANGED";
    static final String DEVELOPMENT = "DEVELOPMENT_ONLY";
    /**
     * request accepts every action in this set, but prepare accepts only the last four, which
     * change server state.
     */
    static final Set<String> ACTIONS = Set.of("capabilities", "list", "scheduling-context", "create", "schedule",
            "reschedule", "cancel");
    /**
     * STRICT resolution with uuuu rejects impossible dates such as 2025-02-30 instead of adjusting
     * them. wall uses it to parse draft times and local uses it to format them.
     */
    static final DateTimeFormatter WALL = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);
    // Largest integer a JSON number can carry exactly (2^53 - 1).
    private static final long MAX_SAFE = 9_007_199_254_740_991L;

    /**
     * verified is false only in UNAVAILABLE, which capabilities returns for any map that fails its
     * checks.
     */
    record Capabilities(boolean verified, boolean scheduling, boolean media) {
        static final Capabilities UNAVAILABLE = new Capabilities(false, false, false);
    }

    record Scope(String mode, String workspaceId, Long revision) {}
    /**
     * revision is null when the row had no policyRevision, and context allows that only for
     * workspaces that cannot schedule.
     */
    record Workspace(String id,String name,String type,boolean allowed,String restriction,Long revision){@Override public String toString(){return name;}}
    /**
     * The compact constructor copies workspaces into an immutable list. UNAVAILABLE is unverified,
     * so its selection is always null.
     */
    record Context(boolean verified,String mode,boolean scheduling,List<Workspace> workspaces,String nextCursor){static final Context UNAVAILABLE=new Context(false,"",false,List.of(),"");Context{workspaces=List.copyOf(workspaces);}
        /**
         * Returns the scope a new submission runs under, or null. An unverified or
         * scheduling-disabled context gives null, and LEGACY mode accepts only a null or empty id.
         * DEVELOPMENT mode needs an allowed workspace with that id, so the id of a listed
         * workspace whose canSchedule was false yields null.
         */
        Scope selection(String id){if(!verified||!scheduling) return null;if(LEGACY.equals(mode))return id==null||id.isEmpty()?new Scope(LEGACY,null,null):null;return workspaces.stream().filter(w->w.id.equals(id)&&w.allowed).findFirst().map(w->new Scope(DEVELOPMENT,w.id,w.revision)).orElse(null);}}
    record Meeting(String code, String title, boolean host, boolean locked, boolean waiting,
            Instant starts, Instant ends, String zone, int revision, boolean editable, boolean scheduled, Scope scope) {
        /**
         * Requires the host of a scheduled, server-editable meeting whose revision is below
         * Integer.MAX_VALUE. This keeps expectedRevision in the 0 to MAX_VALUE-1 range that
         * request demands.
         */
        boolean canEdit() { return host && scheduled && editable && revision < Integer.MAX_VALUE; }
        /**
         * Only LEGACY-scope meetings can be entered, and the host of a scheduled meeting waits
         * until 15 minutes before the start. With a 10:00 start, now 09:50 gives 10:05, which the
         * start is not after, so entry is allowed; now 09:40 gives 09:55 and is refused.
         */
        boolean canEnter(Instant now) { return scope != null && LEGACY.equals(scope.mode) && (!scheduled || !host || !starts.isAfter(now.plusSeconds(15 * 60))); }
    }
    record Directory(Capabilities capabilities, List<Meeting> meetings) {Directory{meetings=List.copyOf(meetings);}}
    record Draft(String title, Instant starts, Instant ends, String zone, boolean waiting) {
        /**
         * Puts the schedule fields in a fixed order, with instants rendered as UTC ISO text by
         * Instant.toString. editBody reuses this map without waitingRoom.
         */
        Map<String,Object> scheduleBody(){var m=new LinkedHashMap<String,Object>();m.put("title",title);m.put("startsAt",starts.toString());m.put("endsAt",ends.toString());m.put("timeZone",zone);m.put("waitingRoom",waiting);return Collections.unmodifiableMap(m);}}
    /**
     * verified false with duplicate true marks a create or schedule reply that held only code and
     * duplicate.
     */
    record Result(String code, String passcode, boolean verified, boolean duplicate) {}

    // Binds one request body (with its client nonce) so a retry resends exactly the same body.
    static final class Submission {private final Supplier<String> nonces;private String action;private Scope scope;private Map<String,Object> body;
        /**
         * The default nonce source is random UUIDs, whose lowercase text passes uuid. A custom
         * supplier must produce the same canonical lowercase form, or prepare throws.
         */
        Submission(){this(()->UUID.randomUUID().toString());}Submission(Supplier<String>s){nonces=Objects.requireNonNull(s);}
        /**
         * retry throws until prepare has bound a body. After that it returns the identical map,
         * including the original clientMeetingId.
         */
        boolean bound(){return body!=null;} String action(){return action;} Scope scope(){return scope;}Map<String,Object> retry(){if(body==null)throw invalid();return body;}
        /**
         * Callers may not supply clientMeetingId, workspaceId or expectedHostPolicyRevision. The
         * nonce comes from the supplier, and a DEVELOPMENT schedule takes its workspace and
         * revision from authority. create is refused outside LEGACY mode.
         */
        Map<String,Object> prepare(String action,Map<String,Object>raw,Scope authority){if(!Set.of("create","schedule","reschedule","cancel").contains(action)||!validScope(authority)||raw==null||raw.containsKey("clientMeetingId")||raw.containsKey("workspaceId")||raw.containsKey("expectedHostPolicyRevision"))throw invalid();var value=new LinkedHashMap<>(raw);if(action.equals("schedule")&&DEVELOPMENT.equals(authority.mode)){value.put("workspaceId",authority.workspaceId);value.put("expectedHostPolicyRevision",authority.revision);}if(action.equals("create")&&!LEGACY.equals(authority.mode))throw invalid();
            // Once a body is bound, a call with the same action, scope and fields (ignoring the
            // nonce) returns the original body, so the nonce is reused. Any other call throws, so
            // one Submission carries one operation.
            if(body!=null){var previous=new LinkedHashMap<>(body);previous.remove("clientMeetingId");if(this.action.equals(action)&&this.scope.equals(authority)&&previous.equals(value))return body;throw invalid();}
            // Only create and schedule draw a nonce. request validates the full body before any
            // state is stored, so a rejected body leaves the Submission unbound.
            if(Set.of("create","schedule").contains(action)){var nonce=nonces.get();if(!NativeMeetingHomeModel.uuid(nonce))throw invalid();value.put("clientMeetingId",nonce);}request(action,value);this.action=action;this.scope=authority;body=Collections.unmodifiableMap(new LinkedHashMap<>(value));return body;}}

    /**
     * context returns Context.UNAVAILABLE on any IllegalArgumentException. The cursor must be
     * empty or a UUID, the three licence and capacity flags must be exactly false, and LEGACY mode
     * must show no workspaces or cursors. In DEVELOPMENT mode, rows have five keys or six with
     * policyRevision, and ids must ascend strictly past the cursor. An allowed workspace needs
     * scheduling enabled, restriction NONE and a revision. A non-empty nextCursor must exceed the
     * cursor and not precede the last id.
     */
    static Capabilities capabilities(Map<String,Object>v){if(!keys(v,"schemaVersion","schedulingEnabled","mediaEnabled")||integer(v.get("schemaVersion"),1,1)==null||!(v.get("schedulingEnabled") instanceof Boolean s)||!(v.get("mediaEnabled") instanceof Boolean m))return Capabilities.UNAVAILABLE;return new Capabilities(true,s,m);}    static Context context(Map<String,Object>v,String cursor){try{if(cursor==null||!cursor.isEmpty()&&!uuid(cursor)||!keys(v,"schemaVersion","mode","schedulingEnabled","runtimeMediaLicensed","concurrentHostedCapacityEnforced","paidActivation","workspaces","nextCursor")||integer(v.get("schemaVersion"),1,1)==null||!(v.get("mode") instanceof String mode)||!Set.of(LEGACY,DEVELOPMENT).contains(mode)||!(v.get("schedulingEnabled") instanceof Boolean s)||!Boolean.FALSE.equals(v.get("runtimeMediaLicensed"))||!Boolean.FALSE.equals(v.get("concurrentHostedCapacityEnforced"))||!Boolean.FALSE.equals(v.get("paidActivation"))||!(v.get("nextCursor") instanceof String next)||!next.isEmpty()&&!uuid(next)||!(v.get("workspaces") instanceof List<?> raw)||raw.size()>100)throw invalid();if(mode.equals(LEGACY)){if(raw.isEmpty()&&next.isEmpty()&&cursor.isEmpty())return new Context(true,mode,s,List.of(),"");throw invalid();}var seen=new ArrayList<Workspace>();var last=cursor;for(var o:raw){var row=map(o);var keys=Set.of("workspaceId","name","type","canSchedule","restriction","policyRevision");if(row.size()!=(row.containsKey("policyRevision")?6:5)||!keys.containsAll(row.keySet())||!uuid(row.get("workspaceId"))||!(row.get("name") instanceof String name)||!text(name,160)||!(row.get("type") instanceof String type)||!Set.of("PERSONAL","ORGANIZATION").contains(type)||!(row.get("canSchedule") instanceof Boolean allowed)||!(row.get("restriction") instanceof String restriction)||!Set.of("NONE","SCHEDULING_UNAVAILABLE","POLICY_UNCONFIGURED","CAPACITY_UNAVAILABLE","NOT_ASSIGNED").contains(restriction))throw invalid();String id=(String)row.get("workspaceId");Long revision=row.containsKey("policyRevision")?integer(row.get("policyRevision"),1,MAX_SAFE):null;if(id.compareTo(last)<=0||row.containsKey("policyRevision")&&revision==null||allowed&&(!s||!restriction.equals("NONE")||revision==null)||!allowed&&restriction.equals("NONE")||!s&&!restriction.equals("SCHEDULING_UNAVAILABLE"))throw invalid();last=id;seen.add(new Workspace(id,name,type,allowed,restriction,revision));}if(!next.isEmpty()&&(next.compareTo(cursor)<=0||next.compareTo(last)<0))throw invalid();return new Context(true,mode,s,seen,next);}catch(IllegalArgumentException e){return Context.UNAVAILABLE;}}
    /**
     * Unlike context, this method throws on every failure, so it never returns a partly validated
     * list.
     */
    static Directory directory(Map<String, Object> v) {
        // Requires exactly the two keys and at most 100 meeting maps.
        if (!keys(v, "meetings", "capabilities") || !(v.get("meetings") instanceof List<?> raw) || raw.size() > 100) throw invalid();
        // If the nested capabilities block fails its checks, the whole directory is invalid.
        var capabilities = capabilities(map(v.get("capabilities"))); if (!capabilities.verified()) throw invalid();
        // codes catches duplicate meeting codes within one reply.
        var result = new ArrayList<Meeting>(); var codes = new HashSet<String>();
        for (var o : raw) {
            var m = map(o);
            // Requires exactly these fifteen keys, though some values, such as startsAt, may be
            // null. Titles are limited to 120 characters, and hostAccountId must be a lowercase
            // UUID.
            if (!keys(m, "workspaceId", "hostEntitlementMode", "hostPolicyRevision", "code", "title", "host", "hostAccountId", "locked", "waitingRoom", "startsAt", "endsAt", "timeZone", "revision", "canReschedule", "scheduled")
                    || !code(m.get("code")) || !codes.add((String) m.get("code"))
                    || !(m.get("title") instanceof String title) || !text(title, 120) || !uuid(m.get("hostAccountId"))
                    || !(m.get("host") instanceof Boolean host) || !(m.get("locked") instanceof Boolean locked)
                    || !(m.get("waitingRoom") instanceof Boolean waiting) || !(m.get("canReschedule") instanceof Boolean canReschedule)
                    || !(m.get("scheduled") instanceof Boolean scheduled)) throw invalid();
            // scope signals a mismatch with null rather than an exception, so that null is turned
            // into an error here.
            var revision = integer(m.get("revision"), 0, Integer.MAX_VALUE); var scope = scope(m);
            if (revision == null || scope == null) throw invalid();
            // startsAt may be null, but endsAt is parsed unconditionally and must be a valid
            // instant even for unscheduled meetings.
            Instant starts = m.get("startsAt") == null ? null : instant(m.get("startsAt")), ends = instant(m.get("endsAt"));
            // scheduled must match whether startsAt is present, only scheduled meetings may be
            // reschedulable, and a scheduled meeting must end strictly after it starts.
            String zone = zone(m.get("timeZone")); if (scheduled != (starts != null) || (canReschedule && !scheduled) || starts != null && !ends.isAfter(starts)) throw invalid();
            result.add(new Meeting((String) m.get("code"), title, host, locked, waiting, starts, ends, zone, revision.intValue(), canReschedule, scheduled, scope));
        }
        return new Directory(capabilities, result);
    }
    /**
     * Reads both times as wall-clock in the chosen zone. The start must be 60 seconds to 365 days
     * after now, and the length 5 minutes to 24 hours inclusive. With now at 10:00Z, a 10:00:30
     * start fails, while 10:01 to 10:06 passes at exactly 5 minutes. The title length is checked
     * before strip.
     */
    static Draft draft(String title, String startText, String endText, String zoneText, boolean waiting, Instant now) { if (!text(title, 120) || now == null) throw invalid(); var zone = zone(zoneText); var start = wall(startText, zone); var end = wall(endText, zone); var duration = Duration.between(start, end); if (start.isBefore(now.plusSeconds(60)) || start.isAfter(now.plus(Duration.ofDays(365))) || duration.compareTo(Duration.ofMinutes(5)) < 0 || duration.compareTo(Duration.ofHours(24)) > 0) throw invalid(); return new Draft(title.strip(), start, end, zone, waiting); }
    /**
     * Builds the reschedule key set that request checks. expectedRevision is the meeting's current
     * revision.
     */
    static Map<String, Object> editBody(Meeting m, Draft d) { if (m == null || !m.canEdit()) throw invalid(); var body = new LinkedHashMap<>(d.scheduleBody()); body.remove("waitingRoom"); body.put("code", m.code); body.put("expectedRevision", m.revision); return Collections.unmodifiableMap(body); }
    /**
     * canEdit keeps expectedRevision at or below Integer.MAX_VALUE - 1.
     */
    static Map<String, Object> cancelBody(Meeting m) { if (m == null || !m.canEdit()) throw invalid(); return Map.of("code", m.code, "expectedRevision", m.revision); }
    /**
     * Checks the reply v against the request sent under authority. A create or schedule reply
     * holding only code and duplicate true gives an unverified duplicate with no passcode.
     */
    static Result result(String action, Map<String, Object> v, Map<String, Object> request, Scope authority) { if (!code(v == null ? null : v.get("code"))) throw invalid(); var code = (String) v.get("code"); if (Set.of("create", "schedule").contains(action) && keys(v, "code", "duplicate") && Boolean.TRUE.equals(v.get("duplicate"))) return new Result(code, "", false, true);
        // A cancel reply must echo the request code and report a revision one past
        // expectedRevision, so 4 requires 5. The server's duplicate flag passes through.
        if (action.equals("cancel")) { var previous = integer(request.get("expectedRevision"), 0, Integer.MAX_VALUE - 1L); var revision = integer(v.get("revision"), 1, Integer.MAX_VALUE); if (!keys(v, "code", "cancelled", "duplicate", "revision") || !code.equals(request.get("code")) || !Boolean.TRUE.equals(v.get("cancelled")) || !(v.get("duplicate") instanceof Boolean duplicate) || previous == null || revision == null || revision != previous + 1) throw invalid(); return new Result(code, "", true, duplicate); }
        // && binds tighter than ||, so the create exemption applies only to the timeZone test,
        // since create requests carry no zone. A reschedule needs the same revision step as
        // cancel. Its instants are compared by value, so 10:00:00Z matches 10:00:00.000Z.
        if (!Objects.equals(authority, scope(v)) || !Objects.equals(v.get("title"), request.get("title")) || !Objects.equals(v.get("timeZone"), request.get("timeZone")) && !action.equals("create")) throw invalid(); if (action.equals("reschedule")) { var previous = integer(request.get("expectedRevision"), 0, Integer.MAX_VALUE - 1L); var revision = integer(v.get("revision"), 1, Integer.MAX_VALUE); if (!keys(v, "code", "title", "startsAt", "endsAt", "timeZone", "scheduled", "host", "revision", "canReschedule", "workspaceId", "hostEntitlementMode", "hostPolicyRevision") || !Boolean.TRUE.equals(v.get("scheduled")) || !Boolean.TRUE.equals(v.get("host")) || !Boolean.TRUE.equals(v.get("canReschedule")) || !code.equals(request.get("code")) || previous == null || revision == null || revision != previous + 1 || !timesMatch(v, request)) throw invalid(); return new Result(code, "", true, false); }
        // A new create or schedule needs duplicate false, a six-digit passcode, and scheduled true
        // only for schedule. Create replies need a null startsAt with a valid endsAt and zone. Any
        // other reply throws.
        if (Set.of("create", "schedule").contains(action) && keys(v, "code", "passcode", "title", "duplicate", "scheduled", "startsAt", "endsAt", "timeZone", "workspaceId", "hostEntitlementMode", "hostPolicyRevision") && Boolean.FALSE.equals(v.get("duplicate")) && v.get("passcode") instanceof String passcode && passcode.matches("[0-9]{6}") && Boolean.valueOf(action.equals("schedule")).equals(v.get("scheduled"))) { if (action.equals("schedule")) { if (!timesMatch(v, request)) throw invalid(); } else { if (v.get("startsAt") != null) throw invalid(); instant(v.get("endsAt")); zone(v.get("timeZone")); } return new Result(code, passcode, true, false); } throw invalid(); }
    /**
     * capabilities and list take no fields, and scheduling-context takes nothing or a single UUID
     * cursor.
     */
    static void request(String action, Map<String, Object> input) { if (!ACTIONS.contains(action) || input == null) throw invalid(); if (Set.of("capabilities", "list").contains(action)) { if (!input.isEmpty()) throw invalid(); return; } if (action.equals("scheduling-context")) { if (!input.isEmpty() && (!keys(input,"cursor")||!uuid(input.get("cursor")))) throw invalid(); return; }
        // The range stops at Integer.MAX_VALUE - 1 so that the previous + 1 which result expects
        // still fits in an int.
        if (action.equals("cancel")) { if (!keys(input, "code", "expectedRevision") || !code(input.get("code")) || integer(input.get("expectedRevision"), 0, Integer.MAX_VALUE - 1L) == null) throw invalid(); return; }
        // A create body has an exact key set and no times. In a schedule body, workspaceId and
        // expectedHostPolicyRevision must appear together or not at all. Schedule and reschedule
        // bodies then need valid instants, an end after the start, and a valid zone.
        if (!(input.get("title") instanceof String title) || !text(title, 120)) throw invalid(); if (action.equals("create")) { if (!keys(input, "title", "waitingRoom", "clientMeetingId") || !(input.get("waitingRoom") instanceof Boolean) || !uuid(input.get("clientMeetingId"))) throw invalid(); return; }
        else if (action.equals("schedule")) { var allowed = new HashSet<String>(Set.of("title", "startsAt", "endsAt", "timeZone", "waitingRoom", "clientMeetingId")); if (input.containsKey("workspaceId") || input.containsKey("expectedHostPolicyRevision")) { allowed.add("workspaceId"); allowed.add("expectedHostPolicyRevision"); if (!uuid(input.get("workspaceId")) || integer(input.get("expectedHostPolicyRevision"),1,MAX_SAFE) == null) throw invalid(); } if (!input.keySet().equals(allowed) || !(input.get("waitingRoom") instanceof Boolean) || !uuid(input.get("clientMeetingId"))) throw invalid(); }
        else if (!keys(input, "title", "startsAt", "endsAt", "timeZone", "code", "expectedRevision") || !code(input.get("code")) || integer(input.get("expectedRevision"), 0, Integer.MAX_VALUE - 1L) == null) throw invalid(); var starts = instant(input.get("startsAt")); if (!instant(input.get("endsAt")).isAfter(starts)) throw invalid(); zone(input.get("timeZone")); }
    /**
     * Input over 32 characters is refused before stripping. Spaces are removed, so " 123 456 789 "
     * becomes 123456789, while dashes fail.
     */
    static String joinCode(String input) { if (input == null || input.length() > 32) throw invalid(); var code = input.strip().replace(" ", ""); if (!code(code)) throw invalid(); return code; }
    /**
     * Both keys must exist even when their values are null. LEGACY needs both values null.
     * Otherwise the mode must be DEVELOPMENT, with a UUID workspace and a revision from 1 to
     * MAX_SAFE.
     */
    static Scope scope(Map<String, Object> meeting) { if (meeting == null || !meeting.containsKey("workspaceId") || !meeting.containsKey("hostPolicyRevision")) return null; if (LEGACY.equals(meeting.get("hostEntitlementMode"))) return meeting.get("workspaceId") == null && meeting.get("hostPolicyRevision") == null ? new Scope(LEGACY, null, null) : null; var revision = integer(meeting.get("hostPolicyRevision"), 1, MAX_SAFE); return DEVELOPMENT.equals(meeting.get("hostEntitlementMode")) && uuid(meeting.get("workspaceId")) && revision != null ? new Scope(DEVELOPMENT, (String)meeting.get("workspaceId"), revision) : null; }
    /**
     * Applies the same rules as scope to an already built Scope before prepare trusts its fields.
     */
    private static boolean validScope(Scope authority){return authority!=null&&(LEGACY.equals(authority.mode)&&authority.workspaceId==null&&authority.revision==null||DEVELOPMENT.equals(authority.mode)&&uuid(authority.workspaceId)&&integer(authority.revision,1,MAX_SAFE)!=null);}
    /**
     * Formats an instant back to the text that wall parses. ZoneId.of throws DateTimeException for
     * an unknown zone.
     */
    static String local(Instant stamp, String zone) { return WALL.withZone(ZoneId.of(zone)).format(stamp); }
    // Rejects wall-clock times that fall in a DST gap or overlap.
    private static Instant wall(String text, String zone) { if (text == null || !text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}")) throw invalid(); try { var value = LocalDateTime.parse(text, WALL); var offsets = ZoneId.of(zone).getRules().getValidOffsets(value); if (offsets.size() != 1) throw invalid(); return value.toInstant(offsets.get(0)); } catch (DateTimeException e) { throw invalid(); } }
    /**
     * A missing or malformed value on either side throws through instant.
     */
    private static boolean timesMatch(Map<String, Object> value, Map<String, Object> request) { return instant(value.get("startsAt")).equals(instant(request.get("startsAt"))) && instant(value.get("endsAt")).equals(instant(request.get("endsAt"))); }
    /**
     * Accepts only UTC with a Z suffix, four-digit years and up to nine fraction digits. The regex
     * rejects offsets like +02:00 before Instant.parse runs.
     */
    private static Instant instant(Object value) { if (!(value instanceof String text) || text.length() > 40 || !text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z")) throw invalid(); try { return Instant.parse(text); } catch (DateTimeException e) { throw invalid(); } }
    /**
     * Accepts UTC, or an id containing a slash that the runtime lists, so bare ids such as GMT or
     * +01:00 fail.
     */
    private static String zone(Object value) { if (!(value instanceof String z) || z.length() > 64 || !z.equals("UTC") && !z.contains("/") || !ZoneId.getAvailableZoneIds().contains(z) && !z.equals("UTC")) throw invalid(); return z; }
    private static boolean code(Object value) { return value instanceof String code && code.matches("[0-9]{9}"); }
    /**
     * Accepts only canonical lowercase UUID text, so uppercase hex fails.
     */
    static boolean uuid(Object value) { return value instanceof String id && id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"); }
    /**
     * Rejects blank text and any control character, including tab and newline. max applies to the
     * unstripped length.
     */
    private static boolean text(String value, int max) { return value != null && !value.strip().isEmpty() && value.length() <= max && value.chars().noneMatch(Character::isISOControl); }
    // Accepts only integral boxed types within [min, max].
    private static Long integer(Object value, long min, long max) { if (!(value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) || !(value instanceof Number n) || n.longValue() < min || n.longValue() > max) return null; return n.longValue(); }
    /**
     * Compares key sets exactly, so missing keys, extra keys and a null map all fail.
     */
    private static boolean keys(Map<String, Object> value, String... allowed) { return value != null && value.keySet().equals(Set.of(allowed)); }
    /**
     * Copies entries into an insertion-ordered map. Any non-String or null key throws.
     */
    private static Map<String, Object> map(Object value) { if (!(value instanceof Map<?, ?> source)) throw invalid(); var result = new LinkedHashMap<String, Object>(); for (var entry : source.entrySet()) if (entry.getKey() instanceof String key) result.put(key, entry.getValue()); else throw invalid(); return result; }
    /**
     * Returns the exception rather than throwing it, so callers write throw invalid(). context
     * catches this type and falls back to UNAVAILABLE.
     */
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("Invalid meeting directory data"); }
    private NativeMeetingHomeModel() {}
}
