/*
 * Sends one privileged HTTP request per `Purpose` on a dedicated non-daemon thread and waits for
 * it within that purpose's time budget. `send` checks the method, the path and a no-redirect
 * client, then claims the `original` slot. The `Original` thread sends, reads at most 64 KiB,
 * closes the body and records each step in volatile flags, while the caller joins with the
 * remaining budget and rechecks `current` before returning a response with a String body. Only a
 * fully acknowledged exchange clears the slot; otherwise the owner stays there, later sends fail
 * with `ORIGINAL_HELD`, and `exitMustRetainOriginal` reports that state together with the
 * separately reserved `Worker`.
 */
package com.dratara.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSession;

/**
 * Single owner for explicit privileged mutation HTTP worker lifetime. The original must retire
 * normally; current selection is checked before sending and before exposing a typed body.
 */
final class WindowsExplicitMutationHttp63 {
  /** Allow-list of the only original request identities that may be sent. */
  enum Purpose {
    /**
     * Budgets are in nanoseconds: 25,000,000,000 is 25 s and 35,000,000,000 is 35 s.
     */
    UNATTENDED_REAUTHENTICATION("POST", "/api/v1/accounts/reauthenticate", 25_000_000_000L),
    REMOVAL_PREVIEW("GET", "/api/v1/devices/unassign", 35_000_000_000L),
    REMOVAL_WRITE("POST", "/api/v1/devices/unassign", 25_000_000_000L);

    final String method;
    final String path;
    final long budgetNanos;

    Purpose(String method, String path, long budgetNanos) {
      this.method = method;
      this.path = path;
      this.budgetNanos = budgetNanos;
    }
  }

  enum Kind {
    ORIGINAL_HELD,
    OBSERVATION_EXPIRED,
    CURRENT_RETIRED,
    NORMAL_BODY_UNCONFIRMED
  }

  /**
   * Carries the purpose and the kind of failure so callers can act without reading the message.
   */
  static final class Failure extends IOException {
    final Purpose purpose;
    final Kind kind;

    Failure(Purpose purpose, Kind kind, Throwable cause) {
      super("Original explicit response observation could not be confirmed", cause);
      this.purpose = purpose;
      this.kind = kind;
    }
  }

  /**
   * Non-null while an exchange is in flight or after one failed; `send` claims it with
   * compare-and-set.
   */
  private final AtomicReference<Original> original = new AtomicReference<>();
  private final AtomicReference<Worker> originalWorker = new AtomicReference<>();

  /**
   * Reserves the single worker slot. A prior worker is released only once it has retired
   * normally; otherwise the reservation fails.
   */
  Worker reserveWorker() {
    // Clears a previous worker only if it retired normally. The compare-and-set with `previous`
    // avoids overwriting a slot that another thread has already changed, and if the previous
    // worker is still retained, the null-to-next swap fails and this method throws.
    Worker previous = originalWorker.get();
    if (previous != null && previous.normalRetirement()) {
      originalWorker.compareAndSet(previous, null);
    }
    Worker next = new Worker();
    if (!originalWorker.compareAndSet(null, next)) {
      throw new IllegalStateException("The original explicit mutation worker is retained");
    }
    return next;
  }

  /** Non-restartable carrier of a single action and its before-start cleanup. */
  static final class Worker implements Runnable {
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private final AtomicBoolean reserved = new AtomicBoolean();
    private volatile Thread thread;
    private volatile Runnable action;
    private volatile Runnable beforeStartCleanup;
    private volatile boolean startEntered;
    private volatile boolean startReturned;
    private volatile boolean startMethodReturned;
    private volatile boolean runReturned;
    private volatile boolean publicationReturned;
    private volatile boolean beforeStartCleanupReturned;

    CompletableFuture<Void> start(Runnable body, Runnable cleanup) {
      // The `reserved` flag makes each worker single-start, even when an earlier start failed.
      if (!reserved.compareAndSet(false, true)) {
        throw new IllegalStateException("Original worker already started");
      }
      action = Objects.requireNonNull(body);
      beforeStartCleanup = Objects.requireNonNull(cleanup);
      try {
        thread = new Thread(this, "front-support-explicit-mutation-worker63");
        thread.setDaemon(false);
        startEntered = true;
        thread.start();
        startReturned = true;
      } catch (RuntimeException | Error e) {
        // The cleanup runs only if the failure came before `startEntered`. After that,
        // `normalRetirement` needs the thread to have finished, which a failed start does not
        // give, so the worker stays retained.
        if (!startEntered) {
          try {
            beforeStartCleanup.run();
            beforeStartCleanupReturned = true;
          } catch (RuntimeException | Error cleanupFailure) {
            e.addSuppressed(cleanupFailure);
          }
        }
        completion.completeExceptionally(e);
        throw e;
      } finally {
        startMethodReturned = true;
      }
      return completion;
    }

    @Override
    public void run() {
      // A `RuntimeException` is published only after `runReturned` is set. An `Error` is published
      // and rethrown before that flag is set, so the worker never counts as normally retired.
      RuntimeException runtime = null;
      try {
        action.run();
      } catch (RuntimeException e) {
        runtime = e;
      } catch (Error e) {
        completion.completeExceptionally(e);
        throw e;
      }
      runReturned = true;
      if (runtime == null) {
        completion.complete(null);
      } else {
        completion.completeExceptionally(runtime);
      }
      publicationReturned = true;
      // Drops the references only after the result is published.
      action = null;
      beforeStartCleanup = null;
    }

    boolean normalRetirement() {
      if (!startEntered) {
        return startMethodReturned && beforeStartCleanupReturned;
      }
      Thread candidate = thread;
      return startMethodReturned
          && startReturned
          && runReturned
          && publicationReturned
          && candidate != null
          && candidate.getState() == Thread.State.TERMINATED
          && !candidate.isAlive();
    }

    @Override
    public String toString() {
      return "OriginalExplicitMutationWorker63[retained,redacted]";
    }
  }

  /**
   * Compares the request's method and URI path with the purpose, and requires `Redirect.NEVER`,
   * before anything is claimed.
   */
  HttpResponse<String> send(
      HttpClient client, HttpRequest request, BooleanSupplier current, Purpose purpose)
      throws Exception {
    Objects.requireNonNull(client);
    Objects.requireNonNull(request);
    Objects.requireNonNull(current);
    Objects.requireNonNull(purpose);
    if (!purpose.method.equals(request.method()) || !purpose.path.equals(request.uri().getPath())
        || client.followRedirects() != HttpClient.Redirect.NEVER) {
      throw new IOException("Exact original explicit request required");
    }
    Original owner = new Original(client, request, current, purpose);
    if (!original.compareAndSet(null, owner)) {
      throw new Failure(purpose, Kind.ORIGINAL_HELD, null);
    }
    HttpResponse<String> response;
    try {
      response = owner.startAndAwait();
    } finally {
      // Set on every exit, so `normalNegativeRetirement` can release an owner whose thread never
      // started.
      owner.observerReturned = true;
    }
    if (!owner.normalBodyAcknowledged()) {
      throw owner.fail(Kind.NORMAL_BODY_UNCONFIRMED, null);
    }
    // A failed swap means the slot no longer holds this owner, and the response is then withheld.
    if (!original.compareAndSet(owner, null)) {
      throw owner.fail(Kind.NORMAL_BODY_UNCONFIRMED, null);
    }
    return response;
  }

  /**
   * True while either the response owner or the worker has not finished in a recognised normal
   * way.
   */
  boolean exitMustRetainOriginal() {
    Original candidate = original.get();
    Worker worker = originalWorker.get();
    return (candidate != null && !candidate.normalNegativeRetirement())
        || (worker != null && !worker.normalRetirement());
  }

  private static final class Original implements Runnable {
    private static final int MAX_BYTES = 64 * 1024;
    final HttpClient client;
    final HttpRequest request;
    final BooleanSupplier current;
    final Purpose purpose;
    /**
     * Taken at construction, so the budget also counts the time spent before the thread starts.
     */
    final long started = System.nanoTime();
    /**
     * The first recorded failure wins. Both threads record failures here, and `remaining()`
     * rethrows it on either side.
     */
    final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
    volatile Thread thread;
    volatile HttpResponse<InputStream> response;
    volatile InputStream body;
    volatile byte[] bytes;
    volatile boolean startEntered;
    volatile boolean startReturned;
    volatile boolean sendEntered;
    volatile boolean sendReturned;
    volatile boolean sendExceptionReturned;
    volatile boolean readReturned;
    volatile boolean closeEntered;
    volatile boolean closeReturned;
    volatile boolean runReturned;
    volatile boolean normalJoined;
    volatile boolean expired;
    volatile boolean observerReturned;

    Original(HttpClient client, HttpRequest request, BooleanSupplier current, Purpose purpose) {
      this.client = client;
      this.request = request;
      this.current = current;
      this.purpose = purpose;
    }

    Failure fail(Kind kind, Throwable cause) {
      Failure failure = new Failure(purpose, kind, cause);
      firstFailure.compareAndSet(null, failure);
      return failure;
    }

    void retain(Throwable value) {
      firstFailure.compareAndSet(null, value);
    }

    /**
     * Marks expiry when elapsed time is negative or has reached the budget, then rethrows any
     * recorded failure. For example, with a 25 s budget and 10 s elapsed it returns
     * 15,000,000,000.
     */
    long remaining() throws Exception {
      long elapsed = System.nanoTime() - started;
      if (elapsed < 0L || elapsed >= purpose.budgetNanos) {
        expired = true;
        fail(Kind.OBSERVATION_EXPIRED, null);
      }
      rethrowFirst();
      return purpose.budgetNanos - elapsed;
    }

    void rethrowFirst() throws Exception {
      Throwable cause = firstFailure.get();
      if (cause instanceof Error error) {
        throw error;
      }
      if (cause instanceof Exception exception) {
        throw exception;
      }
      if (cause != null) {
        throw new IOException("Original explicit response failed", cause);
      }
    }

    HttpResponse<String> startAndAwait() throws Exception {
      try {
        remaining();
        thread = new Thread(this, "front-support-explicit-original-response63");
        thread.setDaemon(false);
        startEntered = true;
        thread.start();
        startReturned = true;
        if (Thread.currentThread() == thread) {
          throw fail(Kind.NORMAL_BODY_UNCONFIRMED, null);
        }
        // Each pass recomputes the budget, so expiry or a failure on the other thread ends the
        // wait. The join splits nanoseconds: 1,500,000,123 becomes 1,500 ms plus 123 ns.
        while (thread.isAlive() || thread.getState() != Thread.State.TERMINATED) {
          long wait = remaining();
          thread.join(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        remaining();
        // Every step of the response thread must have returned, and bytes and a response must be
        // present.
        if (!startReturned
            || !runReturned
            || !sendReturned
            || !readReturned
            || !closeEntered
            || !closeReturned
            || bytes == null
            || response == null) {
          throw fail(Kind.NORMAL_BODY_UNCONFIRMED, null);
        }
        // Selection is checked again after the read, so a response that arrives after `current`
        // turned false is not exposed.
        if (!current.getAsBoolean()) {
          throw fail(Kind.CURRENT_RETIRED, null);
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // The raw bytes are zeroed once they are decoded, and `normalJoined` is set only after
        // that.
        Arrays.fill(bytes, (byte) 0);
        bytes = null;
        normalJoined = true;
        return new ClosedBodyResponse(response, text);
      } catch (InterruptedException e) {
        retain(e);
        // Restores the interrupt flag that `join` cleared before rethrowing.
        Thread.currentThread().interrupt();
        throw e;
      } catch (Exception | Error e) {
        retain(e);
        throw e;
      }
    }

    @Override
    public void run() {
      try {
        receive();
      } catch (Exception e) {
        retain(e);
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
      } catch (Error e) {
        retain(e);
        throw e;
      } finally {
        // Wipe the read body bytes once any failure has been recorded.
        if (firstFailure.get() != null && bytes != null) {
          Arrays.fill(bytes, (byte) 0);
          bytes = null;
        }
      }
      runReturned = true;
    }

    void receive() throws Exception {
      Throwable failure = null;
      try {
        remaining();
        if (!current.getAsBoolean()) {
          throw fail(Kind.CURRENT_RETIRED, null);
        }
        sendEntered = true;
        try {
          // The `ofInputStream` handler lets the read below stop at a fixed size instead of
          // buffering the whole body.
          response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
          sendReturned = true;
        } catch (Exception e) {
          sendExceptionReturned = true;
          throw e;
        }
        body = response.body();
        if (body == null) {
          throw fail(Kind.NORMAL_BODY_UNCONFIRMED, null);
        }
        remaining();
        // One extra byte lets an oversized body be told apart and rejected.
        bytes = body.readNBytes(MAX_BYTES + 1);
        readReturned = true;
        remaining();
        // A body over 65,536 bytes, a final URI that differs from the request's, or any previous
        // response (a redirect chain) is rejected.
        if (bytes.length > MAX_BYTES || !request.uri().equals(response.uri())
            || response.previousResponse().isPresent()) {
          throw fail(Kind.NORMAL_BODY_UNCONFIRMED, null);
        }
      } catch (Exception | Error e) {
        failure = e;
        retain(e);
        throw e;
      } finally {
        // A close failure becomes the thrown exception only when nothing failed earlier; otherwise
        // it is suppressed into the first failure. An `Error` is always rethrown.
        if (body != null) {
          closeEntered = true;
          try {
            body.close();
            closeReturned = true;
          } catch (Exception | Error e) {
            retain(e);
            if (failure != null && e != failure) {
              failure.addSuppressed(e);
            }
            if (e instanceof Error error) {
              throw error;
            }
            if (failure == null) {
              throw e;
            }
          }
        }
      }
      // A last budget check, so expiry or a failure recorded during close still surfaces.
      remaining();
    }

    /**
     * Requires every step flag, a terminated thread, no expiry and no recorded failure.
     */
    boolean normalBodyAcknowledged() {
      Thread candidate = thread;
      return normalJoined
          && !expired
          && firstFailure.get() == null
          && candidate != null
          && candidate.getState() == Thread.State.TERMINATED
          && !candidate.isAlive()
          && startReturned
          && runReturned
          && sendReturned
          && readReturned
          && closeEntered
          && closeReturned;
    }

    /**
     * For an exchange that did not succeed: if no thread started, the owner is released once the
     * observer has returned. Otherwise the thread must have terminated after `run` returned, with
     * an opened body closed, or with `send` either never entered or ended by an exception.
     */
    boolean normalNegativeRetirement() {
      if (!startEntered) {
        return observerReturned;
      }
      Thread candidate = thread;
      if (!startReturned || candidate == null
          || candidate.getState() != Thread.State.TERMINATED || candidate.isAlive() || !runReturned) {
        return false;
      }
      if (body != null) {
        return closeEntered && closeReturned;
      }
      return !sendEntered || sendExceptionReturned;
    }

    @Override
    public String toString() {
      return "OriginalExplicitResponse63[retained,redacted]";
    }
  }

  /**
   * Re-exposes the metadata of the closed stream response with the already read String body, and
   * always reports no previous response.
   */
  private record ClosedBodyResponse(HttpResponse<InputStream> actual, String body)
      implements HttpResponse<String> {
    @Override
    public int statusCode() {
      return actual.statusCode();
    }

    @Override
    public HttpRequest request() {
      return actual.request();
    }

    @Override
    public Optional<HttpResponse<String>> previousResponse() {
      return Optional.empty();
    }

    @Override
    public HttpHeaders headers() {
      return actual.headers();
    }

    @Override
    public Optional<SSLSession> sslSession() {
      return actual.sslSession();
    }

    @Override
    public URI uri() {
      return actual.uri();
    }

    @Override
    public HttpClient.Version version() {
      return actual.version();
    }
  }
}
