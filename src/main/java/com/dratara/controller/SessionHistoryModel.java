/*
 * Keeps an in-memory session history per scope. begin records a connected row keyed by the
 * identity of the attempt object. finish replaces that row with an ended copy, and clearEnded
 * drops ended rows. Every change happens under the instance lock and builds an immutable Snapshot
 * there, which is published to listeners after the lock is released. Ended rows expire after 30
 * days, measured by either the wall clock or elapsed nanos, and the list is capped by dropping the
 * oldest ended rows. Switching scope discards active rows and bumps an epoch that clearEnded can
 * check.
 */
package com.dratara.controller;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

final class SessionHistoryModel {

	enum Type { REMOTE_SUPPORT, VIEW_ONLY }
	enum Outcome { CONNECTED, ENDED }

	/**
	 * trim removes only ended rows, so when more connected rows exist than this cap, the list
	 * stays above it.
	 */
	static final int MAX_ENTRIES = 100;
	/**
	 * Active limit for concurrentSessions models; the public constructors allow one and
	 * sessionWindows allows Integer.MAX_VALUE.
	 */
	static final int MAX_CONCURRENT_SESSIONS = 4;
	static final Duration RETENTION = Duration.ofDays(30);

	/**
	 * Equality uses only the namespace string; the guest scope is a shared singleton.
	 */
	static final class Scope {
		private static final Scope GUEST = new Scope("guest");
		private final String namespace;

		private Scope(String namespace) { this.namespace = namespace; }

		static Scope guest() { return GUEST; }

		/**
		 * The origin must be http or https with a host and no user info, query or fragment. The
		 * account must be an email of at most 320 chars or a canonical UUID. The namespace is a
		 * SHA-256 of the normalized origin plus the account, so the raw account never appears in
		 * it.
		 */
		static Scope account(String serviceOrigin, String accountKey) {
			if (serviceOrigin == null || accountKey == null)
				throw new IllegalArgumentException("Account namespace required");
			URI origin = URI.create(serviceOrigin.trim()).normalize();
			if (!("https".equalsIgnoreCase(origin.getScheme()) || "http".equalsIgnoreCase(origin.getScheme()))
					|| origin.getHost() == null || origin.getUserInfo() != null
					|| origin.getQuery() != null || origin.getFragment() != null)
				throw new IllegalArgumentException("A non-credential service origin is required");
			String account = accountKey.trim().toLowerCase(Locale.ROOT);
			boolean email = account.length() <= 320
					&& account.matches("[^\\s@\\p{Cntrl}]+@[^\\s@\\p{Cntrl}]+\\.[^\\s@\\p{Cntrl}]+");
			boolean id;
			try {
				// The round trip rejects non-canonical UUID spellings that fromString still parses
				// but prints differently; lowercasing already happened, so uppercase hex passes.
				id = UUID.fromString(account).toString().equals(account);
			} catch (IllegalArgumentException notId) {
				id = false;
			}
			if (!email && !id)
				throw new IllegalArgumentException("Account email or UUID required, not a session token");
			try {
				String host = origin.getHost().toLowerCase(Locale.ROOT);
				int port = origin.getPort();
				// Dropping the default port and trailing slashes makes an https origin written
				// with :443 and a trailing slash hash the same as the bare form.
				if (("https".equalsIgnoreCase(origin.getScheme()) && port == 443)
						|| ("http".equalsIgnoreCase(origin.getScheme()) && port == 80))
					port = -1;
				String path = Objects.toString(origin.getPath(), "").replaceAll("/+$", "");
				String cleanOrigin = origin.getScheme().toLowerCase(Locale.ROOT) + "://" + host
						+ (port < 0 ? "" : ":" + port) + path;
				byte[] digest = MessageDigest.getInstance("SHA-256")
						.digest((cleanOrigin + "\n" + account).getBytes(StandardCharsets.UTF_8));
				return new Scope("account:" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
			} catch (NoSuchAlgorithmException impossible) {
				throw new IllegalStateException(impossible);
			}
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Scope scope && namespace.equals(scope.namespace);
		}

		@Override
		public int hashCode() { return namespace.hashCode(); }

		@Override
		public String toString() {
			// Prints only the scope kind, never the hashed namespace.
			return "SessionHistoryScope[" + (this == GUEST ? "guest" : "account") + "]";
		}
	}

	record Entry(long id, String deviceId, String deviceName, Type type, Instant startedAt,
			Instant endedAt, Duration duration, Outcome outcome) {}
	/**
	 * revision counts every change and scopeEpoch counts scope switches; entries are copied so a
	 * snapshot never shows later changes.
	 */
	record Snapshot(Scope scope, List<Entry> entries, long revision, long scopeEpoch) {
		Snapshot { entries = List.copyOf(entries); }
	}

	@FunctionalInterface
	interface Listener {
		void changed(Snapshot snapshot);
	}

	/**
	 * A null endedAt marks a connected row; the nano fields come from the elapsed supplier and are
	 * the only source of durations, so wall-clock jumps do not distort them.
	 */
	private record Observed(long id, Scope scope, String deviceId, String deviceName, Type type,
			Instant startedAt, Instant endedAt, long startedNanos, long endedNanos) {}

	// Weak identity key, so an attempt object can be recorded only once while it stays reachable.
	private static final class AttemptReference extends WeakReference<Object> {
		private final int identityHash;
		AttemptReference(Object attempt, ReferenceQueue<Object> queue) {
			super(attempt, queue);
			identityHash = System.identityHashCode(attempt);
		}
		@Override public int hashCode() { return identityHash; }
		/**
		 * A cleared reference equals only itself, while a live one equals any reference to the
		 * same object by identity; this lets begin probe with a throwaway reference.
		 */
		@Override public boolean equals(Object other) {
			return this == other || other instanceof AttemptReference reference
					&& get() != null && get() == reference.get();
		}
	}

	private final Clock clock;
	private final LongSupplier elapsed;
	private final int maxActive;
	/**
	 * Newest first: begin and finish both add at the front.
	 */
	private final ArrayDeque<Observed> entries = new ArrayDeque<>();
	/**
	 * Keyed by object identity, so two equal but distinct attempts are tracked separately.
	 */
	private final IdentityHashMap<Object, Observed> active = new IdentityHashMap<>();
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	private final ReferenceQueue<Object> forgottenAttempts = new ReferenceQueue<>();
	/**
	 * Remembers every attempt ever begun, even after finish, so the same object cannot start
	 * twice; entries leave only after the object is collected and its reference is polled from
	 * forgottenAttempts in prune.
	 */
	private final Set<AttemptReference> seenAttempts = new HashSet<>();
	private Scope scope = Scope.guest();
	private long revision;
	private long scopeEpoch;
	private long nextId;

	SessionHistoryModel() { this(Clock.systemUTC(), System::nanoTime); }

	SessionHistoryModel(Clock clock, LongSupplier elapsed) {
		this(clock, elapsed, 1);
	}

	static SessionHistoryModel concurrentSessions() {
		return concurrentSessions(Clock.systemUTC(), System::nanoTime);
	}

	static SessionHistoryModel concurrentSessions(Clock clock, LongSupplier elapsed) {
		return new SessionHistoryModel(clock, elapsed, MAX_CONCURRENT_SESSIONS);
	}

	static SessionHistoryModel sessionWindows() {
		return sessionWindows(Clock.systemUTC(), System::nanoTime);
	}

	static SessionHistoryModel sessionWindows(Clock clock, LongSupplier elapsed) {
		return new SessionHistoryModel(clock, elapsed, Integer.MAX_VALUE);
	}

	private SessionHistoryModel(Clock clock, LongSupplier elapsed, int maxActive) {
		this.clock = Objects.requireNonNull(clock);
		this.elapsed = Objects.requireNonNull(elapsed);
		this.maxActive = maxActive;
	}

	void addListener(Listener listener) { listeners.addIfAbsent(Objects.requireNonNull(listener)); }
	void removeListener(Listener listener) { listeners.remove(listener); }

	/**
	 * Ended rows of the old scope stay in the deque but are filtered out of snapshots, so they
	 * reappear if that scope returns; its active rows are dropped for good.
	 */
	void setScope(Scope newScope) {
		Objects.requireNonNull(newScope);
		Snapshot snapshot;
		synchronized (this) {
			if (scope.equals(newScope)) return;
			if (!active.isEmpty()) {
				entries.removeAll(active.values());
				active.clear();
			}
			scope = newScope;
			scopeEpoch++;
			revision++;
			snapshot = snapshotLocked();
		}
		publish(snapshot);
	}

	/**
	 * Rejects null arguments, CharSequence attempts and ids that are not exactly nine digits. It
	 * also returns false on a scope mismatch, a full active set or a reused attempt. For example,
	 * with the default model a second begin while one session is connected returns false.
	 */
	boolean begin(Object attempt, Scope attemptScope, String id, String name, Type type) {
		if (attempt == null || attempt instanceof CharSequence || attemptScope == null || type == null
				|| id == null || !id.matches("[0-9]{9}")) return false;
		Snapshot snapshot;
		synchronized (this) {
			prune();
			if (!scope.equals(attemptScope) || active.size() >= maxActive
					|| seenAttempts.contains(new AttemptReference(attempt, null))) return false;
			Observed row = new Observed(++nextId, scope, id, safeName(name), type, clock.instant(),
					null, elapsed.getAsLong(), 0);
			active.put(attempt, row);
			seenAttempts.add(new AttemptReference(attempt, forgottenAttempts));
			entries.addFirst(row);
			trim();
			revision++;
			snapshot = snapshotLocked();
		}
		publish(snapshot);
		return true;
	}

	/**
	 * The ended copy moves to the front, so the list is ordered by latest change rather than by
	 * start time.
	 */
	boolean finish(Object attempt, Scope expectedScope) {
		Snapshot snapshot;
		synchronized (this) {
			Observed row = active.get(attempt);
			// A scope mismatch leaves the row connected and active.
			if (attempt == null || row == null || !scope.equals(expectedScope)) return false;
			Observed ended = new Observed(row.id(), row.scope(), row.deviceId(), row.deviceName(),
					row.type(), row.startedAt(), clock.instant(), row.startedNanos(), elapsed.getAsLong());
			entries.remove(row);
			entries.addFirst(ended);
			active.remove(attempt);
			prune();
			revision++;
			snapshot = snapshotLocked();
		}
		publish(snapshot);
		return true;
	}

	int clearEnded(Scope expectedScope) { return clearEnded(expectedScope, -1); }

	/**
	 * An epoch of -1 skips the epoch test. With an epoch from an older snapshot, the call is
	 * refused after any scope switch, even back to the same scope: a snapshot at epoch 3 followed
	 * by a switch away and back (epoch 5) makes clearEnded(scope, 3) return 0.
	 */
	int clearEnded(Scope expectedScope, long expectedScopeEpoch) {
		if (expectedScope == null) return 0;
		Snapshot snapshot;
		int cleared;
		synchronized (this) {
			if (!scope.equals(expectedScope) || expectedScopeEpoch >= 0 && scopeEpoch != expectedScopeEpoch)
				return 0;
			int before = entries.size();
			// Connected rows are kept, so the return value counts only ended ones.
			entries.removeIf(row -> row.scope().equals(expectedScope) && row.endedAt() != null);
			cleared = before - entries.size();
			if (cleared == 0) return 0;
			revision++;
			snapshot = snapshotLocked();
		}
		publish(snapshot);
		return cleared;
	}

	synchronized Snapshot snapshot() {
		prune();
		return snapshotLocked();
	}

	/**
	 * Caller must hold the lock. A connected row's duration runs to the current elapsed reading,
	 * and a negative difference from a backward supplier is clamped to zero.
	 */
	private Snapshot snapshotLocked() {
		long now = elapsed.getAsLong();
		ArrayList<Entry> visible = new ArrayList<>();
		for (Observed row : entries) {
			if (!row.scope().equals(scope)) continue;
			long duration = (row.endedAt() == null ? now : row.endedNanos()) - row.startedNanos();
			visible.add(new Entry(row.id(), row.deviceId(), row.deviceName(), row.type(),
					row.startedAt(), row.endedAt(), Duration.ofNanos(Math.max(0, duration)),
					row.endedAt() == null ? Outcome.CONNECTED : Outcome.ENDED));
		}
		return new Snapshot(scope, visible, revision, scopeEpoch);
	}

	/**
	 * A row expires when either the wall clock or the elapsed nanos show 30 days since it ended.
	 * Revision is bumped but nothing is published here; the calling mutation or snapshot reports
	 * it.
	 */
	private void prune() {
		Instant cutoff = clock.instant().minus(RETENTION);
		long now = elapsed.getAsLong();
		if (entries.removeIf(row -> row.endedAt() != null
				&& (row.endedAt().isBefore(cutoff) || now - row.endedNanos() >= RETENTION.toNanos())))
			revision++;
		Reference<?> expired;
		while ((expired = forgottenAttempts.poll()) != null) seenAttempts.remove(expired);
		trim();
	}

	/**
	 * Walks from the oldest end and removes ended rows until the size is at most MAX_ENTRIES or
	 * the walk ends.
	 */
	private void trim() {
		for (var iterator = entries.descendingIterator(); entries.size() > MAX_ENTRIES && iterator.hasNext();) {
			if (iterator.next().endedAt() != null) iterator.remove();
		}
	}

	private static String safeName(String value) {
		if (value == null) return "";
		String printable = value.replaceAll("[\\p{Cntrl}]", " ").trim();
		// Cuts at 160 code points instead of chars, so a surrogate pair is never split.
		int limit = printable.offsetByCodePoints(0, Math.min(160, printable.codePointCount(0, printable.length())));
		return printable.substring(0, limit);
	}

	/**
	 * Runs outside the lock; a listener's RuntimeException is swallowed so later listeners still
	 * run and the change, already committed, is not reported as failed.
	 */
	private void publish(Snapshot snapshot) {
		for (Listener listener : listeners) {
			try {
				listener.changed(snapshot);
			} catch (RuntimeException ignored) {
			}
		}
	}
}
