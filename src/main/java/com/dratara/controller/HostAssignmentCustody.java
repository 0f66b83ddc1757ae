package com.dratara.controller;

import java.util.Objects;

/**
 * Custódia da atribuição de um alvo de ligação.
 *
 * <p>Cada ticket pertence exclusivamente a uma custódia e captura uma revisão monotónica dessa
 * custódia. Só o ticket corrente autoriza mutações; a revalidação e o commit acontecem sob o mesmo
 * monitor interno. {@code commitAndRetireIfCurrent} retira o ticket só depois de a mutação
 * concluir.
 */
final class HostAssignmentCustody {
  /**
   * Tickets are only created by publish, and each is bound to its issuing custody.
   */
  static final class Ticket {
    private final HostAssignmentCustody owner;
    private final long revision;

    private Ticket(HostAssignmentCustody owner, long revision) {
      this.owner = owner;
      this.revision = revision;
    }

    long revision() {
      return revision;
    }
  }

  private final Object lock = new Object();
  private long revision;
  private Ticket current;
  private boolean mutationInProgress;
  private boolean exhausted;

  /**
   * Publishing supersedes any current ticket with the next revision. Once revisions reach
   * Long.MAX_VALUE the custody stays exhausted: no ticket is current again, and every later
   * publish throws.
   */
  Ticket publish() {
    synchronized (lock) {
      rejectReentrantMutation();
      if (exhausted || revision == Long.MAX_VALUE) {
        exhausted = true;
        current = null;
        throw new IllegalStateException("Host assignment revisions are exhausted");
      }
      Ticket next = new Ticket(this, revision + 1L);
      revision = next.revision;
      current = next;
      return next;
    }
  }

  /**
   * Returns null if nothing has been published, the ticket was retired, or the custody is
   * exhausted.
   */
  Ticket capture() {
    synchronized (lock) {
      return current;
    }
  }

  boolean isCurrent(Ticket ticket) {
    synchronized (lock) {
      return isCurrentLocked(ticket);
    }
  }

  /**
   * Retiring does not advance the revision. After this no ticket is current until the next
   * publish.
   */
  boolean retire(Ticket ticket) {
    synchronized (lock) {
      rejectReentrantMutation();
      if (!isCurrentLocked(ticket)) {
        return false;
      }
      current = null;
      return true;
    }
  }

  boolean commitIfCurrent(Ticket ticket, Runnable mutation) {
    return commit(ticket, mutation, false);
  }

  boolean commitAndRetireIfCurrent(Ticket ticket, Runnable mutation) {
    return commit(ticket, mutation, true);
  }

  /**
   * The check and the mutation run under the same lock, so no publish, retire or commit from
   * another thread can interleave. Those threads block until the mutation returns.
   */
  private boolean commit(Ticket ticket, Runnable mutation, boolean retire) {
    Objects.requireNonNull(mutation, "mutation");
    synchronized (lock) {
      // From inside the mutation, calling publish, retire or commit on this custody throws.
      // capture and isCurrent still work.
      rejectReentrantMutation();
      if (!isCurrentLocked(ticket)) {
        return false;
      }
      mutationInProgress = true;
      try {
        mutation.run();
        // The ticket is retired only if the mutation returns normally. If it throws, the ticket
        // stays current and the exception propagates.
        if (retire) {
          current = null;
        }
        return true;
      } finally {
        mutationInProgress = false;
      }
    }
  }

  private boolean isCurrentLocked(Ticket ticket) {
    // Tickets are compared by identity: Ticket has no equals().
    return !exhausted && ticket != null && ticket.owner == this
            && ticket == current && ticket.revision == revision;
  }

  private void rejectReentrantMutation() {
    if (mutationInProgress) {
      throw new IllegalStateException("Host assignment mutation cannot reenter");
    }
  }
}
