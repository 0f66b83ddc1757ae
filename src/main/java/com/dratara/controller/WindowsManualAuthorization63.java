/*
 * Verifies a signed manual capability token of the form FSMANUALCAP.payload.signature, then guards
 * how long the verified result may be used. trustedPins turns a pinned key list into a Trust.
 * verify decodes the payload and cross-checks every claim against the selected values and the
 * issuance message. It then checks timing, the nested lease and, for the company basis, the
 * license reservation, and only after all that checks the ECDSA signature with the pinned key
 * named by keyId. The returned Verified must pass requireCurrent on each use, accepts one
 * controller proof frame through acceptProof, and only then hands out an AcceptedControllerProof63
 * through retainAcceptedController63.
 */
package com.dratara.controller;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class WindowsManualAuthorization63 {
    /**
     * The capability signature covers this string, a newline, then the payload segment as the
     * received base64url text, not the decoded bytes.
     */
    static final String DOMAIN="FRONT-SUPPORT-MANUAL-CAPABILITY/1";
    /**
     * Claim keys whose values must equal the selected map's values. Every one except protocol must
     * be a String, and protocol must be 1 on both sides.
     */
    private static final String[] ORIGINAL={"protocol","challengeId","requestId","sessionId",
        "openDigest","answerDigest","deviceId","authorizationBasis","hostIdentityKeyHash",
        "hostCredentialHash","authorizationVersion","accountId","browserSessionHash",
        "browserMfaRevision","installationId","installationKeyHash","companyId",
        "assignmentRevision","assignmentSequence","controllerKeyHash",
        "controllerTransportKeyHash","hostInstanceId","hostNonce",
        "hostTransportKeyHash","descriptionHash"};
    /**
     * Compared with Objects.equals and no type check, so a value matches only when both sides hold
     * equal objects of any type.
     */
    private static final String[] RECEIPTS={"approvalId","passwordReceiptId",
        "allowReceiptId","captureReceiptId","captureScopeHash","leaseProtocol",
        "approvedAt"};
    /**
     * Together with ORIGINAL this forms the exact claim key set. The RECEIPTS keys reappear here
     * so the set includes them.
     */
    private static final String[] EXTRA={"purpose","approvalId","passwordReceiptId",
        "allowReceiptId","captureReceiptId","captureScopeHash","leaseProtocol",
        "approvedAt","expiresAt","type","audience","issuer","keyId",
        "authorizationId","issuedAt","permissions","manualSecurityLease",
        "licenseBasis"};
    /**
     * Exact key set of the nested manualSecurityLease object.
     */
    private static final String[] LEASE={"protocol","purpose","id","sessionId",
        "accountId","deviceId","controllerKeyHash","hostNonce",
        "authorizationVersion","authorizationBasis","expiresAt"};
    /**
     * Exact key set of the companyLicenseReservation object, which exists only for the company
     * basis.
     */
    private static final String[] PAID={"protocol","id","companyId","deviceId",
        "controllerKeyHash","hostNonce","expiresAt"};
    /**
     * Key order handed to canonical() with the locally rebuilt proof claims. Each name matches a
     * key put into proofClaims.
     */
    private static final String[] POP={"protocol","purpose","sessionId",
        "authorizationId","controllerKeyHash","hostNonce","capabilityHash",
        "expiresAt"};
    private WindowsManualAuthorization63() {}

    /**
     * Parses text like "a=KEY1;b=KEY2" into an insertion-ordered map of at most 8 decoded EC keys.
     * The issuer must be exactly the control-plane name, and the text may be at most 8192 chars.
     * Any malformed item, bad id or duplicate id rejects the whole list.
     */
    static Trust trustedPins(String pinned,String issuer) throws Exception{
        if(!"front-support-control-plane".equals(issuer)||pinned==null||
            pinned.length()>8192) throw WindowsManualPreauthWire63.held();
        java.util.LinkedHashMap<String,PublicKey> keys=new java.util.LinkedHashMap<>();
        // Limit -1 keeps trailing empty segments, so a trailing ';' produces an empty item whose
        // missing '=' rejects.
        for(String item:pinned.split(";",-1)){
            String trimmed=item.trim();
            int equals=trimmed.indexOf('=');
            // equals<1 catches both a missing '=' (-1) and an empty id (0). equals at the last
            // index means an empty key.
            if(equals<1||equals==trimmed.length()-1) throw WindowsManualPreauthWire63.held();
            String id=trimmed.substring(0,equals).trim();
            String encoded=trimmed.substring(equals+1).trim();
            // The size check runs before put, so a ninth entry rejects.
            if(!id.matches("[A-Za-z0-9._-]{1,80}")||keys.containsKey(id)||
                keys.size()>=8) throw WindowsManualPreauthWire63.held();
            keys.put(id,decodeKey(encoded));
        }
        if(keys.isEmpty()) throw WindowsManualPreauthWire63.held();
        return new Trust(Collections.unmodifiableMap(keys));
    }
    /**
     * Opaque pin set that only verify reads.
     */
    static final class Trust{
        private final Map<String,PublicKey> keys;
        private Trust(Map<String,PublicKey> keys){this.keys=keys;}
    }

    /**
     * Cheap text, structure and cross-field checks all run before the signature check, whose key
     * is chosen by the payload's own keyId. In the returned Verified, sentAt and verifiedWall
     * become the issued pair and receivedAt and now become the approved pair.
     */
    static Verified verify(Trust trust,String compact,Map<String,Object> selected,
                           Map<String,Object> issuedMessage,long sentAt,
                           long verifiedWall,long receivedAt,long now)throws Exception{
        // The pattern guarantees exactly three dot-separated base64url segments, so parts[1] and
        // parts[2] below always exist.
        if(trust==null||selected==null||issuedMessage==null||compact==null||
            compact.length()>20000||!compact.matches(
            "FSMANUALCAP\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
            throw WindowsManualPreauthWire63.held();
        WindowsManualPreauthWire63.exact(issuedMessage,"protocol","phase",
            "sessionId","approvalId","authorizationId","capability",
            "manualSecurityLease","expiresAt");
        WindowsManualPreauthWire63.one(issuedMessage);
        // The message must carry the same capability text byte for byte.
        if(!"MANUAL_AUTHORIZATION_ISSUED".equals(
            WindowsManualPreauthWire63.text(issuedMessage,"phase"))||
            !compact.equals(WindowsManualPreauthWire63.text(
            issuedMessage,"capability"))) throw WindowsManualPreauthWire63.held();
        String[] parts=compact.split("\\.",-1);
        // Payload must decode to 1..14000 bytes in canonical unpadded base64url.
        byte[] payload=decode(parts[1],1,14000);
        // The decoded payload bytes are zeroed whether or not parsing succeeds.
        Map<String,Object> claims;try{
            claims=WindowsManualPreauthWire63.map(MiniJson.parse(
                strictText(payload),14000));
        }finally{Arrays.fill(payload,(byte)0);}
        // authorizationBasis picks the company or guest path. Any other value rejects.
        boolean company="COMPANY_MEMBER_EXISTING_ACCESS".equals(
            WindowsManualPreauthWire63.text(selected,"authorizationBasis"));
        if(!company&&!"GUEST_ENROLLMENT_ONLY".equals(
            WindowsManualPreauthWire63.text(selected,"authorizationBasis")))
            throw WindowsManualPreauthWire63.held();
        // Set equality means no claim may be missing or extra. For a guest token,
        // companyLicenseReservation must be absent.
        HashSet<String> expectedKeys=new HashSet<>(
            Arrays.asList(ORIGINAL));
        expectedKeys.addAll(Arrays.asList(EXTRA));
        if(company)expectedKeys.add("companyLicenseReservation");
        if(!claims.keySet().equals(expectedKeys)) throw WindowsManualPreauthWire63.held();
        WindowsManualPreauthWire63.one(claims);
        // Example: selected deviceId "123456789" and claim "123456789" pass, but a numeric claim
        // 123456789 fails the String check.
        for(String key:ORIGINAL) {
            Object selectedValue=selected.get(key);
            Object claimValue=claims.get(key);
            if("protocol".equals(key)) {
                if(WindowsManualPreauthWire63.number(claims,key)!=1||
                    WindowsManualPreauthWire63.number(selected,key)!=1)
                    throw WindowsManualPreauthWire63.held();
            } else if(!(claimValue instanceof String)||
                    !Objects.equals(selectedValue,claimValue))
                throw WindowsManualPreauthWire63.held();
        }
        for(String key:RECEIPTS)if(!Objects.equals(
            selected.get(key),claims.get(key)))
            throw WindowsManualPreauthWire63.held();
        // List.equals compares by order, so permissions must be exactly VIEW then REMOTE_CONTROL,
        // whatever List type the parser produced.
        if(!"FSMANUALCAP".equals(WindowsManualPreauthWire63.text(claims,"type"))||
            !"front-support-control-plane".equals(
            WindowsManualPreauthWire63.text(claims,"issuer"))||
            !"front-support-manual-browser63".equals(
            WindowsManualPreauthWire63.text(claims,"audience"))||
            !(company?"MANUAL_COMPANY_BROWSER":"MANUAL_GUEST_BROWSER")
            .equals(WindowsManualPreauthWire63.text(claims,"purpose"))||
            !(company?"CURRENT_COMPANY_RESERVED":"GUEST_ENROLLMENT_ONLY")
            .equals(WindowsManualPreauthWire63.text(claims,"licenseBasis"))||
            !List.of("VIEW","REMOTE_CONTROL").equals(claims.get("permissions"))||
            WindowsManualPreauthWire63.number(claims,"leaseProtocol")!=1)
            throw WindowsManualPreauthWire63.held();
        for(String key:new String[]{"challengeId","requestId","accountId",
            "installationId","approvalId","passwordReceiptId","allowReceiptId",
            "captureReceiptId","authorizationId"}) WindowsManualPreauthWire63.uuid(
                WindowsManualPreauthWire63.text(claims,key));
        // Each listed hash-like claim goes through encoded() with 32, and sessionId below goes
        // through it with 16.
        for(String key:new String[]{"openDigest","answerDigest","hostIdentityKeyHash",
            "hostCredentialHash","browserSessionHash","installationKeyHash",
            "controllerKeyHash","controllerTransportKeyHash","hostNonce",
            "hostTransportKeyHash","descriptionHash","captureScopeHash"})
            WindowsManualPreauthWire63.encoded(
                WindowsManualPreauthWire63.text(claims,key),32);
        WindowsManualPreauthWire63.encoded(
            WindowsManualPreauthWire63.text(claims,"sessionId"),16);
        // deviceId must be exactly nine ASCII digits.
        if(!WindowsManualPreauthWire63.text(claims,"deviceId")
            .matches("[0-9]{9}")||!WindowsManualPreauthWire63.text(
            claims,"hostInstanceId").matches("[A-Za-z0-9._-]{8,96}"))
            throw WindowsManualPreauthWire63.held();
        WindowsManualPreauthWire63.decimal(
            WindowsManualPreauthWire63.text(claims,"authorizationVersion"),false);
        WindowsManualPreauthWire63.decimal(
            WindowsManualPreauthWire63.text(claims,"browserMfaRevision"),true);
        // The company path requires real company identifiers. The guest path requires empty
        // companyId and assignmentRevision and an assignmentSequence of exactly "0".
        if(company){
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(
                claims,"companyId"));
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(
                claims,"assignmentRevision"));
            WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(
                claims,"assignmentSequence"),false);
        } else if(!"".equals(WindowsManualPreauthWire63.text(claims,"companyId"))||
            !"".equals(WindowsManualPreauthWire63.text(
                claims,"assignmentRevision"))||
            !"0".equals(WindowsManualPreauthWire63.text(
                claims,"assignmentSequence")))
            throw WindowsManualPreauthWire63.held();
        // Example: approvedAt 10000, issuedAt 10500, expiresAt 24000 gives a lifetime of 14000 ms
        // and passes. expiresAt 25001 fails the 15000 limit. approvedAt must also equal
        // verifiedWall exactly, and expiry may not pass the selected expiresAt.
        long approvedAt=instant(claims,"approvedAt");
        long tokenIssuedAt=instant(claims,"issuedAt");
        long tokenExpiresAt=instant(claims,"expiresAt");
        // 1 s of clock skew allowed; the capability may live at most 15 s past approval
        if(approvedAt>now+1000L||
            tokenIssuedAt>now+1000L||
            tokenIssuedAt<approvedAt-1000L||
            tokenExpiresAt<=tokenIssuedAt||tokenExpiresAt<=now||
            tokenExpiresAt-approvedAt>15000L||
            tokenExpiresAt>WindowsManualPreauthWire63.number(selected,"expiresAt")||
            approvedAt!=verifiedWall)
            throw WindowsManualPreauthWire63.held();
        // Binds the token to the issuance message through the same session, approval and
        // authorization ids.
        for(String key:new String[]{"sessionId","approvalId","authorizationId"})
            if(!claims.get(key).equals(issuedMessage.get(key)))
                throw WindowsManualPreauthWire63.held();
        // The message's expiresAt must equal the token expiry exactly.
        if(WindowsManualPreauthWire63.number(issuedMessage,"expiresAt")!=
            tokenExpiresAt)throw WindowsManualPreauthWire63.held();
        Map<String,Object> token=WindowsManualPreauthWire63.map(
            claims.get("manualSecurityLease"));
        WindowsManualPreauthWire63.exact(token,LEASE);
        WindowsManualPreauthWire63.one(token);
        // The lease's id must be the token's authorizationId.
        if(!"MANUAL_BROWSER_SECURITY_LEASE".equals(
            WindowsManualPreauthWire63.text(token,"purpose"))||
            !WindowsManualPreauthWire63.text(claims,"authorizationId").equals(
            WindowsManualPreauthWire63.text(token,"id")))
            throw WindowsManualPreauthWire63.held();
        // Each shared lease field must equal the claim, so lease and token expire together.
        for(String key:new String[]{"sessionId","accountId","deviceId",
            "controllerKeyHash","hostNonce","authorizationVersion",
            "authorizationBasis","expiresAt"})
            if(!claims.get(key).equals(token.get(key)))
                throw WindowsManualPreauthWire63.held();
        // Map.equals requires the lease in the issuance message to be identical to the signed one.
        if(!token.equals(WindowsManualPreauthWire63.map(
            issuedMessage.get("manualSecurityLease"))))
            throw WindowsManualPreauthWire63.held();
        // The reservation must name the same company, device, controller and nonce. Its expiry
        // must fall between the token expiry and the selected expiresAt, both inclusive.
        if(company){
            Map<String,Object> reservation=WindowsManualPreauthWire63.map(
                claims.get("companyLicenseReservation"));
            WindowsManualPreauthWire63.exact(reservation,PAID);
            WindowsManualPreauthWire63.one(reservation);
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(
                reservation,"id"));
            for(String key:new String[]{"companyId","deviceId","controllerKeyHash",
                "hostNonce"})if(!claims.get(key).equals(reservation.get(key)))
                throw WindowsManualPreauthWire63.held();
            long reservationExpires=instant(reservation,"expiresAt");
            if(reservationExpires<tokenExpiresAt||reservationExpires>
                WindowsManualPreauthWire63.number(selected,"expiresAt"))
                throw WindowsManualPreauthWire63.held();
        }
        // An unknown keyId rejects before any signature work.
        String keyId=WindowsManualPreauthWire63.text(claims,"keyId");
        PublicKey key=trust.keys.get(keyId);
        if(key==null)throw WindowsManualPreauthWire63.held();
        // der() accepts only a strict DER ECDSA signature.
        byte[] raw=der(parts[2]);
        Signature check=Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        check.update((DOMAIN+"\n"+parts[1]).getBytes(StandardCharsets.US_ASCII));
        if(!check.verify(raw))throw WindowsManualPreauthWire63.held();
        return new Verified(compact,claims,sentAt,verifiedWall,receivedAt,
            now,tokenExpiresAt);
    }

    /**
     * Mutable state around a verified token, with every state-reading method synchronized. A
     * failure recorded in first, or a close, makes every later requireCurrent and acceptProof call
     * reject.
     */
    static final class Verified implements AutoCloseable{
        private final String compact;
        private final Map<String,Object> claims;
        /**
         * Each nanos/wall pair is one reference point that remainingBudget checks against the
         * expiry.
         */
        private final long issuedNanos;
        private final long issuedWall;
        private final long approvedNanos;
        private final long approvedWall;
        private final long expires;
        /**
         * High-water marks: requireCurrent rejects any call whose times go backwards from these.
         */
        private long lastNanos;
        private long lastWall;
        /**
         * SHA-256 of the first proof frame. Only that exact frame may ever be resubmitted.
         */
        private byte[] firstFrameHash;
        /**
         * First failure raised inside acceptProof. Once set, requireCurrent rejects and
         * proofVerified() reports false.
         */
        private Throwable first;
        private boolean closed;
        private boolean proofVerified;
        private AcceptedControllerProof63 acceptedController;
        private Verified(String compact,Map<String,Object> claims,long issuedNanos,
                         long issuedWall,long approvedNanos,long approvedWall,
                         long expires)throws IOException{
            this.compact=compact;this.claims=claims;this.issuedNanos=issuedNanos;
            this.issuedWall=issuedWall;this.approvedNanos=approvedNanos;
            this.approvedWall=approvedWall;this.expires=expires;
            lastNanos=approvedNanos;lastWall=approvedWall;
            // Runs the same currency checks at creation, with approvedNanos standing in as both
            // receipt and current time.
            requireCurrent(approvedNanos,approvedWall,approvedNanos);
        }
        /**
         * Monotonic values are compared by their difference, which stays correct if the counter
         * wraps. On success the marks advance to now, not to receivedNanos, so a later call
         * received before this now rejects.
         */
        synchronized void requireCurrent(long receivedNanos,long receivedWall,
                                         long now)throws IOException{
            if(closed||first!=null||receivedNanos-lastNanos<0||
                now-receivedNanos<0||receivedWall<lastWall)
                throw WindowsManualPreauthWire63.held();
            WindowsManualPreauthWire63.remainingBudget(expires,issuedWall,
                issuedNanos,receivedWall,now);
            WindowsManualPreauthWire63.remainingBudget(expires,approvedWall,
                approvedNanos,receivedWall,now);
            lastNanos=now;lastWall=receivedWall;
        }
        /**
         * Only the first frame is parsed. Resending identical bytes after success returns quietly,
         * and any other frame rejects. Every throwable is recorded in first, so one failure
         * disables the object for good.
         */
        synchronized void acceptProof(byte[] frame,long notBefore,long receivedWall,
                                      long now)throws Exception{
            try{
                requireCurrent(notBefore,receivedWall,now);
                if(frame==null||frame.length==0||frame.length>24576)
                    throw WindowsManualPreauthWire63.held();
                byte[] hash=MessageDigest.getInstance("SHA-256").digest(frame);
                // Example: frame A verified, then A again returns; frame B rejects. If A had
                // failed, first is set and requireCurrent already rejects.
                if(firstFrameHash!=null){
                    if(MessageDigest.isEqual(firstFrameHash,hash)&&proofVerified)return;
                    throw WindowsManualPreauthWire63.held();
                }
                // The hash is stored before parsing, so even a malformed first frame uses up the
                // single attempt.
                firstFrameHash=hash;
                Map<String,Object> proof=WindowsManualPreauthWire63.map(
                    MiniJson.parse(strictText(frame),24576));
                WindowsManualPreauthWire63.exact(proof,"type","protocol","sessionId",
                    "authorizationId","capability","controllerPublicKey","proof");
                WindowsManualPreauthWire63.one(proof);
                if(!"manual_authorize63".equals(
                    WindowsManualPreauthWire63.text(proof,"type"))||
                    !compact.equals(WindowsManualPreauthWire63.text(
                    proof,"capability"))||
                    !claims.get("sessionId").equals(proof.get("sessionId"))||
                    !claims.get("authorizationId").equals(
                    proof.get("authorizationId")))
                    throw WindowsManualPreauthWire63.held();
                // The hash is taken over the UTF-8 text of the key as sent, which must match the
                // controllerKeyHash claim.
                String controllerKey=WindowsManualPreauthWire63.text(
                    proof,"controllerPublicKey");
                PublicKey controller=decodeKey(controllerKey);
                if(!WindowsManualPreauthWire63.hash(controllerKey.getBytes(StandardCharsets.UTF_8))
                    .equals(WindowsManualPreauthWire63.text(claims,
                    "controllerKeyHash")))
                    throw WindowsManualPreauthWire63.held();
                // The signed proof claims are rebuilt from verified claims rather than read from
                // the frame. Only the signature comes from the sender.
                LinkedHashMap<String,Object> proofClaims=new LinkedHashMap<>();
                proofClaims.put("protocol",1L);
                proofClaims.put("purpose","MANUAL_BROWSER_AUTHORIZE");
                for(String key:new String[]{"sessionId","authorizationId",
                    "controllerKeyHash","hostNonce","expiresAt"})
                    proofClaims.put(key,claims.get(key));
                proofClaims.put("capabilityHash",WindowsManualPreauthWire63.hash(
                    compact.getBytes(StandardCharsets.US_ASCII)));
                Signature verify=Signature.getInstance("SHA256withECDSA");
                verify.initVerify(controller);
                verify.update(WindowsManualPreauthWire63.canonical(
                    "FRONT-SUPPORT-MANUAL-AUTHORIZE-PROOF/1",proofClaims,POP)
                    .getBytes(StandardCharsets.UTF_8));
                if(!verify.verify(der(WindowsManualPreauthWire63.text(
                    proof,"proof"))))throw WindowsManualPreauthWire63.held();
                // Set only after the controller signature checks out.
                proofVerified=true;
                acceptedController=new AcceptedControllerProof63(this,
                    controllerKey,WindowsManualPreauthWire63.text(
                    proof,"proof"));
            }catch(Throwable rejected){
                // Keeps only the first failure. Errors and Exceptions are rethrown unchanged, and
                // any other Throwable becomes held().
                if(first==null)first=rejected;
                if(rejected instanceof Error)throw(Error)rejected;
                if(rejected instanceof Exception)throw(Exception)rejected;
                throw WindowsManualPreauthWire63.held();
            }
        }
        /**
         * False after close or any recorded failure, even if a proof verified earlier.
         */
        synchronized boolean proofVerified(){return proofVerified&&!closed&&first==null;}
        synchronized AcceptedControllerProof63 retainAcceptedController63()
                throws IOException{
            if(!proofVerified()||acceptedController==null)
                throw WindowsManualPreauthWire63.held();
            return acceptedController;
        }
        /**
         * Idempotent. It zeroes the stored frame hash, while compact and claims stay in memory.
         */
        @Override public synchronized void close(){
            closed=true;proofVerified=false;
            if(firstFrameHash!=null)Arrays.fill(firstFrameHash,(byte)0);
        }
        @Override public String toString(){return
            "VerifiedManualValues63[private-receipts-still-required,no-activation]";}
    }

    /**
     * Each accessor demands the Verified that created this object, and that Verified must still
     * point back to it. same() does not check closed or proofVerified.
     */
    static final class AcceptedControllerProof63 {
        private final Verified owner;private final String controller;
        private final String proof;
        private AcceptedControllerProof63(Verified owner,String controller,
                                          String proof){
            this.owner=owner;this.controller=controller;this.proof=proof;
        }
        private void same(Verified current)throws IOException{
            if(owner!=current||current.acceptedController!=this)
                throw WindowsManualPreauthWire63.held();
        }
        String compact63(Verified current)throws IOException{same(current);
            return current.compact;}
        String controllerPublicKey63(Verified current)throws IOException{
            same(current);return controller;}
        String proof63(Verified current)throws IOException{same(current);
            return proof;}
        String authorizationId63(Verified current)throws IOException{same(current);
            return WindowsManualPreauthWire63.text(current.claims,
                "authorizationId");}
        /**
         * Returns null on the guest path, where no reservation claim exists.
         */
        String companyReservationId63(Verified current)throws IOException{
            same(current);Object reservation=current.claims.get(
                "companyLicenseReservation");
            return reservation==null?null:WindowsManualPreauthWire63.text(
                WindowsManualPreauthWire63.map(reservation),"id");}
        @Override public String toString(){return
            "AcceptedControllerProof63[historical-private,no-current-authority]";}
    }

    /**
     * 9007199254740991 is 2^53-1, the largest integer a JSON number holds exactly as a double.
     * Zero and negatives reject.
     */
    private static long instant(Map<String,Object> claims,String key)throws IOException{
        long value=WindowsManualPreauthWire63.number(claims,key);
        if(value<1||value>9007199254740991L)throw WindowsManualPreauthWire63.held();
        return value;
    }
    /**
     * Malformed or unmappable UTF-8 throws instead of being replaced silently.
     */
    private static String strictText(byte[] bytes)throws Exception{
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
    }
    /**
     * Key bytes must be exactly 91 bytes, and the parsed key must re-encode to the same bytes, so
     * alternate encodings of one key reject.
     */
    private static PublicKey decodeKey(String encoded)throws Exception{
        byte[] encoded64=decode(encoded,91,91);
        WindowsManualPreauthWire63.publicKey(encoded);
        PublicKey key=KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(encoded64));
        if(!Arrays.equals(encoded64,key.getEncoded()))
            throw WindowsManualPreauthWire63.held();
        return key;
    }
    /**
     * The re-encode comparison rejects padding and non-canonical text. Example: "AA==" decodes to
     * one zero byte but re-encodes as "AA", so it rejects.
     */
    private static byte[] decode(String value,int min,int max)throws IOException{
        try{
            byte[] decoded=Base64.getUrlDecoder().decode(value);
            if(decoded.length<min||decoded.length>max||!Base64.getUrlEncoder()
                .withoutPadding().encodeToString(decoded).equals(value))
                throw WindowsManualPreauthWire63.held();
            return decoded;
        }catch(IllegalArgumentException rejected){
            throw WindowsManualPreauthWire63.held();
        }
    }
    /**
     * Accepts a SEQUENCE (0x30) of exactly two positive, minimally encoded, nonzero INTEGERs, each
     * 1..33 bytes, with no trailing bytes, and returns the bytes as given. The shortest form is 8
     * bytes: 30 06 02 01 r 02 01 s.
     */
    private static byte[] der(String value)throws IOException{
        byte[] signature=decode(value,8,72);
        // Only the short-form length byte is accepted, which the 72-byte cap keeps below 128.
        if(signature[0]!=0x30||(signature[1]&0xff)!=signature.length-2)
            throw WindowsManualPreauthWire63.held();
        int cursor=2;
        for(int i=0;i<2;i++){
            if(cursor+2>signature.length||signature[cursor++]!=0x02)
                throw WindowsManualPreauthWire63.held();
            int length=signature[cursor++]&0xff;
            // A set high bit would make the value negative. A 33-byte integer is allowed only with
            // a leading zero pad, and a leading zero only when the next byte's high bit needs it.
            if(length<1||length>33||cursor+length>signature.length||
                (signature[cursor]&0x80)!=0||
                (length==33&&signature[cursor]!=0)||
                (length>1&&signature[cursor]==0&&
                (signature[cursor+1]&0x80)==0))
                throw WindowsManualPreauthWire63.held();
            BigInteger integer=new BigInteger(1,Arrays.copyOfRange(signature,
                cursor,cursor+length));
            if(integer.signum()==0)throw WindowsManualPreauthWire63.held();
            cursor+=length;
        }
        if(cursor!=signature.length)throw WindowsManualPreauthWire63.held();
        return signature;
    }
}
