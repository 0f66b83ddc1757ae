/*
 * Guards company deletion at both ends of the call. request builds the request body only for an
 * owner who typed the company name exactly and acknowledged the consequences. requireReceipt
 * accepts a response only when it has exactly the expected fields and values, and throws
 * otherwise.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/** Validates company deletion requests and the deletion receipt returned for them. */
public final class CompanyDeletionPolicy {
  private static final Set<String> RECEIPT_FIELDS = Set.of(
      "companyId", "status", "deleted", "accountsDeleted", "devicesDeleted");

  private CompanyDeletionPolicy() {}

  public static Map<String, Object> request(String accountId, String role, String expectedName,
                                            String enteredName, boolean acknowledged) {
    // accountId must be a lowercase hyphenated UUID, and role must be exactly "OWNER". The name
    // match is exact, with no trimming or case folding.
    if (accountId == null || !accountId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
        || !"OWNER".equals(role) || expectedName == null || expectedName.isBlank()
        || expectedName.length() > 120 || expectedName.codePoints().anyMatch(Character::isISOControl)
        || !expectedName.equals(enteredName) || !acknowledged) {
      throw new IllegalArgumentException("Confirm the original company name and deletion consequences");
    }
    return Map.of("companyId", accountId, "confirmName", enteredName,
        "acknowledgeWorkspaceDeletion", Boolean.TRUE);
  }

  public static void requireReceipt(String expectedAccountId, Map<String, Object> response) throws IOException {
    // The key set must equal RECEIPT_FIELDS, so any missing or extra field fails. The receipt must
    // report a closed, deleted company whose accounts and devices were not deleted.
    if (expectedAccountId == null || response == null || !response.keySet().equals(RECEIPT_FIELDS)
        || !expectedAccountId.equals(response.get("companyId")) || !"CLOSED".equals(response.get("status"))
        || !Boolean.TRUE.equals(response.get("deleted"))
        || !Boolean.FALSE.equals(response.get("accountsDeleted"))
        || !Boolean.FALSE.equals(response.get("devicesDeleted"))) {
      throw new IOException("Company deletion was not confirmed; refresh the company list before retrying");
    }
  }
}
