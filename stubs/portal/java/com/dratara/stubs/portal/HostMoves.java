// Stand-in for the portal's company host move service: a company manager previews and requests
// moving a host into a company (BIND from its owner's personal space, TRANSFER from another
// company); the request waits until someone signs in on that host with the requester's account
// and the host approves it with a proof from its own identity key; the requester reads the outcome
// back. Also the host's read of where its registration lives, and the move readback its cold check
// asks for.
package com.dratara.stubs.portal;

import com.dratara.stubs.portal.Accounts.Account;
import com.dratara.stubs.portal.Companies.Company;
import com.dratara.stubs.portal.Devices.Device;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;

import com.dratara.p2p.ControllerInstallationProof;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class HostMoves {
    private static final class Move {
        final String requestId = PortalStandIn.uuid();
        String operationId;
        Device device;
        Account requester;
        String requestSessionHash;
        long requestMfaRevision;
        String source;
        String tenantType;
        Company destination;
        String kind;
        String version;
        String headRevision;
        String headSequence;
        String intentRevision;
        long expiresAt;
        String status = "PENDING";
        Map<String, Object> prepared;
        PublicKey key;
        Map<String, Object> receipt;
    }

    private final PortalStandIn portal;
    private final Map<String, Move> moves = new LinkedHashMap<>();

    HostMoves(PortalStandIn portal) {
        this.portal = portal;
        portal.route("POST", "/api/v1/companies/host-move61/preview", this::preview);
        portal.route("POST", "/api/v1/companies/host-move61/request", this::request);
        portal.route("POST", "/api/v1/companies/host-move61/readback", this::readback);
        portal.route("POST", "/api/v1/companies/host-move61/pending", this::pending);
        portal.route("POST", "/api/v1/companies/host-move61/prepare", this::prepare);
        portal.route("POST", "/api/v1/companies/host-move61/execute", this::execute);
        portal.route("POST", "/api/v1/companies/host-move61/host-readback62", this::hostReadback);
        portal.route("POST", "/api/v1/devices/original-registration61/resolve", this::resolve);
    }

    private static void protocol(Call call) {
        if (!"2".equals(call.body.get("protocol"))) throw PortalStandIn.invalid("Protocol \"2\" is required");
    }

    /** The device as a manager of the destination sees it before a move. */
    private Device movable(Account account, String deviceId, Company destination) {
        String role = portal.companies.role(destination, account);
        if (!destination.managed || !Set.of("OWNER", "ADMIN").contains(String.valueOf(role))) {
            throw new Fail(403, "approved_company_required", "Managers of the destination company only");
        }
        Device device = portal.devices.device(deviceId);
        boolean allowed = device.companyId == null ? device.owner == account
                : Set.of("OWNER", "ADMIN").contains(String.valueOf(portal.companies.role(portal.companies.company(device.companyId), account)));
        if (!allowed) throw PortalStandIn.notFound("The device");
        return device;
    }

    private Map<String, Object> state(Device device) {
        boolean head = device.headRevision != null;
        return map("provenanceOwnerAccountId", device.owner.id,
                "sourceCompanyId", device.companyId != null ? device.companyId : device.owner.id,
                "sourceTenantType", device.companyId != null ? "ORGANIZATION" : "PERSONAL",
                "authorizationVersion", Long.toString(device.authorizationVersion),
                "headRevision", head ? device.headRevision : "ABSENT", "headSequence", Long.toString(head ? device.headSequence : 0));
    }

    private Map<String, Object> preview(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Company destination = portal.companies.company(call.text("destinationCompanyId"));
        Device device = movable(account, call.text("deviceId"), destination);
        Map<String, Object> state = state(device);
        boolean personal = device.companyId == null;
        if (personal && device.owner != account) throw PortalStandIn.notFound("The device");
        String placement, operation;
        boolean eligible, approval;
        if (destination.id.equals(device.companyId)) {
            placement = "ALREADY_BOUND"; operation = "REUSE"; eligible = true; approval = false;
        } else if (device.identityKeyHash == null) {
            placement = "IDENTITY_INITIALIZATION_REQUIRED"; operation = "NONE"; eligible = false; approval = false;
        } else {
            operation = personal ? "BIND" : "TRANSFER";
            placement = device.headRevision == null ? "LEGACY_NO_HEAD" : "COMPANY_TRANSFER";
            eligible = true;
            approval = true;
        }
        Object[] selection = selection(account);
        long observed = now();
        Map<String, Object> reply = map("protocol", "2", "requestId", call.text("requestId"), "deviceId", device.id,
                "actorAccountId", account.id);
        reply.putAll(state);
        reply.put("destinationCompanyId", destination.id);
        reply.put("identityKeyHash", device.identityKeyHash);
        reply.put("selectionIntentCompanyId", selection[0]);
        reply.put("selectionIntentRevision", selection[1]);
        reply.put("placementState", placement);
        reply.put("requestedOperation", operation);
        reply.put("eligible", eligible);
        reply.put("requiresHostApproval", approval);
        reply.put("observedAt", observed);
        reply.put("previewExpiresAt", observed + 60_000);
        reply.put("authority", "READ_ONLY_HOST_PLACEMENT");
        return reply;
    }

    private Object[] selection(Account account) {
        Company primary = account.primaryCompanyId.isEmpty() ? null : portal.companies.companies.get(account.primaryCompanyId);
        return primary == null ? new Object[] {null, "ABSENT"} : new Object[] {primary.id, primary.intentRevision};
    }

    /** Files the move once everything the preview showed still holds and the destination is the requester's choice. */
    private Map<String, Object> request(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Company destination = portal.companies.company(call.text("destinationCompanyId"));
        Device device = movable(account, call.text("deviceId"), destination);
        Map<String, Object> state = state(device);
        Object[] selection = selection(account);
        if (!call.flag("acknowledgeMove") || device.identityKeyHash == null || destination.id.equals(device.companyId)
                || !state.get("sourceCompanyId").equals(call.body.get("expectedSourceCompanyId"))
                || !state.get("provenanceOwnerAccountId").equals(call.body.get("expectedProvenanceOwnerAccountId"))
                || !state.get("headRevision").equals(call.body.get("expectedHeadRevision"))
                || !state.get("headSequence").equals(call.body.get("expectedHeadSequence"))
                || !state.get("authorizationVersion").equals(call.body.get("expectedAuthorizationVersion"))
                || !device.identityKeyHash.equals(call.body.get("expectedIdentityKeyHash"))
                || !java.util.Objects.equals(selection[0], call.body.get("expectedSelectionIntentCompanyId"))
                || !selection[1].equals(call.body.get("expectedSelectionIntentRevision"))) {
            throw new Fail(409, "placement_changed", "The host or the company choice changed since the preview");
        }
        if (!destination.id.equals(selection[0])) {
            throw new Fail(409, "company_selection_required", "Choose the destination as your primary company first");
        }
        Move move = new Move();
        move.operationId = call.text("operationId");
        move.device = device;
        move.requester = account;
        move.requestSessionHash = PortalStandIn.hash(call.bearer());
        move.requestMfaRevision = account.mfaRevision;
        move.source = (String) state.get("sourceCompanyId");
        move.tenantType = (String) state.get("sourceTenantType");
        move.destination = destination;
        move.kind = device.companyId == null ? "BIND" : "TRANSFER";
        move.version = (String) state.get("authorizationVersion");
        move.headRevision = (String) state.get("headRevision");
        move.headSequence = (String) state.get("headSequence");
        move.intentRevision = destination.intentRevision;
        move.expiresAt = now() + 600_000;
        moves.put(move.requestId, move);
        portal.devices.auditDevice(device, "HOST_MOVE_REQUESTED", account, destination.name, move.kind);
        return pendingJson(move, "PENDING_ORIGINAL_HOST_APPROVAL");
    }

    private String status(Move move) {
        if (move.status.equals("PENDING") && move.expiresAt <= now()) move.status = "EXPIRED";
        return move.status;
    }

    private static Map<String, Object> pendingJson(Move move, String outcome) {
        return map("protocol", "2", "requestId", move.requestId, "operationId", move.operationId, "deviceId", move.device.id,
                "actorAccountId", move.requester.id, "provenanceOwnerAccountId", move.device.owner.id,
                "sourceCompanyId", move.source, "destinationCompanyId", move.destination.id, "kind", move.kind,
                "authorizationVersion", move.version, "companyIntentRevision", move.intentRevision,
                "expiresAt", move.expiresAt, "outcome", outcome, "authority", "ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY");
    }

    private Move move(Call call, Account requester) {
        Move move = moves.get(call.text("requestId"));
        if (move == null || move.requester != requester || !move.device.id.equals(call.text("deviceId"))) {
            throw PortalStandIn.notFound("The move request");
        }
        return move;
    }

    private Map<String, Object> readback(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Move move = move(call, account);
        return switch (status(move)) {
            case "COMMITTED" -> receipt(move, "ORIGINAL_MOVE_RECEIPT_RECOVERED");
            case "EXPIRED" -> pendingJson(move, "REQUEST_EXPIRED");
            case "CANCELLED" -> pendingJson(move, "REQUEST_CANCELLED");
            default -> pendingJson(move, "ORIGINAL_REQUEST_METADATA_RECOVERED");
        };
    }

    private static Map<String, Object> receipt(Move move, String outcome) {
        Map<String, Object> receipt = new LinkedHashMap<>(move.receipt);
        receipt.put("outcome", outcome);
        return receipt;
    }

    /** The host's credential must be the device's; the caller is the requester signed in on the host. */
    private Device host(Call call, String header) {
        Device device = portal.devices.device(call.text(call.body.containsKey("displayedDeviceId") ? "displayedDeviceId" : "deviceId"));
        String credential = call.header(header);
        if (credential == null || !PortalStandIn.hash(credential).equals(device.credentialHash)) {
            throw new Fail(401, "invalid_device_token", "The host credential is not recognised");
        }
        return device;
    }

    private Map<String, Object> pending(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Device device = host(call, "X-Front-Support-Host-Credential");
        List<Object> requests = new ArrayList<>();
        for (Move move : moves.values()) {
            if (move.device == device && move.requester == account && status(move).equals("PENDING") && requests.size() < 20) {
                requests.add(pendingJson(move, "PENDING_ORIGINAL_HOST_APPROVAL"));
            }
        }
        return map("protocol", "2", "deviceId", device.id, "actorAccountId", account.id, "requests", requests,
                "authority", "READ_ONLY_ORIGINAL_HOST_MOVE_REQUESTS");
    }

    private Map<String, Object> prepare(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Device device = host(call, "X-Front-Support-Host-Credential");
        Move move = move(call, account);
        PublicKey key;
        try {
            key = ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey"));
            if (!ControllerInstallationProof.fingerprint(key).equals(device.identityKeyHash)) throw new IllegalStateException();
        } catch (Exception mismatch) {
            throw PortalStandIn.forbidden("The host identity key does not match");
        }
        if (!status(move).equals("PENDING") || !state(device).get("authorizationVersion").equals(move.version)
                || !state(device).get("headRevision").equals(move.headRevision)) {
            throw new Fail(409, "placement_changed", "The host changed since the request");
        }
        long issued = now();
        long expires = Math.min(issued + 60_000, move.expiresAt - 1);
        Map<String, Object> fields = map("protocol", "2", "purpose", "ORIGINAL_COMPANY_HOST_MOVE",
                "challengeId", PortalStandIn.uuid(), "requestId", move.requestId, "operationId", move.operationId,
                "deviceId", device.id, "actorAccountId", account.id, "requestAccountSessionHash", move.requestSessionHash,
                "requestMfaRevision", Long.toString(move.requestMfaRevision),
                "accountSessionHash", PortalStandIn.hash(call.bearer()), "mfaRevision", Long.toString(account.mfaRevision),
                "provenanceOwnerAccountId", device.owner.id, "sourceCompanyId", move.source, "sourceTenantType", move.tenantType,
                "destinationCompanyId", move.destination.id, "kind", move.kind, "expectedHeadRevision", move.headRevision,
                "expectedHeadSequence", move.headSequence, "expectedAuthorizationVersion", move.version,
                "selectionIntentCompanyId", move.destination.id, "selectionIntentRevision", move.intentRevision,
                "identityKeyHash", device.identityKeyHash, "credentialHash", device.credentialHash);
        fields.put("requestDigest", Hosts.digest("FRONT-SUPPORT-COMPANY-HOST-MOVE-REQUEST/2\n", move.requestId, move.operationId,
                device.id, account.id, move.source, move.destination.id, move.kind, move.headRevision, move.headSequence,
                move.version, move.intentRevision, device.identityKeyHash, device.credentialHash));
        fields.put("nonce", PortalStandIn.token(32));
        fields.put("issuedAt", issued);
        fields.put("expiresAt", expires);
        move.prepared = fields;
        move.key = key;
        return fields;
    }

    private Map<String, Object> execute(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Device device = host(call, "X-Front-Support-Host-Credential");
        Move move = move(call, account);
        Map<String, Object> fields = move.prepared;
        if (fields == null || !fields.get("challengeId").equals(call.body.get("challengeId")) || (Long) fields.get("expiresAt") <= now()
                || !status(move).equals("PENDING")) {
            throw new Fail(409, "challenge_unknown", "The move challenge is unknown or expired");
        }
        String canonical = Hosts.canonical("FRONT-SUPPORT-COMPANY-HOST-MOVE/2", fields, "kind", "challengeId", "requestId",
                "operationId", "deviceId", "actorAccountId", "requestAccountSessionHash", "requestMfaRevision",
                "accountSessionHash", "mfaRevision", "provenanceOwnerAccountId", "sourceCompanyId", "sourceTenantType",
                "destinationCompanyId", "expectedHeadRevision", "expectedHeadSequence", "expectedAuthorizationVersion",
                "selectionIntentCompanyId", "selectionIntentRevision", "identityKeyHash", "credentialHash", "requestDigest",
                "nonce", "issuedAt", "expiresAt");
        if (!Accounts.verify(move.key, canonical, call.text("proof"))) {
            throw new Fail(403, "proof_invalid", "The host proof does not verify");
        }
        boolean created = device.headRevision == null;
        device.companyId = move.destination.id;
        device.folderId = null;
        device.authorizationVersion++;
        device.headRevision = PortalStandIn.uuid();
        device.headSequence = created ? 1 : device.headSequence + 1;
        move.status = "COMMITTED";
        move.receipt = map("protocol", "2", "requestId", move.requestId, "operationId", move.operationId,
                "challengeId", fields.get("challengeId"), "deviceId", device.id, "actorAccountId", account.id,
                "provenanceOwnerAccountId", device.owner.id, "sourceCompanyId", move.source,
                "destinationCompanyId", move.destination.id, "kind", move.kind, "identityKeyHash", device.identityKeyHash,
                "credentialHash", device.credentialHash, "previousRevision", move.headRevision,
                "previousSequence", move.headSequence, "resultRevision", device.headRevision,
                "resultSequence", Long.toString(device.headSequence),
                "authorizationVersion", Long.toString(device.authorizationVersion), "committedAt", now(),
                "headCreated", created, "historicalHeadContinuityVerified", !created, "physicalPeerStopProven", false,
                "outcome", "ORIGINAL_MOVE_COMMITTED", "authority", "COMPANY_ASSOCIATION_MOVE_METADATA_ONLY");
        portal.devices.auditDevice(device, "HOST_MOVED", account, move.destination.name, move.kind);
        return move.receipt;
    }

    /** The committed move as the host's own cold check reads it back (its owner or a member of the destination). */
    private Map<String, Object> hostReadback(Call call) {
        Account account = portal.accounts.account(call);
        protocol(call);
        Device device = host(call, "X-Front-Support-Host-Credential");
        Move move = moves.get(call.text("requestId"));
        if (move == null || move.device != device || move.receipt == null
                || device.owner != account && portal.companies.role(move.destination, account) == null) {
            throw PortalStandIn.notFound("The move receipt");
        }
        return receipt(move, "ORIGINAL_MOVE_RECEIPT_RECOVERED");
    }

    /** Where the host's registration lives, asked by its owner with the host's own credential. */
    private Map<String, Object> resolve(Call call) {
        Account account = portal.accounts.account(call);
        if (!"1".equals(call.body.get("protocol"))) throw PortalStandIn.invalid("Protocol \"1\" is required");
        Device device = host(call, "X-Front-Support-Original-Host-Credential");
        if (device.owner != account || device.companyId == null) throw PortalStandIn.notFound("The company registration");
        return map("protocol", "1", "requestId", call.text("requestId"), "actorAccountId", account.id,
                "displayedDeviceId", device.id, "resolvedDeviceId", device.id,
                "authorizationVersion", Long.toString(device.authorizationVersion), "tenantId", device.companyId,
                "tenantType", "ORGANIZATION", "identityPresent", device.identityKeyHash != null,
                "headPresent", device.headRevision != null, "disposition", "ORIGINAL_DEVICE_ID_UNCHANGED",
                "authority", "ORIGINAL_REGISTRATION_LOCATION_METADATA_ONLY");
    }
}
