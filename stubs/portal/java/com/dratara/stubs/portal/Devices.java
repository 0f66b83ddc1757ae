// Stand-in for the portal's device service: the device directory each account sees (owned,
// granted or through a company role), device groups, sharing invitations and grants, audit and
// inventory records, device removal, enrollment of a host under an account, session capabilities
// and security leases. Capabilities are signed with the stand-in's own key, which is not one of
// the vendor's pinned keys, so a host's capability check refuses them; licence leases are never
// granted and renewals are refused.
package com.dratara.stubs.portal;

import com.dratara.stubs.portal.Accounts.Account;
import com.dratara.stubs.portal.Companies.Company;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class Devices {
    static final List<String> ALL = List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS", "FULL_CONTROL");

    static final class Device {
        final String id;
        String alias;
        String appVersion;
        Account owner;
        String companyId;
        String credentialHash;
        String identityPublicKey;
        String identityKeyHash;
        String folderId;
        /** The company an owned enrollment names until the first assignment head commits it. */
        String enrolledCompanyId;
        String retiredFromCompanyId;
        final Set<String> provenColdChallenges = new LinkedHashSet<>();
        String headRevision;
        long headSequence;
        long authorizationVersion = 1;
        long onlineUntil;
        long lastSeenAt;
        final long registeredAt = now();
        String instanceId = "";
        List<Object> candidates = List.of();
        List<Object> supports = List.of();
        String sessionState = "IDLE";
        Map<String, Object> inventory;
        long inventoryReportedAt;
        long lastAuthorizedAt;
        final Map<String, Grant> grants = new LinkedHashMap<>();

        Device(String id) {
            this.id = id;
        }

        boolean online() {
            return onlineUntil > now();
        }
    }

    record Grant(Account account, List<String> permissions, long grantedAt) {}

    private record Group(String id, Account owner, String name, long createdAt, long updatedAt) {}

    private static final class Invitation {
        final String id = PortalStandIn.uuid();
        Device device;
        Account inviter;
        String invitee;
        List<String> permissions;
        String status = "PENDING";
        final long createdAt = now();
        long expiresAt;
        String scope;
    }

    private record Lease(String id, Account account, Device device, String controllerKeyHash, String hostNonce,
            long authorizationVersion, long[] expiresAt) {}

    private final PortalStandIn portal;
    final TreeMap<String, Device> devices = new TreeMap<>();
    private final Map<String, Device> byCredential = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> groupOf = new HashMap<>();
    private final Map<String, Invitation> invitations = new LinkedHashMap<>();
    private final List<Map<String, Object>> audit = new ArrayList<>();
    private final Map<String, Lease> leases = new HashMap<>();
    private final KeyPair signer;

    Devices(PortalStandIn portal) {
        this.portal = portal;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            signer = generator.generateKeyPair();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        portal.route("GET", "/api/v1/devices", this::list);
        portal.route("GET", "/api/v1/device-groups", this::groups);
        portal.route("POST", "/api/v1/device-groups", this::createGroup);
        portal.route("POST", "/api/v1/device-groups/rename", this::renameGroup);
        portal.route("POST", "/api/v1/device-groups/delete", this::deleteGroup);
        portal.route("POST", "/api/v1/device-groups/move-device", this::moveDevice);
        portal.route("POST", "/api/v1/device-groups/move-devices", this::moveDevices);
        portal.route("GET", "/api/v1/device-access", this::access);
        portal.route("POST", "/api/v1/device-access/revoke", this::revokeAccess);
        portal.route("GET", "/api/v1/invitations", this::invitations);
        portal.route("POST", "/api/v1/invitations", this::invite);
        portal.route("POST", "/api/v1/invitations/respond", this::respond);
        portal.route("POST", "/api/v1/invitations/revoke", this::revokeInvitation);
        portal.route("GET", "/api/v1/audit", this::audit);
        portal.route("GET", "/api/v1/devices/{}/asset", this::asset);
        portal.route("POST", "/api/v1/devices/asset", this::reportAsset);
        portal.route("GET", "/api/v1/devices/unassign", this::removalPreview);
        portal.route("POST", "/api/v1/devices/unassign", this::remove);
        portal.route("POST", "/api/v1/devices/enroll", this::enroll);
        portal.route("POST", "/api/v1/devices/claim-guest-host", this::claimGuestHost);
        portal.route("POST", "/api/v1/signaling/guest-hosts/enroll", call -> {
            throw new Fail(403, "invalid_bootstrap_token", "No guest bootstrap token was issued by this service");
        });
        portal.route("POST", "/api/v1/companies/hosts/register", this::registerCompanyHost);
        portal.route("POST", "/api/v1/devices/{}/capabilities", this::capability);
        portal.route("POST", "/api/v1/session-authorizations/{}/renew", this::renewLease);
        portal.route("POST", "/api/v1/session-authorizations/{}/close", this::closeLease);
        portal.route("POST", "/api/v1/licenses/sessions/renew", call -> {
            portal.accounts.account(call);
            throw new Fail(403, "license_unavailable", "This service grants no licence leases");
        });
        portal.route("POST", "/api/v1/licenses/sessions/close", call -> {
            portal.accounts.account(call);
            throw PortalStandIn.notFound("The licence lease");
        });
    }

    Device device(String id) {
        Device device = id == null ? null : devices.get(id);
        if (device == null) throw PortalStandIn.notFound("The device");
        return device;
    }

    /** The device behind a device bearer token; 401 otherwise. */
    Device host(Call call) {
        String token = call.bearer();
        Device device = token == null ? null : byCredential.get(PortalStandIn.hash(token));
        if (device == null) throw new Fail(401, "invalid_device_token", "The device credential is not recognised");
        return device;
    }

    Device hostOrNull(String token) {
        return token == null ? null : byCredential.get(PortalStandIn.hash(token));
    }

    /** Gives the device a credential (its hash is kept, never the credential). */
    void credential(Device device, String token) {
        if (device.credentialHash != null) byCredential.remove(device.credentialHash);
        device.credentialHash = PortalStandIn.hash(token);
        byCredential.put(device.credentialHash, device);
    }

    /** Indexes a credential hash that was set directly (the credential itself never reached the portal). */
    void adoptCredentialHash(Device device) {
        byCredential.put(device.credentialHash, device);
    }

    void retire(Device device) {
        devices.remove(device.id);
        if (device.credentialHash != null) byCredential.remove(device.credentialHash);
        for (Map<String, String> placement : groupOf.values()) placement.remove(device.id);
    }

    void auditDevice(Device device, String action, Account actor, String target, String detail) {
        audit.add(0, map("eventId", PortalStandIn.uuid(), "action", action, "deviceId", device.id,
                "actorEmail", actor == null ? "" : actor.email, "targetEmail", target == null ? "" : target,
                "detail", detail == null ? "" : detail, "createdAt", now()));
        if (device.companyId != null && portal.companies.companies.containsKey(device.companyId)) {
            portal.companies.audit(portal.companies.companies.get(device.companyId), action, actor, target, device.id);
        }
    }

    /** What the account may do with the device: as owner, by grant and by company role. */
    Set<String> permissions(Device device, Account account) {
        Set<String> result = new LinkedHashSet<>();
        if (device.owner == account) result.addAll(ALL);
        Grant grant = device.grants.get(account.id);
        if (grant != null) result.addAll(grant.permissions);
        if (device.companyId != null && portal.companies.companies.containsKey(device.companyId)) {
            String role = portal.companies.role(portal.companies.companies.get(device.companyId), account);
            if (role != null) {
                result.addAll(switch (role) {
                    case "OWNER", "ADMIN" -> List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS");
                    case "TECHNICIAN" -> List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER");
                    default -> List.of("VIEW");
                });
            }
        }
        List<String> ordered = new ArrayList<>(ALL);
        ordered.retainAll(result);
        return new LinkedHashSet<>(ordered);
    }

    /** A device the account can at least view; 404 for any other, so ids are not confirmed. */
    Device visible(Account account, String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null || !permissions(device, account).contains("VIEW")) throw PortalStandIn.notFound("The device");
        return device;
    }

    private Device managed(Account account, String deviceId) {
        Device device = visible(account, deviceId);
        if (!permissions(device, account).contains("MANAGE_ACCESS")) throw PortalStandIn.forbidden("You may not manage this device");
        return device;
    }

    /** Permission names a grant may carry; VIEW is always included. */
    List<String> grantable(List<Object> raw) {
        Set<String> names = new LinkedHashSet<>();
        names.add("VIEW");
        for (Object value : raw) {
            if (!(value instanceof String name) || !ALL.contains(name) || name.equals("FULL_CONTROL")) {
                throw PortalStandIn.invalid("Unknown permission");
            }
            names.add(name);
        }
        List<String> ordered = new ArrayList<>(ALL);
        ordered.retainAll(names);
        return ordered;
    }

    private Map<String, Object> list(Call call) {
        Account account = portal.accounts.account(call);
        int limit = 100;
        try {
            limit = Math.max(1, Math.min(100, Integer.parseInt(call.query.getOrDefault("limit", "100"))));
        } catch (NumberFormatException ignored) {
        }
        String cursor = call.query.getOrDefault("cursor", "");
        List<Object> rows = new ArrayList<>();
        String next = "";
        for (Device device : (cursor.isEmpty() ? devices : devices.tailMap(cursor, false)).values()) {
            Set<String> permissions = permissions(device, account);
            if (!permissions.contains("VIEW")) continue;
            if (rows.size() == limit) {
                next = ((Map<?, ?>) rows.get(rows.size() - 1)).get("deviceId").toString();
                break;
            }
            String groupId = groupOf.getOrDefault(account.id, Map.of()).get(device.id);
            Map<String, Object> row = map("deviceId", device.id, "alias", device.alias, "online", device.online(),
                    "lastSeenAt", device.lastSeenAt, "owned", device.owner == account,
                    "permissions", new ArrayList<>(permissions), "availabilityState", device.online() ? "ONLINE" : "OFFLINE",
                    "appVersion", device.appVersion);
            if (groupId != null) {
                row.put("groupId", groupId);
                row.put("groupName", groups.get(groupId).name());
            }
            if (device.companyId != null) row.put("companyId", device.companyId);
            rows.add(row);
        }
        return map("devices", rows, "nextCursor", next);
    }

    private Map<String, Object> groupJson(Group group) {
        return map("groupId", group.id(), "name", group.name(), "createdAt", group.createdAt(), "updatedAt", group.updatedAt());
    }

    private Map<String, Object> groups(Call call) {
        Account account = portal.accounts.account(call);
        List<Object> rows = new ArrayList<>();
        for (Group group : groups.values()) if (group.owner() == account) rows.add(groupJson(group));
        return map("groups", rows);
    }

    private Group group(Account account, String groupId) {
        Group group = groups.get(groupId);
        if (group == null || group.owner() != account) throw PortalStandIn.notFound("The group");
        return group;
    }

    private static String groupName(String raw) {
        String name = raw.strip();
        if (name.isEmpty() || name.length() > 80) throw PortalStandIn.invalid("Group names are 1 to 80 characters");
        return name;
    }

    private Map<String, Object> createGroup(Call call) {
        Account account = portal.accounts.account(call);
        String name = groupName(call.text("name"));
        if (groups.values().stream().anyMatch(g -> g.owner() == account && g.name().equalsIgnoreCase(name))) {
            throw new Fail(409, "group_exists", "A group with this name exists");
        }
        Group group = new Group(PortalStandIn.uuid(), account, name, now(), now());
        groups.put(group.id(), group);
        return map("group", groupJson(group));
    }

    private Map<String, Object> renameGroup(Call call) {
        Account account = portal.accounts.account(call);
        Group old = group(account, call.text("groupId"));
        Group group = new Group(old.id(), account, groupName(call.text("name")), old.createdAt(), now());
        groups.put(group.id(), group);
        return map("group", groupJson(group));
    }

    private Map<String, Object> deleteGroup(Call call) {
        Account account = portal.accounts.account(call);
        Group group = group(account, call.text("groupId"));
        groups.remove(group.id());
        groupOf.getOrDefault(account.id, new HashMap<>()).values().removeIf(group.id()::equals);
        return map("deleted", true);
    }

    /** A null or empty group id takes the devices out of any group. */
    private int place(Account account, List<String> deviceIds, Object groupValue) {
        String groupId = groupValue instanceof String id && !id.isEmpty() ? group(account, id).id() : null;
        Map<String, String> placement = groupOf.computeIfAbsent(account.id, key -> new HashMap<>());
        for (String deviceId : deviceIds) visible(account, deviceId);
        for (String deviceId : deviceIds) {
            if (groupId == null) placement.remove(deviceId);
            else placement.put(deviceId, groupId);
        }
        return deviceIds.size();
    }

    private Map<String, Object> moveDevice(Call call) {
        Account account = portal.accounts.account(call);
        place(account, List.of(call.text("deviceId")), call.body.get("groupId"));
        return map("moved", true);
    }

    private Map<String, Object> moveDevices(Call call) {
        Account account = portal.accounts.account(call);
        List<String> ids = new ArrayList<>();
        for (Object value : call.list("deviceIds")) ids.add(String.valueOf(value));
        return map("movedCount", (long) place(account, ids, call.body.get("groupId")));
    }

    private Map<String, Object> access(Call call) {
        Account account = portal.accounts.account(call);
        Device device = managed(account, call.queryText("deviceId"));
        List<Object> rows = new ArrayList<>();
        rows.add(map("accountId", device.owner.id, "email", device.owner.email, "owned", true,
                "permissions", ALL, "grantedAt", device.registeredAt));
        for (Grant grant : device.grants.values()) {
            rows.add(map("accountId", grant.account().id, "email", grant.account().email, "owned", false,
                    "permissions", grant.permissions(), "grantedAt", grant.grantedAt()));
        }
        return map("access", rows);
    }

    private Map<String, Object> revokeAccess(Call call) {
        Account account = portal.accounts.account(call);
        Device device = managed(account, call.text("deviceId"));
        Account target = portal.accounts.byEmail(call.text("email"));
        if (target == null || device.grants.remove(target.id) == null) throw PortalStandIn.notFound("The grant");
        auditDevice(device, "ACCESS_REVOKED", account, target.email, null);
        return map("revoked", true);
    }

    private Map<String, Object> invitationJson(Invitation invitation, Account viewer) {
        if (invitation.status.equals("PENDING") && invitation.expiresAt > 0 && invitation.expiresAt <= now()) {
            invitation.status = "EXPIRED";
        }
        return map("invitationId", invitation.id, "deviceId", invitation.device.id, "deviceAlias", invitation.device.alias,
                "inviterEmail", invitation.inviter.email, "inviteeEmail", invitation.invitee,
                "direction", invitation.inviter == viewer ? "SENT" : "RECEIVED", "status", invitation.status,
                "permissions", invitation.permissions, "createdAt", invitation.createdAt,
                "expiresAt", invitation.expiresAt, "scope", invitation.scope);
    }

    private Map<String, Object> invitations(Call call) {
        Account account = portal.accounts.account(call);
        List<Object> rows = new ArrayList<>();
        for (Invitation invitation : invitations.values()) {
            if (invitation.inviter == account || invitation.invitee.equals(account.email)) {
                rows.add(invitationJson(invitation, account));
            }
        }
        return map("invitations", rows);
    }

    private Map<String, Object> invite(Call call) {
        Account account = portal.accounts.account(call);
        Device device = managed(account, call.text("deviceId"));
        Invitation invitation = new Invitation();
        invitation.device = device;
        invitation.inviter = account;
        invitation.invitee = call.text("email").strip().toLowerCase(Locale.ROOT);
        if (invitation.invitee.equals(account.email)) throw PortalStandIn.invalid("You cannot invite yourself");
        invitation.permissions = grantable(call.list("permissions"));
        if (call.body.containsKey("scope")) {
            invitation.scope = call.text("scope");
            if (!Set.of("DEVICE", "ALL_DEVICES").contains(invitation.scope)) throw PortalStandIn.invalid("Unknown scope");
            if (invitation.scope.equals("ALL_DEVICES") && device.owner != account) {
                throw PortalStandIn.forbidden("Only the owner can share all devices");
            }
        } else {
            long days = call.number("expiresInDays");
            if (days < 1 || days > 365) throw PortalStandIn.invalid("Invitations last 1 to 365 days");
            invitation.scope = "DEVICE";
            invitation.expiresAt = now() + days * 86_400_000L;
        }
        invitations.put(invitation.id, invitation);
        auditDevice(device, "INVITATION_SENT", account, invitation.invitee, invitation.scope);
        return map("invitation", invitationJson(invitation, account));
    }

    private Invitation invitation(String id) {
        Invitation invitation = invitations.get(id);
        if (invitation == null) throw PortalStandIn.notFound("The invitation");
        return invitation;
    }

    private Map<String, Object> respond(Call call) {
        Account account = portal.accounts.account(call);
        Invitation invitation = invitation(call.text("invitationId"));
        invitationJson(invitation, account);
        if (!invitation.invitee.equals(account.email)) throw PortalStandIn.notFound("The invitation");
        if (!invitation.status.equals("PENDING")) throw new Fail(409, "invitation_closed", "The invitation is " + invitation.status);
        boolean accept = switch (call.text("action")) {
            case "accept" -> true;
            case "decline" -> false;
            default -> throw PortalStandIn.invalid("Unknown response");
        };
        invitation.status = accept ? "ACCEPTED" : "DECLINED";
        if (accept) {
            List<Device> targets = invitation.scope.equals("ALL_DEVICES")
                    ? devices.values().stream().filter(d -> d.owner == invitation.inviter).toList()
                    : List.of(invitation.device);
            for (Device device : targets) device.grants.put(account.id, new Grant(account, invitation.permissions, now()));
        }
        auditDevice(invitation.device, accept ? "INVITATION_ACCEPTED" : "INVITATION_DECLINED", account, account.email, null);
        return map("invitation", invitationJson(invitation, account));
    }

    private Map<String, Object> revokeInvitation(Call call) {
        Account account = portal.accounts.account(call);
        Invitation invitation = invitation(call.text("invitationId"));
        if (invitation.inviter != account) throw PortalStandIn.notFound("The invitation");
        if (invitation.status.equals("PENDING")) invitation.status = "REVOKED";
        return map("invitation", invitationJson(invitation, account));
    }

    private Map<String, Object> audit(Call call) {
        Account account = portal.accounts.account(call);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> event : audit) {
            Device device = devices.get((String) event.get("deviceId"));
            if (account.email.equals(event.get("actorEmail")) || account.email.equals(event.get("targetEmail"))
                    || device != null && permissions(device, account).contains("MANAGE_ACCESS")) {
                rows.add(event);
            }
        }
        return map("events", rows);
    }

    private Map<String, Object> asset(Call call) {
        Account account = portal.accounts.account(call);
        Device device = visible(account, call.param(0));
        Map<String, Object> inventory = device.inventory == null ? Map.of() : device.inventory;
        Company company = device.companyId == null ? null : portal.companies.companies.get(device.companyId);
        String groupId = groupOf.getOrDefault(account.id, Map.of()).get(device.id);
        return map("deviceId", device.id, "alias", device.alias, "appVersion", device.appVersion,
                "owned", device.owner == account, "permissions", new ArrayList<>(permissions(device, account)),
                "group", map("id", groupId == null ? "" : groupId, "name", groupId == null ? "" : groups.get(groupId).name()),
                "company", map("id", company == null ? "" : company.id, "name", company == null ? "" : company.name),
                "metadataState", device.inventory == null ? "NOT_REPORTED" : "REPORTED",
                "platform", inventoryText(inventory, "platform", 40),
                "manufacturer", inventoryText(inventory, "manufacturer", 120),
                "model", inventoryText(inventory, "model", 120),
                "osVersion", inventoryText(inventory, "osVersion", 120),
                "reportedAt", device.inventoryReportedAt, "identifiersRequested", false,
                "serial", map("state", "NOT_REQUESTED", "value", ""),
                "mac", map("state", "NOT_REQUESTED", "value", "", "kind", "NOT_AVAILABLE"),
                "license", map("enforcementEnabled", false, "usable", false, "state", "DISABLED",
                        "liveLicensePreviouslyVerified", false, "testLicensePreviouslyVerified", false,
                        "technicianSeats", 0L, "hostDevices", 0L, "concurrentSessions", 0L, "graceEndsAt", 0L),
                "usage", map("lastAuthorizedAt", device.lastAuthorizedAt, "activeLicensedSessions", 0L));
    }

    private static String inventoryText(Map<String, Object> inventory, String key, int max) {
        String value = inventory.get(key) instanceof String text ? text : "";
        if (key.equals("platform") && !Set.of("", "ANDROID", "WINDOWS", "OTHER").contains(value)) return "OTHER";
        return value.length() > max || value.codePoints().anyMatch(Character::isISOControl) ? "" : value;
    }

    /** The host reports its inventory with its own credential. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> reportAsset(Call call) {
        Device device = host(call);
        if (!device.id.equals(call.text("deviceId")) || !(call.body.get("asset") instanceof Map<?, ?> asset)) {
            throw PortalStandIn.invalid("The device's own inventory is required");
        }
        device.inventory = new LinkedHashMap<>((Map<String, Object>) asset);
        device.inventoryReportedAt = now();
        return map("accepted", true);
    }

    private String disposition(Device device) {
        if (device.companyId != null) return "COMPANY_RETIREMENT_REQUIRED";
        return device.headRevision == null ? "LEGACY_REGISTRATION_DELETE_ALLOWED" : "OWNER_LOGICAL_RETIREMENT_ALLOWED";
    }

    private Map<String, Object> removalPreview(Call call) {
        Account account = portal.accounts.account(call);
        Device device = visible(account, call.queryText("deviceId"));
        if (device.owner != account) throw new Fail(403, "host_owner_required", "Only the owner can remove a registration");
        return map("protocol", "1", "deviceId", device.id, "actorAccountId", account.id,
                "authorizationVersion", Long.toString(device.authorizationVersion), "disposition", disposition(device),
                "authority", "READ_ONLY_REMOVAL_PREVIEW");
    }

    /** The previewed removal (protocol "1") or the plain one by device id and password. */
    private Map<String, Object> remove(Call call) throws Exception {
        Account account = portal.accounts.account(call);
        Device device = visible(account, call.text("deviceId"));
        if (device.owner != account) throw new Fail(403, "host_owner_required", "Only the owner can remove a registration");
        if (!"1".equals(call.body.get("protocol"))) {
            String password = call.optText("password");
            if (!password.isEmpty() && !portal.accounts.passwordMatches(account, password)) {
                throw new Fail(401, "invalid_credentials", "The password is incorrect");
            }
            auditDevice(device, "DEVICE_REMOVED", account, null, null);
            retire(device);
            return map("removed", true, "deviceId", device.id);
        }
        String disposition = disposition(device);
        boolean logical = "LOGICAL_RETIRE".equals(call.body.get("removalMode"));
        if (disposition.equals("COMPANY_RETIREMENT_REQUIRED")
                || logical != disposition.equals("OWNER_LOGICAL_RETIREMENT_ALLOWED")) {
            throw new Fail(409, disposition.equals("COMPANY_RETIREMENT_REQUIRED")
                    ? "company_host_removal_requires_original_retirement" : "owned_registration_removal_changed",
                    "This registration cannot be removed that way");
        }
        if (!Long.toString(device.authorizationVersion).equals(call.body.get("expectedAuthorizationVersion"))) {
            throw new Fail(409, logical ? "owned_registration_removal_changed" : "legacy_host_removal_changed",
                    "The device changed since the preview");
        }
        if (!call.flag("acknowledgeDeleteRegistration") || !portal.accounts.passwordMatches(account, call.text("ownerPassword"))) {
            throw new Fail(403, "invalid_owner_password", "The password is incorrect");
        }
        String version = Long.toString(device.authorizationVersion);
        auditDevice(device, logical ? "DEVICE_RETIRED" : "DEVICE_REMOVED", account, null, null);
        retire(device);
        return map("removed", true, "deviceId", device.id, "removedAuthorizationVersion", version,
                "authority", logical ? "OWNED_PERSONAL_REGISTRATION_RETIREMENT_ONLY" : "LEGACY_PERSONAL_REGISTRATION_REMOVAL_ONLY");
    }

    /** Registers a host under the signed-in account and hands it a fresh credential. */
    private Map<String, Object> enroll(Call call) {
        Account account = portal.accounts.account(call);
        String deviceId = call.text("deviceId");
        if (!deviceId.matches("[0-9]{9}")) throw PortalStandIn.invalid("Device ids are nine digits");
        Device device = devices.get(deviceId);
        if (device != null && device.owner != account) throw new Fail(409, "device_assigned", "The device belongs to another account");
        if (device == null) {
            device = new Device(deviceId);
            device.owner = account;
            devices.put(deviceId, device);
        }
        device.alias = alias(call.text("alias"));
        device.appVersion = call.text("appVersion");
        String token = PortalStandIn.token(32);
        credential(device, token);
        auditDevice(device, "DEVICE_ENROLLED", account, null, device.alias);
        PortalStandIn.log("device " + deviceId + " enrolled by " + account.email);
        return map("deviceId", deviceId, "deviceToken", token);
    }

    static String alias(String raw) {
        String alias = raw.strip();
        if (alias.isEmpty() || alias.length() > 80 || alias.chars().anyMatch(Character::isISOControl)) {
            throw PortalStandIn.invalid("Device names are 1 to 80 characters");
        }
        return alias;
    }

    /** Takes over a host that runs without an account, proven by its own current credential. */
    private Map<String, Object> claimGuestHost(Call call) {
        Account account = portal.accounts.account(call);
        Device device = devices.get(call.text("deviceId"));
        if (device == null || !PortalStandIn.hash(call.text("guestDeviceToken")).equals(device.credentialHash)) {
            throw PortalStandIn.notFound("The guest host");
        }
        if (device.owner != null && device.owner != account) throw new Fail(409, "device_assigned", "The device belongs to another account");
        device.owner = account;
        device.alias = alias(call.text("alias"));
        device.appVersion = call.text("appVersion");
        String token = PortalStandIn.token(32);
        credential(device, token);
        auditDevice(device, "DEVICE_CLAIMED", account, null, null);
        return map("deviceId", device.id, "deviceToken", token);
    }

    /** Puts the account's existing host into the company the account's profile selects. */
    private Map<String, Object> registerCompanyHost(Call call) {
        Account account = portal.accounts.account(call);
        Device device = devices.get(call.text("deviceId"));
        String token = call.text("deviceToken");
        if (device == null || !PortalStandIn.hash(token).equals(device.credentialHash)) {
            throw PortalStandIn.notFound("The host registration");
        }
        if (device.owner != account) throw new Fail(409, "device_assigned", "The device belongs to another account");
        Map<String, Object> profile = portal.companies.profile(account);
        String companyId = (String) profile.get("automaticCompanyId");
        if (companyId.isEmpty()) {
            if (Boolean.TRUE.equals(profile.get("selectionRequired"))) {
                throw new Fail(409, "company_selection_required", "Choose your primary company first");
            }
            throw new Fail(403, "approved_company_required", "Join a company first");
        }
        if (device.companyId != null && !device.companyId.equals(companyId)) {
            throw new Fail(409, "host_belongs_to_other_company", "The host belongs to another company");
        }
        boolean already = companyId.equals(device.companyId);
        device.companyId = companyId;
        device.alias = alias(call.text("alias"));
        device.appVersion = call.text("appVersion");
        if (!already) auditDevice(device, "HOST_REGISTERED", account, null, null);
        return map("registered", true, "deviceId", device.id, "companyId", companyId, "deviceToken", token,
                "alreadyRegistered", already);
    }

    /**
     * A session capability for a device the account may reach: a compact ES256 token of type
     * FSCAP with the claims the host reads, signed with the stand-in's own key, plus a security
     * lease the portal can renew.
     */
    private Map<String, Object> capability(Call call) throws Exception {
        Account account = portal.accounts.account(call);
        Device device = visible(account, call.param(0));
        List<String> requested = new ArrayList<>();
        for (Object value : call.list("requestedPermissions")) requested.add(String.valueOf(value));
        Set<String> allowed = permissions(device, account);
        if (requested.isEmpty() || !(allowed.containsAll(requested) || allowed.contains("FULL_CONTROL"))) {
            throw PortalStandIn.forbidden("The account may not do that on this device");
        }
        String transport = call.text("sessionTransport");
        String controllerKeyHash = call.text("controllerKeyHash");
        String hostNonce = call.optText("hostNonce").isEmpty() ? PortalStandIn.token(32) : call.optText("hostNonce");
        List<String> sorted = new ArrayList<>(requested);
        sorted.sort(String::compareTo);
        portal.accounts.requireInstallationProof(account, call, device.id, sorted, controllerKeyHash, hostNonce, transport);
        long issued = now();
        Lease lease = new Lease(PortalStandIn.uuid(), account, device, controllerKeyHash, hostNonce,
                device.authorizationVersion, new long[] {issued + 300_000});
        leases.put(lease.id(), lease);
        device.lastAuthorizedAt = issued;
        Map<String, Object> claims = map("aud", "front-support-host", "iss", "front-support-control-plane",
                "sub", account.id, "deviceId", device.id, "iat", issued / 1000, "nbf", issued / 1000,
                "exp", issued / 1000 + 60, "permissions", requested, "hostNonce", hostNonce,
                "controllerKeyHash", controllerKeyHash, "jti", PortalStandIn.uuid(),
                "authorizationVersion", device.authorizationVersion, "requestId", PortalStandIn.uuid(),
                "workspaceId", device.companyId != null ? device.companyId : account.workspaceId,
                "controllerInstallationId", call.optText("installationId"), "securityLease", leaseJson(lease));
        if (call.body.get("signalingSessionId") instanceof String sessionId) claims.put("signalingSessionId", sessionId);
        String header = PortalStandIn.b64(Json.write(map("alg", "ES256", "typ", "FSCAP", "kid", "portal-stand-in"))
                .getBytes(StandardCharsets.UTF_8));
        String payload = PortalStandIn.b64(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(signer.getPrivate());
        signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
        auditDevice(device, "SESSION_AUTHORIZED", account, null, transport + " " + String.join(",", requested));
        Map<String, Object> reply = map("capability", header + "." + payload + "." + PortalStandIn.b64(signature.sign()),
                "expiresAt", (issued / 1000 + 60) * 1000, "hostNonce", hostNonce, "securityAuthorizationId", lease.id());
        if (device.identityPublicKey != null) reply.put("hostPublicKey", device.identityPublicKey);
        return reply;
    }

    private static Map<String, Object> leaseJson(Lease lease) {
        return map("protocol", 1L, "id", lease.id(), "accountId", lease.account().id, "deviceId", lease.device().id,
                "controllerKeyHash", lease.controllerKeyHash(), "hostNonce", lease.hostNonce(),
                "authorizationVersion", lease.authorizationVersion(), "expiresAt", lease.expiresAt()[0]);
    }

    private Lease lease(Call call) {
        Account account = portal.accounts.account(call);
        Lease lease = leases.get(call.param(0));
        if (lease == null || lease.account() != account || !lease.device().id.equals(call.text("deviceId"))
                || !lease.controllerKeyHash().equals(call.text("controllerKeyHash"))
                || !lease.hostNonce().equals(call.text("hostNonce"))) {
            throw PortalStandIn.notFound("The session authorization");
        }
        return lease;
    }

    /** Renews while the device still grants the account access at the same authorization version. */
    private Map<String, Object> renewLease(Call call) {
        Lease lease = lease(call);
        if (lease.expiresAt()[0] <= now() || !devices.containsKey(lease.device().id)
                || lease.device().authorizationVersion != lease.authorizationVersion()
                || !permissions(lease.device(), lease.account()).contains("VIEW")) {
            leases.remove(lease.id());
            throw new Fail(403, "authorization_revoked", "The session authorization ended");
        }
        lease.expiresAt()[0] = now() + 300_000;
        return map("securityLease", leaseJson(lease));
    }

    private Map<String, Object> closeLease(Call call) {
        leases.remove(lease(call).id());
        return map("closed", true);
    }
}
