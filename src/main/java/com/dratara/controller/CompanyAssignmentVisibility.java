package com.dratara.controller;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/// Tracks the component chain captured when an assignment operation is admitted. A hidden component, a
/// replaced or detached parent, or a failed readiness check retires the scope for good.
final class CompanyAssignmentVisibility implements AutoCloseable {
    private final List<Component> originalChain;
    private final BooleanSupplier originalReady;
    private final HierarchyListener listener;
    private boolean retired;
    private boolean closed;

    /// Captures the chain from the given component up to its top-level ancestor.
    CompanyAssignmentVisibility(Component popupControl, BooleanSupplier originalReady) {
        requireEdt();
        Objects.requireNonNull(popupControl);
        this.originalReady = Objects.requireNonNull(originalReady);
        var chain = new ArrayList<Component>();
        // The chain runs from the control up to the root, whose expected parent is null.
        for (Component component = popupControl; component != null; component = component.getParent()) {
            chain.add(component);
        }
        this.originalChain = List.copyOf(chain);
        this.listener = event -> {
            requireEdt();
            // Only displayability, showing and parent changes trigger a recheck. Hierarchy events
            // also reach the control when an ancestor changes.
            if ((event.getChangeFlags() & (HierarchyEvent.DISPLAYABILITY_CHANGED
                    | HierarchyEvent.SHOWING_CHANGED
                    | HierarchyEvent.PARENT_CHANGED)) != 0 && !stateCurrent()) {
                retired = true;
            }
        };
        popupControl.addHierarchyListener(listener);
    }

    /// Re-checks the captured chain and retires the scope once it no longer holds.
    boolean current() {
        requireEdt();
        if (closed || retired) return false;
        // Retirement is permanent; a later passing check does not revive the scope.
        if (!stateCurrent()) retired = true;
        return !retired;
    }

    private boolean stateCurrent() {
        if (closed || retired) return false;
        for (int index = 0; index < originalChain.size(); index++) {
            var component = originalChain.get(index);
            var expectedParent = index + 1 < originalChain.size() ? originalChain.get(index + 1) : null;
            // Each captured component must stay visible under the same parent, and the root must
            // still have none.
            if (!component.isVisible() || component.getParent() != expectedParent) return false;
        }
        return originalReady.getAsBoolean();
    }

    @Override
    public void close() {
        requireEdt();
        if (closed) return;
        closed = true;
        retired = true;
        // The listener was added to the first captured component, the control itself.
        originalChain.get(0).removeHierarchyListener(listener);
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Original assignment ancestry must be on the EDT");
        }
    }
}
