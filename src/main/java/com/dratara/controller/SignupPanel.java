/*
 * A Swing sign-up form that collects a display name, email, optional company code and a password
 * typed twice, checks them locally and hands a Details record to the submit callback. The
 * constructor builds a vertical BoxLayout form, centres it inside a FormCanvas and wraps that in a
 * scroll pane, then calls relocalize to fill every visible string from the text function and
 * CompanyAccountText. A document listener on both password fields refreshes the length and match
 * hints as the user types. Password arrays read for these checks are zero-filled after use; only
 * the array passed on in a successful Details is left intact for the callback. The busy flag, set
 * by submitForm through setBusy, blocks resubmission, going back and revealing passwords until
 * setBusy(false) is called.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyAccountText;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Owns the busy flag shared by the submit path, the back button and both visibility toggles, so
 * those actions are checked against the same state.
 */
final class SignupPanel extends JPanel {
    private final Function<String, String> text;
    private final Consumer<Details> submit;
    private final Supplier<String> language;
    /**
     * toString is overridden so that logging or concatenating a Details never prints the password
     * or other fields; the password array belongs to the submit consumer once handed over, and the
     * panel does not wipe it afterwards.
     */
    record Details(String displayName, String email, char[] password, String companyCode) {
        @Override public String toString() { return "SignupDetails[redacted]"; }
    }
    private final JTextField name = new JTextField(), email = new JTextField(), companyCode = new JTextField();
    private final JTextArea companyHelp = paragraph();
    private final JPasswordField password = new JPasswordField(), confirm = new JPasswordField();
    private final JToggleButton passwordVisibility = new JToggleButton(), confirmVisibility = new JToggleButton();
    private final JLabel passwordLength = new JLabel(), passwordConfirmation = new JLabel();
    /**
     * When the look and feel reports no echo character (0, meaning text is shown), a bullet is
     * used instead, so that masking still hides the text; this stored value is what the toggles
     * and maskPasswords restore.
     */
    private final char passwordEcho = password.getEchoChar() == 0 ? '•' : password.getEchoChar();
    private final char confirmEcho = confirm.getEchoChar() == 0 ? '•' : confirm.getEchoChar();
    private final JTextArea description = paragraph(), help = paragraph(), status = paragraph();
    private final JLabel title = new JLabel();
    private final JButton create = new JButton(), back = new JButton();
    /**
     * Maps each field label to its text key; LinkedHashMap keeps the order in which addField
     * created them, and relocalize walks it to set the label text and the field's accessible name.
     */
    private final Map<JLabel, String> labels = new LinkedHashMap<>();
    private boolean busy;

    SignupPanel(Function<String, String> text, Consumer<Details> submit, Runnable onBack) {
        // Falls back to English for CompanyAccountText when the caller supplies no language
        // supplier.
        this(text, submit, onBack, () -> "en");
    }

    SignupPanel(Function<String, String> text, Consumer<Details> submit, Runnable onBack, Supplier<String> language) {
        super(new BorderLayout());
        this.text = text;
        this.submit = submit;
        this.language = language;
        setOpaque(false);
        var form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(UiTheme.CARD);
        form.setName("signupForm");
        form.setBorder(BorderFactory.createEmptyBorder(22, 26, 22, 26));
        title.setName("signupTitle");
        // Disabling HTML makes localized text that starts with an html tag show literally instead
        // of being rendered as markup.
        title.putClientProperty("html.disable", true);
        title.setFont(UiFonts.font(Font.BOLD, 24));
        title.setForeground(UiTheme.INK);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        title.setMinimumSize(new Dimension(100, 36));
        title.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        form.add(title); form.add(Box.createVerticalStrut(8));
        description.setRows(2); description.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        form.add(description); form.add(Box.createVerticalStrut(16));
        addField(form, name, "signup.name", "signupName");
        addField(form, email, "portal.email", "signupEmail");
        addField(form, companyCode, "signup.companyCode", "signupCompanyCode");
        companyHelp.setRows(3);
        companyHelp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        form.add(companyHelp);
        form.add(Box.createVerticalStrut(12));
        addField(form, password, "portal.password", "signupPassword", passwordVisibility, passwordLength);
        addField(form, confirm, "signup.confirm", "signupConfirm", confirmVisibility, passwordConfirmation);
        passwordVisibility.setName("signupPasswordVisibility");
        confirmVisibility.setName("signupConfirmVisibility");
        passwordLength.setName("signupPasswordLength");
        passwordConfirmation.setName("signupPasswordConfirmation");
        // One listener serves both fields because the match hint depends on both values, so typing
        // in either one must refresh both hints.
        DocumentListener passwordListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { updatePasswordPresentation(); }
            @Override public void removeUpdate(DocumentEvent event) { updatePasswordPresentation(); }
            @Override public void changedUpdate(DocumentEvent event) { updatePasswordPresentation(); }
        };
        password.getDocument().addDocumentListener(passwordListener);
        confirm.getDocument().addDocumentListener(passwordListener);
        help.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        form.add(help); form.add(Box.createVerticalStrut(12));
        status.setForeground(new Color(143,57,48)); status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
        status.setName("signupStatus"); status.setVisible(false); form.add(status);
        var actions = new JPanel(); actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS)); actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        create.setBackground(UiTheme.ACCENT); create.setForeground(Color.WHITE);
        back.setBackground(UiTheme.SURFACE); back.setForeground(UiTheme.ACCENT); create.putClientProperty("front.primary", Boolean.TRUE);
        create.setName("signupCreate"); back.setName("signupBack"); back.putClientProperty("front.outline", Boolean.TRUE);
        // Both buttons get the same custom UI, padding and focus painting; setOpaque(false)
        // combined with content-area filling leaves the background painting to that UI.
        for (var button : new JButton[]{back, create}) { button.setUI(new HighContrastButtonUI()); button.setContentAreaFilled(true); button.setOpaque(false); button.setBorder(BorderFactory.createEmptyBorder(10,14,10,14)); button.setFocusPainted(true); }
        create.setAlignmentX(Component.LEFT_ALIGNMENT); create.setMinimumSize(new Dimension(100, 40)); create.setPreferredSize(new Dimension(360, 40));
        create.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40)); back.setAlignmentX(Component.LEFT_ALIGNMENT);
        back.setMinimumSize(new Dimension(100, 34)); back.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        back.setBackground(UiTheme.CARD);
        // Going back is ignored while busy; otherwise both password fields are emptied before the
        // callback runs, so no typed password stays in the hidden panel.
        back.addActionListener(event -> { if (!busy) { clearPasswords(); onBack.run(); } });
        create.addActionListener(event -> submitForm());
        // Pressing Enter in the confirmation field submits the form, going through the same busy
        // check and validation as the create button.
        confirm.addActionListener(event -> submitForm());
        actions.add(create); actions.add(Box.createVerticalStrut(10)); actions.add(back); form.add(actions);
        var canvas = new FormCanvas(form);
        var scroll = new JScrollPane(canvas);
        scroll.setName("signupScroll");
        scroll.putClientProperty("front.borderless", Boolean.TRUE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        add(scroll, BorderLayout.CENTER);
        // The bold 24-point title font is set again after the tree-wide font pass so that it is
        // the font the title finally keeps.
        UiFonts.apply(this); title.setFont(UiFonts.font(Font.BOLD, 24)); relocalize();
    }

    /**
     * Builds a read-only, word-wrapping, transparent text area that works as a multi-line muted
     * label.
     */
    private static JTextArea paragraph() { var area = new JTextArea(3, 25); area.setEditable(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setOpaque(false); area.setForeground(UiTheme.MUTED); area.setAlignmentX(Component.LEFT_ALIGNMENT); area.setFont(UiFonts.font(Font.PLAIN, 13)); return area; }
    private void addField(JPanel panel, JTextField field, String key, String fieldName) { addField(panel, field, key, fieldName, null, null); }
    /**
     * Adds a label and a fixed 38-pixel-high field to the form and records the label's key for
     * relocalize. When a toggle is given, the field must be a JPasswordField and status must be
     * non-null: the field is cast in the toggle handler, and the status label is placed below a
     * row that holds the field and the toggle.
     */
    private void addField(JPanel panel, JTextField field, String key, String fieldName,
                          JToggleButton toggle, JLabel status) {
        var label = new JLabel(); label.setLabelFor(field); label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setForeground(UiTheme.INK); label.putClientProperty("html.disable", true);
        label.setMinimumSize(new Dimension(100,22)); label.setPreferredSize(new Dimension(360,22)); label.setMaximumSize(new Dimension(Integer.MAX_VALUE,22));
        labels.put(label, key); panel.add(label); panel.add(Box.createVerticalStrut(4));
        field.setName(fieldName);
        field.setBackground(UiTheme.CARD); field.setForeground(UiTheme.INK); field.setCaretColor(UiTheme.INK);
        field.setBorder(new WorkspaceFieldBorder());
        field.setMinimumSize(new Dimension(100, 38)); field.setPreferredSize(new Dimension(360, 38));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38)); field.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (toggle == null) panel.add(field);
        else {
            var row = new JPanel(new BorderLayout(5,0)); row.setOpaque(false); row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setMinimumSize(new Dimension(100,38)); row.setPreferredSize(new Dimension(360,38)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE,38));
            toggle.setPreferredSize(new Dimension(38,38)); toggle.setMinimumSize(new Dimension(38,38)); toggle.setFocusPainted(true); toggle.setOpaque(true);
            toggle.setBackground(UiTheme.CARD); toggle.setForeground(UiTheme.ACCENT);
            toggle.setBorder(BorderFactory.createCompoundBorder(new WorkspaceFieldBorder(),
                    BorderFactory.createEmptyBorder(0,0,0,0)));
            toggle.setMargin(new Insets(0,0,0,0)); toggle.setIcon(new PasswordVisibilityIcon(toggle));
            // While busy, pressing a toggle only masks both fields again, so a password cannot be
            // revealed during submission. Echo character 0 shows plain text; the field is compared
            // by identity to pick which stored echo character to restore.
            toggle.addActionListener(event -> { if (busy) { maskPasswords(); return; }
                ((JPasswordField) field).setEchoChar(toggle.isSelected() ? 0 : (field == password ? passwordEcho : confirmEcho));
                updateVisibilityLabels(); });
            row.add(field, BorderLayout.CENTER); row.add(toggle, BorderLayout.EAST); panel.add(row);
            status.putClientProperty("html.disable", true); status.setAlignmentX(Component.LEFT_ALIGNMENT);
            status.setMinimumSize(new Dimension(100,24)); status.setPreferredSize(new Dimension(360,24)); status.setMaximumSize(new Dimension(Integer.MAX_VALUE,24));
            panel.add(Box.createVerticalStrut(4)); panel.add(status);
        }
        panel.add(Box.createVerticalStrut(12));
    }

    /**
     * Re-reads all texts, which can be called again after a language change. The company-code
     * label comes from CompanyAccountText in the supplied language, not from the text function.
     * getLabelFor is never null here because addField links every recorded label to its field.
     */
    void relocalize() {
        title.setText(text.apply("signup.title")); description.setText(text.apply("signup.body"));
        help.setText(text.apply("signup.help"));
        companyHelp.setText(CompanyAccountText.text(language.get(),
                CompanyAccountText.Key.CODE_HELP));
        for (var entry : labels.entrySet()) {
            var value = entry.getValue().equals("signup.companyCode")
                    ? CompanyAccountText.text(language.get(),
                    CompanyAccountText.Key.CODE) : text.apply(entry.getValue());
            entry.getKey().setText(value);
            entry.getKey().getLabelFor().getAccessibleContext().setAccessibleName(value);
        }
        // The create caption follows the busy flag, so relocalizing during a submission keeps the
        // creating text.
        create.setText(text.apply(busy ? "portal.creating" : "portal.create")); back.setText(text.apply("signup.back"));
        updatePasswordPresentation(); updateVisibilityLabels(); UiFonts.apply(this); title.setFont(UiFonts.font(Font.BOLD, 24));
    }

    /**
     * An email the user has already typed is kept; the prefill, stripped or empty if null, is used
     * only when the field is blank. The company code, both passwords and any error are reset each
     * time.
     */
    void prepare(String prefill) {
        if (email.getText().isBlank()) email.setText(prefill == null ? "" : prefill.strip());
        companyCode.setText("");
        clearPasswords(); setError(""); name.requestFocusInWindow();
    }

    void clearPasswords() { maskPasswords(); password.setText(""); confirm.setText(""); updatePasswordPresentation(); }

    /**
     * Passwords are masked before the controls are disabled, so a revealed password does not stay
     * visible while the form is locked; entering the busy state also hides any earlier error.
     */
    void setBusy(boolean busy) { this.busy = busy; maskPasswords();
        for (var component : new JComponent[]{name,email,companyCode,password,confirm,passwordVisibility,confirmVisibility,create,back}) component.setEnabled(!busy);
        create.setText(text.apply(busy ? "portal.creating" : "portal.create")); UiTheme.polish(create);
        if (busy) setError(""); }
    /**
     * A null or blank message hides the status area; revalidate is needed because showing or
     * hiding it changes the form's height.
     */
    void setError(String message) { status.setText(message == null ? "" : message); status.setVisible(message != null && !message.isBlank()); revalidate(); repaint(); }

    /**
     * Unselects both toggles and restores the stored echo characters, then refreshes tooltips and
     * accessible names to the show state.
     */
    private void maskPasswords() { passwordVisibility.setSelected(false); confirmVisibility.setSelected(false);
        password.setEchoChar(passwordEcho); confirm.setEchoChar(confirmEcho); updateVisibilityLabels(); }
    /**
     * The accessible name joins the action with the field it affects, for example the show text, a
     * dash and the password label, so a screen reader can tell the two identical toggles apart.
     */
    private void updateVisibilityLabels() {
        for (var button : new JToggleButton[]{passwordVisibility, confirmVisibility}) {
            var label = text.apply(button.isSelected() ? "signup.password.hide" : "signup.password.show");
            var fieldName = text.apply(button == passwordVisibility ? "portal.password" : "signup.confirm");
            button.setToolTipText(label); button.getAccessibleContext().setAccessibleName(label + " — " + fieldName);
            button.getAccessibleContext().setAccessibleDescription(fieldName); button.setBackground(button.isSelected() ? UiTheme.SURFACE : UiTheme.CARD); button.repaint();
        }
    }

    /**
     * getPassword returns copies, which are zero-filled in the finally block even if a text lookup
     * throws. The length rule is 10 to 256 characters inclusive, and a match counts only when the
     * length is valid and the repeat is non-empty. Example: two equal 12-character entries mark
     * both hints valid; two equal 8-character entries show the length as invalid and the
     * confirmation as waiting.
     */
    private void updatePasswordPresentation() {
        var pass = password.getPassword(); var repeat = confirm.getPassword();
        try {
            var length = pass.length >= 10 && pass.length <= 256; var matches = length && repeat.length > 0 && Arrays.equals(pass, repeat);
            passwordLength.setText(text.apply(length ? "signup.password.length.valid" : "signup.password.length.invalid"));
            passwordConfirmation.setText(text.apply(matches ? "signup.password.confirm.valid" : "signup.password.confirm.waiting"));
            passwordLength.setForeground(length ? new Color(16, 111, 66) : UiTheme.MUTED);
            passwordConfirmation.setForeground(matches ? new Color(16, 111, 66) : UiTheme.MUTED);
            passwordLength.getAccessibleContext().setAccessibleName(passwordLength.getText());
            passwordConfirmation.getAccessibleContext().setAccessibleName(passwordConfirmation.getText());
        } finally { Arrays.fill(pass, '\0'); Arrays.fill(repeat, '\0'); }
    }

    /**
     * Draws an 18×18 eye from two half-ellipse arcs and a round pupil, adding a diagonal slash
     * while its toggle is selected, which means the password is revealed. It uses the accent
     * colour when enabled and the muted colour when disabled.
     */
    private static final class PasswordVisibilityIcon implements Icon {
        private final JToggleButton toggle;
        PasswordVisibilityIcon(JToggleButton toggle) { this.toggle = toggle; }
        @Override public int getIconWidth() { return 18; }
        @Override public int getIconHeight() { return 18; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Works on a copy of the graphics so that the translation, stroke and antialiasing do
            // not leak back to the button's painter; the copy is disposed in finally.
            var g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(component.isEnabled() ? UiTheme.ACCENT : UiTheme.MUTED);
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawArc(1, 3, 16, 12, 0, 180); g.drawArc(1, 3, 16, 12, 180, 180); g.drawOval(6, 6, 6, 6);
                if (toggle.isSelected()) g.drawLine(2, 2, 16, 16);
            } finally { g.dispose(); }
        }
    }

    /**
     * Uses a null layout and places the form by hand in doLayout, and implements Scrollable so the
     * scroll pane knows when to stretch it and how far to scroll.
     */
    private static final class FormCanvas extends JPanel implements Scrollable {
        private final JPanel form;
        FormCanvas(JPanel form) { super(null); this.form = form; setBackground(UiTheme.CARD); add(form); }
        /**
         * The preferred height leaves 24 pixels above and below the form and is never less than
         * 560; the width is fixed at 508.
         */
        @Override public Dimension getPreferredSize() { return new Dimension(508, Math.max(560, form.getPreferredSize().height + 48)); }
        @Override public void doLayout() {
            // The form is 48 pixels narrower than the canvas, clamped to 340–460. Example: a
            // 600-pixel canvas gives min(460, 552) = 460 and x = (600 − 460) / 2 = 70; a 300-pixel
            // canvas gives 340 and x = 24, because the offset never drops below 24.
            var width = Math.max(340, Math.min(460, getWidth() - 48));
            var height = Math.max(512, form.getPreferredSize().height);
            form.setBounds(Math.max(24, (getWidth() - width) / 2), Math.max(24, (getHeight() - height) / 2), width, height);
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 20; }
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll moves the visible extent minus 40 pixels so some context stays in
            // view, with at least 20: a 500-pixel-high view scrolls 460.
            return Math.max(20, (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 40);
        }
        /**
         * 388 is the smallest form width, 340, plus the 48-pixel margin. Below that the canvas
         * keeps its own preferred width instead of shrinking to the viewport.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return getParent() instanceof JViewport viewport && viewport.getWidth() >= 388; }
        /**
         * The canvas stretches to the viewport height only when everything fits; otherwise it
         * keeps its preferred height and the vertical scroll bar takes over.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return getParent() instanceof JViewport viewport && viewport.getHeight() >= getPreferredSize().height; }
    }

    static String validationKey(String nameText, String emailText, char[] pass, char[] repeat) {
        var displayName = nameText == null ? "" : nameText.strip();
        var normalizedEmail = emailText == null ? "" : emailText.strip();
        if (displayName.isBlank() || displayName.length() > 80
                || displayName.codePoints().anyMatch(Character::isISOControl)) {
            return "signup.invalidName";
        }
        if (normalizedEmail.length() > 254
                || !normalizedEmail.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            return "signup.invalidEmail";
        }
        // A null password fails here. A null repeat with a valid password fails the equality check
        // below and yields the mismatch key, as does a 12-character password with an 11-character
        // repeat.
        if (pass == null || pass.length < 10 || pass.length > 256) {
            return "signup.invalidPassword";
        }
        if (!Arrays.equals(pass, repeat)) return "signup.passwordMismatch";
        return "";
    }

    /**
     * Validates, normalizes the company code, then locks the form and passes the details on. The
     * repeat copy is wiped right after validation; the password copy is wiped on every failure
     * path and otherwise handed to the consumer.
     */
    private void submitForm() {
        if (busy) return;
        var pass = password.getPassword(); var repeat = confirm.getPassword();
        var key = validationKey(name.getText(), email.getText(), pass, repeat);
        Arrays.fill(repeat, '\0');
        if (!key.isEmpty()) { Arrays.fill(pass, '\0'); setError(text.apply(key)); return; }
        final String companyInvite;
        try {
            companyInvite = CompanyAccountText.normalizedCode(companyCode.getText());
        } catch (IllegalArgumentException invalid) {
            Arrays.fill(pass, '\0');
            setError(CompanyAccountText.text(language.get(),
                    CompanyAccountText.Key.INVALID_CODE));
            return;
        }
        // The fields are emptied only after their contents were copied into pass, so the form
        // shows no password while the request runs.
        setBusy(true); clearPasswords();
        try {
            submit.accept(new Details(name.getText().strip(),
                    email.getText().strip().toLowerCase(Locale.ROOT), pass, companyInvite));
        } catch (RuntimeException ignored) {
            Arrays.fill(pass, '\0'); setBusy(false); setError(text.apply("signup.failed"));
        }
    }
}
