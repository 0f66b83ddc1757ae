/*
 * Downloads one release artifact over HTTPS with the JDK HttpClient under fixed size and time
 * limits. open checks the URI with ClientServiceStatus.trustedDownload and a file-name pattern,
 * then registers a Session in the shared active set, which allows at most two at once. It sends
 * the request with Session::headers as the body handler, so status and headers are checked before
 * the Body stream is handed out. Each Session owns an overall deadline timer, an idle timer, a
 * cancellation registration and the request future, and closing it releases all of them. close
 * marks the transport closed, closes every active session and stops the owned executors.
 */
package com.dratara.controller;

import com.dratara.p2p.ClientServiceStatus;
import com.dratara.p2p.ReleaseArtifactDownload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLParameters;

/** Bounded JDK-native HTTPS artifact transport. */
public final class WindowsReleaseArtifactTransport
    implements ReleaseArtifactDownload.Transport, AutoCloseable {
  /**
   * MAX_CHUNK caps the total bytes of one onNext batch, and MAX_HEADERS limits both the
   * header-name count and the buffer count per batch.
   */
  private static final int MAX_CHUNK = 64 * 1024;
  private static final int MAX_HEADERS = 64;
  private static final int MAX_HEADER_BYTES = 16 * 1024;

  private final Limits limits;
  /**
   * Guarded by this transport's monitor, as are client and closed; close sets client to null.
   */
  private final Set<Session> active = new HashSet<>();
  private final ExecutorService worker;
  private final ScheduledThreadPoolExecutor timer;
  private HttpClient client;
  private boolean closed;

  public static final class Limits {
    public final int connectMillis;
    public final int idleMillis;
    public final int durationMillis;

    /**
     * Each limit must be at least 1 ms, connect and idle may not exceed the overall duration, and
     * the duration is capped at 300000 ms; for example (10000, 5000, 60000) is accepted and
     * (70000, 5000, 60000) is rejected.
     */
    public Limits(int connectMillis, int idleMillis, int durationMillis) {
      if (connectMillis < 1
          || idleMillis < 1
          || durationMillis < 1
          || connectMillis > durationMillis
          || idleMillis > durationMillis
          || durationMillis > 300_000) {
        throw new IllegalArgumentException("Invalid HTTPS artifact timeout limits");
      }
      this.connectMillis = connectMillis;
      this.idleMillis = idleMillis;
      this.durationMillis = durationMillis;
    }
  }

  public WindowsReleaseArtifactTransport(Limits limits) {
    if (limits == null) throw new IllegalArgumentException("Explicit HTTPS timeouts are required");
    this.limits = limits;
    // Two daemon threads run the client's asynchronous work, so they never keep the JVM alive.
    worker =
        Executors.newFixedThreadPool(2, task -> daemon(task, "front-support-update-http"));
    timer = timer();
    SSLParameters ssl = new SSLParameters();
    // Makes the TLS handshake check the server's host name against its certificate.
    ssl.setEndpointIdentificationAlgorithm("HTTPS");
    try {
      // Redirects are never followed, so a 3xx reaches validateHeaders and fails its status-200
      // check.
      client =
          HttpClient.newBuilder()
              .executor(worker)
              .connectTimeout(Duration.ofMillis(limits.connectMillis))
              .followRedirects(HttpClient.Redirect.NEVER)
              .version(HttpClient.Version.HTTP_1_1)
              .sslParameters(ssl)
              .build();
    } catch (RuntimeException e) {
      // If the builder throws, the executors already started are stopped so their threads do not
      // leak.
      worker.shutdownNow();
      timer.shutdownNow();
      throw e;
    }
  }

  /** Package-private constructor for a fixture client. */
  WindowsReleaseArtifactTransport(Limits limits, HttpClient client) {
    if (limits == null || client == null) {
      throw new IllegalArgumentException("Owned fixture SDK is required");
    }
    this.limits = limits;
    this.client = client;
    this.worker = null;
    this.timer = timer();
  }

  private static Thread daemon(Runnable task, String name) {
    Thread thread = new Thread(task, name);
    thread.setDaemon(true);
    return thread;
  }

  private static ScheduledThreadPoolExecutor timer() {
    ScheduledThreadPoolExecutor executor =
        new ScheduledThreadPoolExecutor(
            1, task -> daemon(task, "front-support-update-deadline"));
    // The idle timer is cancelled and rescheduled for every chunk, and this keeps the cancelled
    // tasks from piling up in the queue.
    executor.setRemoveOnCancelPolicy(true);
    return executor;
  }

  @Override
  public ReleaseArtifactDownload.Response open(
      URI uri, ReleaseArtifactDownload.Cancellation cancellation) throws IOException {
    if (uri == null || cancellation == null) throw unavailable();
    final URI trusted;
    try {
      trusted = ClientServiceStatus.trustedDownload(uri.toASCIIString());
    } catch (IOException | IllegalArgumentException e) {
      throw unavailable();
    }
    String path = trusted.getRawPath();
    // The last path segment must start with a letter or digit and hold 1 to 256 letters, digits,
    // dots, underscores or hyphens, and "//" is refused anywhere. For example,
    // "/releases/app-1.2.zip" yields "app-1.2.zip" and passes, while "/releases/" yields "" and
    // fails.
    if (path.contains("//")
        || !path.substring(path.lastIndexOf('/') + 1)
            .matches("[A-Za-z0-9][A-Za-z0-9._-]{0,255}")) {
      throw unavailable();
    }
    Session session = new Session(trusted);
    HttpClient config;
    // The slot is reserved before any network work, so in-flight requests count toward the limit
    // of two. client is copied under the lock because close sets it to null.
    synchronized (this) {
      if (closed || active.size() >= 2) throw unavailable();
      active.add(session);
      config = client;
    }
    boolean success = false;
    try {
      // If the session already ended, setRegistration closes the new registration at once and
      // throws.
      session.setRegistration(cancellation.onCancel(session));
      session.startTimers();
      // Checked after registering, so a cancellation that came before the callback existed is
      // still seen.
      if (cancellation.isCancelled() || Thread.currentThread().isInterrupted()) throw unavailable();
      // session::headers runs when the status and headers arrive and returns session.body as the
      // subscriber.
      session.setFuture(
          config.sendAsync(
              HttpRequest.newBuilder(trusted)
                  .GET()
                  .timeout(Duration.ofMillis(limits.durationMillis))
                  .header("Accept", "application/octet-stream")
                  .header("Accept-Encoding", "identity")
                  .build(),
              session::headers));
      // The wait is bounded by the rest of the overall duration. A timeout becomes unavailable(),
      // and finally closes the session.
      HttpResponse<InputStream> response =
          session.future.get(session.remainingNanos(), TimeUnit.NANOSECONDS);
      // The response must carry the exact requested URI, have no earlier response, have a TLS
      // session and use this session's own Body.
      if (response == null
          || response.uri() == null
          || !trusted.toASCIIString().equals(response.uri().toASCIIString())
          || response.previousResponse().isPresent()
          || response.sslSession().isEmpty()
          || response.body() != session.body) {
        throw unavailable();
      }
      // The timers, a cancellation or the transport's close may have ended things while this
      // thread waited.
      session.requireOpen();
      synchronized (this) {
        if (closed) throw unavailable();
      }
      session.response = response;
      success = true;
      return session;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw unavailable();
    } catch (ExecutionException | TimeoutException | RuntimeException e) {
      throw unavailable();
    } finally {
      // On any failure, closing the session frees its active slot, timers, registration and
      // future.
      if (!success) session.close();
    }
  }

  @Override
  public void close() {
    Session[] sessions;
    synchronized (this) {
      if (closed) return;
      closed = true;
      client = null;
      sessions = active.toArray(new Session[0]);
    }
    for (Session session : sessions) session.close();
    timer.shutdownNow();
    if (worker != null) worker.shutdownNow();
  }

  /**
   * True only once the timer and any owned worker have fully terminated.
   */
  boolean ownedExecutorsStopped() {
    return timer.isTerminated() && (worker == null || worker.isTerminated());
  }

  synchronized int activeRequests() {
    return active.size();
  }

  synchronized HttpClient configuredClient() {
    return client;
  }

  /**
   * The Response handed to callers. ended is the single end flag, and the non-volatile fields are
   * guarded by the session monitor. Each accessor calls requireOpen, so it fails once the session
   * has ended or the duration has run out.
   */
  private final class Session implements ReleaseArtifactDownload.Response {
    private final URI uri;
    private final long started = System.nanoTime();
    private final Body body = new Body(this);
    private volatile CompletableFuture<HttpResponse<InputStream>> future;
    private volatile HttpResponse<InputStream> response;
    private ReleaseArtifactDownload.Registration registration;
    private ScheduledFuture<?> deadline;
    private ScheduledFuture<?> idle;
    private boolean ended;

    private Session(URI uri) {
      this.uri = uri;
    }

    private synchronized void startTimers() throws IOException {
      requireOpen();
      // The deadline fires close when the duration, measured from session creation, runs out.
      deadline = timer.schedule(this::close, remainingNanos(), TimeUnit.NANOSECONDS);
      touch();
    }

    /**
     * Each accepted chunk restarts the idle window. After the session ends, no new timer is
     * scheduled.
     */
    private synchronized void touch() {
      if (ended) return;
      if (idle != null) idle.cancel(false);
      idle = timer.schedule(this::close, limits.idleMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Once the body is fully received, the idle timer stops, so a slow reader is bounded only by
     * the deadline.
     */
    private synchronized void networkComplete() {
      if (idle != null) idle.cancel(false);
    }

    private void setRegistration(ReleaseArtifactDownload.Registration value) throws IOException {
      boolean closeNow;
      synchronized (this) {
        closeNow = ended;
        if (!ended) registration = value;
      }
      // The registration is closed outside the session lock.
      if (closeNow) {
        value.close();
        throw unavailable();
      }
    }

    private void setFuture(CompletableFuture<HttpResponse<InputStream>> value) throws IOException {
      if (value == null) throw unavailable();
      boolean cancelNow;
      synchronized (this) {
        future = value;
        cancelNow = ended;
      }
      // If close ran before the future was stored, it could not cancel it, so the future is
      // cancelled here instead.
      if (cancelNow) {
        value.cancel(true);
        throw unavailable();
      }
    }

    private long remainingNanos() throws IOException {
      // multiplyExact cannot overflow at the 300000 ms cap, which gives 3e11 ns. For example, a
      // 60000 ms duration with 20 s elapsed leaves 40e9 ns.
      long nanos = Math.multiplyExact(limits.durationMillis, 1_000_000L);
      long remaining = nanos - (System.nanoTime() - started);
      if (remaining <= 0) throw unavailable();
      return remaining;
    }

    private synchronized void requireOpen() throws IOException {
      if (ended) throw unavailable();
      remainingNanos();
    }

    /**
     * On success, completing ready lets sendAsync's future finish with Body. On failure, fail
     * completes ready exceptionally, so the future fails, and the session closes. Body is returned
     * either way because the handler must return a subscriber.
     */
    private HttpResponse.BodySubscriber<InputStream> headers(
        HttpResponse.ResponseInfo info) {
      try {
        requireOpen();
        validateHeaders(info.statusCode(), info.headers().map());
        touch();
        body.ready.complete(body);
      } catch (IOException | RuntimeException e) {
        body.fail();
        close();
      }
      return body;
    }

    @Override
    public URI responseUri() throws IOException {
      requireOpen();
      return response.uri();
    }

    @Override
    public int statusCode() throws IOException {
      requireOpen();
      return response.statusCode();
    }

    @Override
    public Map<String, List<String>> headers() throws IOException {
      requireOpen();
      return response.headers().map();
    }

    @Override
    public InputStream body() throws IOException {
      requireOpen();
      return body;
    }

    @Override
    public void close() {
      CompletableFuture<HttpResponse<InputStream>> running;
      ReleaseArtifactDownload.Registration cancel;
      // Only the first call proceeds. Timers are cancelled under the lock, and then the
      // registration is closed, the slot freed, readers woken through body.fail and the request
      // cancelled, all outside it.
      synchronized (this) {
        if (ended) return;
        ended = true;
        running = future;
        cancel = registration;
        registration = null;
        if (deadline != null) deadline.cancel(false);
        if (idle != null) idle.cancel(false);
      }
      if (cancel != null) cancel.close();
      synchronized (WindowsReleaseArtifactTransport.this) {
        active.remove(this);
      }
      body.fail();
      if (running != null) running.cancel(true);
    }
  }

  /**
   * Accepts only status 200 and at most 64 names. Each name is 1 to 128 token characters with 1 to
   * 8 values, and each value is at most 4096 printable ASCII characters, with names and values
   * totalling at most 16384 characters.
   */
  private static void validateHeaders(int status, Map<String, List<String>> headers)
      throws IOException {
    if (status != 200 || headers == null || headers.size() > MAX_HEADERS) throw unavailable();
    boolean length = false;
    boolean encoding = false;
    int headerBytes = 0;
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      String name = entry.getKey();
      List<String> values = entry.getValue();
      if (name == null
          || !name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,128}")
          || values == null
          || values.isEmpty()
          || values.size() > 8) {
        throw unavailable();
      }
      headerBytes += name.length();
      for (String value : values) {
        if (value == null || value.length() > 4096) throw unavailable();
        headerBytes += value.length();
        if (headerBytes > MAX_HEADER_BYTES) throw unavailable();
        for (int i = 0; i < value.length(); i++) {
          char c = value.charAt(i);
          if (c < 0x20 || c > 0x7e) throw unavailable();
        }
      }
      // Names are compared case-insensitively, so a second Content-Length spelled in another case
      // still trips the length flag.
      switch (name.toLowerCase(Locale.ROOT)) {
        case "content-length" -> {
          String actual = values.get(0);
          if (length
              || values.size() != 1
              || !actual.matches("[1-9][0-9]{0,7}")) {
            throw unavailable();
          }
          length = true;
          if (Long.parseLong(actual) > 16_777_216L) {
            throw unavailable();
          }
        }
        case "content-encoding" -> {
          if (encoding || values.size() != 1 || !"identity".equals(values.get(0))) {
            throw unavailable();
          }
          encoding = true;
        }
        case "transfer-encoding", "location", "content-range" -> throw unavailable();
        default -> {}
      }
    }
    // Content-Length is required.
    if (!length) throw unavailable();
  }

  /**
   * Acts as both the response subscriber and the caller's InputStream. It holds at most one batch
   * in queued and requests the next only after the reader drains it, so the network never runs
   * ahead of reading.
   */
  private static final class Body extends InputStream
      implements HttpResponse.BodySubscriber<InputStream> {
    private final Session owner;
    private final CompletableFuture<InputStream> ready = new CompletableFuture<>();
    private Flow.Subscription subscription;
    private byte[] queued;
    private int offset;
    private long received;
    private boolean complete;
    private boolean failed;

    private Body(Session owner) {
      this.owner = owner;
    }

    @Override
    public CompletionStage<InputStream> getBody() {
      return ready;
    }

    @Override
    public void onSubscribe(Flow.Subscription value) {
      boolean duplicate;
      synchronized (this) {
        // Only the first non-null subscription is kept, and none after failure. Any other is
        // cancelled.
        duplicate = subscription != null || failed || value == null;
        if (!duplicate) subscription = value;
      }
      if (duplicate) {
        if (value != null) cancel(value);
      } else {
        value.request(1);
      }
    }

    @Override
    public void onNext(List<ByteBuffer> buffers) {
      Flow.Subscription cancel = null;
      synchronized (this) {
        int length = 0;
        // A batch is refused if the stream has failed or completed, the last batch is unread, or
        // there are more than 64 buffers. Subtracting from MAX_CHUNK avoids overflow. For example,
        // with three 30000-byte buffers the third sees 30000 > 65536 - 60000 and fails.
        boolean valid = !failed && !complete && queued == null && buffers != null;
        if (valid && buffers.size() <= MAX_HEADERS) {
          for (ByteBuffer buffer : buffers) {
            if (buffer == null || buffer.remaining() > MAX_CHUNK - length) {
              valid = false;
              break;
            }
            length += buffer.remaining();
          }
        } else {
          valid = false;
        }
        if (!valid
            || length <= 0
            || received + length > 16_777_217L) {
          failed = true;
          cancel = subscription;
        } else {
          queued = new byte[length];
          int copied = 0;
          for (ByteBuffer buffer : buffers) {
            int count = buffer.remaining();
            buffer.get(queued, copied, count);
            copied += count;
          }
          received += length;
          owner.touch();
        }
        // Wakes any reader blocked in read.
        notifyAll();
      }
      if (cancel != null) cancel(cancel);
    }

    @Override
    public void onError(Throwable throwable) {
      fail();
    }

    @Override
    public void onComplete() {
      synchronized (this) {
        complete = true;
        notifyAll();
      }
      // Completion stops only the idle timer; the deadline still applies.
      owner.networkComplete();
    }

    /**
     * Zeroes any unread bytes, wakes readers, fails ready if it has not completed yet and cancels
     * the subscription outside the lock.
     */
    private void fail() {
      Flow.Subscription cancel;
      synchronized (this) {
        failed = true;
        cancel = subscription;
        if (queued != null) Arrays.fill(queued, (byte) 0);
        queued = null;
        notifyAll();
      }
      ready.completeExceptionally(unavailable());
      if (cancel != null) cancel(cancel);
    }

    @Override
    public int read() throws IOException {
      byte[] single = new byte[1];
      return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(byte[] destination, int position, int length) throws IOException {
      if (destination == null
          || position < 0
          || length < 0
          || position > destination.length - length) {
        throw new IndexOutOfBoundsException();
      }
      if (length == 0) return 0;
      Flow.Subscription next = null;
      int copied;
      synchronized (this) {
        while (!failed && queued == null && !complete) {
          try {
            // remainingNanos throws once the duration is spent, which ends the wait. The loop
            // re-checks its condition after each wakeup.
            TimeUnit.NANOSECONDS.timedWait(this, owner.remainingNanos());
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw unavailable();
          }
        }
        if (failed) throw unavailable();
        // A session closed by a timer or cancellation fails reads even when bytes are still
        // queued.
        owner.requireOpen();
        if (queued == null) return -1;
        copied = Math.min(length, queued.length - offset);
        System.arraycopy(queued, offset, destination, position, copied);
        offset += copied;
        if (offset == queued.length) {
          Arrays.fill(queued, (byte) 0);
          queued = null;
          offset = 0;
          if (!complete) next = subscription;
        }
      }
      if (next != null) next.request(1);
      return copied;
    }

    @Override
    public void close() {
      // Closing the stream ends the whole session.
      owner.close();
    }

    private static void cancel(Flow.Subscription value) {
      try {
        // Cancellation is best effort. A subscription's failure here must not hide the caller's
        // own error.
        value.cancel();
      } catch (RuntimeException ignored) {
        // Cancellation failures are ignored.
      }
    }
  }

  /**
   * The single message used for every failure.
   */
  private static IOException unavailable() {
    return new IOException("Front Support artifact transport unavailable");
  }
}
