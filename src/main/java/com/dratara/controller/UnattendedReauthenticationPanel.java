/*
 * Builds a card panel whose vertical form holds a wrapped notice, a password label and field, a
 * factor label and field, and an optional second wrapped text area. The form and the two buttons
 * go to ResponsiveDecisionPanel. The validate method runs before anything is added. Null, repeated
 * or unlabeled controls, or a notice that does not wrap, stop construction with an exception.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

final class UnattendedReauthenticationPanel extends JPanel {
    /**
     * Delegates with a null extra area, so the form ends after the factor field.
     */
    UnattendedReauthenticationPanel(JTextArea body, JLabel passwordLabel, JPasswordField password,
            JLabel factorLabel, JPasswordField factor, JButton primaryButton, JButton secondaryButton) {
        this(body, passwordLabel, password, factorLabel, factor, null, primaryButton, secondaryButton);
    }

    UnattendedReauthenticationPanel(JTextArea body, JLabel passwordLabel, JPasswordField password,
            JLabel factorLabel, JPasswordField factor, JTextArea extraBody, JButton primaryButton,
            JButton secondaryButton) {
        super(new BorderLayout());
        validate(body, passwordLabel, password, factorLabel, factor, primaryButton, secondaryButton);
        setName("unattendedReauthenticationPanel");
        setBackground(UiTheme.CARD);
        // Transparent, so the card background set above shows through the form.
        JPanel form = new JPanel();
        form.setName("unattendedReauthenticationForm");
        form.setOpaque(false);
        HomeSupportLayout.credentialsPanel(form);
        form.add(HomeSupportLayout.wrappedBody(body, 0));
        // The spacing puts 12 pixels between groups and 6 between a label and its field.
        form.add(Box.createVerticalStrut(12));
        form.add(HomeSupportLayout.fillWidthControl(passwordLabel, 0));
        form.add(Box.createVerticalStrut(6));
        form.add(HomeSupportLayout.fillWidthControl(password, 0));
        form.add(Box.createVerticalStrut(12));
        form.add(HomeSupportLayout.fillWidthControl(factorLabel, 0));
        form.add(Box.createVerticalStrut(6));
        form.add(HomeSupportLayout.fillWidthControl(factor, 0));
        if (extraBody != null) {
            // The extra area is not covered by validate, so it is checked here. It must already
            // wrap, and it must not be the notice itself; among the JTextArea arguments, body is
            // the only one it could repeat.
            if (extraBody == body || !extraBody.getLineWrap()) {
                throw new IllegalArgumentException("Distinct wrapped original validation required");
            }
            form.add(Box.createVerticalStrut(8));
            form.add(HomeSupportLayout.wrappedBody(extraBody, 0));
        }
        // The primary button is listed before the secondary, with no second component in the
        // decision panel.
        add(new ResponsiveDecisionPanel(form, null, List.of(primaryButton, secondaryButton)), BorderLayout.CENTER);
    }

    private static void validate(JTextArea body, JLabel passwordLabel, JPasswordField password,
            JLabel factorLabel, JPasswordField factor, JButton primaryButton, JButton secondaryButton) {
        // An identity-based set, so two distinct components count as distinct even if equals would
        // call them equal.
        Set<Component> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Component component : new Component[] {body, passwordLabel, password, factorLabel,
            factor, primaryButton, secondaryButton}) {
            Objects.requireNonNull(component, "Original reauthentication control");
            if (!seen.add(component)) {
                throw new IllegalArgumentException("Distinct original reauthentication controls required");
            }
        }
        // The labels must already point at their fields; this panel never calls setLabelFor
        // itself.
        if (passwordLabel.getLabelFor() != password || factorLabel.getLabelFor() != factor) {
            throw new IllegalArgumentException("Original labels must already identify their original input");
        }
        if (!body.getLineWrap()) throw new IllegalArgumentException("Original notice must already wrap");
    }
}
