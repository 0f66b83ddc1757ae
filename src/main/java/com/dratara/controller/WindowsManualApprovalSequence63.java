package com.dratara.controller;

/**
 * Tracks the steps of one manual approval, which only the original owner on its
 * worker thread may advance, until the sequence is retired.
 */
final class WindowsManualApprovalSequence63 {
    private final Object original;
    private final Thread worker;
    private int step;
    private boolean retired;

    WindowsManualApprovalSequence63(Object original, Thread worker) {
        if (original == null || worker == null) throw new IllegalArgumentException("Original owner required");
        this.original = original;
        this.worker = worker;
    }

    synchronized void advance(Object owner, int expectedStep) {
        // Owner is compared by identity, not equals; expectedStep must match the current step and
        // lie in 0 to 3, so step never exceeds 4.
        if (retired || owner != original || Thread.currentThread() != worker || step != expectedStep
                || expectedStep < 0 || expectedStep > 3) {
            throw new IllegalStateException("Original manual approval is held");
        }
        step++;
    }

    synchronized boolean reached(Object owner, int targetStep) {
        return !retired && owner == original && step >= targetStep;
    }

    /**
     * Retiring is permanent; no method clears it.
     */
    synchronized void retire() { retired = true; }
}
