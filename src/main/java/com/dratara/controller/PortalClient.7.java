package com.dratara.controller;

import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.SessionSecurityLease;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class PortalClient {
    /**
     * Slot for the one owned upgrade HTTP exchange whose response is still unacknowledged.
     * OwnedAssignmentResponse59.acknowledge59 empties it by compare-and-set, so only the matching
     * exchange can clear it.
     */
    private final AtomicReference<OwnedUpgradeHttpOriginal59> originalOwnedUpgradeHttp59 = new AtomicReference<>();
    private final String baseUrl;
    /**
     * Only the connect phase is bounded here. Each request sets its own timeout from the deadline
     * of its exchange.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12L)).build();

    /**
     * One listener-end call for a single held lifecycle end. It builds and signs the fields, posts
     * them, and accepts only an acknowledgement that echoes them exactly. After the first failure
     * it refuses all further use.
     */
    static final class BrowserListenerEndRequest59 {
        private final PortalClient portal;
        private final WindowsP2pHostAgent.OriginalHostLifecycleEnd59 held;
        private final WindowsOwnedBrowserHost59 source;
        private final BrowserListenerProof59 proof;
        private final HostEventChannel channel;
        private final long generation;
        private Map<String, Object> fields;
        private String canonical;
        private long started;
        private long deadline;
        private OwnedUpgradeHttpOriginal59 http;
        private BrowserListenerEndResponse59 response;
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        private BrowserListenerEndRequest59(PortalClient portal,
                WindowsP2pHostAgent.OriginalHostLifecycleEnd59 held) {
            this.portal = portal; this.held = held; source = held.source59();
            proof = held.proof59(); channel = held.channel59(); generation = held.generation59();
        }
        private BrowserListenerEndResponse59 request59() throws Exception {
            try {
                // 20_000_000_000 ns is 20 s. addExact throws on overflow rather than wrapping to a
                // deadline in the past.
                started = System.nanoTime(); deadline = Math.addExact(started, 20_000_000_000L);
                requireOriginal59(); LinkedHashMap<String,Object> map = new LinkedHashMap<>(
                        proof.exchange.expected);
                long now = System.currentTimeMillis(); boolean registered =
                        proof.exchange.registered != null;
                // Registered hosts (protocol 2) send no coldChallengeId. Unregistered hosts
                // (protocol 1) keep every expected field.
                if (registered) map.remove("coldChallengeId");
                map.put("protocol", registered ? 2L : 1L); map.put("purpose",
                        registered ? "REGISTERED_COMPANY_HOST_LISTENER_END"
                                : "BROWSER_LISTENER_END");
                map.put("listenerChallengeId", proof.exchange.originalChallenge.fields.get("challengeId"));
                map.put("generation", generation);
                map.put("endId", UUID.randomUUID().toString());
                // The validity window is 20 s: for now=1_000, expiresAt is 21_000. fields is
                // frozen before "proof" is added, so the signed form never covers the proof.
                map.put("issuedAt", now); map.put("expiresAt", Math.addExact(now, 20_000L)); fields=Map.copyOf(map);
                // Unregistered hosts sign a line-per-field canonical form; line breaks in values are rejected.
                StringBuilder canon = new StringBuilder("FRONT-SUPPORT-BROWSER-LISTENER-END/1");
                // Order is fixed, and signer and verifier must agree on it. "supports" is always
                // signed as "browser-webrtc-v1", whatever the map holds.
                if (!registered) for (String name:new String[] {"purpose","listenerChallengeId","generation","endId",
                        "actorAccountId","accountSessionHash","mfaRevision","deviceId","identityKeyHash",
                        "credentialHash","revision","sequence","authorizationVersion","companyId",
                        "companyIntentRevision","actorEmail","instanceId","supports","eventProtocol",
                        "licenseGuardProtocol","issuedAt","expiresAt"}) {
                    Object value=fields.get(name); String text=("supports".equals(name)?"browser-webrtc-v1"
                            :value instanceof Long l?Long.toString(l):upgradeText59(fields,name));
                    if (text.indexOf('\n')>=0||text.indexOf('\r')>=0) throw invalid59(); canon.append('\n').append(text);
                }
                // canonical must be assigned before signing. canonicalForOriginalSigner59 rejects
                // a null canonical.
                canonical=registered ? WindowsRegisteredHostProtocol61.canonicalUnsignedEnd(fields)
                        : canon.toString(); map.put("proof",source.signOriginalListenerEnd59(this));
                // Signing can take time or change state, so ownership and the deadline are checked
                // again before the credentials are fetched.
                requireOriginal59();
                // Registered hosts use one bearer for both roles. Unregistered hosts send an
                // account bearer plus a separate host credential header.
                String bearer=registered ? proof.exchange.registered.bearer61(source,portal)
                        : proof.exchange.cold.originalAccount59(source, portal);
                String credential=registered ? bearer
                        : proof.exchange.cold.originalBearer59(source, portal);
                HttpRequest.Builder builder=HttpRequest.newBuilder(URI.create(portal.baseUrl
                        + (registered ? "/api/v1/hosts/company-agent61/listener-end"
                                : "/api/v1/hosts/assignment-operations/listener-end")))
                        .timeout(Duration.ofNanos(remaining59()))
                        .header("Authorization","Bearer " + bearer);
                if (!registered) builder.header("X-Front-Support-Host-Credential", credential);
                HttpRequest request = builder.header("Accept","application/json")
                        .header("Content-Type","application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(Json.write(map))).build();
                // The HTTP wrapper polls current59 and shares started and deadline, so it stops
                // when this request loses ownership or runs out of time.
                http = new OwnedUpgradeHttpOriginal59(portal,request,this::current59,started,deadline);
                // The REPORT actions make malformed or unmappable UTF-8 throw instead of being
                // replaced. The raw body is zeroed whether or not parsing succeeds.
                byte[] body=http.startAndAwaitOriginalNormalBody59(); Object parsed;
                try{parsed=Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString());}
                finally{java.util.Arrays.fill(body,(byte)0);}
                requireOriginal59();
                // The acknowledgement must have exactly these keys, with none missing and none
                // extra. Protocol and outcome must match the registered or unregistered mode of
                // the request.
                if(!(parsed instanceof Map<?,?> ack)||!ack.keySet().equals(Set.of("protocol","purpose","endId",
                        "listenerChallengeId","generation","deviceId","instanceId","observedAt","outcome"))
                        ||upgradeLong59(ack,"protocol")!=(registered?2L:1L)||!(registered
                                ?"ORIGINAL_REGISTERED_LISTENER_END_INITIATED"
                                :"ORIGINAL_LISTENER_END_INITIATED").equals(
                                upgradeText59(ack,"outcome"))) throw invalid59();
                // Every echoed identifier must equal the value that was sent.
                for(String n:new String[]{"purpose","endId","listenerChallengeId","generation","deviceId","instanceId"})
                    if(!fields.get(n).equals(ack.get(n))) throw invalid59();
                long observed=upgradeLong59(ack,"observedAt");
                // observedAt must fall in [now, expiresAt). With now=1_000 and expiresAt=21_000,
                // that means 1_000..20_999.
                if(observed<now||observed>=upgradeLong59(fields,"expiresAt")||!http.normalOriginalBodyAcknowledged59())throw invalid59();
                // response is set before the final check because sameOriginal59 requires
                // request.response to be this object.
                response=new BrowserListenerEndResponse59(this); requireOriginal59(); return response;
            }catch(Exception|Error e){failed59(e);throw e;}
        }
        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 candidate){
            return candidate==source;
        }
        boolean registeredScope61(){return proof.exchange.registered!=null;}
        /**
         * The canonical form goes only to a signer that matches the source and whose key hash
         * equals the signed identityKeyHash.
         */
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity)throws IOException{
            requireOriginal59();
            if(canonical==null||fields==null||identity==null||!source
                    .matchesOriginalSigner59(identity)||!identity.keyHash()
                    .equals(fields.get("identityKeyHash")))throw invalid59();
            return canonical;
        }
        /**
         * Before request59 starts, started is 0 and no time limit applies. After that, the request
         * stays current only until the deadline.
         */
        private boolean current59(){
            return firstFailure.get()==null&&held.current59()&&proof.exchange.originalEndRequest59
                    ==this&&proof.exchange.originalProof==proof&&proof.claimed.get()
                    &&proof.exchange.originalChannel59==channel
                    &&proof.exchange.firstFailure.get()==null
                    &&source.ownsOriginalListenerExchange59(portal,proof.exchange)
                    &&held.current59()&&firstFailure.get()==null
                    &&(started==0||System.nanoTime()-started>=0&&System.nanoTime()<deadline);
        }
        private void requireOriginal59()throws IOException{if(!current59())throw invalid59();}
        private long remaining59()throws IOException{requireOriginal59();long nanos=deadline
                -System.nanoTime();if(nanos<=0)throw invalid59();return nanos;}
        /**
         * Only the first non-null failure is recorded here. The proof is told about every call,
         * including a null one.
         */
        void failed59(Throwable failure){if(failure!=null)firstFailure.compareAndSet(null,
                failure);proof.retainOriginalAttemptFailure59(failure);}
        /**
         * Every rejection uses the same message, so no detail about the cause is exposed.
         */
        private static IOException invalid59(){return new IOException(
                "Original Host-only End request remains held");}
        @Override public String toString(){return"BrowserListenerEndRequest59[new-purpose,denial-only,redacted]";}
    }

    static final class BrowserListenerEndResponse59 {
        private final BrowserListenerEndRequest59 request;
        private BrowserListenerEndResponse59(BrowserListenerEndRequest59 request){this.request=request;}
        /**
         * True only for the same held end, a successful request with no recorded failure, and an
         * HTTP body acknowledged as normal.
         */
        boolean sameOriginal59(WindowsP2pHostAgent.OriginalHostLifecycleEnd59 candidate){
            return request.held==candidate&&request.response==this&&request.firstFailure.get()==null
                    &&request.http!=null&&request.http.normalOriginalBodyAcknowledged59();
        }
        @Override public String toString(){return"BrowserListenerEndResponse59[initiated-only,not-closed]";}
    }

    /**
     * Two-step activation: fetch a challenge, sign its canonical form, then commit with the proof.
     * Both steps share one deadline taken from the ready state.
     */
    static final class BrowserActivationExchange59 {
        private final PortalClient portal; private final WindowsHostService.BrowserReady59 ready;
        private final Map<String,Object> expected; private final long originalDeadline;
        private OwnedUpgradeHttpOriginal59 challengeHttp; private OwnedUpgradeHttpOriginal59 commitHttp;
        private BrowserActivationChallenge59 challenge; private BrowserActivationResponse59 response;
        private Throwable firstFailure;
        private BrowserActivationExchange59(PortalClient portal,
                WindowsHostService.BrowserReady59 ready)throws IOException{this.portal=portal;
            this.ready=ready;ready.requireCaller59(portal);expected=ready.expectedBinding59(portal);
            originalDeadline=ready.originalDeadline59(portal);}
        boolean belongsToOriginal59(WindowsHostService.BrowserReady59 otherReady,
                PortalClient otherPortal){return ready==otherReady&&portal==otherPortal;}
        private BrowserActivationResponse59 activate59()throws Exception{
            // The challenge must carry exactly the expected binding keys plus these six fields.
            try{requireOriginal59();Map<String,Object> challengeBody=request59(false,
                    ready.originalChallengeBody59(portal));HashSet<String>keys=new HashSet<>(expected.keySet());
                keys.addAll(Set.of("protocol","purpose","challengeId","randomNonce","issuedAt","expiresAt"));
                if(!challengeBody.keySet().equals(keys)||upgradeLong59(challengeBody,"protocol")!=1L
                        ||!"BROWSER_READY_ACTIVATE".equals(upgradeText59(challengeBody,"purpose")))throw invalid59();
                requireExpected59(challengeBody);String challengeId=upgradeUuid59(upgradeText59(challengeBody,"challengeId"));
                upgradeHash59(upgradeText59(challengeBody,"randomNonce"));long issued=upgradeLong59(challengeBody,"issuedAt"),
                        expires=upgradeLong59(challengeBody,"expiresAt"),now=System.currentTimeMillis();
                // issued must lie in [now-30 s, now]. For now=100_000 that is 70_000..100_000.
                // Expiry must be in the future, at most 20 s after issued, and no later than the
                // setup expiry.
                if(issued>now||issued<now-30_000L||expires<=now||expires<=issued||expires-issued>20_000L
                        ||expires>ready.originalSetupExpiry59())throw invalid59();
                // Line-per-field canonical form signed by the host; line breaks in values are rejected.
                StringBuilder canonical=new StringBuilder("FRONT-SUPPORT-BROWSER-READY-ACTIVATION/1");
                for(String name:new String[]{"purpose","challengeId","randomNonce","signalingSessionId","activationId",
                        "deviceId","hostInstanceId","hostIdentityKeyHash","hostCredentialHash","hostAuthorizationVersion",
                        "subjectAccountId","workspaceId","controllerInstallationId","controllerKeyHash","hostNonce",
                        "capabilityJti","requestId","securityLeaseId","licenseLeaseId","issuedAt","expiresAt"}){
                    // Long values are written in decimal. Every other field goes through
                    // upgradeText59.
                    String text=challengeBody.get(name) instanceof Long l?Long.toString(l)
                            :upgradeText59(challengeBody,name);if(text.indexOf('\n')>=0||text.indexOf('\r')>=0)throw invalid59();
                    canonical.append('\n').append(text);}
                // The challenge is stored before signing. The signer's
                // canonicalForOriginalSigner59 requires exchange.challenge to be this challenge,
                // and commit requires a non-null challenge.
                challenge=new BrowserActivationChallenge59(this,challengeBody,canonical.toString(),issued,expires);
                String proof=ready.signOriginalChallenge59(challenge);requireOriginal59();
                Map<String,Object> committedBody=request59(true,Map.of("protocol",1,"deviceId",expected.get(
                        "deviceId"),"hostInstanceId",expected.get("hostInstanceId"),"challengeId",challengeId,
                        "activationId",expected.get("activationId"),"proof",proof));HashSet<String>commitKeys=
                        new HashSet<>(expected.keySet());commitKeys.addAll(Set.of("protocol","purpose","challengeId",
                        "securityLease","licenseLease","activeUntil","committedAt"));
                // The commit response must have exactly the expected binding keys plus these, and
                // must echo the same challengeId.
                if(!committedBody.keySet().equals(commitKeys)||upgradeLong59(committedBody,"protocol")!=1L
                        ||!"BROWSER_READY_ACTIVATED".equals(upgradeText59(committedBody,"purpose"))
                        ||!challengeId.equals(upgradeText59(committedBody,"challengeId")))throw invalid59();
                requireExpected59(committedBody);requireOriginal59();Map<String,Object> securityOpaque=object(
                        committedBody.get("securityLease")),licenseOpaque=object(committedBody.get("licenseLease"));
                // Lease objects must carry exactly these keys before they are parsed.
                if(!securityOpaque.keySet().equals(Set.of("protocol","id","accountId","deviceId","controllerKeyHash",
                        "hostNonce","authorizationVersion","expiresAt"))||!licenseOpaque.keySet().equals(Set.of("protocol",
                        "id","companyId","deviceId","controllerKeyHash","hostNonce","expiresAt")))throw invalid59();
                // One timestamp, parseNow, serves both lease parses and the bounds below, so all
                // the checks see the same time.
                long parseNow=System.currentTimeMillis();SessionSecurityLease securityLease=SessionSecurityLease.parse(
                        securityOpaque,(String)expected.get("subjectAccountId"),(String)expected.get("deviceId"),
                        (String)expected.get("controllerKeyHash"),(String)expected.get("hostNonce"),
                        (Long)expected.get("hostAuthorizationVersion"),parseNow);LicenseLease licenseLease=
                        LicenseLease.parse(licenseOpaque,(String)expected.get("deviceId"),(String)expected.get(
                        "controllerKeyHash"),(String)expected.get("hostNonce"),parseNow);long activeUntil=upgradeLong59(
                        committedBody,"activeUntil"),committedAt=upgradeLong59(committedBody,"committedAt");
                // activeUntil must be after parseNow and no later than the earlier lease expiry.
                // committedAt must lie in [issued, parseNow+30 s].
                if(!expected.get("securityLeaseId").equals(securityLease.id())||!expected.get("licenseLeaseId").equals(
                        licenseLease.id())||activeUntil<=parseNow||activeUntil>Math.min(securityLease.expiresAt(),
                        licenseLease.expiresAt())||committedAt<issued||committedAt>parseNow+30_000L)throw invalid59();
                requireOriginal59();requireNormalHttp59();
                response=new BrowserActivationResponse59(this,securityLease,licenseLease,activeUntil,committedAt);
                response.requireOriginalNormal59(ready,portal);return response;
            }catch(Exception|Error e){if(firstFailure==null)firstFailure=e;throw e;}
        }
        /**
         * Allows at most one challenge and one commit per exchange, and a commit only after a
         * challenge exists. The HTTP wrapper is recorded before waiting on it.
         */
        private Map<String,Object> request59(boolean commit,Map<String,Object> body)throws Exception{
            requireOriginal59();long nanos=originalDeadline-System.nanoTime();if(nanos<=0)throw invalid59();
            HttpRequest request=HttpRequest.newBuilder(URI.create(portal.baseUrl+"/api/v1/signaling/sessions/"
                    +ready.originalSession59()+"/browser-activation/"+(commit?"commit":"challenge")))
                    .timeout(Duration.ofNanos(nanos)).header("Accept","application/json")
                    .header("Content-Type","application/json").header("Authorization","Bearer "+ready
                            .originalBearer59(portal)).POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
            // Liveness for these requests follows the ready state, not this exchange.
            OwnedUpgradeHttpOriginal59 http=new OwnedUpgradeHttpOriginal59(portal,request,ready::current59,
                    System.nanoTime(),originalDeadline);if(commit){if(commitHttp!=null||challenge==null)throw invalid59();
                commitHttp=http;}else{if(challengeHttp!=null)throw invalid59();challengeHttp=http;}
            byte[] bytes=http.startAndAwaitOriginalNormalBody59();Object parsed;try{parsed=Json.parseStrict(
                    StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString());}
            finally{java.util.Arrays.fill(bytes,(byte)0);}requireOriginal59();if(!(parsed instanceof Map<?,?> map))
                throw invalid59();LinkedHashMap<String,Object>copy=new LinkedHashMap<>();for(Map.Entry<?,?>entry:
                    map.entrySet()){if(!(entry.getKey() instanceof String key)||entry.getValue()==null)throw invalid59();
                copy.put(key,entry.getValue());}if(!http.normalOriginalBodyAcknowledged59())throw invalid59();
            return Map.copyOf(copy);
        }
        /**
         * Each expected entry must appear with an equal value. Extra keys are checked by the
         * key-set comparisons of the callers.
         */
        private void requireExpected59(Map<String,Object>actual)throws IOException{
            for(Map.Entry<String,Object>entry:expected.entrySet())if(!entry.getValue().equals(actual.get(entry.getKey())))
                throw invalid59();}
        /**
         * Any recorded failure or a passed deadline ends the exchange for good.
         */
        private void requireOriginal59()throws IOException{if(firstFailure!=null||System.nanoTime()>=originalDeadline)
            throw invalid59();ready.requireCaller59(portal);}
        private void requireNormalHttp59()throws IOException{if(challengeHttp==null||commitHttp==null||
                !challengeHttp.normalOriginalBodyAcknowledged59()||!commitHttp.normalOriginalBodyAcknowledged59())
            throw invalid59();}
        private static IOException invalid59(){return new IOException(
                "Original browser activation binding/normal receipt differs");}
        @Override public String toString(){return"BrowserActivationExchange59[original-held,redacted]";}
    }

    static final class BrowserActivationChallenge59 {
        private final BrowserActivationExchange59 exchange;
        private final Map<String,Object>fields;
        private final String canonical;
        private final long issued,expires;
        private BrowserActivationChallenge59(BrowserActivationExchange59 exchange,
                Map<String,Object>fields,String canonical,long issued,long expires){this.exchange=exchange;
            this.fields=fields;this.canonical=canonical;this.issued=issued;this.expires=expires;}
        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 host){
            return exchange.ready.belongsToOriginalSource59(host)&&exchange.challenge==this;}
        boolean belongsToOriginalReady59(WindowsHostService.BrowserReady59 candidate){
            return exchange.ready==candidate&&exchange.challenge==this&&candidate.current59();}
        /**
         * Releases the canonical form only to the matching signer, only while now is in [issued,
         * expires), and only after the challenge body was acknowledged as normal.
         */
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity)throws IOException{
            exchange.requireOriginal59();
            if(exchange.challenge!=this||exchange.challengeHttp==null
                    ||!exchange.challengeHttp.normalOriginalBodyAcknowledged59()
                    ||!exchange.ready.matchesOriginalSigner59(identity)
                    ||System.currentTimeMillis()<issued||System.currentTimeMillis()>=expires
                    ||!identity.keyHash().equals(fields.get("hostIdentityKeyHash")))throw BrowserActivationExchange59.invalid59();
            return canonical;
        }
        @Override public String toString(){return"BrowserActivationChallenge59[original-purpose,redacted]";}
    }

    static final class BrowserActivationResponse59 {
        private final BrowserActivationExchange59 exchange;
        private final SessionSecurityLease security;
        private final LicenseLease license;
        private final long activeUntil,committedAt;
        private BrowserActivationResponse59(BrowserActivationExchange59 exchange,
                SessionSecurityLease security,LicenseLease license,long activeUntil,long committedAt){this.exchange=exchange;
            this.security=security;this.license=license;this.activeUntil=activeUntil;this.committedAt=committedAt;}
        /**
         * Valid only for the same ready state and portal, as the exchange's sole response, with
         * both HTTP steps acknowledged as normal.
         */
        void requireOriginalNormal59(WindowsHostService.BrowserReady59 ready,
                PortalClient portal)throws IOException{if(!exchange.belongsToOriginal59(ready,portal)
                ||exchange.response!=this)throw BrowserActivationExchange59.invalid59();
            exchange.requireOriginal59();exchange.requireNormalHttp59();}
        SessionSecurityLease securityLease59(){return security;}LicenseLease licenseLease59(){return license;}
        @Override public String toString(){return"BrowserActivationResponse59[normal-logical-commit,redacted]";}
    }

    /**
     * Response to an owned upgrade. Until it is acknowledged, the portal slot must still hold its
     * HTTP exchange.
     */
    static final class OwnedAssignmentResponse59 {
        private final PortalClient portal;private final WindowsOwnedHostUpgrade59.OriginalRequest59 request;
        private final OwnedUpgradeHttpOriginal59 http;private final Map<String,Object>fields;private boolean acknowledged;
        private OwnedAssignmentResponse59(PortalClient portal,WindowsOwnedHostUpgrade59.OriginalRequest59 request,
                OwnedUpgradeHttpOriginal59 http,Map<String,Object>fields){this.portal=portal;this.request=request;
            this.http=http;this.fields=fields;}
        Map<String,Object>fields59()throws IOException{requireOriginalNormal59();return fields;}
        /**
         * && binds tighter than ||, so the slot-owner check applies only before acknowledgement.
         */
        void requireOriginalNormal59()throws IOException{if(!http.normalOriginalBodyAcknowledged59()
                ||!request.current59()||!acknowledged&&portal.originalOwnedUpgradeHttp59.get()!=http)
            throw new IOException("Original response owner/normal return differs");}
        /**
         * The compare-and-set empties the slot only if this exchange still holds it. A second
         * acknowledgement fails.
         */
        void acknowledge59()throws IOException{requireOriginalNormal59();if(acknowledged
                ||!portal.originalOwnedUpgradeHttp59.compareAndSet(http,null))throw new IOException(
                "Original response acknowledgement differs");acknowledged=true;}
        @Override public String toString(){return"OwnedAssignmentResponse59[redacted]";}
    }
}
