// Stand-in for the portal's host identity service: a fresh host's owned enrollment into the
// signed-in account's company and its first assignment head, the identity-only upgrade of a host
// enrolled without an identity key, the first company binding of a personal host, the cold checks
// that prove a registered host's scope, the registered host's event listener challenge and end,
// the identity status read, and the retirement of a host's company association. Every proof is
// checked against the host's own identity key (P-256, SHA256withECDSA) over the canonical text the
// host signs; requests carry the account token and, where the host acts, its credential in
// X-Front-Support-Host-Credential.
package com.dratara.stubs.portal;

import com.dratara.p2p.ControllerInstallationProof;
import com.dratara.stubs.portal.Accounts.Account;
import com.dratara.stubs.portal.Companies.Company;
import com.dratara.stubs.portal.Devices.Device;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class Hosts {
    /** One issued challenge: the text the host must sign, the key that must have signed it, and what it commits. */
    private record Challenge(String kind, Device device, Account account, PublicKey key, String canonical,
            Map<String, Object> fields, long expiresAt) {}

    /** A host that asked to enroll, before its enrollment commits. */
    private record Enrollment(String deviceId, Account actor, Company company, String credentialHash, PublicKey key,
            String keyHash, String alias, String appVersion) {}

    private final PortalStandIn portal;
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Enrollment> enrollments = new LinkedHashMap<>();
    /** Listener challenges a registered host has proven, by challenge id, for the event stream it opens. */
    final Map<String, Map<String, Object>> listeners = new HashMap<>();

    Hosts(PortalStandIn portal) {
        this.portal = portal;
        portal.route("POST", "/api/v1/hosts/owned-enrollment/prepare", this::enrollPrepare);
        portal.route("POST", "/api/v1/hosts/owned-enrollment/execute", this::enrollExecute);
        portal.route("POST", "/api/v1/hosts/assignment-operations/prepare", this::assignPrepare);
        portal.route("POST", "/api/v1/hosts/assignment-operations/execute", this::assignExecute);
        portal.route("POST", "/api/v1/hosts/assignment-operations/cold-challenge", this::assignedColdChallenge);
        portal.route("POST", "/api/v1/hosts/assignment-operations/cold-prove", this::assignedColdProve);
        portal.route("POST", "/api/v1/hosts/company-agent61/cold-challenge", this::registeredColdChallenge);
        portal.route("POST", "/api/v1/hosts/company-agent61/cold-prove", this::registeredColdProve);
        portal.route("POST", "/api/v1/hosts/company-agent61/listener-challenge", this::listenerChallenge);
        portal.route("POST", "/api/v1/hosts/company-agent61/listener-end", this::listenerEnd);
        portal.route("POST", "/api/v1/hosts/identity-upgrade/status", this::identityStatus);
        portal.route("POST", "/api/v1/hosts/identity-upgrade/prepare", this::upgradePrepare);
        portal.route("POST", "/api/v1/hosts/identity-upgrade/execute", this::upgradeExecute);
        portal.route("POST", "/api/v1/hosts/first-company-bind61/preview", this::bindPreview);
        portal.route("POST", "/api/v1/hosts/first-company-bind61/prepare", this::bindPrepare);
        portal.route("POST", "/api/v1/hosts/first-company-bind61/execute", this::bindExecute);
        portal.route("POST", "/api/v1/companies/host-retirement61/preview", this::retirementPreview);
        portal.route("POST", "/api/v1/companies/host-retirement61/execute", this::retirementExecute);
    }

    /** SHA-256 over the prefix and each field as "<UTF-8 length>:<value>\n", in upper-case hex. */
    static String digest(String prefix, String... fields) {
        StringBuilder text = new StringBuilder(prefix);
        for (String field : fields) text.append(field.getBytes(StandardCharsets.UTF_8).length).append(':').append(field).append('\n');
        return hex(text.toString());
    }

    static String hex(String text) {
        try {
            return HexFormat.of().withUpperCase().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static PublicKey hostKey(String encoded) {
        try {
            return ControllerInstallationProof.parsePublicKey(encoded);
        } catch (Exception invalid) {
            throw PortalStandIn.invalid("A P-256 host identity key is required");
        }
    }

    private static String keyHash(PublicKey key) {
        try {
            return ControllerInstallationProof.fingerprint(key);
        } catch (Exception invalid) {
            throw PortalStandIn.invalid("A P-256 host identity key is required");
        }
    }

    private static String credential(Call call) {
        String credential = call.header("X-Front-Support-Host-Credential");
        if (!PortalStandIn.canonicalBytes(credential, 32)) throw new Fail(401, "host_credential_required", "The host credential is required");
        return credential;
    }

    /** A registered device whose credential is in the header and whose identity key hash was sent. */
    private Device credentialed(Call call, String deviceId) {
        Device device = portal.devices.device(deviceId);
        if (!PortalStandIn.hash(credential(call)).equals(device.credentialHash)) {
            throw new Fail(401, "invalid_device_token", "The host credential is not recognised");
        }
        return device;
    }

    private Challenge issue(String kind, Device device, Account account, PublicKey key, String canonical,
            Map<String, Object> fields, long expiresAt) {
        Challenge challenge = new Challenge(kind, device, account, key, canonical, fields, expiresAt);
        challenges.put((String) fields.get("challengeId"), challenge);
        return challenge;
    }

    /** Takes the challenge the proof answers; the proof must verify with the challenge's key before it expires. */
    private Challenge prove(String kind, Object challengeId, String deviceId, String proof) {
        Challenge challenge = challenges.get(String.valueOf(challengeId));
        if (challenge == null || !challenge.kind.equals(kind) || !challenge.fields.get("deviceId").equals(deviceId)
                || challenge.expiresAt <= now()) {
            throw new Fail(409, "challenge_unknown", "The challenge is unknown or expired");
        }
        if (!Accounts.verify(challenge.key, challenge.canonical, proof)) {
            throw new Fail(403, "proof_invalid", "The host proof does not verify");
        }
        challenges.remove(String.valueOf(challengeId));
        return challenge;
    }

    private String activeMember(Company company, Account account) {
        String role = portal.companies.role(company, account);
        if (!company.managed || role == null) {
            throw new Fail(403, "approved_company_required", "An approved membership in the company is required");
        }
        return role;
    }

    // ---- owned enrollment of a fresh host (WindowsFreshOwnedHost63) ----

    private Map<String, Object> enrollPrepare(Call call) {
        Account account = portal.accounts.account(call);
        String token = call.bearer();
        String credential = credential(call);
        String deviceId = call.text("deviceId");
        if (!deviceId.matches("[0-9]{9}") || !PortalStandIn.canonicalUuid(call.text("enrollmentId"))) {
            throw PortalStandIn.invalid("A device id and enrollment id are required");
        }
        Company company = portal.companies.company(call.text("companyId"));
        activeMember(company, account);
        Device existing = portal.devices.devices.get(deviceId);
        if (existing != null) throw new Fail(409, "device_assigned", "This device id is already registered");
        PublicKey key = hostKey(call.text("hostIdentityPublicKey"));
        String keyHash = keyHash(key);
        String alias = Devices.alias(call.text("alias"));
        String version = call.text("appVersion");
        String enrollmentId = call.text("enrollmentId");
        String credentialHash = PortalStandIn.hash(credential);
        String accountHash = PortalStandIn.hash(token);
        String requestDigest = digest("FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT-REQUEST/1\n", enrollmentId, deviceId, account.id,
                company.id, company.intentRevision, keyHash, credentialHash, account.email, alias, version);
        long issued = now();
        Map<String, Object> fields = map("protocol", 1L, "purpose", "NEW_ASSIGNED_ENROLLMENT",
                "challengeId", PortalStandIn.uuid(), "nonce", PortalStandIn.token(32), "actorAccountId", account.id,
                "accountSessionHash", accountHash, "mfaRevision", account.mfaRevision, "enrollmentId", enrollmentId,
                "deviceId", deviceId, "companyId", company.id, "companyIntentRevision", company.intentRevision,
                "identityKeyHash", keyHash, "credentialHash", credentialHash, "requestDigest", requestDigest,
                "actorEmail", account.email, "alias", alias, "appVersion", version, "issuedAt", issued,
                "expiresAt", issued + 60_000);
        String canonical = String.join("\n", "FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT/1", "NEW",
                (String) fields.get("challengeId"), (String) fields.get("nonce"), account.id, accountHash,
                Long.toString(account.mfaRevision), enrollmentId, deviceId, company.id, company.intentRevision, keyHash,
                credentialHash, requestDigest, Long.toString(issued), Long.toString(issued + 60_000));
        issue("ENROLL", null, account, key, canonical, fields, issued + 60_000);
        enrollments.put((String) fields.get("challengeId"),
                new Enrollment(deviceId, account, company, credentialHash, key, keyHash, alias, version));
        return fields;
    }

    private Map<String, Object> enrollExecute(Call call) {
        Account account = portal.accounts.account(call);
        String deviceId = call.text("deviceId");
        Challenge challenge = prove("ENROLL", call.body.get("challengeId"), deviceId, call.text("proof"));
        Enrollment enrollment = enrollments.remove((String) challenge.fields.get("challengeId"));
        if (challenge.account != account || enrollment == null) throw PortalStandIn.forbidden("Another account prepared this");
        if (portal.devices.devices.containsKey(deviceId)) throw new Fail(409, "device_assigned", "This device id is already registered");
        Device device = new Device(deviceId);
        device.owner = account;
        device.alias = enrollment.alias();
        device.appVersion = enrollment.appVersion();
        device.identityPublicKey = PortalStandIn.b64(enrollment.key().getEncoded());
        device.identityKeyHash = enrollment.keyHash();
        device.credentialHash = enrollment.credentialHash();
        device.enrolledCompanyId = enrollment.company().id;
        portal.devices.devices.put(deviceId, device);
        portal.devices.adoptCredentialHash(device);
        portal.devices.auditDevice(device, "HOST_ENROLLED", account, null, device.alias);
        PortalStandIn.log("host " + deviceId + " enrolled by " + account.email + " for " + enrollment.company().name);
        Map<String, Object> fields = challenge.fields;
        return map("protocol", 1L, "enrollmentId", fields.get("enrollmentId"), "challengeId", fields.get("challengeId"),
                "deviceId", deviceId, "actorAccountId", account.id, "identityKeyHash", device.identityKeyHash,
                "credentialHash", device.credentialHash, "requestDigest", fields.get("requestDigest"),
                "companyId", fields.get("companyId"), "companyIntentRevision", fields.get("companyIntentRevision"),
                "committedAt", now(), "originalAuthorizationVersion", 1L, "headCreated", false,
                "outcome", "ORIGINAL_ENROLLMENT_COMMITTED", "authority", "ORIGINAL_ENROLLMENT_METADATA_ONLY");
    }

    // ---- the first assignment head of an enrolled host ----

    private Map<String, Object> assignPrepare(Call call) {
        Account account = portal.accounts.account(call);
        Device device = credentialed(call, call.text("deviceId"));
        if (!"INITIALIZE".equals(call.text("kind"))) throw new Fail(409, "operation_unavailable", "Only INITIALIZE is offered");
        if (device.headRevision != null || device.enrolledCompanyId == null || device.owner != account) {
            throw new Fail(409, "head_exists", "The host has no pending assignment");
        }
        Company company = portal.companies.company(device.enrolledCompanyId);
        String operation = call.text("operationId");
        String alias = Devices.alias(call.text("alias"));
        String version = call.text("appVersion");
        String accountHash = PortalStandIn.hash(call.bearer());
        String requestDigest = digest("FRONT-SUPPORT-HOST-ASSIGNMENT/1\n", operation, "INITIALIZE", device.id, account.id,
                "ABSENT", "0", device.identityKeyHash, company.intentRevision, account.email, alias, version,
                device.credentialHash);
        long issued = now();
        Map<String, Object> fields = map("protocol", 1L, "purpose", "EXECUTE", "challengeId", PortalStandIn.uuid(),
                "nonce", PortalStandIn.token(32), "actorAccountId", account.id, "accountSessionHash", accountHash,
                "mfaRevision", account.mfaRevision, "deviceId", device.id, "operationId", operation, "kind", "INITIALIZE",
                "identityKeyHash", device.identityKeyHash, "credentialHash", device.credentialHash,
                "requestDigest", requestDigest, "expectedRevision", "ABSENT", "expectedSequence", "0",
                "companyId", company.id, "companyIntentRevision", company.intentRevision, "actorEmail", account.email,
                "alias", alias, "appVersion", version, "issuedAt", issued, "expiresAt", issued + 60_000);
        String canonical = String.join("\n", "FRONT-SUPPORT-HOST-ASSIGNMENT-OPERATION/1", "EXECUTE",
                (String) fields.get("challengeId"), (String) fields.get("nonce"), account.id, accountHash,
                Long.toString(account.mfaRevision), device.id, operation, device.identityKeyHash, device.credentialHash,
                requestDigest, Long.toString(issued), Long.toString(issued + 60_000));
        issue("ASSIGN", device, account, hostKey(device.identityPublicKey), canonical, fields, issued + 60_000);
        return fields;
    }

    private Map<String, Object> assignExecute(Call call) {
        Account account = portal.accounts.account(call);
        String deviceId = call.text("deviceId");
        Challenge challenge = prove("ASSIGN", call.body.get("challengeId"), deviceId, call.text("proof"));
        Device device = challenge.device;
        if (challenge.account != account || device.headRevision != null) throw new Fail(409, "head_exists", "The assignment changed");
        Map<String, Object> fields = challenge.fields;
        device.companyId = (String) fields.get("companyId");
        device.enrolledCompanyId = null;
        device.alias = (String) fields.get("alias");
        device.appVersion = (String) fields.get("appVersion");
        device.headRevision = PortalStandIn.uuid();
        device.headSequence = 1;
        device.authorizationVersion++;
        portal.devices.auditDevice(device, "HOST_ASSIGNED", account, null, null);
        return map("protocol", 1L, "operationId", fields.get("operationId"), "actorAccountId", account.id,
                "deviceId", device.id, "kind", "INITIALIZE", "identityKeyHash", device.identityKeyHash,
                "requestDigest", fields.get("requestDigest"), "expectedRevision", "ABSENT", "expectedSequence", "0",
                "companyIntentRevision", fields.get("companyIntentRevision"), "resultRevision", device.headRevision,
                "resultSequence", "1", "resultState", "ASSIGNED", "resultOwnerAccountId", device.owner.id,
                "resultTenantId", device.companyId, "resultCredentialHash", device.credentialHash,
                "resultAuthorizationVersion", device.authorizationVersion, "committedAt", now(),
                "currentRevisionMatches", true, "outcome", "ORIGINAL_COMMITTED_CURRENT",
                "authority", "ORIGINAL_OPERATION_METADATA_ONLY");
    }

    /** A host with an identity and a head in a company, asked about by its owner or an active member of that company. */
    private Device registered(Call call, Account account, String deviceId) {
        Device device = credentialed(call, deviceId);
        if (device.identityKeyHash == null || device.headRevision == null || device.companyId == null) {
            throw new Fail(409, "host_not_registered", "The host has no registered company scope");
        }
        Company company = portal.companies.company(device.companyId);
        if (device.owner != account && portal.companies.role(company, account) == null) {
            throw PortalStandIn.forbidden("Company membership required");
        }
        return device;
    }

    // ---- cold check of an assigned head (protocol 1) ----

    private Map<String, Object> assignedColdChallenge(Call call) {
        Account account = portal.accounts.account(call);
        Device device = registered(call, account, call.text("deviceId"));
        Company company = portal.companies.company(device.companyId);
        String accountHash = PortalStandIn.hash(call.bearer());
        long issued = now();
        Map<String, Object> fields = map("protocol", 1L, "purpose", "ASSIGNED_CURRENT", "challengeId", PortalStandIn.uuid(),
                "nonce", PortalStandIn.token(32), "actorAccountId", device.owner.id, "accountSessionHash", accountHash,
                "mfaRevision", account.mfaRevision, "deviceId", device.id, "identityKeyHash", device.identityKeyHash,
                "credentialHash", device.credentialHash, "revision", device.headRevision,
                "sequence", Long.toString(device.headSequence), "authorizationVersion", device.authorizationVersion,
                "companyId", company.id, "companyIntentRevision", company.intentRevision, "actorEmail", account.email,
                "issuedAt", issued, "expiresAt", issued + 60_000);
        String canonical = String.join("\n", "FRONT-SUPPORT-HOST-COLD/1", "ASSIGNED_CURRENT",
                (String) fields.get("challengeId"), (String) fields.get("nonce"), device.owner.id, accountHash,
                Long.toString(account.mfaRevision), device.id, device.identityKeyHash, device.credentialHash,
                device.headRevision, Long.toString(device.headSequence), Long.toString(device.authorizationVersion),
                company.id, company.intentRevision, account.email, Long.toString(issued), Long.toString(issued + 60_000));
        issue("ASSIGNED_COLD", device, account, hostKey(device.identityPublicKey), canonical, fields, issued + 60_000);
        return fields;
    }

    private Map<String, Object> assignedColdProve(Call call) {
        Account account = portal.accounts.account(call);
        registered(call, account, call.text("deviceId"));
        Challenge challenge = prove("ASSIGNED_COLD", call.body.get("challengeId"), call.text("deviceId"), call.text("proof"));
        Map<String, Object> reply = new LinkedHashMap<>(challenge.fields);
        reply.put("observedAt", now());
        reply.put("outcome", "ORIGINAL_ASSIGNED_HEAD_CURRENT");
        reply.put("authority", "ASSIGNED_HEAD_METADATA_ONLY");
        return reply;
    }

    // ---- registered company host, protocol 2 ----

    /** The registered scope tuple as the host protocol 2 reads it. */
    static Map<String, Object> scope(Device device) {
        return map("protocol", 2L, "scope", "REGISTERED_COMPANY_HOST_AGENT_V2", "deviceId", device.id,
                "provenanceOwnerAccountId", device.owner.id, "companyId", device.companyId,
                "identityKeyHash", device.identityKeyHash, "credentialHash", device.credentialHash,
                "headRevision", device.headRevision, "headSequence", Long.toString(device.headSequence),
                "authorizationVersion", device.authorizationVersion);
    }

    /** The host's signing text: the prefix, then each named field on its own line. */
    static String canonical(String prefix, Map<String, Object> fields, String... names) {
        StringBuilder text = new StringBuilder(prefix);
        for (String name : names) {
            Object value = fields.get(name);
            text.append('\n').append(name.equals("supports") ? "browser-webrtc-v1" : String.valueOf(value));
        }
        return text.toString();
    }

    private Map<String, Object> registeredColdChallenge(Call call) {
        Account account = portal.accounts.account(call);
        Device device = registered(call, account, call.text("deviceId"));
        if (call.number("protocol") != 2 || !device.identityKeyHash.equals(call.text("identityKeyHash"))
                || !PortalStandIn.canonicalUuid(call.text("requestId"))) {
            throw PortalStandIn.invalid("Protocol 2 cold fields are required");
        }
        long issued = now();
        Map<String, Object> fields = scope(device);
        fields.put("purpose", "REGISTERED_COMPANY_HOST_COLD");
        fields.put("requestId", call.text("requestId"));
        fields.put("challengeId", PortalStandIn.uuid());
        fields.put("nonce", PortalStandIn.token(32));
        fields.put("accountSessionHash", PortalStandIn.hash(call.bearer()));
        fields.put("mfaRevision", account.mfaRevision);
        fields.put("issuedAt", issued);
        fields.put("expiresAt", issued + 60_000);
        String canonical = canonical("FRONT-SUPPORT-REGISTERED-HOST-COLD/2", fields, "purpose", "scope", "requestId",
                "challengeId", "nonce", "accountSessionHash", "mfaRevision", "deviceId", "provenanceOwnerAccountId",
                "companyId", "identityKeyHash", "credentialHash", "headRevision", "headSequence", "authorizationVersion",
                "issuedAt", "expiresAt");
        issue("REGISTERED_COLD", device, account, hostKey(device.identityPublicKey), canonical, fields, issued + 60_000);
        return fields;
    }

    private Map<String, Object> registeredColdProve(Call call) {
        Account account = portal.accounts.account(call);
        Device device = registered(call, account, call.text("deviceId"));
        Challenge challenge = prove("REGISTERED_COLD", call.body.get("challengeId"), device.id, call.text("proof"));
        if (!challenge.fields.get("requestId").equals(call.body.get("requestId"))) throw PortalStandIn.invalid("Another request");
        Map<String, Object> reply = new LinkedHashMap<>(challenge.fields);
        reply.put("observedAt", now());
        reply.put("outcome", "REGISTERED_COMPANY_HOST_CURRENT");
        reply.put("authority", "REGISTERED_HOST_SCOPE_METADATA_ONLY");
        device.provenColdChallenges.add((String) challenge.fields.get("challengeId"));
        return reply;
    }

    /** A registered host asks, with its credential as bearer, to open its browser listener. */
    private Map<String, Object> listenerChallenge(Call call) {
        Device device = portal.devices.host(call);
        if (!device.id.equals(call.text("deviceId")) || device.headRevision == null || device.companyId == null
                || !device.identityKeyHash.equals(call.text("identityKeyHash")) || call.number("protocol") != 2
                || !device.provenColdChallenges.contains(call.text("coldChallengeId"))
                || !List.of("browser-webrtc-v1").equals(call.body.get("supports"))
                || call.number("eventProtocol") != 1 || call.number("licenseGuardProtocol") != 1
                || !call.text("instanceId").matches("[A-Za-z0-9._-]{8,96}")) {
            throw new Fail(409, "listener_scope_changed", "The registered listener binding does not match");
        }
        long issued = now();
        Map<String, Object> fields = scope(device);
        fields.put("coldChallengeId", call.text("coldChallengeId"));
        fields.put("instanceId", call.text("instanceId"));
        fields.put("supports", List.of("browser-webrtc-v1"));
        fields.put("eventProtocol", 1L);
        fields.put("licenseGuardProtocol", 1L);
        fields.put("purpose", "REGISTERED_COMPANY_HOST_LISTENER");
        fields.put("challengeId", PortalStandIn.uuid());
        fields.put("nonce", PortalStandIn.token(32));
        fields.put("issuedAt", issued);
        fields.put("expiresAt", issued + 20_000);
        String canonical = canonical("FRONT-SUPPORT-REGISTERED-HOST-LISTENER/2", fields, "purpose", "scope", "challengeId",
                "nonce", "coldChallengeId", "deviceId", "provenanceOwnerAccountId", "companyId", "identityKeyHash",
                "credentialHash", "headRevision", "headSequence", "authorizationVersion", "instanceId", "supports",
                "eventProtocol", "licenseGuardProtocol", "issuedAt", "expiresAt");
        issue("LISTENER", device, null, hostKey(device.identityPublicKey), canonical, fields, issued + 20_000);
        return fields;
    }

    /**
     * Checks the body a registered host opens its event stream with (protocol 2, the listener
     * challenge and its proof); the challenge is used up. Returns the listener fields.
     */
    Map<String, Object> attachListener(Device device, Call call) {
        Challenge challenge = prove("LISTENER", call.body.get("challengeId"), device.id, call.text("proof"));
        if (challenge.device != device || !challenge.fields.get("coldChallengeId").equals(call.body.get("coldChallengeId"))
                || !challenge.fields.get("instanceId").equals(call.body.get("instanceId"))) {
            throw PortalStandIn.forbidden("The listener proof belongs to another binding");
        }
        listeners.put((String) challenge.fields.get("challengeId"), challenge.fields);
        return challenge.fields;
    }

    private Map<String, Object> listenerEnd(Call call) {
        Device device = portal.devices.host(call);
        Map<String, Object> listener = listeners.get(call.text("listenerChallengeId"));
        if (listener == null || !device.id.equals(listener.get("deviceId")) || call.number("protocol") != 2) {
            throw PortalStandIn.notFound("The listener");
        }
        Map<String, Object> fields = new LinkedHashMap<>(call.body);
        fields.put("proof", "");
        String canonical = canonical("FRONT-SUPPORT-REGISTERED-HOST-LISTENER-END/2", fields, "purpose", "scope",
                "listenerChallengeId", "generation", "endId", "deviceId", "provenanceOwnerAccountId", "companyId",
                "identityKeyHash", "credentialHash", "headRevision", "headSequence", "authorizationVersion", "instanceId",
                "supports", "eventProtocol", "licenseGuardProtocol", "issuedAt", "expiresAt");
        long expires = call.number("expiresAt");
        if (!"REGISTERED_COMPANY_HOST_LISTENER_END".equals(call.body.get("purpose")) || expires <= now()
                || !scope(device).entrySet().stream().allMatch(e -> e.getValue().equals(call.body.get(e.getKey())))
                || !Accounts.verify(hostKey(device.identityPublicKey), canonical, call.text("proof"))) {
            throw PortalStandIn.forbidden("The listener end proof does not verify");
        }
        listeners.remove(call.text("listenerChallengeId"));
        portal.signaling.endListener(device, call.number("generation"));
        return map("protocol", 2L, "purpose", call.body.get("purpose"), "endId", call.text("endId"),
                "listenerChallengeId", call.text("listenerChallengeId"), "generation", call.number("generation"),
                "deviceId", device.id, "instanceId", call.text("instanceId"), "observedAt", now(),
                "outcome", "ORIGINAL_REGISTERED_LISTENER_END_INITIATED");
    }

    // ---- identity status and the identity-only upgrade of a host enrolled without one ----

    /** ABSENT while the host is not yet in the company, else the company's intent revision. */
    private static String upgradeRevision(Device device, Company company) {
        return company.id.equals(device.companyId) ? company.intentRevision : "ABSENT";
    }

    private Map<String, Object> identityStatus(Call call) {
        Account account = portal.accounts.account(call);
        Device device = credentialed(call, call.text("deviceId"));
        Company company = portal.companies.company(call.text("companyId"));
        activeMember(company, account);
        String keyHash = call.text("identityKeyHash");
        String status;
        Object revision;
        if (company.id.equals(device.companyId) && keyHash.equals(device.identityKeyHash) && device.headRevision != null) {
            status = "CURRENT_MATCH";
            revision = company.intentRevision;
        } else if (device.identityKeyHash == null && device.owner == account
                && (device.companyId == null || device.companyId.equals(company.id))) {
            status = "NEEDS_EXPLICIT_UPGRADE";
            revision = upgradeRevision(device, company);
        } else {
            status = "RECOVERY_REQUIRED";
            revision = null;
        }
        return map("protocol", 1L, "requestId", call.text("requestId"), "deviceId", device.id, "actorAccountId", account.id,
                "companyId", company.id, "companyIntentRevision", revision, "identityKeyHash", keyHash,
                "credentialHash", device.credentialHash, "authorizationVersion", device.authorizationVersion,
                "status", status, "authority", "MIGRATION_STATUS_METADATA_ONLY");
    }

    private Map<String, Object> upgradePrepare(Call call) {
        Account account = portal.accounts.account(call);
        Device device = credentialed(call, call.text("deviceId"));
        Company company = portal.companies.company(call.text("companyId"));
        activeMember(company, account);
        if (device.identityKeyHash != null || device.owner != account
                || device.companyId != null && !device.companyId.equals(company.id)
                || call.number("expectedAuthorizationVersion") != device.authorizationVersion
                || !upgradeRevision(device, company).equals(call.body.get("expectedCompanyIntentRevision"))) {
            throw new Fail(409, "upgrade_not_needed", "The host no longer needs this upgrade");
        }
        PublicKey key = hostKey(call.text("hostIdentityPublicKey"));
        String keyHash = keyHash(key);
        String upgradeId = call.text("upgradeId");
        String accountHash = PortalStandIn.hash(call.bearer());
        String version = Long.toString(device.authorizationVersion);
        String requestDigest = digest("FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE-REQUEST/1\n", upgradeId, device.id, account.id,
                company.id, company.intentRevision, keyHash, device.credentialHash, account.email, version);
        long issued = now();
        Map<String, Object> fields = map("protocol", 1L, "purpose", "EXPLICIT_EXISTING_OWNED", "challengeId", PortalStandIn.uuid(),
                "nonce", PortalStandIn.token(32), "actorAccountId", account.id, "accountSessionHash", accountHash,
                "mfaRevision", account.mfaRevision, "upgradeId", upgradeId, "deviceId", device.id, "companyId", company.id,
                "companyIntentRevision", company.intentRevision, "identityKeyHash", keyHash,
                "credentialHash", device.credentialHash, "authorizationVersion", device.authorizationVersion,
                "requestDigest", requestDigest, "actorEmail", account.email, "issuedAt", issued, "expiresAt", issued + 60_000);
        String canonical = String.join("\n", "FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE/1", "EXPLICIT_EXISTING_OWNED",
                (String) fields.get("challengeId"), (String) fields.get("nonce"), account.id, accountHash,
                Long.toString(account.mfaRevision), upgradeId, device.id, company.id, company.intentRevision, keyHash,
                device.credentialHash, version, requestDigest, Long.toString(issued), Long.toString(issued + 60_000));
        issue("UPGRADE", device, account, key, canonical, fields, issued + 60_000);
        return fields;
    }

    /** Binds the identity key; the first assignment head (INITIALIZE) then puts the host in the company. */
    private Map<String, Object> upgradeExecute(Call call) {
        Account account = portal.accounts.account(call);
        String deviceId = call.text("deviceId");
        Challenge challenge = prove("UPGRADE", call.body.get("challengeId"), deviceId, call.text("proof"));
        Device device = challenge.device;
        Map<String, Object> fields = challenge.fields;
        if (challenge.account != account || device.identityKeyHash != null) throw new Fail(409, "upgrade_not_needed", "Already upgraded");
        device.identityPublicKey = PortalStandIn.b64(challenge.key.getEncoded());
        device.identityKeyHash = (String) fields.get("identityKeyHash");
        device.enrolledCompanyId = (String) fields.get("companyId");
        portal.devices.auditDevice(device, "HOST_IDENTITY_BOUND", account, null, null);
        return map("protocol", 1L, "upgradeId", fields.get("upgradeId"), "challengeId", fields.get("challengeId"),
                "deviceId", device.id, "actorAccountId", account.id, "identityKeyHash", device.identityKeyHash,
                "credentialHash", device.credentialHash, "authorizationVersion", device.authorizationVersion,
                "companyId", fields.get("companyId"), "companyIntentRevision", fields.get("companyIntentRevision"),
                "requestDigest", fields.get("requestDigest"), "committedAt", now(), "headCreated", false,
                "historicalKeyContinuityVerified", false, "outcome", "ORIGINAL_IDENTITY_UPGRADE_COMMITTED",
                "authority", "CURRENT_EXPLICIT_IDENTITY_BINDING_METADATA_ONLY");
    }

    // ---- first company binding of a personal host (protocol "2") ----

    /** The account's current choice of primary company and that company's intent revision. */
    private Object[] selection(Account account) {
        if (account.primaryCompanyId.isEmpty() || !portal.companies.companies.containsKey(account.primaryCompanyId)) {
            return new Object[] {null, "ABSENT"};
        }
        return new Object[] {account.primaryCompanyId, portal.companies.companies.get(account.primaryCompanyId).intentRevision};
    }

    private Device personal(Call call, Account account) {
        Device device = credentialed(call, call.text("deviceId"));
        if (device.owner != account || device.companyId != null || device.headRevision != null) {
            throw new Fail(409, "device_assigned", "Only a personal host of this account can be bound");
        }
        if (!"2".equals(call.body.get("protocol"))) throw PortalStandIn.invalid("Protocol \"2\" is required");
        return device;
    }

    private Map<String, Object> bindPreview(Call call) {
        Account account = portal.accounts.account(call);
        Device device = personal(call, account);
        Company company = portal.companies.company(call.text("destinationCompanyId"));
        activeMember(company, account);
        Object[] selection = selection(account);
        return map("protocol", "2", "requestId", call.text("requestId"), "deviceId", device.id, "actorAccountId", account.id,
                "sourceTenantId", account.id, "destinationCompanyId", company.id,
                "authorizationVersion", Long.toString(device.authorizationVersion),
                "selectionIntentCompanyId", selection[0], "selectionIntentRevision", selection[1],
                "identityKeyHash", keyHash(hostKey(call.text("hostIdentityPublicKey"))), "credentialHash", device.credentialHash,
                "previousHostPublicKeyHash", device.identityKeyHash == null ? "ABSENT" : device.identityKeyHash,
                "disposition", "CONFIRM_FIRST_COMPANY_BIND", "authority", "READ_ONLY_FIRST_COMPANY_BIND_PREVIEW");
    }

    private Map<String, Object> bindPrepare(Call call) {
        Account account = portal.accounts.account(call);
        Device device = personal(call, account);
        Company company = portal.companies.company(call.text("destinationCompanyId"));
        activeMember(company, account);
        Object[] selection = selection(account);
        if (!call.flag("acknowledgeFirstCompanyBinding")
                || !Long.toString(device.authorizationVersion).equals(call.body.get("expectedAuthorizationVersion"))
                || !java.util.Objects.equals(selection[0], call.body.get("expectedSelectionIntentCompanyId"))
                || !selection[1].equals(call.body.get("expectedSelectionIntentRevision"))) {
            throw new Fail(409, "binding_changed", "The host or the company choice changed since the preview");
        }
        PublicKey key = hostKey(call.text("hostIdentityPublicKey"));
        String keyHash = keyHash(key);
        String accountHash = PortalStandIn.hash(call.bearer());
        String previous = device.identityKeyHash == null ? "ABSENT" : device.identityKeyHash;
        String version = Long.toString(device.authorizationVersion);
        String requestDigest = hex(String.join("\n", "FRONT-SUPPORT-FIRST-COMPANY-BIND-REQUEST/2", account.id, accountHash,
                Long.toString(account.mfaRevision), call.text("bindingId"), device.id, company.id, version,
                selection[0] == null ? "ABSENT" : (String) selection[0], (String) selection[1], keyHash,
                device.credentialHash, previous));
        long issued = now();
        Map<String, Object> fields = map("protocol", "2", "purpose", "EXPLICIT_FIRST_COMPANY_BIND",
                "bindingId", call.text("bindingId"), "challengeId", PortalStandIn.uuid(), "deviceId", device.id,
                "actorAccountId", account.id, "accountSessionHash", accountHash,
                "mfaRevision", Long.toString(account.mfaRevision), "sourceTenantId", account.id,
                "destinationCompanyId", company.id, "companyIntentRevision", company.intentRevision,
                "identityKeyHash", keyHash, "credentialHash", device.credentialHash,
                "expectedAuthorizationVersion", version, "previousHostPublicKeyHash", previous,
                "requestDigest", requestDigest, "nonce", PortalStandIn.token(32), "issuedAt", issued,
                "expiresAt", issued + 60_000, "historicalContinuityVerified", false);
        String canonical = canonical("FRONT-SUPPORT-FIRST-COMPANY-HOST-BIND/2\nFIRST_BIND", fields, "bindingId",
                "challengeId", "actorAccountId", "accountSessionHash", "mfaRevision", "deviceId", "sourceTenantId",
                "destinationCompanyId", "companyIntentRevision", "identityKeyHash", "credentialHash",
                "expectedAuthorizationVersion", "previousHostPublicKeyHash", "requestDigest", "nonce", "issuedAt", "expiresAt");
        issue("BIND", device, account, key, canonical, fields, issued + 60_000);
        return fields;
    }

    private Map<String, Object> bindExecute(Call call) {
        Account account = portal.accounts.account(call);
        Device device = personal(call, account);
        Challenge challenge = prove("BIND", call.body.get("challengeId"), device.id, call.text("proof"));
        Map<String, Object> fields = challenge.fields;
        if (challenge.account != account || challenge.device != device || !fields.get("bindingId").equals(call.body.get("bindingId"))
                || !Long.toString(device.authorizationVersion).equals(fields.get("expectedAuthorizationVersion"))) {
            throw new Fail(409, "binding_changed", "The host changed since the preparation");
        }
        String previousVersion = Long.toString(device.authorizationVersion);
        device.identityPublicKey = PortalStandIn.b64(challenge.key.getEncoded());
        device.identityKeyHash = (String) fields.get("identityKeyHash");
        device.companyId = (String) fields.get("destinationCompanyId");
        device.headRevision = PortalStandIn.uuid();
        device.headSequence = 1;
        device.authorizationVersion++;
        portal.devices.auditDevice(device, "HOST_BOUND_TO_COMPANY", account, null, null);
        return map("protocol", "2", "bindingId", fields.get("bindingId"), "challengeId", fields.get("challengeId"),
                "deviceId", device.id, "actorAccountId", account.id, "provenanceOwnerAccountId", device.owner.id,
                "sourceTenantId", account.id, "destinationCompanyId", device.companyId,
                "identityKeyHash", device.identityKeyHash, "credentialHash", device.credentialHash,
                "previousAuthorizationVersion", previousVersion,
                "authorizationVersion", Long.toString(device.authorizationVersion), "headRevision", device.headRevision,
                "headSequence", "1", "committedAt", now(), "identityCreated", true, "headCreated", true,
                "historicalContinuityVerified", false, "physicalPeerStopProven", false,
                "outcome", "ORIGINAL_FIRST_COMPANY_BIND_COMMITTED", "authority", "EXPLICIT_FIRST_COMPANY_BIND_METADATA_ONLY");
    }

    // ---- retirement of a host's company association by a company manager ----

    private Device retirable(Call call, Account account) {
        if (!"2".equals(call.body.get("protocol"))) throw PortalStandIn.invalid("Protocol \"2\" is required");
        Company company = portal.companies.company(call.text("companyId"));
        String role = portal.companies.role(company, account);
        if (!Set.of("OWNER", "ADMIN").contains(String.valueOf(role))) throw PortalStandIn.forbidden("Company managers only");
        Device device = portal.devices.device(call.text("deviceId"));
        if (!company.id.equals(device.companyId) && !company.id.equals(device.retiredFromCompanyId)) {
            throw PortalStandIn.notFound("The company host");
        }
        return device;
    }

    private Map<String, Object> retirementFields(Device device, Account account, String companyId) {
        boolean registered = device.headRevision != null;
        return map("deviceId", device.id, "actorAccountId", account.id, "companyId", companyId,
                "provenanceOwnerAccountId", device.owner.id, "authorizationVersion", Long.toString(device.authorizationVersion),
                "headRevision", registered ? device.headRevision : "ABSENT",
                "headSequence", Long.toString(registered ? device.headSequence : 0), "identityKeyHash", device.identityKeyHash);
    }

    private Map<String, Object> retirementPreview(Call call) {
        Account account = portal.accounts.account(call);
        Device device = retirable(call, account);
        Map<String, Object> reply = map("protocol", "2", "requestId", call.text("requestId"));
        reply.putAll(retirementFields(device, account, call.text("companyId")));
        reply.put("bindingKind", device.headRevision != null && device.identityKeyHash != null ? "REGISTERED" : "LEGACY_NO_HEAD");
        reply.put("disposition", call.text("companyId").equals(device.companyId) ? "CONFIRM_RETIRE_ASSOCIATION" : "ALREADY_RETIRED");
        reply.put("authority", "READ_ONLY_COMPANY_RETIREMENT_PREVIEW");
        return reply;
    }

    private Map<String, Object> retirementExecute(Call call) throws Exception {
        Account account = portal.accounts.account(call);
        Device device = retirable(call, account);
        Map<String, Object> before = retirementFields(device, account, call.text("companyId"));
        if (!call.text("companyId").equals(device.companyId) || !call.flag("acknowledgeRetireAssociation")
                || !before.get("provenanceOwnerAccountId").equals(call.body.get("expectedProvenanceOwnerAccountId"))
                || !before.get("headRevision").equals(call.body.get("expectedHeadRevision"))
                || !before.get("headSequence").equals(call.body.get("expectedHeadSequence"))
                || !before.get("authorizationVersion").equals(call.body.get("expectedAuthorizationVersion"))
                || !java.util.Objects.equals(before.get("identityKeyHash"), call.body.get("expectedIdentityKeyHash"))) {
            throw new Fail(409, "retirement_changed", "The host changed since the preview");
        }
        if (!portal.accounts.passwordMatches(account, call.text("managerPassword"))) {
            throw new Fail(401, "invalid_credentials", "The password is incorrect");
        }
        boolean registered = device.headRevision != null;
        device.retiredFromCompanyId = device.companyId;
        device.companyId = null;
        device.folderId = null;
        device.authorizationVersion++;
        if (registered) {
            device.headRevision = PortalStandIn.uuid();
            device.headSequence++;
        }
        portal.devices.auditDevice(device, "HOST_RETIRED_FROM_COMPANY", account, null, before.get("companyId").toString());
        return map("protocol", "2", "operationId", call.text("operationId"), "deviceId", device.id,
                "actorAccountId", account.id, "companyId", before.get("companyId"),
                "provenanceOwnerAccountId", device.owner.id, "identityKeyHash", device.identityKeyHash,
                "previousRevision", before.get("headRevision"), "previousSequence", before.get("headSequence"),
                "resultRevision", registered ? device.headRevision : "ABSENT",
                "resultSequence", Long.toString(registered ? device.headSequence : 0),
                "authorizationVersion", Long.toString(device.authorizationVersion), "headCreated", false,
                "physicalPeerStopProven", false, "outcome", "COMPANY_ASSOCIATION_RETIRED",
                "authority", "COMPANY_ASSOCIATION_RETIREMENT_METADATA_ONLY");
    }
}
