/*
 * Validates the three server messages of a first company binding exchange (a read-only preview, a
 * prepared challenge and a commit receipt) and the scope read after the commit. Any mismatch
 * throws the one IOException built by held(). preview checks the preview against the caller's
 * request. preparation cross-checks the prepared response against that preview, recomputes its
 * request digest and returns a newline-joined signing domain. receipt compares the receipt with
 * the prepared map, and scopeAfterReceipt compares a scope with the receipt, so each later check
 * takes the map the earlier one accepted. Field parsing of key sets, UUIDs, byte strings, devices
 * and times is delegated to WindowsRegisteredHostProtocol61.
 */
package com.dratara.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class WindowsFirstCompanyBindingProtocol61 {
    /**
     * Key sets handed to WindowsRegisteredHostProtocol61.exact, one for each message kind:
     * preview, prepared response and receipt.
     */
    static final Set<String> PREVIEW = Set.of(
            "protocol","requestId","deviceId","actorAccountId","sourceTenantId",
            "destinationCompanyId","authorizationVersion","selectionIntentCompanyId",
            "selectionIntentRevision","identityKeyHash","credentialHash",
            "previousHostPublicKeyHash","disposition","authority");

    static final Set<String> PREPARED = Set.of(
            "protocol","purpose","bindingId","challengeId","deviceId",
            "actorAccountId","accountSessionHash","mfaRevision","sourceTenantId",
            "destinationCompanyId","companyIntentRevision","identityKeyHash",
            "credentialHash","expectedAuthorizationVersion",
            "previousHostPublicKeyHash","requestDigest","nonce","issuedAt",
            "expiresAt","historicalContinuityVerified");

    static final Set<String> RECEIPT = Set.of(
            "protocol","bindingId","challengeId","deviceId","actorAccountId",
            "provenanceOwnerAccountId","sourceTenantId",
            "destinationCompanyId","identityKeyHash","credentialHash",
            "previousAuthorizationVersion","authorizationVersion",
            "headRevision","headSequence","committedAt","identityCreated",
            "headCreated","historicalContinuityVerified",
            "physicalPeerStopProven","outcome","authority");

    private WindowsFirstCompanyBindingProtocol61() {}

    static void preview(
            Map<String,Object> preview,
            String purposeId,
            String requestedDeviceId,
            String companyId,
            String identityKeyHash,
            String credentialHash
    ) throws Exception {
        exact(preview, PREVIEW); protocol(preview);
        uuid(preview, "requestId"); common(preview, requestedDeviceId, companyId,
                identityKeyHash, credentialHash);
        // The requestId must equal the caller's purposeId, and actorAccountId and sourceTenantId
        // must hold the same value.
        if(!purposeId.equals(preview.get("requestId"))
                || !preview.get("actorAccountId").equals(preview.get("sourceTenantId"))
                || !"CONFIRM_FIRST_COMPANY_BIND".equals(preview.get("disposition"))
                || !"READ_ONLY_FIRST_COMPANY_BIND_PREVIEW"
                .equals(preview.get("authority"))) throw held();
        positive(preview,"authorizationVersion");
        String revision = text(preview,"selectionIntentRevision");
        Object selectedCompany = preview.get("selectionIntentCompanyId");
        // A selection revision of "ABSENT" requires the selected company to be missing or null;
        // any other revision and the company must both parse as UUIDs.
        if("ABSENT".equals(revision)) {if(selectedCompany != null) throw held();}
        else { uuid(preview,"selectionIntentRevision");
            uuid(preview,"selectionIntentCompanyId");
        }
        descriptor(preview);
    }

    static String preparation(
            Map<String,Object> response,
            Map<String,Object> preview,
            String purposeId,
            String accountSessionHashStatic,
            String identityKey
    ) throws Exception {
        exact(response, PREPARED); protocol(response);
        // The expected device, company and hashes come from the already validated preview, so
        // preview must have succeeded on that map first.
        common(response, text(preview,"deviceId"), text(preview,"destinationCompanyId"),
                text(preview,"identityKeyHash"), text(preview,"credentialHash"));
        // historicalContinuityVerified must be Boolean.FALSE itself, so a missing key or the
        // string "false" also fails.
        if(!purposeId.equals(uuid(response,"bindingId"))
                || !"EXPLICIT_FIRST_COMPANY_BIND".equals(response.get("purpose"))
                || !Objects.equals(preview.get("actorAccountId"),
                    response.get("actorAccountId"))
                || !Objects.equals(preview.get("sourceTenantId"),
                    response.get("sourceTenantId"))
                || !Objects.equals(preview.get("authorizationVersion"),
                    response.get("expectedAuthorizationVersion"))
                || !Objects.equals(preview.get("previousHostPublicKeyHash"),
                    response.get("previousHostPublicKeyHash"))
                || !accountSessionHashStatic.equals(bytes(response,"accountSessionHash"))
                || !Boolean.FALSE.equals(response.get("historicalContinuityVerified")))
            throw held();
        uuid(response,"challengeId"); uuid(response,"companyIntentRevision");
        positive(response,"expectedAuthorizationVersion");
        // mfaRevision may be 0 (non-mutating check), while expectedAuthorizationVersion must be at
        // least 1.
        decimal(response,"mfaRevision",false); descriptor(response); bytes(response,"nonce");
        Object current = preview.get("selectionIntentCompanyId");
        // Only when the selected company is the destination must the response's intent revision
        // repeat the preview's selection revision; otherwise any UUID revision passes.
        if(Objects.equals(current,preview.get("destinationCompanyId"))
                && !Objects.equals(preview.get("selectionIntentRevision"),
                    response.get("companyIntentRevision"))) throw held();
        String digest = text(response,"requestDigest");
        // Uppercase hex of exactly 64 characters, the form digest() produces from 32 SHA-256
        // bytes.
        if(!digest.matches("[0-9A-F]{64}")) throw held();
        // Recomputes the request digest from fixed-order lines joined by "\n"; with no selected
        // company that slot holds "ABSENT", and any change in order or field alters the hash.
        String expected = digest(String.join("\n",
                "FRONT-SUPPORT-FIRST-COMPANY-BIND-REQUEST/2",
                text(response,"actorAccountId"), accountSessionHashStatic,
                text(response,"mfaRevision"), purposeId, text(response,"deviceId"),
                text(response,"destinationCompanyId"),
                text(response,"expectedAuthorizationVersion"),
                current == null ? "ABSENT" : text(preview,"selectionIntentCompanyId"),
                text(preview,"selectionIntentRevision"),
                text(response,"identityKeyHash"), text(response,"credentialHash"),
                text(response,"previousHostPublicKeyHash")));
        // The caller's identity key must decode canonically and hash, as unpadded base64url
        // SHA-256, to the response's identityKeyHash.
        if(!expected.equals(digest) || !hash(decodeCanonical(identityKey))
                .equals(response.get("identityKeyHash"))) throw held();
        WindowsRegisteredHostProtocol61.time(response,60_000L);
        // Builds the returned domain: a header, then one line for each field in this exact order,
        // so any reordering changes what the result represents.
        StringBuilder domain = new StringBuilder(
                "FRONT-SUPPORT-FIRST-COMPANY-HOST-BIND/2\nFIRST_BIND");
        for(String field : new String[]{"bindingId","challengeId",
                "actorAccountId","accountSessionHash","mfaRevision","deviceId",
                "sourceTenantId","destinationCompanyId","companyIntentRevision",
                "identityKeyHash","credentialHash",
                "expectedAuthorizationVersion","previousHostPublicKeyHash",
                "requestDigest","nonce","issuedAt","expiresAt"}) {
            // issuedAt and expiresAt are rewritten from the parsed long via number(), and every
            // other field is copied as its stored text.
            domain.append('\n').append(field.equals("issuedAt")
                    || field.equals("expiresAt") ? Long.toString(
                    WindowsRegisteredHostProtocol61.number(response,field))
                    : text(response,field));
        }
        return domain.toString();
    }

    static void receipt(Map<String,Object> receipt, Map<String,Object> preparation)
            throws Exception {
        exact(receipt,RECEIPT); protocol(receipt);
        // These eight fields must be equal in receipt and preparation, compared with
        // Objects.equals on their raw values.
        for(String field : new String[]{"bindingId","challengeId","deviceId",
                "actorAccountId","sourceTenantId","destinationCompanyId",
                "identityKeyHash","credentialHash"})
            if(!Objects.equals(receipt.get(field),preparation.get(field))) throw held();
        // The new version must be exactly one above the expected one (expected "4" requires "5"),
        // and Math.addExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
        // headSequence must be the string "1", and outcome must be one of the two listed values.
        if(!Objects.equals(receipt.get("provenanceOwnerAccountId"),
                preparation.get("actorAccountId"))
                || !Objects.equals(receipt.get("previousAuthorizationVersion"),
                    preparation.get("expectedAuthorizationVersion"))
                || positive(receipt,"authorizationVersion") != Math.addExact(
                    positive(preparation,"expectedAuthorizationVersion"),1)
                || !"1".equals(receipt.get("headSequence"))
                || !Boolean.TRUE.equals(receipt.get("identityCreated"))
                || !Boolean.TRUE.equals(receipt.get("headCreated"))
                || !Boolean.FALSE.equals(receipt.get("historicalContinuityVerified"))
                || !Boolean.FALSE.equals(receipt.get("physicalPeerStopProven"))
                || !Set.of("ORIGINAL_FIRST_COMPANY_BIND_COMMITTED",
                    "ORIGINAL_FIRST_BIND_RECEIPT_RECOVERED")
                    .contains(receipt.get("outcome"))
                || !"EXPLICIT_FIRST_COMPANY_BIND_METADATA_ONLY"
                    .equals(receipt.get("authority")))
            throw held();
        uuid(receipt,"headRevision");
        // committedAt must fall in the half-open range from issuedAt to expiresAt: with issuedAt
        // 1000 and expiresAt 61000, 1000 passes and 61000 fails.
        long committedAt = WindowsRegisteredHostProtocol61.number(receipt,"committedAt");
        if(committedAt < WindowsRegisteredHostProtocol61.number(preparation,"issuedAt")
                || committedAt >= WindowsRegisteredHostProtocol61.number(
                    preparation,"expiresAt")) throw held();
    }

    static void scopeAfterReceipt(Map<String,Object> scope, Map<String,Object> receipt)
            throws Exception {
        // After tuple validation, scope keys are matched to receipt keys pairwise; only companyId
        // maps to the differently named destinationCompanyId.
        WindowsRegisteredHostProtocol61.tuple(scope);
        for(String[] pair : new String[][]{{"deviceId","deviceId"},
                {"provenanceOwnerAccountId","provenanceOwnerAccountId"},
                {"companyId","destinationCompanyId"},
                {"identityKeyHash","identityKeyHash"},
                {"credentialHash","credentialHash"},
                {"headRevision","headRevision"},{"headSequence","headSequence"}})
            if(!Objects.equals(scope.get(pair[0]),receipt.get(pair[1]))) throw held();
        // The authorization version is compared as a parsed number, so the scope and receipt may
        // differ in how it is stored.
        if(WindowsRegisteredHostProtocol61.number(scope,"authorizationVersion") != positive(
                receipt,"authorizationVersion")) throw held();
    }

    static long positive(Map<String,Object>map, String name) throws IOException {
        return decimal(map,name,true);
    }

    /**
     * Accepts only canonical decimal text: "007" parses to 7, but Long.toString gives "7", so it
     * fails, as do "+5" and "-0". The floor is 1 when mutating and 0 otherwise, and unparsable
     * text maps to held().
     */
    private static long decimal(Map<String,Object>map,String name,boolean mutating)
            throws IOException {
        String text=text(map,name);
        try {
            long value=Long.parseLong(text);
            if(value < (mutating ? 1 : 0) || !Long.toString(value).equals(text))
                throw held();
            return value;
        }
        catch(NumberFormatException error) { throw held(); }
    }

    /**
     * Checks the shared identity fields: the device id through canonicalDevice, three UUID fields,
     * then equality with the expected device, company and the two byte-string hashes.
     */
    private static void common(
            Map<String,Object>map,
            String deviceFilter,
            String companyFilter,
            String identityHash,
            String credentialHash
    ) throws IOException {
        WindowsRegisteredHostProtocol61.canonicalDevice(text(map,"deviceId"));
        uuid(map,"actorAccountId"); uuid(map,"sourceTenantId");
        uuid(map,"destinationCompanyId");
        if(!deviceFilter.equals(map.get("deviceId"))
                || !companyFilter.equals(map.get("destinationCompanyId"))
                || !identityHash.equals(bytes(map,"identityKeyHash"))
                || !credentialHash.equals(bytes(map,"credentialHash"))) throw held();
    }

    /**
     * previousHostPublicKeyHash is either the literal "ABSENT" or must pass the bytes() check.
     */
    private static void descriptor(Map<String,Object>map) throws IOException {
        if(!"ABSENT".equals(text(map,"previousHostPublicKeyHash")))
            bytes(map,"previousHostPublicKeyHash");
    }

    /**
     * Requires the String "2"; an Integer 2 fails, because the equality check is made on the
     * string.
     */
    private static void protocol(Map<String,Object>map) throws IOException {
        if(!"2".equals(map.get("protocol"))) throw held();
    }

    private static void exact(Map<String,Object>map, Set<String>fields)
            throws IOException {
        WindowsRegisteredHostProtocol61.exact(map,fields);
    }

    static String text(Map<String,Object>map,String name) throws IOException {
        return WindowsRegisteredHostProtocol61.text(map,name);
    }

    private static String uuid(Map<String,Object>map,String name) throws IOException {
        return WindowsRegisteredHostProtocol61.uuid(map,name);
    }

    private static String bytes(Map<String,Object>map,String name) throws IOException {
        return WindowsRegisteredHostProtocol61.bytes(map,name);
    }

    /**
     * Produces unpadded base64url SHA-256, the same form as the identityKeyHash it is compared
     * with.
     */
    static String hash(byte[] bytes) throws Exception {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Uppercase hex of SHA-256 over UTF-8 text; the & 0xff keeps a byte such as -1 printing as
     * "FF".
     */
    private static String digest(String text) throws Exception {
        byte[] bytes=MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result=new StringBuilder();
        for(byte value : bytes)
            result.append(String.format(Locale.ROOT,"%02X",value & 0xff));
        return result.toString();
    }

    /**
     * Accepts 1 to 256 bytes, and only if re-encoding without padding reproduces the text exactly,
     * which rejects padded input. The decoder's IllegalArgumentException is mapped to held().
     */
    static byte[] decodeCanonical(String text) throws IOException {
        try {
            byte[] bytes=Base64.getUrlDecoder().decode(text);
            if(bytes.length<1||bytes.length>256||!Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(bytes).equals(text))
                throw held();
            return bytes;
        } catch(IllegalArgumentException error){throw held();}
    }

    /**
     * Every check throws this same message, so callers cannot tell which check failed.
     */
    static IOException held() {
        return new IOException(
                "Original explicit first company binding is held; no grant was inferred");
    }

}
