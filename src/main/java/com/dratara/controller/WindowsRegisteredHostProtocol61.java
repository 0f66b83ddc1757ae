/*
 * Validates JSON messages of three kinds (cold challenge, listener and listener end) against an
 * exact shape and turns each into a newline-separated signing text. parse yields an unmodifiable
 * map. canonicalCold, canonicalListener or canonicalEnd then require the exact key set and check
 * the shared identity tuple, the kind's own fields and the issuedAt–expiresAt span. They join the
 * values in a fixed order after a kind prefix, rejecting any value that contains CR or LF.
 * sameScope and currentTime compare a message with another or with a clock and report mismatches
 * through changed() rather than invalid().
 */
package com.dratara.controller;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class WindowsRegisteredHostProtocol61{
    static final String SCOPE="REGISTERED_COMPANY_HOST_AGENT_V2";
    static final String COLD="REGISTERED_COMPANY_HOST_COLD";
    static final String LISTENER="REGISTERED_COMPANY_HOST_LISTENER";
    static final String END="REGISTERED_COMPANY_HOST_LISTENER_END";
    /**
     * The ten fields that identify the host scope; every message kind includes them, and sameScope
     * compares only these.
     */
    static final Set<String> TUPLE=Set.of("protocol","scope","deviceId","provenanceOwnerAccountId","companyId","identityKeyHash","credentialHash","headRevision","headSequence","authorizationVersion");
    static final Set<String> COLD_FIELDS=union(TUPLE,"purpose","requestId","challengeId","nonce","accountSessionHash","mfaRevision","issuedAt","expiresAt");
    static final Set<String> LISTENER_FIELDS=union(TUPLE,"purpose","challengeId","nonce","coldChallengeId","instanceId","supports","eventProtocol","licenseGuardProtocol","issuedAt","expiresAt");
    static final Set<String> END_FIELDS=union(TUPLE,"purpose","listenerChallengeId","generation","endId","instanceId","supports","eventProtocol","licenseGuardProtocol","issuedAt","expiresAt","proof");
    private WindowsRegisteredHostProtocol61(){}
    /**
     * union returns an immutable copy of the base set plus the extra names; exact demands the key
     * set equal f, so a null map or any missing or extra key is rejected.
     */
    static Set<String> union(Set<String> left,String... right){HashSet<String> v=new HashSet<>(left);Collections.addAll(v,right);return Set.copyOf(v);}    static void exact(Map<String,Object> v,Set<String> f)throws IOException{if(v==null||!v.keySet().equals(f))throw invalid();}
    /**
     * Only Integer or Long values pass; a missing key or any other Number type is rejected.
     */
    static long number(Map<String,Object> v,String n)throws IOException{Object x=v.get(n);if(!(x instanceof Long)&&!(x instanceof Integer))throw invalid();return ((Number)x).longValue();}
    static String text(Map<String,Object>v,String n)throws IOException{return strictText(v,n);}
    static String uuid(Map<String,Object>v,String n)throws IOException{return canonicalUuid(text(v,n));}
    static String bytes(Map<String,Object>v,String n)throws IOException{return canonicalBytes(text(v,n),32);}
    static String device(Map<String,Object>v)throws IOException{return canonicalDevice(text(v,"deviceId"));}
    static void protocol(Map<String,Object>v)throws IOException{if(number(v,"protocol")!=2)throw invalid();}
    static String instance(Map<String,Object>v)throws IOException{String x=text(v,"instanceId");if(!x.matches("[A-Za-z0-9._-]{8,96}"))throw invalid();return x;}
    /**
     * supports must be exactly the one-element list [browser-webrtc-v1], which is why canonical
     * writes that literal instead of reading the list.
     */
    static void features(Map<String,Object>v)throws IOException{Object s=v.get("supports");if(!(s instanceof List<?> l)||!l.equals(List.of("browser-webrtc-v1"))||number(v,"eventProtocol")!=1||number(v,"licenseGuardProtocol")!=1)throw invalid();}
    /**
     * Only validates, discarding each parsed result: protocol must be 2, scope fixed, headSequence
     * a positive decimal string and authorizationVersion at least 1.
     */
    static void tuple(Map<String,Object>v)throws IOException{protocol(v);if(!SCOPE.equals(text(v,"scope")))throw invalid();device(v);uuid(v,"provenanceOwnerAccountId");uuid(v,"companyId");bytes(v,"identityKeyHash");bytes(v,"credentialHash");uuid(v,"headRevision");canonicalSequence(text(v,"headSequence"));if(number(v,"authorizationVersion")<1)throw invalid();}
    /**
     * Non-string keys and lists holding null are rejected before List.copyOf, which would throw on
     * a null element; parser IllegalArgumentExceptions become invalid().
     */
    @SuppressWarnings("unchecked") static Map<String,Object>parse(String body)throws IOException{try{Object o=MiniJson.parse(body,32768);if(!(o instanceof Map<?,?> m))throw invalid();LinkedHashMap<String,Object>out=new LinkedHashMap<>();for(Map.Entry<?,?> e:m.entrySet()){if(!(e.getKey()instanceof String key))throw invalid();Object v=e.getValue();if(v instanceof List<?> l){if(l.contains(null))throw invalid();v=List.copyOf(l);}out.put(key,v);}return Collections.unmodifiableMap(out);}catch(IllegalArgumentException e){throw invalid();}}
    /**
     * tuple runs first so every tuple field is present and non-null before Map.copyOf, which
     * refuses null values.
     */
    static Map<String,Object>scopeValues(Map<String,Object>v)throws IOException{tuple(v);LinkedHashMap<String,Object>out=new LinkedHashMap<>();for(String f:TUPLE)out.put(f,v.get(f));return Map.copyOf(out);} 
    static void sameScope(Map<String,Object>a,Map<String,Object>b)throws IOException{if(!scopeValues(a).equals(scopeValues(b)))throw changed();}
    // Accepts only unpadded URL-safe Base64 that decodes to exactly n bytes.
    static String canonicalBytes(String value,int n)throws IOException{try{byte[]b=Base64.getUrlDecoder().decode(value);if(b.length!=n||!Base64.getUrlEncoder().withoutPadding().encodeToString(b).equals(value))throw invalid();return value;}catch(IllegalArgumentException e){throw invalid();}}
    /**
     * Requires the lowercase form UUID.toString produces, so an uppercase UUID or a short form
     * such as 1-1-1-1-1, which fromString accepts, fails the round trip.
     */
    static String canonicalUuid(String v)throws IOException{try{if(v==null||!UUID.fromString(v).toString().equals(v))throw invalid();return v;}catch(IllegalArgumentException e){throw invalid();}}
    static String canonicalDevice(String v)throws IOException{if(v==null||!v.matches("[0-9]{9}"))throw invalid();return v;}
    /**
     * The round trip rejects leading zeros and signs: "007" and "+7" both parse to 7 but print as
     * "7"; 0 and negatives fail n<1.
     */
    static long canonicalSequence(String v)throws IOException{try{long n=Long.parseLong(v);if(n<1||!Long.toString(n).equals(v))throw invalid();return n;}catch(NumberFormatException e){throw invalid();}}
    /**
     * Cold messages may span at most 60000 units from issuedAt to expiresAt; mfaRevision may be
     * zero.
     */
    static String canonicalCold(Map<String,Object>v)throws IOException{exact(v,COLD_FIELDS);tuple(v);if(!COLD.equals(text(v,"purpose")))throw invalid();uuid(v,"requestId");uuid(v,"challengeId");bytes(v,"nonce");bytes(v,"accountSessionHash");if(number(v,"mfaRevision")<0)throw invalid();time(v,60_000);return canonical("FRONT-SUPPORT-REGISTERED-HOST-COLD/2",v,"purpose","scope","requestId","challengeId","nonce","accountSessionHash","mfaRevision","deviceId","provenanceOwnerAccountId","companyId","identityKeyHash","credentialHash","headRevision","headSequence","authorizationVersion","issuedAt","expiresAt");}    
    /**
     * Listener and end messages get a tighter 20000 span than cold ones and also check instanceId
     * and the feature versions.
     */
    static String canonicalListener(Map<String,Object>v)throws IOException{exact(v,LISTENER_FIELDS);tuple(v);if(!LISTENER.equals(text(v,"purpose")))throw invalid();uuid(v,"challengeId");uuid(v,"coldChallengeId");bytes(v,"nonce");instance(v);features(v);time(v,20_000);return canonical("FRONT-SUPPORT-REGISTERED-HOST-LISTENER/2",v,"purpose","scope","challengeId","nonce","coldChallengeId","deviceId","provenanceOwnerAccountId","companyId","identityKeyHash","credentialHash","headRevision","headSequence","authorizationVersion","instanceId","supports","eventProtocol","licenseGuardProtocol","issuedAt","expiresAt");}    
    /**
     * proof must be present as a key but is neither read nor written into the text, so the text is
     * the same whatever the proof holds.
     */
    static String canonicalEnd(Map<String,Object>v)throws IOException{exact(v,END_FIELDS);tuple(v);if(!END.equals(text(v,"purpose"))||number(v,"generation")<1)throw invalid();uuid(v,"listenerChallengeId");uuid(v,"endId");instance(v);features(v);time(v,20_000);return canonical("FRONT-SUPPORT-REGISTERED-HOST-LISTENER-END/2",v,"purpose","scope","listenerChallengeId","generation","endId","deviceId","provenanceOwnerAccountId","companyId","identityKeyHash","credentialHash","headRevision","headSequence","authorizationVersion","instanceId","supports","eventProtocol","licenseGuardProtocol","issuedAt","expiresAt");}    
    /**
     * Supplies an empty proof so a map without that key still matches END_FIELDS; because proof is
     * left out of the text, the result equals canonicalEnd of the signed message.
     */
    static String canonicalUnsignedEnd(Map<String,Object>v)throws IOException{LinkedHashMap<String,Object>c=new LinkedHashMap<>(v);c.put("proof","");return canonicalEnd(c);}    
    /**
     * Example: issuedAt 1000 and expiresAt 21000 span 20000, accepted for a listener; 21001
     * exceeds it, and expiresAt equal to issuedAt is rejected.
     */
    static void time(Map<String,Object>v,long max)throws IOException{long i=number(v,"issuedAt"),e=number(v,"expiresAt");if(i<0||e<=i||e-i>max)throw invalid();}    
    /**
     * The window is half-open: now equal to issuedAt passes, now equal to expiresAt fails.
     */
    static void currentTime(Map<String,Object>v,long now)throws IOException{if(now<number(v,"issuedAt")||now>=number(v,"expiresAt"))throw changed();}    
    // Builds the newline-separated signing text: prefix, then each field's value in the given order.
    private static String canonical(String prefix,Map<String,Object>v,String...fields)throws IOException{StringBuilder b=new StringBuilder(prefix);for(String f:fields){Object raw=v.get(f);String value=f.equals("supports")?"browser-webrtc-v1":raw instanceof Integer||raw instanceof Long?Long.toString(((Number)raw).longValue()):text(v,f);if(value.indexOf('\n')>=0||value.indexOf('\r')>=0)throw invalid();b.append('\n').append(value);}return b.toString();}    
    /**
     * Missing or non-string values, empty strings and strings over 2048 chars are all rejected.
     */
    private static String strictText(Map<String,Object>v,String n)throws IOException{if(!(v.get(n)instanceof String x)||x.isEmpty()||x.length()>2048)throw invalid();return x;}    
    static IOException changed(){return new IOException("Original registered Host proof withdrew or changed");}
    static IOException invalid(){return new IOException("Exact registered Host protocol2 response required");}
}
