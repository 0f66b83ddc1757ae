/*
 * Tracks at most one file transfer, tied to a session by object identity and to its id; a JSON
 * result message completes the pending transfer only when both match. Every method is
 * synchronized, so the checks and updates in each call happen together.
 */
package com.dratara.controller;

import java.util.Map;

final class TransferUiState {
	record Result(String transferId, boolean accepted) {}

	private Object session;
	private String transferId;
	private boolean pending;

	synchronized boolean begin(Object nextSession, String nextTransferId) {
		// Ids must be exactly 22 letters, digits, underscores or hyphens; a second begin for the
		// session that is already pending is refused, while a different session replaces the
		// state.
		if (nextSession == null || nextTransferId == null || !nextTransferId.matches("[A-Za-z0-9_-]{22}")
				|| pending && session == nextSession) {
			return false;
		}
		session = nextSession;
		transferId = nextTransferId;
		pending = true;
		return true;
	}

	synchronized boolean mayUpdate(Object updateSession, String updateTransferId) {
		return pending && isCurrent(updateSession, updateTransferId);
	}

	synchronized boolean isCurrent(Object updateSession, String updateTransferId) {
		return updateSession != null && session == updateSession
				&& transferId != null && transferId.equals(updateTransferId);
	}

	synchronized boolean complete(Object resultSession, String resultTransferId) {
		if (!mayUpdate(resultSession, resultTransferId)) {
			return false;
		}
		pending = false;
		return true;
	}

	synchronized Boolean acceptResult(Object resultSession, String rawResult) {
		Result receipt = acceptResultReceipt(resultSession, rawResult);
		return receipt == null ? null : receipt.accepted();
	}

	synchronized Result acceptResultReceipt(Object resultSession, String rawResult) {
		try {
			Object parsed = PortalClient.Json.parse(rawResult);
			if (!(parsed instanceof Map<?, ?> message) || !"p2p_file_result".equals(message.get("type"))
					|| !(message.get("transferId") instanceof String id)) {
				return null;
			}
			// An ok key, when present, wins even if its value is not a Boolean; in that case the
			// message is rejected and the accepted key is not read.
			Object ok = message.containsKey("ok") ? message.get("ok") : message.get("accepted");
			if (!(ok instanceof Boolean accepted) || !complete(resultSession, id)) {
				return null;
			}
			return new Result(id, accepted);
		} catch (RuntimeException error) {
			return null;
		}
	}

	synchronized void clear() {
		pending = false;
		session = null;
		transferId = null;
	}
}
