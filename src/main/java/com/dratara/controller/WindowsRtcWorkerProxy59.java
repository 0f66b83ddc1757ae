/*
 * Drives one prepared worker launch as a direct peer route, exchanging numbered frames with the
 * worker through its owner's queue. The constructor checks the offer, STUN server and budget,
 * reserves the launch and builds a record pipe and an unstarted pump thread. Callers go in order:
 * beginSetup once, then gatheredAnswer, answerAccepted and awaitRoute, while the pump answers
 * start requests, stores the answer, admits the direct pair and feeds records. When the pipe calls
 * retireOriginal, a retirer thread checks that setup, the worker boundary and the pump all ended
 * normally. The first failure is kept and passed to the owner.
 */
package com.dratara.controller;

import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.WebRtcDataDescription;
import com.dratara.p2p.WebRtcRecordPipe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Prepared direct peer carrier paired only with a Worker-owned response queue. */
final class WindowsRtcWorkerProxy59 extends WindowsRtcParentRoute59 {
  private final Object originalScope;
  private final BooleanSupplier originalCurrent;
  private final WindowsRtcWorkerOwner59 owner;
  private final String remoteFingerprint;
  private final byte[] originalStart;
  private final WebRtcRecordPipe records;
  /**
   * Monitor guarding the setup flags and answer below; waiters block on it until the pump or
   * retirement calls notifyAll.
   */
  private final Object state = new Object();
  private final AtomicBoolean retired = new AtomicBoolean();
  /**
   * Only the first failure is kept, via compareAndSet; later failures are still reported to the
   * owner.
   */
  private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
  private final Thread originalPump;
  private Thread originalRetirer;
  /**
   * Volatile because the pump and retirer threads write these flags and other threads read them.
   */
  private volatile boolean pumpStartReturned;
  private volatile boolean pumpBodyNormal;
  private volatile boolean retireStartReturned;
  private volatile boolean retireBodyNormal;
  /**
   * Published by the retirer only after every retirement check passes.
   */
  private volatile WindowsRtcWorkerOwner59.Boundary boundary;
  private boolean setupAttempted;
  private boolean setupCallCompleted59;
  private boolean answerAccepted;
  private boolean directAdmitted;
  private String originalAnswer;

  /**
   * Builds everything but starts no thread, so a rejected reservation leaves no pump running.
   */
  WindowsRtcWorkerProxy59(Object originalScope,
      WindowsRtcInstalledLaunch59 originalAuthority, String remoteOffer,
      String stunServer, int setupBudgetMillis, BooleanSupplier originalCurrent)
      throws IOException {
    this.originalScope = Objects.requireNonNull(originalScope);
    this.originalCurrent = Objects.requireNonNull(originalCurrent);
    this.remoteFingerprint =
        WebRtcDataDescription.require(remoteOffer, true);
    WebRtcDataDescription.requireStun(stunServer);
    // Inclusive range 100 to 30000; for example 50 or 30001 is rejected.
    if (setupBudgetMillis < 100 || setupBudgetMillis > 30_000) {
      throw new IOException("Original worker setup budget is unavailable");
    }
    // The budget inside the start payload is capped at 10000, so 25000 becomes 10000 while 500
    // stays 500.
    originalStart = WindowsRtcWorkerPayload59
        .start(remoteOffer, stunServer, Math.min(10_000, setupBudgetMillis));
    // The same random token goes to reserve and isOriginalPrepared, tying the check to this
    // reservation.
    byte[] reservationToken = new byte[32];
    new SecureRandom().nextBytes(reservationToken);
    owner = Objects.requireNonNull(originalAuthority).reserve(
        originalScope, reservationToken);
    if (owner == null
        || !owner.isOriginalPrepared(originalScope, reservationToken)) {
      throw new IOException("Original fixed worker launch reservation required");
    }
    // The pipe calls back into current, sendOriginal and retireOriginal, so its liveness, outbound
    // records and retirement all go through this object.
    records = new WebRtcRecordPipe(this::current, this::sendOriginal,
        this::retireOriginal, originalScope);
    originalPump = new Thread(this::pumpOriginal,
        "front-support-worker-original-parent-pump");
    originalPump.setDaemon(true);
  }

  void beginSetup() throws IOException {
    requireCurrent();
    // Setting the flag under the lock makes a second call fail even if two threads race.
    synchronized (state) {
      if (setupAttempted) {
        throw new IOException("Original worker setup already attempted");
      }
      setupAttempted = true;
    }
    try {
      owner.beginOriginalLaunch();
      originalPump.start();
      pumpStartReturned = true;
    } catch (WindowsRtcWorkerOwner59.OriginalWithdrawn withdrawn) {
      throw withdrawn;
    } catch (IOException | RuntimeException | Error failure) {
      fail(failure);
      if (failure instanceof IOException ioFailure) throw ioFailure;
      if (failure instanceof RuntimeException runtime) throw runtime;
      throw (Error) failure;
    } finally {
      synchronized (state) {
        setupCallCompleted59 = true;
        state.notifyAll();
      }
    }
  }

  @Override
  public String gatheredAnswer(int setupBudgetMillis) throws IOException {
    try {
      // Rejects budgets outside 1 to 30000 ms before any wait.
      long deadline = deadline(setupBudgetMillis);
      while (true) {
        requireCurrent();
        String value;
        synchronized (state) {
          value = originalAnswer;
          // timedWait releases the monitor while waiting; the loop then re-checks currency and
          // re-reads the answer, and an expired deadline throws and is recorded by fail.
          if (value == null) waitOriginal(deadline);
        }
        if (value != null) {
          requireCurrent();
          return value;
        }
      }
    } catch (WindowsRtcWorkerOwner59.OriginalWithdrawn withdrawn) {
      throw withdrawn;
    } catch (IOException failure) {
      fail(failure);
      throw failure;
    }
  }

  @Override
  public void answerAccepted() throws IOException {
    try {
      requireCurrent();
      synchronized (state) {
        // Under the lock, retirement is checked before the answer, so a retired proxy reports
        // withdrawal rather than a failure.
        if (retired.get()) throw owner.originalWithdrawal59(originalScope);
        if (originalAnswer == null || answerAccepted) {
          throw new IOException("Original worker answer admission is unavailable");
        }
        // Marked before the kind 4 frame is sent, so a retry fails even if enqueueing throws.
        answerAccepted = true;
      }
      owner.enqueueOriginal(4, new byte[0]);
      requireCurrent();
    } catch (WindowsRtcWorkerOwner59.OriginalWithdrawn withdrawn) {
      throw withdrawn;
    } catch (IOException failure) {
      fail(failure);
      throw failure;
    }
  }

  @Override
  public EstablishedPeerPacketTransport awaitRoute(int setupBudgetMillis)
      throws IOException {
    try {
      long deadline = deadline(setupBudgetMillis);
      while (true) {
        requireCurrent();
        boolean admitted;
        synchronized (state) {
          admitted = directAdmitted;
        }
        // The pipe is returned only when admission and establishment both hold.
        if (admitted && records.isEstablished()) {
          requireCurrent();
          return records;
        }
        // Once admitted, the loop stops waiting on the monitor and re-checks establishment on each
        // pass.
        synchronized (state) {
          if (!directAdmitted) waitOriginal(deadline);
        }
      }
    } catch (WindowsRtcWorkerOwner59.OriginalWithdrawn withdrawn) {
      throw withdrawn;
    } catch (IOException failure) {
      fail(failure);
      throw failure;
    }
  }

  /**
   * Pump thread body: polls the owner queue until retirement and handles each frame kind in the
   * order the setup needs.
   */
  private void pumpOriginal() {
    try {
      boolean started = false;
      while (!retired.get()) {
        requireCurrent();
        WindowsRtcWorkerEnvelope59.Frame frame =
            owner.pollOriginal(originalScope);
        // An empty queue is polled again after 5 ms.
        if (frame == null) {
          TimeUnit.MILLISECONDS.sleep(5);
          continue;
        }
        requireCurrent();
        if (frame.kind == 1) {
          // A kind 1 frame is answered once with the kind 2 start payload; a repeat ends the pump
          // with a failure.
          if (started) {
            throw new IOException("Original worker start was repeated");
          }
          owner.enqueueOriginal(2, originalStart);
          requireCurrent();
          started = true;
        } else if (frame.kind == 3) {
          String value = WindowsRtcWorkerPayload59.answer(frame.payload);
          requireCurrent();
          synchronized (state) {
            if (retired.get()) throw owner.originalWithdrawal59(originalScope);
            // An answer is accepted only after the start reply and only once; storing it wakes
            // gatheredAnswer.
            if (!started || originalAnswer != null) {
              throw new IOException("Original worker answer was repeated");
            }
            originalAnswer = value;
            state.notifyAll();
          }
        } else if (frame.kind == 5) {
          // The direct payload is parsed against the fingerprint taken from the remote offer.
          WindowsRtcWorkerPayload59.Direct direct =
              WindowsRtcWorkerPayload59.direct(
                  frame.payload, remoteFingerprint);
          requireCurrent();
          synchronized (state) {
            if (retired.get()) throw owner.originalWithdrawal59(originalScope);
            // Admission needs answerAccepted and may happen once.
            if (!answerAccepted || directAdmitted) {
              throw new IOException("Original worker direct admission is unavailable");
            }
          }
          // admitOpen runs outside the lock, so retirement is checked again before publishing
          // directAdmitted.
          records.admitOpen(direct.originalPairId());
          requireCurrent();
          synchronized (state) {
            if (retired.get()) throw owner.originalWithdrawal59(originalScope);
            directAdmitted = true;
            state.notifyAll();
          }
        } else if (frame.kind == 8) {
          // Records arriving before admission end the pump with a failure.
          synchronized (state) {
            if (!directAdmitted) {
              throw new IOException("Original worker record preceded direct admission");
            }
          }
          requireCurrent();
          records.received(ByteBuffer.wrap(frame.payload), true);
          requireCurrent();
        } else if (frame.kind == 7) {
          // Send acknowledgements go to the owner with their sequence and accepted flag.
          WindowsRtcWorkerPayload59.SendReturned sent =
              WindowsRtcWorkerPayload59.sendReturned(frame.payload);
          requireCurrent();
          owner.observeOriginalSendReturned(originalScope,
              sent.originalParentSequence(), sent.accepted());
          requireCurrent();
        } else {
          throw new IOException("Unexpected original worker parent event");
        }
      }
      pumpBodyNormal = true;
    } catch (Throwable failure) {
      // A qualifying withdrawal counts as a normal pump end; anything else is recorded, Errors are
      // rethrown and an interrupt is restored.
      if (isOriginalNegativeWithdrawal59(failure)) pumpBodyNormal = true;
      else fail(failure);
      if (failure instanceof Error error) throw error;
      if (failure instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Send callback for the pipe: enqueues a tracked record, then waits on its ticket with a 2000
   * limit.
   */
  private void sendOriginal(byte[] record) throws IOException {
    try {
      requireCurrent();
      WindowsRtcWorkerOwner59.SendTicket ticket = owner
          .enqueueTrackedRecord(originalScope, record);
      requireCurrent();
      owner.awaitOriginalSend(originalScope, ticket, 2000);
      requireCurrent();
    } catch (WindowsRtcWorkerOwner59.OriginalWithdrawn withdrawn) {
      // For a normal withdrawal the pipe gets the chance to report its own state before the
      // withdrawal is rethrown.
      if (isOriginalNegativeWithdrawal59(withdrawn)) {
        records.requireOriginalNotWithdrawn59();
      }
      throw withdrawn;
    }
  }

  /**
   * True only when retired with no local, owner or withdrawal failure, the pipe reports a normal
   * withdrawal and the owner or the pipe recognises this throwable as that withdrawal.
   */
  boolean isOriginalNegativeWithdrawal59(Throwable failure) {
    return retired.get() && firstFailure.get() == null
        && owner.originalFirstFailure() == null
        && owner.originalWithdrawalFailure() == null
        && records.isOriginalNormalWithdrawal59(originalScope)
        && (owner.isOriginalWithdrawal59(originalScope, failure)
            || records.isOriginalWithdrawal59(originalScope, failure));
  }

  /**
   * Same checks as above, but for a scope given by identity and with no throwable to match.
   */
  boolean isOriginalUnfaultedWithdrawalFor59(Object candidateScope) {
    return candidateScope == originalScope && retired.get()
        && firstFailure.get() == null
        && owner.originalFirstFailure() == null
        && owner.originalWithdrawalFailure() == null
        && records.isOriginalNormalWithdrawal59(originalScope);
  }

  /**
   * Liveness check shared by every step: a peer failure from the pipe is adopted as the first
   * failure and sent to the owner before any other test.
   */
  private boolean current() {
    Throwable originalPeerFailure =
        records.originalFirstFailure59(originalScope);
    if (originalPeerFailure != null) {
      firstFailure.compareAndSet(null, originalPeerFailure);
      owner.failOriginal(originalScope, originalPeerFailure);
      return false;
    }
    if (retired.get() || firstFailure.get() != null
        || owner.originalFirstFailure() != null) return false;
    try {
      // The pipe is sampled again after the supplier, so a peer failure that shows up during the
      // call wins over its result.
      boolean current = originalCurrent.getAsBoolean();
      Throwable sampledFailure =
          records.originalFirstFailure59(originalScope);
      if (sampledFailure != null) {
        firstFailure.compareAndSet(null, sampledFailure);
        owner.failOriginal(originalScope, sampledFailure);
        return false;
      }
      // A normal pipe withdrawal also makes the proxy not current.
      return current && !retired.get()
          && firstFailure.get() == null
          && owner.originalFirstFailure() == null
          && owner.originalWithdrawalFailure() == null
          && !records.isOriginalNormalWithdrawal59(originalScope);
    } catch (RuntimeException failure) {
      // An exception from the supplier becomes the first failure instead of escaping.
      firstFailure.compareAndSet(null, failure);
      owner.failOriginal(originalScope, failure);
      return false;
    }
  }

  /**
   * On any non-current state the pipe is closed first, then a recorded failure gives an
   * IOException whose cause is the local first failure, which may be null if only the owner
   * failed, or else the owner's withdrawal exception.
   */
  private void requireCurrent() throws IOException {
    if (current()) return;
    close();
    if (firstFailure.get() != null || owner.originalFirstFailure() != null) {
      throw new IOException("Original worker parent source ended",
          firstFailure.get());
    }
    throw owner.originalWithdrawal59(originalScope);
  }

  @Override
  public void close() {
    records.close();
  }

  /**
   * Retirement callback given to the pipe; compareAndSet makes only the first call act.
   */
  private void retireOriginal() {
    if (!retired.compareAndSet(false, true)) return;
    try {
    owner.withdrawOriginal(originalScope);
    // Wakes setup waiters so their next requireCurrent sees the retirement.
    synchronized (state) {
      state.notifyAll();
    }
    originalRetirer = new Thread(this::observeRetirement,
        "front-support-worker-original-parent-retirer");
    originalRetirer.setDaemon(true);
    originalRetirer.start();
    // Set only after start returns, so observers can tell a started retirer from one still being
    // created.
    retireStartReturned = true;
    } catch (RuntimeException | Error failure) {
      fail(failure);
      throw failure;
    }
  }

  /**
   * Retirer body: every step shares one 30 second deadline, and any unmet condition ends as a
   * recorded failure.
   */
  private void observeRetirement() {
    try {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
      synchronized (state) {
        // Waits for a started beginSetup to finish so the pump start flag is final before it is
        // judged.
        while (setupAttempted && !setupCallCompleted59) {
          long waitInterval = deadline - System.nanoTime();
          if (waitInterval <= 0) {
            throw new IOException("Original setup call inventory remains held");
          }
          TimeUnit.NANOSECONDS.timedWait(state, waitInterval);
        }
      }
      // Less than 1 ms left rounds down, for example 0.6 ms becomes 0 and fails.
      long millis = TimeUnit.NANOSECONDS
          .toMillis(deadline - System.nanoTime());
      if (millis < 1) {
        throw new IOException("Original carrier observation deadline failed");
      }
      WindowsRtcWorkerOwner59.Boundary observed = owner
          .observeNormalBoundary(originalScope, millis);
      boolean cancelledBeforeLaunch =
          owner.cancelledBeforeOriginalLaunch();
      // The boundary must belong to this owner unless launch was cancelled before it began.
      if (!cancelledBeforeLaunch
          && (observed == null || !observed.belongsTo(owner))) {
        throw new IOException("Original worker boundary remains held");
      }
      // After a real launch, the pump must have started and finished normally within the remaining
      // time.
      if (setupAttempted && !cancelledBeforeLaunch) {
        if (!pumpStartReturned) {
          throw new IOException("Original parent pump start remains held");
        }
        long pumpInterval = deadline - System.nanoTime();
        if (pumpInterval <= 0) {
          throw new IOException("Original parent pump observation deadline failed");
        }
        TimeUnit.NANOSECONDS.timedJoin(originalPump, pumpInterval);
        if (originalPump.isAlive() || !pumpBodyNormal) {
          throw new IOException("Original parent pump remains held");
        }
      }
      if (firstFailure.get() != null
          || owner.originalFirstFailure() != null) {
        throw new IOException("Original parent worker failure remains held");
      }
      // Published only after all checks, so a non-null boundary means retirement succeeded.
      boundary = observed;
      retireBodyNormal = true;
    } catch (Throwable failure) {
      fail(failure);
      if (failure instanceof Error error) throw error;
      if (failure instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Joins the retirer until a System.nanoTime deadline, then requires the full cleanup predicate.
   */
  void observeOriginalParentReturn59(long deadline)
      throws IOException, InterruptedException {
    Thread retirer = originalRetirer;
    // Refuses before the retirer has started, and from the retirer itself, which would otherwise
    // wait on its own join.
    if (retirer == null || !retireStartReturned
        || retirer == Thread.currentThread()) {
      throw new IOException("Original parent retirement start remains held");
    }
    long waitInterval = deadline - System.nanoTime();
    if (waitInterval <= 0) {
      throw new IOException("Original parent retirement observation deadline failed");
    }
    TimeUnit.NANOSECONDS.timedJoin(retirer, waitInterval);
    if (!originalJavaCleanupThreadsReturned()) {
      throw new IOException("Original parent worker boundary remains held",
          firstFailure.get());
    }
  }

  /**
   * True only when retirement, retirer, pump and boundary all ended normally with no failure
   * anywhere; the pump and boundary terms are skipped when setup never ran or launch was
   * cancelled.
   */
  @Override
  public boolean originalJavaCleanupThreadsReturned() {
    Thread retirer = originalRetirer;
    return retired.get()
        && firstFailure.get() == null
        && owner.originalFirstFailure() == null
        && records.originalFirstFailure59(originalScope) == null
        && retireStartReturned && retireBodyNormal && retirer != null
        && !retirer.isAlive()
        && (!setupAttempted || owner.cancelledBeforeOriginalLaunch()
            || (pumpStartReturned && pumpBodyNormal
                && !originalPump.isAlive()))
        && (boundary != null || owner.cancelledBeforeOriginalLaunch());
  }

  /**
   * The first failure wins, the owner is told every time, and the pipe is closed.
   */
  private void fail(Throwable failure) {
    firstFailure.compareAndSet(null, failure);
    owner.failOriginal(originalScope, failure);
    close();
  }

  /**
   * Converts 1 to 30000 ms to a nanoTime deadline, for example 2000 gives now plus 2,000,000,000
   * ns.
   */
  private static long deadline(int millis) throws IOException {
    if (millis < 1 || millis > 30_000) {
      throw new IOException("Invalid original worker setup wait");
    }
    return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
  }

  /**
   * The caller must hold state, as timedWait requires its monitor.
   */
  private void waitOriginal(long deadline) throws IOException {
    long waitInterval = deadline - System.nanoTime();
    if (waitInterval <= 0) {
      throw new IOException("Original worker parent setup deadline ended");
    }
    try {
      TimeUnit.NANOSECONDS.timedWait(state, waitInterval);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      // An interrupt after clean retirement reads as withdrawal; otherwise it is a setup failure,
      // and the interrupt flag is restored either way.
      if (retired.get() && firstFailure.get() == null
          && owner.originalFirstFailure() == null
          && owner.originalWithdrawalFailure() == null) {
        throw owner.originalWithdrawal59(originalScope);
      }
      throw new IOException("Original worker parent setup interrupted",
          interrupted);
    }
  }
}
