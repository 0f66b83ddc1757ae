// Stand-in for the portal's company service: companies (unmanaged ones made with a name, managed
// ones with a join code), memberships and invitations by email, join requests and their review,
// the primary company, folders and device placement, per-device grants, company audit records,
// the usage view (billing is not configured) and company deletion.
package com.dratara.stubs.portal;

import com.dratara.stubs.portal.Accounts.Account;
import com.dratara.stubs.portal.Devices.Device;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class Companies {
    static final class Company {
        final String id = PortalStandIn.uuid();
        String name;
        boolean managed;
        String code = "";
        String intentRevision = PortalStandIn.uuid();
        final long createdAt = now();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, String> folders = new LinkedHashMap<>();
        final Map<String, JoinRequest> requests = new LinkedHashMap<>();
        final List<Map<String, Object>> audit = new ArrayList<>();
    }

    /** A membership, keyed by the lower-case email so an invitation can precede the account. */
    static final class Member {
        final String email;
        String role;
        String status;
        final long createdAt = now();

        Member(String email, String role, String status) {
            this.email = email;
            this.role = role;
            this.status = status;
        }
    }

    static final class JoinRequest {
        final Account account;
        String status = "PENDING";
        final String requestedAt = Instant.ofEpochMilli(now()).toString();

        JoinRequest(Account account) {
            this.account = account;
        }
    }

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final PortalStandIn portal;
    final Map<String, Company> companies = new LinkedHashMap<>();

    Companies(PortalStandIn portal) {
        this.portal = portal;
        portal.route("GET", "/api/v1/companies", this::list);
        portal.route("POST", "/api/v1/companies", this::createLegacy);
        portal.route("GET", "/api/v1/companies/invitations", this::invitations);
        portal.route("GET", "/api/v1/companies/members", call -> rows(call, "members"));
        portal.route("GET", "/api/v1/companies/devices", call -> rows(call, "devices"));
        portal.route("GET", "/api/v1/companies/grants", call -> rows(call, "grants"));
        portal.route("GET", "/api/v1/companies/audit", call -> rows(call, "audit"));
        portal.route("POST", "/api/v1/companies/members", this::writeMember);
        portal.route("POST", "/api/v1/companies/devices", this::writeDevice);
        portal.route("GET", "/api/v1/companies/commercial", this::commercial);
        portal.route("GET", "/api/v1/companies/folders", this::folders);
        portal.route("POST", "/api/v1/companies/folders", this::writeFolder);
        portal.route("POST", "/api/v1/companies/delete", this::delete);
        portal.route("POST", "/api/v1/companies/onboarding", this::onboarding);
        portal.route("GET", "/api/v1/companies/onboarding", this::detail);
        portal.route("GET", "/api/v1/companies/onboarding/profile", call -> profile(portal.accounts.account(call)));
    }

    Company company(String id) {
        Company company = id == null ? null : companies.get(id);
        if (company == null) throw PortalStandIn.notFound("The company");
        return company;
    }

    /** The active role of the account in the company, or null. */
    String role(Company company, Account account) {
        Member member = company.members.get(account.email);
        return member != null && "ACTIVE".equals(member.status) ? member.role : null;
    }

    private String requireRole(Company company, Account account, Set<String> allowed) {
        String role = role(company, account);
        if (role == null) throw PortalStandIn.forbidden("Company membership required");
        if (!allowed.contains(role)) throw PortalStandIn.forbidden("This company role may not do that");
        return role;
    }

    void audit(Company company, String action, Account actor, String target, String deviceId) {
        company.audit.add(0, map("eventId", PortalStandIn.uuid(), "createdAt", now(), "action", action,
                "actor", actor == null ? "" : actor.email, "target", target == null ? "" : target,
                "deviceId", deviceId == null ? "" : deviceId));
    }

    private Map<String, Object> list(Call call) {
        Account account = portal.accounts.account(call);
        List<Object> rows = new ArrayList<>();
        for (Company company : companies.values()) {
            String role = role(company, account);
            if (role != null) rows.add(map("companyId", company.id, "name", company.name, "role", role));
        }
        return map("companies", rows);
    }

    /** An unmanaged company owned by the caller. */
    private Map<String, Object> createLegacy(Call call) {
        Account account = portal.accounts.account(call);
        Company company = create(account, name(call.text("name")));
        return map("companyId", company.id, "name", company.name, "role", "OWNER");
    }

    private Company create(Account owner, String name) {
        Company company = new Company();
        company.name = name;
        company.members.put(owner.email, new Member(owner.email, "OWNER", "ACTIVE"));
        companies.put(company.id, company);
        audit(company, "COMPANY_CREATED", owner, name, null);
        return company;
    }

    private static String name(String raw) {
        String name = raw.strip();
        if (name.isEmpty() || name.length() > 120 || name.chars().anyMatch(Character::isISOControl)) {
            throw PortalStandIn.invalid("The company name must be 1 to 120 characters");
        }
        return name;
    }

    /** Company invitations waiting for the caller. */
    private Map<String, Object> invitations(Call call) {
        Account account = portal.accounts.account(call);
        List<Object> rows = new ArrayList<>();
        for (Company company : companies.values()) {
            Member member = company.members.get(account.email);
            if (member != null && "INVITED".equals(member.status)) {
                rows.add(map("companyId", company.id, "name", company.name, "role", member.role, "status", "INVITED"));
            }
        }
        return map("invitations", rows);
    }

    private Map<String, Object> rows(Call call, String list) {
        Account account = portal.accounts.account(call);
        Company company = company(call.queryText("companyId"));
        String role = requireRole(company, account, PortalStandIn.ROLES);
        List<Object> rows = new ArrayList<>();
        switch (list) {
            case "members" -> {
                if (!Set.of("OWNER", "ADMIN").contains(role)) throw PortalStandIn.forbidden("Managers only");
                for (Member member : company.members.values()) {
                    if ("REMOVED".equals(member.status)) continue;
                    Account known = portal.accounts.byEmail(member.email);
                    rows.add(map("accountId", known == null ? "" : known.id, "email", member.email,
                            "displayName", known == null ? member.email : known.displayName, "role", member.role,
                            "status", member.status, "createdAt", member.createdAt));
                }
            }
            case "devices" -> {
                for (Device device : portal.devices.devices.values()) {
                    if (!company.id.equals(device.companyId)) continue;
                    List<String> permissions = new ArrayList<>(portal.devices.permissions(device, account));
                    permissions.remove("FULL_CONTROL");
                    if (!permissions.contains("VIEW")) continue;
                    rows.add(map("deviceId", device.id, "alias", device.alias, "permissions", permissions,
                            "online", device.online(), "lastSeenAt", device.lastSeenAt));
                }
            }
            case "grants" -> {
                if (!Set.of("OWNER", "ADMIN").contains(role)) throw PortalStandIn.forbidden("Managers only");
                for (Device device : portal.devices.devices.values()) {
                    if (!company.id.equals(device.companyId)) continue;
                    for (Devices.Grant grant : device.grants.values()) {
                        rows.add(map("email", grant.account().email, "accountId", grant.account().id,
                                "deviceId", device.id, "permissions", grant.permissions(), "grantedAt", grant.grantedAt()));
                    }
                }
            }
            default -> {
                if (!"OWNER".equals(role)) throw PortalStandIn.forbidden("Owners only");
                rows.addAll(company.audit);
            }
        }
        return map(list, rows);
    }

    private Map<String, Object> writeMember(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.text("companyId"));
        String action = call.text("action");
        Member own = company.members.get(account.email);
        switch (action) {
            case "accept", "decline" -> {
                if (own == null || !"INVITED".equals(own.status)) throw PortalStandIn.notFound("The invitation");
                own.status = action.equals("accept") ? "ACTIVE" : "REMOVED";
                audit(company, action.equals("accept") ? "INVITATION_ACCEPTED" : "INVITATION_DECLINED", account,
                        account.email, null);
            }
            case "invite" -> {
                String role = requireRole(company, account, Set.of("OWNER", "ADMIN"));
                String email = call.text("email").strip().toLowerCase(Locale.ROOT);
                String granted = call.text("role");
                requireGrantable(role, granted);
                Member member = company.members.get(email);
                if (member != null && Set.of("ACTIVE", "INVITED").contains(member.status)) {
                    throw new Fail(409, "member_exists", "This person is already a member or invited");
                }
                company.members.put(email, new Member(email, granted, "INVITED"));
                audit(company, "MEMBER_INVITED", account, email, null);
            }
            case "role", "remove" -> {
                String role = requireRole(company, account, Set.of("OWNER", "ADMIN"));
                String email = call.text("email").strip().toLowerCase(Locale.ROOT);
                Member member = company.members.get(email);
                if (member == null || "REMOVED".equals(member.status)) throw PortalStandIn.notFound("The member");
                if ("OWNER".equals(member.role) || "ADMIN".equals(role) && "ADMIN".equals(member.role)) {
                    throw PortalStandIn.forbidden("This member cannot be changed by you");
                }
                if (action.equals("role")) {
                    requireGrantable(role, call.text("role"));
                    member.role = call.text("role");
                    audit(company, "MEMBER_ROLE_CHANGED", account, email + " " + member.role, null);
                } else {
                    member.status = "REMOVED";
                    audit(company, "MEMBER_REMOVED", account, email, null);
                }
            }
            default -> throw PortalStandIn.invalid("Unknown member action");
        }
        return map("updated", true);
    }

    private static void requireGrantable(String actorRole, String role) {
        if (!Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(role) || "ADMIN".equals(actorRole) && "ADMIN".equals(role)) {
            throw PortalStandIn.forbidden("This role cannot be given by you");
        }
    }

    /** Per-device grants to company members; only in companies that are not managed. */
    private Map<String, Object> writeDevice(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.text("companyId"));
        requireRole(company, account, Set.of("OWNER", "ADMIN", "TECHNICIAN"));
        Device device = portal.devices.device(call.text("deviceId"));
        if (!company.id.equals(device.companyId) || !portal.devices.permissions(device, account).contains("MANAGE_ACCESS")) {
            throw PortalStandIn.forbidden("You may not manage access to this device");
        }
        Account target = portal.accounts.byEmail(call.text("email"));
        if (target == null || role(company, target) == null) throw PortalStandIn.notFound("The company member");
        switch (call.text("action")) {
            case "grant" -> {
                List<String> permissions = portal.devices.grantable(call.list("permissions"));
                device.grants.put(target.id, new Devices.Grant(target, permissions, now()));
                audit(company, "ACCESS_GRANTED", account, target.email, device.id);
            }
            case "revoke" -> {
                if (device.grants.remove(target.id) == null) throw PortalStandIn.notFound("The grant");
                audit(company, "ACCESS_REVOKED", account, target.email, device.id);
            }
            default -> throw PortalStandIn.invalid("Unknown device action");
        }
        return map("updated", true);
    }

    private Map<String, Object> commercial(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.queryText("companyId"));
        requireRole(company, account, Set.of("OWNER"));
        long active = company.members.values().stream().filter(m -> "ACTIVE".equals(m.status)).count();
        long invited = company.members.values().stream().filter(m -> "INVITED".equals(m.status)).count();
        long support = company.members.values().stream()
                .filter(m -> "ACTIVE".equals(m.status) && !"VIEWER".equals(m.role)).count();
        long hosts = portal.devices.devices.values().stream().filter(d -> company.id.equals(d.companyId)).count();
        return map("schemaVersion", 1L, "companyId", company.id, "billingEnabled", false, "enforcementEnabled", false,
                "provider", "UNCONFIGURED", "status", "NOT_CONFIGURED", "concurrencyMeasured", false, "currentPlan", null,
                "usage", map("activeMembers", active, "pendingInvitations", invited, "activeSupportUsers", support,
                        "registeredHostDevices", hosts));
    }

    private Map<String, Object> folders(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.queryText("companyId"));
        String role = requireRole(company, account, PortalStandIn.ROLES);
        boolean manager = Set.of("OWNER", "ADMIN").contains(role);
        List<Object> placements = new ArrayList<>();
        Set<String> used = new LinkedHashSet<>();
        for (Device device : portal.devices.devices.values()) {
            if (!company.id.equals(device.companyId) || !portal.devices.permissions(device, account).contains("VIEW")) continue;
            if (device.folderId != null) used.add(device.folderId);
            placements.add(map("deviceId", device.id, "folderId", device.folderId,
                    "movable", manager && portal.devices.permissions(device, account).contains("MANAGE_ACCESS")));
        }
        List<Object> folders = new ArrayList<>();
        company.folders.forEach((id, name) -> {
            if (manager || used.contains(id)) folders.add(map("folderId", id, "name", name));
        });
        return map("companyId", company.id, "role", role, "folders", folders, "placements", placements);
    }

    private Map<String, Object> writeFolder(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.text("companyId"));
        requireRole(company, account, Set.of("OWNER", "ADMIN"));
        String action = call.text("action");
        String folderId = call.body.get("folderId") instanceof String id ? id : null;
        if (!action.equals("create") && folderId != null && !company.folders.containsKey(folderId)) {
            throw PortalStandIn.notFound("The folder");
        }
        long moved = 0;
        switch (action) {
            case "create" -> {
                folderId = PortalStandIn.uuid();
                company.folders.put(folderId, folderName(call.text("name")));
            }
            case "rename" -> company.folders.put(required(folderId), folderName(call.text("name")));
            case "delete" -> {
                company.folders.remove(required(folderId));
                for (Device device : portal.devices.devices.values()) {
                    if (folderId.equals(device.folderId)) device.folderId = null;
                }
            }
            case "move" -> {
                for (Object raw : call.list("deviceIds")) {
                    Device device = portal.devices.device(String.valueOf(raw));
                    if (!company.id.equals(device.companyId)) throw PortalStandIn.forbidden("The device is in another company");
                    device.folderId = folderId;
                    moved++;
                }
            }
            default -> throw PortalStandIn.invalid("Unknown folder action");
        }
        return map("updated", true, "companyId", company.id, "action", action, "folderId", folderId, "moved", moved);
    }

    private static String required(String folderId) {
        if (folderId == null) throw PortalStandIn.invalid("A folder is required");
        return folderId;
    }

    private static String folderName(String raw) {
        String name = raw.strip().replaceAll("\\s+", " ");
        if (name.isEmpty() || name.length() > 80) throw PortalStandIn.invalid("Folder names are 1 to 80 characters");
        return name;
    }

    private Map<String, Object> delete(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.text("companyId"));
        requireRole(company, account, Set.of("OWNER"));
        if (!company.name.equals(call.text("confirmName")) || !call.flag("acknowledgeWorkspaceDeletion")) {
            throw PortalStandIn.invalid("Confirm the company name");
        }
        companies.remove(company.id);
        for (Device device : portal.devices.devices.values()) {
            if (company.id.equals(device.companyId)) {
                device.companyId = null;
                device.folderId = null;
            }
        }
        for (Account member : portal.accounts.all()) {
            if (company.id.equals(member.primaryCompanyId)) member.primaryCompanyId = "";
        }
        PortalStandIn.log("company " + company.name + " closed by " + account.email);
        return map("companyId", company.id, "status", "CLOSED", "deleted", true, "accountsDeleted", false,
                "devicesDeleted", false);
    }

    private Map<String, Object> onboarding(Call call) {
        Account account = portal.accounts.account(call);
        switch (call.text("action")) {
            case "create" -> {
                Company company = create(account, name(call.text("name")));
                company.managed = true;
                company.code = newCode();
                return map("companyId", company.id, "name", company.name, "role", "OWNER", "managed", true,
                        "companyCode", company.code);
            }
            case "join" -> {
                String code = call.text("companyCode").replace("-", "").toUpperCase(Locale.ROOT);
                Company company = companies.values().stream().filter(c -> c.managed && c.code.equals(code))
                        .findFirst().orElseThrow(() -> new Fail(404, "invalid_company_code", "No company has this code"));
                Member member = company.members.get(account.email);
                String status;
                if (member != null && Set.of("ACTIVE", "INVITED").contains(member.status)) status = member.status;
                else {
                    JoinRequest request = company.requests.get(account.id);
                    if (request == null || !"PENDING".equals(request.status)) {
                        company.requests.put(account.id, new JoinRequest(account));
                        audit(company, "JOIN_REQUESTED", account, account.email, null);
                    }
                    status = "PENDING";
                }
                return map("companyId", company.id, "status", status, "membershipApproved", status.equals("ACTIVE"));
            }
            case "enable" -> {
                Company company = company(call.text("companyId"));
                requireRole(company, account, Set.of("OWNER"));
                if (!call.flag("acknowledgeRoleAccess")) throw PortalStandIn.invalid("Acknowledge company-wide role access");
                boolean changed = !company.managed;
                if (changed) {
                    company.managed = true;
                    company.code = newCode();
                    company.intentRevision = PortalStandIn.uuid();
                    audit(company, "COMPANY_MANAGED", account, company.name, null);
                }
                return map("accessPolicy", "APPROVED_ROLE_COMPANY_WIDE", "changed", changed, "companyCode", company.code,
                        "companyId", company.id, "managed", true);
            }
            case "approve", "reject" -> {
                Company company = company(call.text("companyId"));
                String actorRole = requireRole(company, account, Set.of("OWNER", "ADMIN"));
                JoinRequest request = company.requests.get(call.text("accountId"));
                if (request == null || !"PENDING".equals(request.status)) throw PortalStandIn.notFound("The join request");
                boolean approve = call.text("action").equals("approve");
                if (approve) {
                    String role = call.text("role");
                    requireGrantable(actorRole, role);
                    company.members.put(request.account.email, new Member(request.account.email, role, "ACTIVE"));
                }
                request.status = approve ? "APPROVED" : "REJECTED";
                audit(company, approve ? "JOIN_APPROVED" : "JOIN_REJECTED", account, request.account.email, null);
                return map("updated", true, "status", request.status);
            }
            case "primary" -> {
                String companyId = call.body.get("companyId") instanceof String id ? id : "";
                if (!companyId.isEmpty()) {
                    Company company = company(companyId);
                    if (!company.managed || role(company, account) == null) {
                        throw new Fail(403, "approved_company_required", "Choose a company you are approved in");
                    }
                }
                account.primaryCompanyId = companyId;
                return map("primaryCompanyId", companyId);
            }
            default -> throw PortalStandIn.invalid("Unknown onboarding action");
        }
    }

    /** One company as a manager sees it, with the join requests waiting for review. */
    private Map<String, Object> detail(Call call) {
        Account account = portal.accounts.account(call);
        Company company = company(call.queryText("companyId"));
        String role = requireRole(company, account, PortalStandIn.ROLES);
        List<Object> requests = new ArrayList<>();
        if (Set.of("OWNER", "ADMIN").contains(role)) {
            for (JoinRequest request : company.requests.values()) {
                if (!"PENDING".equals(request.status)) continue;
                requests.add(map("accountId", request.account.id, "email", request.account.email,
                        "displayName", request.account.displayName, "status", "PENDING", "requestedAt", request.requestedAt));
            }
        }
        return map("companyId", company.id, "role", role, "managed", company.managed, "companyCode", company.code,
                "canEnableManaged", "OWNER".equals(role), "canApproveAdmin", "OWNER".equals(role), "requests", requests);
    }

    /** The managed companies the account is approved in, its choice among them and its requests. */
    Map<String, Object> profile(Account account) {
        List<Object> rows = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Company company : companies.values()) {
            String role = role(company, account);
            if (company.managed && role != null) {
                rows.add(map("companyId", company.id, "name", company.name, "role", role));
                ids.add(company.id);
            }
        }
        if (!ids.contains(account.primaryCompanyId)) account.primaryCompanyId = "";
        String primary = account.primaryCompanyId;
        List<Object> requests = new ArrayList<>();
        for (Company company : companies.values()) {
            JoinRequest request = company.requests.get(account.id);
            if (request == null) continue;
            Member member = company.members.get(account.email);
            String membership = member == null ? "NONE" : member.status;
            requests.add(map("companyId", company.id, "name", company.name, "status", request.status,
                    "membershipStatus", membership, "approvalActive", membership.equals("ACTIVE")));
        }
        return map("companies", rows, "primaryCompanyId", primary,
                "automaticCompanyId", !primary.isEmpty() ? primary : ids.size() == 1 ? ids.get(0) : "",
                "selectionRequired", ids.size() > 1 && primary.isEmpty(), "joinRequests", requests);
    }

    /** The company a host of this account joins: the primary one, else the only managed one. */
    String automaticCompany(Account account) {
        return (String) profile(account).get("automaticCompanyId");
    }

    private String newCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(CODE_LETTERS.charAt(PortalStandIn.RANDOM.nextInt(CODE_LETTERS.length())));
            if (companies.values().stream().noneMatch(c -> c.code.equals(code.toString()))) return code.toString();
        }
    }
}
