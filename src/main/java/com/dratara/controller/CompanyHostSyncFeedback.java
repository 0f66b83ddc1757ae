/*
 * Turns the result of a company host sync (a profile, a binding or a failure) into at most one
 * feedback key, checking the failure first.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyHostText;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Maps company host sync results to feedback text keys. */
final class CompanyHostSyncFeedback {
    /** Selects the feedback key for a sync result; returns null when there is nothing to report. */
    static CompanyHostText.Key select(PortalClient.CompanyHostProfile profile, PortalClient.CompanyHostBinding binding,
            Throwable failure) {
        if (failure != null) {
            return failure(failure);
        }
        // A pending company choice outranks an existing binding, so CHOOSE_COMPANY is returned
        // even when binding is non-null.
        if (profile != null && profile.selectionRequired()) {
            return CompanyHostText.Key.CHOOSE_COMPANY;
        }
        if (binding != null) {
            return CompanyHostText.Key.REGISTERED;
        }
        // Reached only when there is no binding; an empty automatic company ID maps to
        // NO_APPROVED_COMPANY.
        if (profile != null && profile.automaticCompanyId().isEmpty()) {
            return CompanyHostText.Key.NO_APPROVED_COMPANY;
        }
        return null;
    }

    private static CompanyHostText.Key failure(Throwable failure) {
        // Unwrap at most four layers of async wrapper exceptions.
        for (int i = 0; i < 4 && (failure instanceof CompletionException
                || failure instanceof ExecutionException)
                && failure.getCause() != null;
                i++) {
            failure = failure.getCause();
        }
        // Only these portal codes get their own key: a 409 with a selection, other-company or
        // device-assigned code, or a 403 with approved_company_required.
        if (failure instanceof PortalClient.PortalException portal) {
            if (portal.status == 409) {
                if ("company_selection_required".equals(portal.code())) {
                    return CompanyHostText.Key.CHOOSE_COMPANY;
                }
                if ("host_belongs_to_other_company".equals(portal.code())) {
                    return CompanyHostText.Key.OTHER_COMPANY;
                }
                if ("device_assigned".equals(portal.code())) {
                    return CompanyHostText.Key.OTHER_ACCOUNT;
                }
            }
            if (portal.status == 403 && "approved_company_required".equals(portal.code())) {
                return CompanyHostText.Key.NO_APPROVED_COMPANY;
            }
        }
        // Any other error, including a portal status or code not listed above, reports UNCONFIRMED
        // rather than null.
        return CompanyHostText.Key.UNCONFIRMED;
    }

    private CompanyHostSyncFeedback() {
    }
}
