/*
 * Lays out the device directory's top section inside one SupportSurface: the description sits
 * above an action row holding the single button, the required-selection panel takes the right edge
 * and the status label spans the bottom.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class DeviceDirectoryOverviewPanel extends JPanel {
    DeviceDirectoryOverviewPanel(JTextArea description, JButton button, JPanel requiredSelection,
        JLabel status) {
        super(new BorderLayout());
        setOpaque(false); setName("deviceDirectoryToolbar");
        SupportSurface overview = new SupportSurface();
        overview.setLayout(new BorderLayout(12, 6));
        overview.setName("deviceDirectoryOverviewSurface");
        JPanel main = new JPanel(new BorderLayout(0, 6)); main.setOpaque(false);
        // Each argument passes through requireNonNull as it is added, so a null throws
        // NullPointerException partway through construction.
        main.add(Objects.requireNonNull(description), BorderLayout.CENTER);
        JPanel actions = new JPanel(new DeviceActionLayout());
        actions.setOpaque(false); actions.add(Objects.requireNonNull(button)); main.add(actions, BorderLayout.SOUTH);
        overview.add(main, BorderLayout.CENTER);
        overview.add(Objects.requireNonNull(requiredSelection), BorderLayout.EAST);
        overview.add(Objects.requireNonNull(status), BorderLayout.SOUTH);
        add(overview, BorderLayout.CENTER);
    }
}
