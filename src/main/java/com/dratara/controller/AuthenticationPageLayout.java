package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

// Classe: reserves space for the authentication form.
final class AuthenticationPageLayout extends BorderLayout { // Recolhe o painel institucional somente quando a coluna do frame não possui largura útil para preservar o formulário de autenticação.
    private final int usefulFormWidth;

    AuthenticationPageLayout(int usefulFormWidth) {
        if (usefulFormWidth <= 0) {
            throw new IllegalArgumentException("Positive form width required");
        }
        this.usefulFormWidth = usefulFormWidth;
    }

    /**
     * The WEST panel stays visible only when the width inside the insets is at least its preferred
     * width + usefulFormWidth + hgap. For example, 340 + 400 + 0 requires 740. The long cast keeps
     * the sum from overflowing int. Visibility is set before super lays out, so a hidden WEST
     * panel gets no space.
     */
    @Override
    public void layoutContainer(Container layoutTarget) {
        synchronized (layoutTarget.getTreeLock()) {
            Component west = getLayoutComponent(WEST);
            Component center = getLayoutComponent(CENTER);
            if (west != null && center != null) {
                Insets insets = layoutTarget.getInsets();
                int available = Math.max(0, layoutTarget.getWidth() - insets.left - insets.right);
                west.setVisible(available >= (long) west.getPreferredSize().width
                        + usefulFormWidth
                        + getHgap());
            }
            super.layoutContainer(layoutTarget);
        }
    }
}
