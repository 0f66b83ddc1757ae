// Stand-in for the portal's meeting and company chat services: meetings a host creates at once or
// schedules, reschedules and cancels (legacy entitlement mode, no workspaces), their browser guest
// links, and company conversations (direct or team) with their messages and read marks.
package com.dratara.stubs.portal;

import com.dratara.stubs.portal.Accounts.Account;
import com.dratara.stubs.portal.Companies.Company;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class Meetings {
    private static final String LEGACY = "LEGACY_UNCHANGED";

    private static final class Meeting {
        final String code;
        final Account host;
        final String clientMeetingId;
        final String passcode = String.format("%06d", PortalStandIn.RANDOM.nextInt(1_000_000));
        String title;
        boolean waitingRoom;
        boolean scheduled;
        Instant startsAt;
        Instant endsAt;
        String timeZone;
        long revision;
        boolean cancelled;
        String guestSecret;

        Meeting(String code, Account host, String clientMeetingId) {
            this.code = code;
            this.host = host;
            this.clientMeetingId = clientMeetingId;
        }
    }

    private record Conversation(String id, Company company, String kind, Set<String> members) {}

    private record Message(long id, Conversation conversation, Account sender, String body, String clientMessageId,
            long createdAt) {}

    private final PortalStandIn portal;
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Long> readMarks = new HashMap<>();

    Meetings(PortalStandIn portal) {
        this.portal = portal;
        portal.route("GET", "/api/v1/meetings/capabilities", call -> {
            portal.accounts.account(call);
            return capabilities();
        });
        portal.route("GET", "/api/v1/meetings/list", this::list);
        portal.route("GET", "/api/v1/meetings/scheduling-context", this::context);
        portal.route("POST", "/api/v1/meetings/create", call -> create(call, false));
        portal.route("POST", "/api/v1/meetings/schedule", call -> create(call, true));
        portal.route("POST", "/api/v1/meetings/reschedule", this::reschedule);
        portal.route("POST", "/api/v1/meetings/cancel", this::cancel);
        portal.route("POST", "/api/v1/meetings/guest-invitation", this::guestInvitation);
        portal.route("GET", "/api/v1/companies/communications/contacts", this::contacts);
        portal.route("GET", "/api/v1/companies/communications/conversations", this::conversations);
        portal.route("POST", "/api/v1/companies/communications/conversations", this::openConversation);
        portal.route("GET", "/api/v1/companies/communications/messages", this::messages);
        portal.route("POST", "/api/v1/companies/communications/messages", this::send);
        portal.route("GET", "/api/v1/companies/communications/read", this::readMarks);
        portal.route("POST", "/api/v1/companies/communications/read", this::markRead);
    }

    private static Map<String, Object> capabilities() {
        return map("schemaVersion", 1L, "schedulingEnabled", true, "mediaEnabled", true);
    }

    private static Map<String, Object> scope(Map<String, Object> into) {
        into.put("workspaceId", null);
        into.put("hostEntitlementMode", LEGACY);
        into.put("hostPolicyRevision", null);
        return into;
    }

    private Map<String, Object> list(Call call) {
        Account account = portal.accounts.account(call);
        List<Object> rows = new ArrayList<>();
        for (Meeting meeting : meetings.values()) {
            if (meeting.host != account || meeting.cancelled || meeting.endsAt.isBefore(Instant.now())) continue;
            rows.add(scope(map("code", meeting.code, "title", meeting.title, "host", true, "hostAccountId", account.id,
                    "locked", false, "waitingRoom", meeting.waitingRoom,
                    "startsAt", meeting.startsAt == null ? null : meeting.startsAt.toString(),
                    "endsAt", meeting.endsAt.toString(), "timeZone", meeting.timeZone, "revision", meeting.revision,
                    "canReschedule", meeting.scheduled, "scheduled", meeting.scheduled)));
            if (rows.size() == 100) break;
        }
        return map("meetings", rows, "capabilities", capabilities());
    }

    /** Legacy mode has no workspaces, so there is only ever a first page. */
    private Map<String, Object> context(Call call) {
        portal.accounts.account(call);
        if (!call.query.getOrDefault("cursor", "").isEmpty()) throw PortalStandIn.invalid("There is no further page");
        return map("schemaVersion", 1L, "mode", LEGACY, "schedulingEnabled", true, "runtimeMediaLicensed", false,
                "concurrentHostedCapacityEnforced", false, "paidActivation", false, "workspaces", List.of(), "nextCursor", "");
    }

    private Map<String, Object> create(Call call, boolean scheduled) {
        Account account = portal.accounts.account(call);
        String clientMeetingId = call.text("clientMeetingId");
        for (Meeting meeting : meetings.values()) {
            if (meeting.host == account && meeting.clientMeetingId.equals(clientMeetingId)) {
                return map("code", meeting.code, "duplicate", true);
            }
        }
        if (call.body.containsKey("workspaceId")) throw new Fail(409, "workspace_unavailable", "This service has no workspaces");
        String code;
        do code = String.format("%09d", PortalStandIn.RANDOM.nextInt(1_000_000_000)); while (meetings.containsKey(code));
        Meeting meeting = new Meeting(code, account, clientMeetingId);
        meeting.title = title(call.text("title"));
        meeting.waitingRoom = call.flag("waitingRoom");
        meeting.scheduled = scheduled;
        if (scheduled) times(meeting, call);
        else {
            meeting.endsAt = Instant.ofEpochSecond(now() / 1000).plus(Duration.ofHours(24));
            meeting.timeZone = "UTC";
        }
        meetings.put(code, meeting);
        return scope(map("code", code, "passcode", meeting.passcode, "title", meeting.title, "duplicate", false,
                "scheduled", scheduled, "startsAt", scheduled ? meeting.startsAt.toString() : null,
                "endsAt", meeting.endsAt.toString(), "timeZone", meeting.timeZone));
    }

    private static String title(String raw) {
        if (raw.length() > 120 || raw.codePoints().anyMatch(c -> c < 0x20 || c >= 0x7f && c <= 0x9f)) {
            throw PortalStandIn.invalid("Titles are 1 to 120 characters");
        }
        return raw;
    }

    /** Start 1 minute to 365 days ahead, 5 minutes to 24 hours long, in a known time zone. */
    private static void times(Meeting meeting, Call call) {
        try {
            Instant starts = Instant.parse(call.text("startsAt"));
            Instant ends = Instant.parse(call.text("endsAt"));
            String zone = call.text("timeZone");
            ZoneId.of(zone);
            Duration length = Duration.between(starts, ends);
            if (starts.isBefore(Instant.now()) || starts.isAfter(Instant.now().plus(Duration.ofDays(366)))
                    || length.compareTo(Duration.ofMinutes(5)) < 0 || length.compareTo(Duration.ofHours(24)) > 0) {
                throw PortalStandIn.invalid("Meetings start within a year and last 5 minutes to 24 hours");
            }
            meeting.startsAt = starts;
            meeting.endsAt = ends;
            meeting.timeZone = zone;
        } catch (DateTimeException invalid) {
            throw PortalStandIn.invalid("Invalid meeting time");
        }
    }

    private Meeting hosted(Call call) {
        Account account = portal.accounts.account(call);
        Meeting meeting = meetings.get(call.text("code"));
        if (meeting == null || meeting.host != account) throw PortalStandIn.notFound("The meeting");
        return meeting;
    }

    private Map<String, Object> reschedule(Call call) {
        Meeting meeting = hosted(call);
        if (meeting.cancelled || !meeting.scheduled) throw new Fail(409, "meeting_not_editable", "The meeting cannot be changed");
        if (call.number("expectedRevision") != meeting.revision) throw new Fail(409, "revision_conflict", "The meeting changed");
        meeting.title = title(call.text("title"));
        times(meeting, call);
        meeting.revision++;
        return scope(map("code", meeting.code, "title", meeting.title, "startsAt", meeting.startsAt.toString(),
                "endsAt", meeting.endsAt.toString(), "timeZone", meeting.timeZone, "scheduled", true, "host", true,
                "revision", meeting.revision, "canReschedule", true));
    }

    /** A repeated cancel of the same revision is answered as a duplicate. */
    private Map<String, Object> cancel(Call call) {
        Meeting meeting = hosted(call);
        long expected = call.number("expectedRevision");
        if (meeting.cancelled && meeting.revision == expected + 1) {
            return map("code", meeting.code, "cancelled", true, "duplicate", true, "revision", meeting.revision);
        }
        if (meeting.cancelled || expected != meeting.revision) throw new Fail(409, "revision_conflict", "The meeting changed");
        meeting.cancelled = true;
        meeting.revision++;
        return map("code", meeting.code, "cancelled", true, "duplicate", false, "revision", meeting.revision);
    }

    /**
     * The browser guest link of a meeting the caller hosts, on the origin the caller reached this
     * service at; it stays the same until the meeting ends.
     */
    private Map<String, Object> guestInvitation(Call call) {
        Meeting meeting = hosted(call);
        if (meeting.cancelled || !meeting.endsAt.isAfter(Instant.now())) throw new Fail(409, "meeting_ended", "The meeting is over");
        if (meeting.guestSecret == null) meeting.guestSecret = PortalStandIn.token(32);
        return map("code", meeting.code, "guestLink", "http://" + call.header("Host") + "/meetings/guest/" + meeting.code
                + "#" + meeting.guestSecret, "expiresAt", meeting.endsAt.toString());
    }

    private Company member(Call call, Account account, String companyId) {
        Company company = portal.companies.company(companyId);
        if (portal.companies.role(company, account) == null) throw PortalStandIn.forbidden("Company membership required");
        return company;
    }

    private Map<String, Object> contacts(Call call) {
        Account account = portal.accounts.account(call);
        Company company = member(call, account, call.queryText("companyId"));
        List<Object> rows = new ArrayList<>();
        for (Companies.Member member : company.members.values()) {
            Account contact = portal.accounts.byEmail(member.email);
            if (contact == null || contact == account || !"ACTIVE".equals(member.status)) continue;
            rows.add(map("accountId", contact.id, "displayName", contact.displayName, "email", contact.email,
                    "role", member.role));
        }
        return map("selfAccountId", account.id, "contacts", rows, "hasMore", false);
    }

    private Map<String, Object> conversationJson(Conversation conversation) {
        return map("conversationId", conversation.id(), "kind", conversation.kind(), "companyId", conversation.company().id);
    }

    private Map<String, Object> conversations(Call call) {
        Account account = portal.accounts.account(call);
        Company company = member(call, account, call.queryText("companyId"));
        List<Object> rows = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.company() == company && visible(conversation, account)) rows.add(conversationJson(conversation));
        }
        return map("conversations", rows);
    }

    private static boolean visible(Conversation conversation, Account account) {
        return conversation.kind().equals("TEAM") || conversation.members().contains(account.id);
    }

    /** The company's team conversation, or the one direct conversation of two members. */
    private Map<String, Object> openConversation(Call call) {
        Account account = portal.accounts.account(call);
        Company company = member(call, account, call.text("companyId"));
        String kind = call.text("kind");
        Set<String> members;
        if (kind.equals("DIRECT")) {
            Account other = portal.accounts.byId(call.text("accountId"));
            if (other == null || other == account || portal.companies.role(company, other) == null) {
                throw PortalStandIn.notFound("The contact");
            }
            members = Set.of(account.id, other.id);
        } else if (kind.equals("TEAM")) members = Set.of();
        else throw PortalStandIn.invalid("Conversations are DIRECT or TEAM");
        for (Conversation conversation : conversations.values()) {
            if (conversation.company() == company && conversation.kind().equals(kind) && conversation.members().equals(members)) {
                return map("conversation", conversationJson(conversation), "created", false);
            }
        }
        Conversation conversation = new Conversation(PortalStandIn.uuid(), company, kind, members);
        conversations.put(conversation.id(), conversation);
        return map("conversation", conversationJson(conversation), "created", true);
    }

    private Conversation conversation(Account account, String companyId, String conversationId) {
        Conversation conversation = conversations.get(conversationId);
        if (conversation == null || !conversation.company().id.equals(companyId) || !visible(conversation, account)) {
            throw PortalStandIn.notFound("The conversation");
        }
        return conversation;
    }

    private Map<String, Object> messageJson(Message message) {
        return map("messageId", Long.toString(message.id()), "conversationId", message.conversation().id(),
                "senderAccountId", message.sender().id, "displayName", message.sender().displayName,
                "body", message.body(), "createdAt", message.createdAt(), "clientMessageId", message.clientMessageId());
    }

    /** The latest 100 messages, or those after a message id given as "after". */
    private Map<String, Object> messages(Call call) {
        Account account = portal.accounts.account(call);
        member(call, account, call.queryText("companyId"));
        Conversation conversation = conversation(account, call.queryText("companyId"), call.queryText("conversationId"));
        long after = 0;
        try {
            after = Long.parseLong(call.query.getOrDefault("after", "0"));
        } catch (NumberFormatException invalid) {
            throw PortalStandIn.invalid("after must be a message id");
        }
        List<Message> selected = new ArrayList<>();
        for (Message message : messages) {
            if (message.conversation() == conversation && message.id() > after) selected.add(message);
        }
        List<Object> rows = new ArrayList<>();
        for (Message message : selected.subList(Math.max(0, selected.size() - 100), selected.size())) rows.add(messageJson(message));
        return map("messages", rows);
    }

    /** A repeated clientMessageId returns the stored message as a duplicate. */
    private Map<String, Object> send(Call call) {
        Account account = portal.accounts.account(call);
        member(call, account, call.text("companyId"));
        Conversation conversation = conversation(account, call.text("companyId"), call.text("conversationId"));
        String clientMessageId = call.text("clientMessageId");
        for (Message message : messages) {
            if (message.sender() == account && message.clientMessageId().equals(clientMessageId)) {
                return map("message", messageJson(message), "duplicate", true);
            }
        }
        String body = call.text("body").strip();
        if (body.length() > 4000) throw PortalStandIn.invalid("Messages are at most 4000 characters");
        Message message = new Message(messages.size() + 1L, conversation, account, body, clientMessageId, now());
        messages.add(message);
        return map("message", messageJson(message), "duplicate", false);
    }

    private Map<String, Object> readMarks(Call call) {
        Account account = portal.accounts.account(call);
        Company company = member(call, account, call.queryText("companyId"));
        List<Object> rows = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.company() != company || !visible(conversation, account)) continue;
            long read = readMarks.getOrDefault(account.id + "/" + conversation.id(), 0L);
            long unread = messages.stream().filter(m -> m.conversation() == conversation && m.id() > read
                    && m.sender() != account).count();
            rows.add(map("conversationId", conversation.id(), "lastReadMessageId", Long.toString(read), "unread", unread));
        }
        return map("read", rows);
    }

    private Map<String, Object> markRead(Call call) {
        Account account = portal.accounts.account(call);
        member(call, account, call.text("companyId"));
        Conversation conversation = conversation(account, call.text("companyId"), call.text("conversationId"));
        long last = messages.stream().filter(m -> m.conversation() == conversation).mapToLong(Message::id).max().orElse(0);
        if (call.body.get("messageId") instanceof String id) {
            try {
                last = Math.min(last, Long.parseLong(id));
            } catch (NumberFormatException invalid) {
                throw PortalStandIn.invalid("messageId must be a message id");
            }
        }
        readMarks.merge(account.id + "/" + conversation.id(), last, Math::max);
        return map("updated", true);
    }
}
