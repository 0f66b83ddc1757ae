// Stand-in for the portal's sign-in service: accounts (register, login with a TOTP second factor
// when the account has turned it on, refresh, profile, logout, reauthentication), account recovery
// and MFA recovery codes (written to the stand-in's log instead of being mailed), super
// administrators (the first account registered is one), the client service status, and controller
// installation registration and challenges (signatures checked with the installation's own key).
package com.dratara.stubs.portal;

import com.dratara.p2p.ControllerInstallationProof;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class Accounts {
    static final class Account {
        final String id = PortalStandIn.uuid();
        final String workspaceId = PortalStandIn.uuid();
        final String email;
        String displayName;
        byte[] salt;
        byte[] passwordHash;
        boolean verified;
        boolean superAdmin;
        String mfaSecret;
        boolean mfaEnabled;
        final List<String> mfaRecovery = new ArrayList<>();
        long mfaRevision;
        String verifyCode;
        String resetCode;
        String primaryCompanyId = "";

        Account(String email) {
            this.email = email;
        }

        Map<String, Object> json() {
            return map("accountId", id, "email", email, "displayName", displayName);
        }
    }

    static final class Session {
        final String token;
        final Account account;
        long authenticatedAt;

        Session(String token, Account account) {
            this.token = token;
            this.account = account;
        }
    }

    private record Installation(String id, Account account, PublicKey key, String keyHash) {}

    private record Challenge(String id, String purpose, String nonce, Account account, PublicKey key,
            String keyHash, Map<String, Object> reply, long expiresAt) {}

    private final PortalStandIn portal;
    private final Map<String, Account> byEmail = new LinkedHashMap<>();
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Installation> installations = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();

    Accounts(PortalStandIn portal) {
        this.portal = portal;
        portal.route("POST", "/api/v1/accounts/register", this::register);
        portal.route("POST", "/api/v1/accounts/login", this::login);
        portal.route("POST", "/api/v1/accounts/refresh", this::refresh);
        portal.route("GET", "/api/v1/accounts/mfa", this::mfaStatus);
        portal.route("POST", "/api/v1/accounts/mfa", this::mfaChange);
        portal.route("POST", "/api/v1/accounts/profile", this::profile);
        portal.route("POST", "/api/v1/accounts/logout", this::logout);
        portal.route("POST", "/api/v1/accounts/reauthenticate", this::reauthenticate);
        portal.route("POST", "/api/v1/accounts/recovery", this::recovery);
        portal.route("GET", "/api/v1/accounts/security", this::security);
        portal.route("GET", "/api/v1/admin/super-admins", this::superAdmins);
        portal.route("POST", "/api/v1/admin/super-admins", this::changeSuperAdmin);
        portal.route("GET", "/api/v1/client-status", this::clientStatus);
        portal.route("POST", "/api/v1/controller-installations/challenges", this::installationChallenge);
        portal.route("POST", "/api/v1/controller-installations/register", this::registerInstallation);
    }

    /** The signed-in account of an account bearer token; 401 otherwise. */
    Session session(Call call) {
        String token = call.bearer();
        Session session = token == null ? null : sessions.get(token);
        if (session == null) throw PortalStandIn.unauthorized();
        return session;
    }

    Account account(Call call) {
        return session(call).account;
    }

    /** The account behind a bearer token, or null. */
    Account accountOrNull(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session == null ? null : session.account;
    }

    Account byEmail(String email) {
        return email == null ? null : byEmail.get(email.strip().toLowerCase(Locale.ROOT));
    }

    Account byId(String id) {
        return byId.get(id);
    }

    Iterable<Account> all() {
        return byEmail.values();
    }

    private Map<String, Object> register(Call call) throws Exception {
        String email = call.text("email").strip().toLowerCase(Locale.ROOT);
        if (email.length() < 3 || email.length() > 254 || email.indexOf('@') < 1 || email.chars().anyMatch(c -> c <= ' ')) {
            throw new Fail(400, "invalid_email", "A valid email address is required");
        }
        String password = call.text("password");
        requirePolicy(password);
        if (byEmail.containsKey(email)) throw new Fail(409, "account_exists", "An account with this email already exists");
        Account account = new Account(email);
        String name = call.optText("displayName").strip();
        account.displayName = name.isEmpty() || name.length() > 80 ? email.split("@")[0] : name;
        setPassword(account, password);
        account.superAdmin = byEmail.isEmpty();
        account.verifyCode = code();
        byEmail.put(email, account);
        byId.put(account.id, account);
        PortalStandIn.log("registered " + email + (account.superAdmin ? " (super administrator)" : "")
                + "; email verification code " + account.verifyCode);
        Map<String, Object> reply = signIn(account);
        reply.put("confirmationQueued", true);
        return reply;
    }

    private Map<String, Object> login(Call call) throws Exception {
        Account account = byEmail(call.text("email"));
        if (account == null || !passwordMatches(account, call.text("password"))) {
            throw new Fail(401, "invalid_credentials", "The email or password is incorrect");
        }
        if (account.mfaEnabled) {
            String code = call.optText("mfaCode");
            if (code.isBlank()) throw new Fail(401, "mfa_required", "Enter the code from your authenticator app");
            if (!secondFactor(account, code)) throw new Fail(401, "invalid_mfa_code", "The verification code is incorrect");
        }
        return signIn(account);
    }

    private Map<String, Object> signIn(Account account) {
        Session session = new Session(PortalStandIn.token(32), account);
        session.authenticatedAt = now();
        sessions.put(session.token, session);
        return map("token", session.token, "account", account.json());
    }

    private Map<String, Object> refresh(Call call) {
        Session old = session(call);
        sessions.remove(old.token);
        Session fresh = new Session(PortalStandIn.token(32), old.account);
        fresh.authenticatedAt = old.authenticatedAt;
        sessions.put(fresh.token, fresh);
        return map("token", fresh.token, "account", old.account.json());
    }

    private Map<String, Object> mfaStatus(Call call) {
        Session session = session(call);
        Account account = session.account;
        return map("configured", account.mfaSecret != null, "enabled", account.mfaEnabled,
                "pending", account.mfaSecret != null && !account.mfaEnabled,
                "recoveryRemaining", (long) account.mfaRecovery.size(),
                "recentlyAuthenticated", now() - session.authenticatedAt < 300_000);
    }

    /**
     * Not called by the program; lets a person or a test turn the second factor on:
     * {action:"setup"} gives a TOTP secret, {action:"enable", code} confirms it and writes eight
     * recovery codes to the log, {action:"disable", password} turns it off.
     */
    private Map<String, Object> mfaChange(Call call) throws Exception {
        Account account = account(call);
        switch (call.text("action")) {
            case "setup" -> {
                if (account.mfaEnabled) throw new Fail(409, "mfa_enabled", "The second factor is already on");
                byte[] secret = new byte[20];
                PortalStandIn.RANDOM.nextBytes(secret);
                account.mfaSecret = base32(secret);
                return map("secret", account.mfaSecret, "otpauthUri", "otpauth://totp/DrataRa:" + account.email
                        + "?secret=" + account.mfaSecret + "&issuer=DrataRa");
            }
            case "enable" -> {
                if (account.mfaSecret == null || account.mfaEnabled || !totp(account.mfaSecret, call.text("code"))) {
                    throw new Fail(400, "invalid_mfa_code", "The verification code is incorrect");
                }
                account.mfaEnabled = true;
                account.mfaRevision++;
                account.mfaRecovery.clear();
                for (int i = 0; i < 8; i++) account.mfaRecovery.add(code() + code());
                PortalStandIn.log("MFA on for " + account.email + "; recovery codes " + account.mfaRecovery);
                return map("enabled", true, "recoveryRemaining", 8L);
            }
            case "disable" -> {
                if (!passwordMatches(account, call.text("password"))) {
                    throw new Fail(401, "invalid_credentials", "The password is incorrect");
                }
                account.mfaSecret = null;
                account.mfaEnabled = false;
                account.mfaRecovery.clear();
                account.mfaRevision++;
                return map("enabled", false);
            }
            default -> throw PortalStandIn.invalid("Unknown MFA action");
        }
    }

    private Map<String, Object> profile(Call call) {
        Account account = account(call);
        String name = call.text("displayName").strip();
        if (name.length() > 80 || name.chars().anyMatch(Character::isISOControl)) {
            throw PortalStandIn.invalid("The display name must be 1 to 80 characters");
        }
        account.displayName = name;
        return map("account", account.json());
    }

    private Map<String, Object> logout(Call call) {
        sessions.remove(session(call).token);
        return map("loggedOut", true);
    }

    private Map<String, Object> reauthenticate(Call call) throws Exception {
        Session session = session(call);
        if (!passwordMatches(session.account, call.text("password"))) {
            throw new Fail(401, "invalid_credentials", "The password is incorrect");
        }
        if (!session.account.mfaEnabled) throw new Fail(403, "mfa_not_enabled", "Turn on the second factor first");
        if (!secondFactor(session.account, call.text("mfaCode"))) {
            throw new Fail(401, "invalid_mfa_code", "The verification code is incorrect");
        }
        session.authenticatedAt = now();
        return map("recentlyAuthenticated", true, "authenticatedAt", session.authenticatedAt);
    }

    /** Requests never tell whether an address has an account; codes go to the log. */
    private Map<String, Object> recovery(Call call) throws Exception {
        String action = call.text("action");
        Account account = byEmail(call.optText("email"));
        switch (action) {
            case "request-reset" -> {
                if (account != null) {
                    account.resetCode = code();
                    PortalStandIn.log("password reset code for " + account.email + ": " + account.resetCode);
                }
            }
            case "request-verification" -> {
                if (account != null && !account.verified) {
                    account.verifyCode = code();
                    PortalStandIn.log("email verification code for " + account.email + ": " + account.verifyCode);
                }
            }
            case "reset" -> {
                if (account == null || account.resetCode == null || !account.resetCode.equals(call.optText("code").strip())) {
                    throw new Fail(400, "invalid_account_code", "The code is incorrect or expired");
                }
                requirePolicy(call.optText("password"));
                setPassword(account, call.optText("password"));
                account.resetCode = null;
                sessions.values().removeIf(session -> session.account == account);
            }
            case "verify" -> {
                if (account == null || account.verifyCode == null || !account.verifyCode.equals(call.optText("code").strip())) {
                    throw new Fail(400, "invalid_account_code", "The code is incorrect or expired");
                }
                account.verified = true;
                account.verifyCode = null;
            }
            default -> throw PortalStandIn.invalid("Unknown recovery action");
        }
        return map("accepted", true);
    }

    private Map<String, Object> security(Call call) {
        Account account = account(call);
        return map("email", account.email, "emailVerified", account.verified, "mfaEnabled", account.mfaEnabled,
                "superAdmin", account.superAdmin);
    }

    private Map<String, Object> superAdmins(Call call) {
        requireSuperAdmin(account(call));
        List<Object> admins = new ArrayList<>();
        for (Account account : byEmail.values()) {
            if (account.superAdmin) admins.add(map("email", account.email, "displayName", account.displayName));
        }
        return map("admins", admins);
    }

    private Map<String, Object> changeSuperAdmin(Call call) throws Exception {
        Account actor = account(call);
        requireSuperAdmin(actor);
        if (!passwordMatches(actor, call.text("password"))) throw new Fail(401, "invalid_credentials", "The password is incorrect");
        Account target = byEmail(call.text("email"));
        if (target == null) throw PortalStandIn.notFound("The account");
        switch (call.text("action")) {
            case "add" -> target.superAdmin = true;
            case "remove" -> {
                if (byEmail.values().stream().filter(a -> a.superAdmin).count() == 1 && target.superAdmin) {
                    throw new Fail(409, "last_super_admin", "The last super administrator cannot be removed");
                }
                target.superAdmin = false;
            }
            default -> throw PortalStandIn.invalid("Unknown administrator action");
        }
        return map("updated", true);
    }

    private static void requireSuperAdmin(Account account) {
        if (!account.superAdmin) throw PortalStandIn.forbidden("Super administrator required");
    }

    /** Nothing newer is offered and nothing is under maintenance. */
    private Map<String, Object> clientStatus(Call call) {
        String platform = call.queryText("platform");
        long build;
        try {
            build = Long.parseLong(call.queryText("build"));
        } catch (NumberFormatException invalid) {
            throw PortalStandIn.invalid("A client build is required");
        }
        if (!Set.of("WINDOWS", "ANDROID").contains(platform) || build < 0 || build > Integer.MAX_VALUE) {
            throw PortalStandIn.invalid("Unknown platform or build");
        }
        return map("schemaVersion", 1L, "platform", platform, "clientBuild", build, "maintenance", false,
                "maintenanceRevision", "", "retryAfterSeconds", 300L, "minimumBuild", 0L, "latestBuild", 0L,
                "updateRequired", false, "updateAvailable", false, "updateUrl", null);
    }

    private Map<String, Object> installationChallenge(Call call) throws Exception {
        Account account = account(call);
        long expiresAt = now() + 60_000;
        String id = PortalStandIn.uuid();
        String nonce = PortalStandIn.token(32);
        Map<String, Object> reply = map("protocol", 1L, "challengeId", id, "nonce", nonce, "accountId", account.id);
        if ("REGISTER".equals(call.text("purpose"))) {
            PublicKey key;
            try {
                key = ControllerInstallationProof.parsePublicKey(call.text("publicKey"));
            } catch (Exception invalid) {
                throw PortalStandIn.invalid("A P-256 installation key is required");
            }
            String keyHash = ControllerInstallationProof.fingerprint(key);
            reply.put("purpose", "REGISTER");
            reply.put("installationKeyHash", keyHash);
            reply.put("expiresAt", expiresAt);
            challenges.put(id, new Challenge(id, "REGISTER", nonce, account, key, keyHash, reply, expiresAt));
            return reply;
        }
        if (!"CAPABILITY".equals(call.text("purpose"))) throw PortalStandIn.invalid("Unknown challenge purpose");
        Installation installation = installations.get(call.text("installationId"));
        if (installation == null || installation.account != account) {
            throw new Fail(403, "installation_unknown", "The installation is not registered to this account");
        }
        String deviceId = call.text("deviceId");
        Devices.Device device = portal.devices.visible(account, deviceId);
        reply.put("purpose", "CAPABILITY");
        reply.put("installationKeyHash", installation.keyHash);
        reply.put("installationId", installation.id);
        reply.put("deviceId", deviceId);
        reply.put("controllerKeyHash", call.text("controllerKeyHash"));
        reply.put("hostNonce", call.text("hostNonce"));
        reply.put("sessionTransport", call.text("sessionTransport"));
        List<String> permissions = new ArrayList<>();
        for (Object value : call.list("requestedPermissions")) permissions.add(String.valueOf(value));
        permissions.sort(String::compareTo);
        reply.put("requestedPermissions", permissions);
        reply.put("workspaceId", device.companyId != null ? device.companyId : account.workspaceId);
        reply.put("expiresAt", expiresAt);
        if (call.body.containsKey("reuseAuthorizationId")) {
            reply.put("reuseAuthorizationId", call.body.get("reuseAuthorizationId"));
            reply.put("reuseMode", call.body.get("reuseMode"));
        }
        challenges.put(id, new Challenge(id, "CAPABILITY", nonce, account, installation.key, installation.keyHash,
                reply, expiresAt));
        return reply;
    }

    private Map<String, Object> registerInstallation(Call call) throws Exception {
        Account account = account(call);
        Challenge challenge = challenges.remove(call.text("challengeId"));
        if (challenge == null || challenge.account != account || !challenge.purpose.equals("REGISTER")
                || challenge.expiresAt <= now()) {
            throw new Fail(403, "challenge_invalid", "The installation challenge is unknown or expired");
        }
        String text = ControllerInstallationProof.registration(challenge.id, challenge.nonce, account.id,
                challenge.keyHash, challenge.expiresAt);
        if (!verify(challenge.key, text, call.text("signature"))) {
            throw new Fail(403, "signature_invalid", "The installation signature does not verify");
        }
        Installation installation = installations.values().stream()
                .filter(known -> known.account == account && known.keyHash.equals(challenge.keyHash)).findFirst()
                .orElseGet(() -> new Installation(PortalStandIn.uuid(), account, challenge.key, challenge.keyHash));
        installations.put(installation.id, installation);
        return map("id", installation.id, "accountId", account.id, "keyHash", installation.keyHash);
    }

    /**
     * Checks the installation fields a capability request carries against a CAPABILITY challenge
     * issued to the same account for the same binding; the challenge is used up.
     */
    void requireInstallationProof(Account account, Call call, String deviceId, List<String> permissions,
            String controllerKeyHash, String hostNonce, String transport) throws Exception {
        Challenge challenge = challenges.remove(call.optText("installationChallengeId"));
        Installation installation = installations.get(call.optText("installationId"));
        if (challenge == null || installation == null || challenge.account != account || installation.account != account
                || !challenge.purpose.equals("CAPABILITY") || challenge.expiresAt <= now()
                || !installation.id.equals(challenge.reply.get("installationId"))
                || !deviceId.equals(challenge.reply.get("deviceId"))
                || !controllerKeyHash.equals(challenge.reply.get("controllerKeyHash"))
                || !hostNonce.equals(challenge.reply.get("hostNonce"))
                || !transport.equals(challenge.reply.get("sessionTransport"))) {
            throw new Fail(403, "installation_denied", "The installation challenge does not match");
        }
        String reuseId = (String) challenge.reply.get("reuseAuthorizationId");
        String reuseMode = (String) challenge.reply.get("reuseMode");
        String text = ControllerInstallationProof.capability(challenge.id, challenge.nonce, account.id,
                installation.id, installation.keyHash, (String) challenge.reply.get("workspaceId"), deviceId,
                transport, permissions, controllerKeyHash, hostNonce, challenge.expiresAt, reuseId, reuseMode);
        if (!verify(installation.key, text, call.optText("installationSignature"))) {
            throw new Fail(403, "installation_denied", "The installation signature does not verify");
        }
    }

    static boolean verify(PublicKey key, String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(signature));
        } catch (Exception invalid) {
            return false;
        }
    }

    boolean passwordMatches(Account account, String password) throws Exception {
        return MessageDigest.isEqual(account.passwordHash, derive(password, account.salt));
    }

    private static void requirePolicy(String password) {
        if (password.length() < 8 || password.length() > 256) {
            throw new Fail(400, "invalid_password", "The password must be 8 to 256 characters");
        }
    }

    private static void setPassword(Account account, String password) throws Exception {
        account.salt = new byte[16];
        PortalStandIn.RANDOM.nextBytes(account.salt);
        account.passwordHash = derive(password, account.salt);
    }

    private static byte[] derive(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
    }

    /** A TOTP code, or one recovery code, which is then used up. */
    private boolean secondFactor(Account account, String code) throws Exception {
        String value = code.strip().replace(" ", "").replace("-", "");
        if (totp(account.mfaSecret, value)) return true;
        if (account.mfaRecovery.remove(value)) {
            PortalStandIn.log("recovery code used for " + account.email + "; " + account.mfaRecovery.size() + " left");
            return true;
        }
        return false;
    }

    /** RFC 6238: HMAC-SHA1, 30-second steps, six digits, one step of drift either way. */
    static boolean totp(String secret, String code) throws Exception {
        if (secret == null || !code.matches("[0-9]{6}")) return false;
        long step = now() / 30_000;
        for (long counter = step - 1; counter <= step + 1; counter++) {
            if (totpAt(secret, counter).equals(code)) return true;
        }
        return false;
    }

    static String totpAt(String secret, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(unbase32(secret), "HmacSHA1"));
        byte[] digest = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = digest[19] & 0xf;
        int value = (ByteBuffer.wrap(digest, offset, 4).getInt() & 0x7fffffff) % 1_000_000;
        return String.format("%06d", value);
    }

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static String base32(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    private static byte[] unbase32(String text) {
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : text.toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    /** Six random digits. */
    private static String code() {
        return String.format("%06d", PortalStandIn.RANDOM.nextInt(1_000_000));
    }
}
