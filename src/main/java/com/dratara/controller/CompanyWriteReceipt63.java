package com.dratara.controller;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/** Exact acknowledgement check for company mutations. */
final class CompanyWriteReceipt63 {
    private CompanyWriteReceipt63() { }

    /** Accepts only a receipt that is exactly {updated=true}; empty or extended receipts fail. */
    static void requireUpdated(Map<String, Object> response) throws IOException {
        // Set equality demands the single key "updated". Boolean.TRUE.equals rejects null, false
        // and the string "true".
        if (response == null || !response.keySet().equals(Set.of("updated"))
                || !Boolean.TRUE.equals(response.get("updated")))
            throw new IOException(
                    "The original company change acknowledgement was not confirmed");
    }
}
