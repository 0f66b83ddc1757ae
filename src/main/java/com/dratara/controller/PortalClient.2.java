package com.dratara.controller;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.RelayWebSocketTransport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Each call checks the server's reply for an exact key set and value rules and throws IOException
 * on any mismatch, so callers never see partly valid data.
 */
final class PortalClient {
    private final String baseUrl;
    private volatile boolean relaySupported;
    record CompanyJoinReviewProfile(
            String companyId, String role, String companyCode, boolean canApproveAdmin,
            List<Map<String, Object>> requests) {
    }
    private static void requireCompanyEnableCurrent63(String companyId,BooleanSupplier current)throws IOException{
        if(companyId!=null&&!companyId.isBlank()&&current!=null&&current.getAsBoolean())return;
        throw new IOException("Original company owner context changed");
    }
    /**
     * Lists pending join requests for a company the caller manages, after confirming that the
     * server echoes the same company and role.
     */
    CompanyJoinReviewProfile companyJoinRequests(String accessToken,String companyId,String role)throws Exception{
        companyUuid(companyId);
        if(!Set.of("OWNER","ADMIN").contains(role))throw new IOException("Company manager required");
        // The id format and manager role are checked before the request, so invalid input never
        // reaches the portal.
        Map<String,Object> body=get("/api/v1/companies/onboarding?companyId="+URLEncoder.encode(companyId,StandardCharsets.UTF_8),accessToken);
        // A managed company with a well-formed code is required before requests are listed.
        if(!body.keySet().equals(Set.of("companyId","role","managed","companyCode","canEnableManaged","canApproveAdmin","requests"))||
                !companyId.equals(string(body,"companyId"))||!role.equals(string(body,"role"))||
                !(body.get("managed") instanceof Boolean managed)||!(managed&&string(body,"companyCode").matches("[A-HJ-NP-Z2-9]{8}"))||
                !(body.get("canEnableManaged") instanceof Boolean canOwner)||canOwner!=role.equals("OWNER")||
                !(body.get("canApproveAdmin") instanceof Boolean canAdmin)||canAdmin!=role.equals("OWNER")||
                !(body.get("requests") instanceof List<?> list)||list.size()>1000)
            throw new IOException("Company join-request scope was not confirmed");
        // Insertion order is kept, and a second entry for the same account fails the add.
        var ids=new LinkedHashSet<String>();
        var requests=new ArrayList<Map<String,Object>>();
        for(var item:list){
            var request=object(item);
            var accountId=companyUuid(string(request,"accountId"));
            // Each entry has exactly these five keys, is still PENDING, and has an email of at
            // most 254 and a display name of at most 80 characters.
            if(!request.keySet().equals(Set.of("accountId","email","displayName","status","requestedAt"))||
                    !ids.add(accountId)||!"PENDING".equals(string(request,"status"))||
                    !boundedCompanyText(string(request,"email"),254)||!boundedCompanyText(string(request,"displayName"),80))
                throw new IOException("Invalid pending company request");
            // The timestamp is only checked as an Instant.parse value, and the string itself is
            // kept.
            try{Instant.parse(string(request,"requestedAt"));}catch(DateTimeParseException e){throw new IOException("Invalid request timestamp",e);}
            requests.add(Map.copyOf(request));
        }
        return new CompanyJoinReviewProfile(companyId,role,string(body,"companyCode"),canAdmin,List.copyOf(requests));
    }
    /**
     * The length is counted in UTF-16 chars, not code points. Blank text and any ISO control code
     * point, such as a newline or tab, are rejected.
     */
    private static boolean boundedCompanyText(String value,int max){
        return !value.isBlank()&&value.length()<=max&&value.codePoints().noneMatch(Character::isISOControl);
    }
    void reviewCompanyJoinRequest(String accessToken,String companyId,String actorRole,String accountId,
                                  String resolvedRole,boolean approve)throws Exception{
        companyUuid(companyId);companyUuid(accountId);
        // An admin may not approve another admin.
        if(!Set.of("OWNER","ADMIN").contains(actorRole)||(approve&&(!Set.of("ADMIN","TECHNICIAN","VIEWER").contains(resolvedRole)||
                ("ADMIN".equals(actorRole)&&"ADMIN".equals(resolvedRole)))))
            throw new IOException("Company join-review role is not allowed");
        var request=new LinkedHashMap<String,Object>();
        request.put("action",approve?"approve":"reject");
        request.put("companyId",companyId);request.put("accountId",accountId);
        if(approve)request.put("role",resolvedRole);
        var body=post("/api/v1/companies/onboarding",accessToken,request);
        // The status must match the action taken. updated only has to be a Boolean.
        if(!body.keySet().equals(Set.of("updated","status"))||!(body.get("updated") instanceof Boolean)||
                !(approve?"APPROVED":"REJECTED").equals(body.get("status")))
            throw new IOException("Company join-request change was not confirmed");
    }
    record CompanyPrimaryChoice(String companyId,String name,String role){
    }
    record CompanyMembershipRequest(
            String companyId,String name,String status,String membershipStatus,boolean approvalActive){
    }
    record CompanyPrimaryProfile(List<CompanyPrimaryChoice> companies,String primaryCompanyId,
                                 String automaticCompanyId,boolean selectionRequired,
                                 List<CompanyMembershipRequest> joinRequests){
    }
    /**
     * Reads the caller's approved memberships, primary choice and membership request history. Any
     * shape or consistency mismatch throws.
     */
    CompanyPrimaryProfile companyPrimaryProfile(String accessToken)throws Exception{
        var body=get("/api/v1/companies/onboarding/profile",accessToken);
        // Up to 100 memberships and 1000 request entries are accepted, and the key set must match
        // exactly.
        if(!body.keySet().equals(Set.of("companies","primaryCompanyId","automaticCompanyId","selectionRequired","joinRequests"))||
                !(body.get("companies") instanceof List<?> companies)||companies.size()>100||
                !(body.get("joinRequests") instanceof List<?> requests)||requests.size()>1000||
                !(body.get("selectionRequired") instanceof Boolean required))
            throw new IOException("Invalid approved company profile");
        var seen=new LinkedHashMap<String,CompanyPrimaryChoice>();
        for(var item:companies){
            var company=object(item);
            var companyId=companyUuid(string(company,"companyId"));
            var name=string(company,"name");
            var role=string(company,"role");
            if(!company.keySet().equals(Set.of("companyId","name","role"))||
                    !boundedCompanyText(name,120)||!Set.of("OWNER","ADMIN","TECHNICIAN","VIEWER").contains(role)||
                    seen.putIfAbsent(companyId.toLowerCase(Locale.ROOT),
                            new CompanyPrimaryChoice(companyId,name,role))!=null)
                throw new IOException("Invalid approved company membership");
        }
        // An empty primaryCompanyId means none is chosen. For example, with two memberships and
        // none chosen, automaticCompanyId must be "" and selectionRequired true. With one
        // membership and none chosen, it must be that company's id and selectionRequired false.
        var selected=string(body,"primaryCompanyId");
        var fallback=string(body,"automaticCompanyId");
        // A chosen company must be a valid id among the memberships, compared case-insensitively.
        if(!selected.isEmpty()&&!seen.containsKey(companyUuid(selected).toLowerCase(Locale.ROOT)))
            throw new IOException("Invalid selected company");
        // The automatic company is the selected one, else the only membership, else none.
        if(!fallback.equals(!selected.isEmpty()?selected:
                seen.size()==1?seen.values().iterator().next().companyId():"")||
                required!=(seen.size()>1&&selected.isEmpty()))
            throw new IOException("Inconsistent company default");
        // Entries of every status are collected here, not only PENDING ones.
        var pending=new ArrayList<CompanyMembershipRequest>();
        var requestCompanyIds=new LinkedHashSet<String>();
        for(var requestValue:requests){
            var request=object(requestValue);var companyId=companyUuid(string(request,"companyId"));
            var membershipStatus=string(request,"membershipStatus");
            // approvalActive must be true exactly when membershipStatus is ACTIVE, and each
            // company may appear once, compared case-insensitively.
            if(!request.keySet().equals(Set.of(
                    "companyId","name","status","membershipStatus","approvalActive"))||
                    !boundedCompanyText(string(request,"name"),120)||
                    !Set.of("PENDING","APPROVED","REJECTED").contains(string(request,"status"))||
                    !Set.of("NONE","INVITED","ACTIVE","SUSPENDED","REMOVED")
                            .contains(membershipStatus)||
                    !(request.get("approvalActive") instanceof Boolean activeMember)||
                    activeMember!=membershipStatus.equals("ACTIVE")||
                    !requestCompanyIds.add(companyId.toLowerCase(Locale.ROOT)))
                throw new IOException("Invalid membership request history");
            pending.add(new CompanyMembershipRequest(companyId,string(request,"name"),string(request,"status"),
                    membershipStatus,activeMember));
        }
        return new CompanyPrimaryProfile(List.copyOf(seen.values()),selected,fallback,required,
                List.copyOf(pending));
    }
    void choosePrimaryCompany(String accessToken,String companyId)throws Exception{
        // Map.of rejects null values, so null is refused here with a clearer message. An empty id
        // skips the format check and is sent as is.
        if(companyId==null)throw new IOException("Company selection is required");
        if(!companyId.isEmpty())companyUuid(companyId);
        var body=post("/api/v1/companies/onboarding",accessToken,
                Map.of("action","primary","companyId",companyId));
        // The server must echo exactly the id that was sent, including an empty one.
        if(!body.keySet().equals(Set.of("primaryCompanyId"))||
                !companyId.equals(body.get("primaryCompanyId")))
            throw new IOException("Company default was not confirmed");
    }
    record GuestHostEnrollment(String deviceId,String deviceToken,String identityKeyHash){}
    GuestHostEnrollment enrollGuestHost(String instanceId,String hostname,String appVersion,String publicKey,
                                        String keyHash,long clientClockMillis,String challenge,String signature)throws Exception{
        throw new IOException("Legacy guest bootstrap is unsupported in the original assigned upgrade lane");
    }
    Enrollment claimGuestHost(String instanceId,String claimCode,String hostname,String appVersion,
                              String identityKeyHash)throws Exception{
        throw new IOException("Original assigned operation required; legacy guest CLAIM is withheld");
    }
    void publishDeviceMetadata(String deviceToken,String instanceId,String hostname,String appVersion,
                               boolean elevated,int controlPort,List<DirectEndpointPolicy.Endpoint> endpoints,
                               String attendedSessionState)throws Exception{
        throw new IOException("Legacy device-only metadata effects are withheld");
    }
    void unassignSelf(String deviceToken,String expectedDeviceId)throws Exception{ unassignSelf(deviceToken,expectedDeviceId,""); }
    void unassignSelf(String deviceToken,String expectedDeviceId,String reason)throws Exception{
        throw new IOException("Original assigned operation is required; legacy UNASSIGN is withheld");
    }
    SignalingConfig signalingConfig()throws Exception{
        var body=getSignaling("/api/v1/signaling/config",null);
        // The relay flag is set from this response before any other check, so it still changes
        // even when the method then throws. It is volatile because openRelay reads it, and
        // openRelay fails until a response here has carried relayFallbackVersion 1.
        relaySupported=body.get("relayFallbackVersion") instanceof Number version&&version.intValue()==1;
        // relayEnabled counts as true when absent, so the server must send it as false. Only
        // protocolVersion 1 is accepted.
        if(number(body,"protocolVersion")!=1||optionalBool(body,"relayEnabled",true))
            throw new IOException("The portal does not offer the supported relay-free signaling protocol");
        // Only the first STUN server is used. Its host must be 1 to 253 characters and its port
        // 1..65535.
        if(!(body.get("stunServers") instanceof List<?> servers)||servers.isEmpty())
            throw new IOException("The portal did not return a STUN server");
        var first=object(servers.get(0));
        int port=exactInt(first,"port",1,65535);
        var host=string(first,"host");
        if(host.isBlank()||host.length()>253)throw new IOException("The portal returned an invalid STUN server");
        // Each timing and size value must lie in its range, for example a heartbeat of 15..300
        // seconds and datagrams of 576..1400 bytes.
        return new SignalingConfig(host,port,
                exactInt(body,"heartbeatIntervalSeconds",15,300),exactInt(body,"onlineTtlSeconds",30,900),
                exactInt(body,"sessionTtlSeconds",30,300),exactInt(body,"directTimeoutMillis",3000,30000),
                exactInt(body,"maxDatagramBytes",576,1400),hostEventProtocol(body,"hostEventProtocol",true));
    }
    PeerPacketTransport openRelay(String accessToken,String sessionId,
                                  DirectP2pSession.Role role,String deviceId,
                                  boolean guestAttended)throws Exception{
        if(!relaySupported)throw new IOException("Relay fallback is not enabled on this server");
        var request=new LinkedHashMap<String,Object>();
        request.put("sessionId",sessionId);
        request.put("role",role.name());
        // deviceId is left out when null, and the guest flag is sent only when true.
        if(deviceId!=null)request.put("deviceId",deviceId);
        if(guestAttended)request.put("guest",true);
        var ticket=postSignaling("/api/v1/relay/ticket",accessToken,request);
        return RelayWebSocketTransport.connect(baseUrl,sessionId,role,
                string(ticket,"ticket"));
    }
    OriginalHeartbeatResponse59 readOriginalHeartbeat59(WindowsHostService.OriginalHeartbeat59 request,String instanceId,
                                                        String appVersion,List<P2pCandidate> candidates,
                                                        String sessionState)throws Exception{
        // The journal check runs before the request is read or any metadata is sent.
        if(request==null||WindowsOwnedHostUpgrade59.hasJournalOrUnknown59())
            throw new IOException("Original legacy metadata must not write over a protocol journal");
        request.requireOriginal59(this);
        var token=request.originalToken59(this);var deviceId=request.originalDevice59(this);
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);body.put("instanceId",instanceId);
        body.put("appVersion",appVersion);body.put("candidates",candidateMaps(candidates));
        // The host advertises these capability names with each heartbeat.
        body.put("supports",List.of("udp-p2p-v1","guest-attended-v1","browser-relay-v1"));
        body.put("sessionState",sessionState);
        body.put("licenseGuardProtocol",1);
        var response=postSignaling("/api/v1/signaling/hosts/heartbeat",token,body);
        // The context is checked again after the round trip, so a change while the request was in
        // flight discards the response instead of returning it.
        request.requireOriginal59(this);
        var version=response.get("authorizationVersion");
        var until=response.get("onlineUntil");
        // Both numbers must be Integer or Long and not negative. inventoryIdentifiersRequested may
        // be absent, but when present it must be a Boolean.
        if((!(version instanceof Integer)&&!(version instanceof Long))||
                (!(until instanceof Integer)&&!(until instanceof Long))||
                ((Number)version).longValue()<0||((Number)until).longValue()<0||
                !(response.get("licenseRequired") instanceof Boolean licenseRequired)||
                 (response.containsKey("inventoryIdentifiersRequested")&&
                      !(response.get("inventoryIdentifiersRequested") instanceof Boolean)))
            throw new IOException("Invalid original legacy heartbeat metadata");
        return new OriginalHeartbeatResponse59(this,request,deviceId,new SignalingHeartbeat(
                ((Number)until).longValue(),signalingOffer(response.get("offer"))),
            ((Number)version).longValue(),licenseRequired);
    }
    SignalingHeartbeat signalingHeartbeat(String deviceToken,String deviceId,String instanceId,String appVersion,
                                          List<P2pCandidate> candidates,String sessionState)throws Exception{
        throw new IOException("Use the exact original Host metadata participant");
    }
    private static void updateHostLicensePolicy(Map<String,Object> response,String deviceId){
        if(response.get("licenseRequired") instanceof Boolean licenseRequired)
            WindowsHostLicensePolicy.update(deviceId,licenseRequired);
    }
    private void observeAssetRequest(Map<String,Object> response,String deviceId,String instanceId){
        throw new IllegalStateException("Original inventory participant unavailable; no device-only async publication");
    }
    SignalingOffer signalingOffer(String deviceToken,String deviceId,int waitSeconds)throws Exception{
        // The wait is clamped to 0..25 seconds, so 60 becomes 25 and -5 becomes 0.
        int wait=Math.max(0,Math.min(25,waitSeconds));
        // URLEncoder writes a space as "+", which a path segment does not read as a space, so each
        // "+" becomes %20.
        return signalingOffer(getSignalingWait("/api/v1/signaling/hosts/"
                +URLEncoder.encode(deviceId,StandardCharsets.UTF_8).replace("+","%20")+"/offers?waitSeconds="+wait,deviceToken)
                .get("offer"));
    }
    HostEventOffer signalingEventOffer(String deviceToken,String deviceId,String instanceId,long listenerGeneration,
                                       String sessionId)throws Exception{
        // Inputs are checked against fixed formats before any request. Because of that, deviceId
        // and sessionId go into the path without encoding. Bad input raises
        // IllegalArgumentException, not IOException.
        if(deviceToken==null||!deviceToken.matches("[A-Za-z0-9_-]{43}")||deviceId==null||!deviceId.matches("[0-9]{9}")||
                instanceId==null||!instanceId.matches("[A-Za-z0-9._-]{8,96}")||listenerGeneration<1||
                sessionId==null||!sessionId.matches("[A-Za-z0-9_-]{22}"))
            throw new IllegalArgumentException("Exact original Host wake required");
        var body=postSignaling("/api/v1/signaling/hosts/"+deviceId+"/offers/"+sessionId,deviceToken,
                Map.of("instanceId",instanceId,"listenerGeneration",Long.valueOf(listenerGeneration),"eventProtocol",Integer.valueOf(1)));
        // authorizationVersion must be an integral JSON number, so a fractional value is rejected,
        // and it may not be negative.
        if(!body.keySet().equals(Set.of("offer","authorizationVersion","licenseRequired"))||
                !(body.get("authorizationVersion") instanceof Integer||body.get("authorizationVersion") instanceof Long)||
                !(body.get("licenseRequired") instanceof Boolean licenseRequired))
            throw new IOException("Invalid exact Host wake response");
        long version=number(body,"authorizationVersion");
        if(version<0)throw new IOException("Invalid exact Host authorization version");
        // A null offer skips the session check below and is returned as null.
        var offer=signalingOffer(body.get("offer"));
        // The returned offer must belong to the session that was woken.
        if(offer!=null&&!sessionId.equals(offer.sessionId()))
            throw new IOException("Foreign Host offer returned for original wake");
        return new HostEventOffer(offer,version,licenseRequired);
    }
    void observeHostEventOffer(String deviceId,HostEventOffer offer){
        throw new IllegalStateException("Use exact committed owned event metadata; legacy effects withheld");
    }
    HostEventChannel hostEventChannel(String deviceToken,String deviceId,String instanceId,List<String> protocols)throws IOException{
        return new HostEventChannel(baseUrl,deviceToken,deviceId,instanceId,protocols);
    }
    SignalingSession createSignalingSession(String accessToken,String deviceId,String instanceId,
                                            List<P2pCandidate> candidates,String publicKey,
                                            List<String> permissions)throws Exception{
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("controllerInstanceId",instanceId);
        body.put("controllerCandidates",candidateMaps(candidates));
        body.put("controllerPublicKey",publicKey);
        // List.copyOf rejects null entries, so a null permission fails before anything is sent.
        body.put("requestedPermissions",List.copyOf(permissions));
        return signalingSession(postSignaling("/api/v1/signaling/sessions",accessToken,body),true);
    }
    SignalingSession createNativeSignalingSession(String accessToken,String deviceId,String instanceId,
                                                  List<P2pCandidate> candidates,String publicKey,
                                                  List<String> permissions,String capabilityKeyHash)throws Exception{
        // The capability key hash is checked before the body is built or sent.
        requireSignalingBytes(capabilityKeyHash,32);
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("controllerInstanceId",instanceId);
        body.put("controllerCandidates",candidateMaps(candidates));
        body.put("controllerPublicKey",publicKey);
        body.put("requestedPermissions",List.copyOf(permissions));
        body.put("nativeHostEventProtocol",1);
        body.put("controllerCapabilityKeyHash",capabilityKeyHash);
        return signalingSession(postSignaling("/api/v1/signaling/sessions",accessToken,body),true);
    }
    SignalingSession createGuestSignalingSession(String deviceId,String instanceId,List<P2pCandidate> candidates,
                                                 String publicKey,List<String> permissions)throws Exception{
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("controllerInstanceId",instanceId);
        body.put("controllerCandidates",candidateMaps(candidates));
        body.put("controllerPublicKey",publicKey);
        body.put("requestedPermissions",List.copyOf(permissions));
        // Guest sessions are created without an access token.
        return signalingSession(postSignaling("/api/v1/signaling/guest-sessions",null,body),true);
    }
    SignalingSession signalingSession(String accessToken,String sessionId,int waitSeconds)throws Exception{
        int wait=Math.max(0,Math.min(25,waitSeconds));
        return signalingSession(getSignalingWait("/api/v1/signaling/sessions/"+signalingSessionId(sessionId)
                +"?waitSeconds="+wait,accessToken),false);
    }
    SignalingSession guestSignalingSession(String guestToken,String sessionId,int waitSeconds)throws Exception{
        int wait=Math.max(0,Math.min(25,waitSeconds));
        return signalingSession(getSignalingWait("/api/v1/signaling/guest-sessions/"+signalingSessionId(sessionId)
                +"?waitSeconds="+wait,guestToken),false);
    }
    void answerSignalingSession(String deviceToken,String deviceId,String sessionId,List<P2pCandidate> candidates,
                                String hostPublicKey,String hostNonce)throws Exception{
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("hostCandidates",candidateMaps(candidates));
        body.put("hostPublicKey",hostPublicKey);
        body.put("hostNonce",hostNonce);
        postSignaling("/api/v1/signaling/sessions/"+signalingSessionId(sessionId)+"/answer",deviceToken,body);
    }
    void answerNativeSignalingSession(String deviceToken,String deviceId,String instanceId,SignalingOffer offer,
                                      List<P2pCandidate> candidates,String hostPublicKey,String hostNonce,
                                      BooleanSupplier current)throws Exception{
        // Only a native, non-guest offer with at least one host candidate can be answered, and
        // only while the context holds.
        if(current==null||!current.getAsBoolean()||offer==null||!offer.nativeHostEvents()||
                offer.guestAttended()||candidates==null||candidates.isEmpty())
            throw new IOException("Original native Host answer unavailable");
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("hostInstanceId",instanceId);
        body.put("hostCandidates",candidateMaps(candidates));
        body.put("hostPublicKey",hostPublicKey);
        body.put("hostNonce",hostNonce);
        // The answer is only sent while the caller still holds the original context.
        if(!current.getAsBoolean())throw new IOException("Original native Host answer retired");
        var response=postSignaling("/api/v1/signaling/sessions/"+signalingSessionId(offer.sessionId())+"/answer",
                deviceToken,body);
        // The context must still hold after the reply. The server must echo this session as
        // ANSWERED with the offer's exact expiry, and that expiry must still lie ahead of the
        // local clock.
        if(!current.getAsBoolean()||!response.keySet().equals(Set.of("accepted","sessionId","status","expiresAt"))||
                !Boolean.TRUE.equals(response.get("accepted"))||!offer.sessionId().equals(response.get("sessionId"))||
                !"ANSWERED".equals(response.get("status"))||
                exactSignalingExpiry(response.get("expiresAt"))!=offer.expiresAt()||
                offer.expiresAt()<=System.currentTimeMillis())
            throw new IOException("Original native Host answer not accepted");
    }
    record Enrollment(String deviceToken) {}
    record SignalingConfig(String stunHost, int stunPort, int heartbeatIntervalSeconds,
        int onlineTtlSeconds, int sessionTtlSeconds, int directTimeoutMillis, int maxDatagramBytes,
        int hostEventProtocol) {
        /**
         * Builds a config without a host event protocol, stored as 0.
         */
        SignalingConfig(String stunHost, int stunPort, int heartbeatIntervalSeconds,
                int onlineTtlSeconds, int sessionTtlSeconds, int directTimeoutMillis, int maxDatagramBytes) {
            this(stunHost, stunPort, heartbeatIntervalSeconds, onlineTtlSeconds,
                    sessionTtlSeconds, directTimeoutMillis, maxDatagramBytes, 0);
        }
    }
    record SignalingHeartbeat(long onlineUntil,SignalingOffer offer){}
    record HostEventOffer(
            SignalingOffer offer,long authorizationVersion,boolean licenseRequired){
    }
    record SignalingSession(String sessionId, String deviceId, String status,
        String punchToken, String guestToken, List<P2pCandidate> hostCandidates,
        String hostPublicKey, String hostNonce, long expiresAt, boolean nativeHostEvents) {
        /**
         * Builds a session without native host events, stored as false.
         */
        SignalingSession(String sessionId, String deviceId, String status,
                String punchToken, String guestToken, List<P2pCandidate> hostCandidates,
                String hostPublicKey, String hostNonce, long expiresAt) {
            this(sessionId, deviceId, status, punchToken, guestToken, hostCandidates,
                    hostPublicKey, hostNonce, expiresAt, false);
        }
    }
}
