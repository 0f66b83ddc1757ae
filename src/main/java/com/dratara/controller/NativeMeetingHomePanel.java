package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import com.dratara.controller.NativeMeetingHomeModel.Capabilities;
import com.dratara.controller.NativeMeetingHomeModel.Context;
import com.dratara.controller.NativeMeetingHomeModel.Directory;
import com.dratara.controller.NativeMeetingHomeModel.Draft;
import com.dratara.controller.NativeMeetingHomeModel.Meeting;
import com.dratara.controller.NativeMeetingHomeModel.Result;
import com.dratara.controller.NativeMeetingHomeModel.Scope;
import com.dratara.controller.NativeMeetingHomeModel.Submission;
import com.dratara.controller.NativeMeetingHomeModel.Workspace;

final class NativeMeetingHomePanel extends JPanel implements AutoCloseable {
    interface Session {
        boolean current();

        Map<String, Object> request(String action, Map<String, Object> body) throws Exception;

        default Map<String, Object> guestInvitation(String expectedCode) throws Exception {
            throw new Failure("FEATURE_UNAVAILABLE", 503);
        }
    }

    interface Service {
        Session capture();
    }

    interface Actions {
        void signIn();

        void stage(String code, String passcode) throws Exception;

        default boolean copy(String value) throws Exception {
            return false;
        }
    }

    static final class Failure extends Exception {
        final String reason;
        final int status;

        Failure(String reason, int status) {
            super("Meeting service request failed");
            this.reason = reason;
            this.status = status;
        }
    }

    private final Service service;
    private final Actions actions;
    private final Clock clock;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-native-meeting-home");
        thread.setDaemon(true);
        return thread;
    });
    private final JLabel heading = new JLabel();
    private final JLabel subtitle = new JLabel();
    private final JLabel scheduleHeading = new JLabel();
    private final JLabel listHeading = new JLabel();
    private final JTextArea status = text("meetingHomeStatus");
    private final JTextArea contextStatus = text("meetingHomeContextStatus");
    private final JTextField title = field("meetingHomeTitle", 120);
    private final JTextField starts = field("meetingHomeStarts", 16);
    private final JTextField ends = field("meetingHomeEnds", 16);
    private final JTextField zone = field("meetingHomeZone", 64);
    private final JTextField joinId = field("meetingHomeJoinId", 32);
    private final JPasswordField passcode = new JPasswordField(10);
    private final JComboBox<Workspace> workspace = new JComboBox<>();
    private final JCheckBox waiting = new JCheckBox();
    private final JButton save = button("meetingHomeSave", true);
    private final JButton reset = button("meetingHomeNewDraft", true);
    private final JButton more = button("meetingHomeMoreWorkspaces", false);
    private final JButton refresh = button("meetingHomeRefresh", false);
    private final JButton signIn = button("meetingHomeSignIn", true);
    private final JButton join = button("meetingHomeJoin", true);
    private final JButton instant = button("meetingHomeInstant", false);
    private final JToggleButton upcoming = new JToggleButton();
    private final JToggleButton history = new JToggleButton();
    private final JToggleButton recordings = new JToggleButton();
    private final JPanel rows = new Rows();
    private final JPanel formActions = plain(new DeviceActionLayout());
    private final JPanel bottom = plain(new DeviceActionLayout());
    private final Form form = new Form();
    private final Body body = new Body();
    private final EnumMap<NativeMeetingHomeText.Key, JLabel> labels = new EnumMap<>(NativeMeetingHomeText.Key.class);
    private volatile Capabilities availability = Capabilities.UNAVAILABLE;
    private Context context = Context.UNAVAILABLE;
    private volatile List<Meeting> meetings = List.of();
    private Submission submission = new Submission();
    private Meeting editing;
    private Meeting cancelArmed;
    private volatile Receipt receipt;
    private boolean completed;
    private boolean resetArmed;
    private boolean rendering;
    private String language = "en";
    private NativeMeetingHomeText.Key statusKey = NativeMeetingHomeText.Key.SIGNED_OUT;
    private volatile boolean opened;
    private volatile boolean closed;
    private volatile long epoch;
    private volatile long formEpoch;
    private volatile long rowsEpoch;
    private volatile Session session;
    private volatile Work pending;

    private interface Request<T> {
        T run(Work work) throws Exception;
    }

    private static final class Work {
        final long epoch;
        final long form;
        final Session session;
        final boolean write;
        volatile java.util.concurrent.Future<?> future;

        Work(long epoch, long form, Session session, boolean write) {
            this.epoch = epoch;
            this.form = form;
            this.session = session;
            this.write = write;
        }
    }

    private record Snapshot(Capabilities availability, Context context, List<Meeting> meetings) {
    }

    NativeMeetingHomePanel(Service service, Actions actions) {
        this(service, actions, Clock.systemUTC());
    }

    NativeMeetingHomePanel(Service service, Actions actions, Clock clock) {
        super(new BorderLayout(0, 12));
        this.service = Objects.requireNonNull(service);
        this.actions = Objects.requireNonNull(actions);
        this.clock = Objects.requireNonNull(clock);
        setName("nativeMeetingHomePanel");
        setBackground(UiTheme.BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(18, 22, 14, 22));
        JPanel top = plain(new BorderLayout(0, 10));
        JPanel titles = plain(new BorderLayout(0, 3));
        titles.add(heading, BorderLayout.NORTH);
        titles.add(subtitle, BorderLayout.SOUTH);
        JPanel headerActions = plain(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        headerActions.add(reset);
        JPanel header = plain(new BorderLayout(14, 0));
        header.add(titles, BorderLayout.CENTER);
        header.add(headerActions, BorderLayout.EAST);
        top.add(header, BorderLayout.NORTH);
        JPanel segment = plain(new DeviceActionLayout());
        segment.setBackground(UiTheme.NAV);
        segment.setOpaque(true);
        for (JToggleButton button : new JToggleButton[]{upcoming, history, recordings}) {
            button.setUI(new HighContrastButtonUI());
            button.setFont(UiFonts.font(Font.PLAIN, 14));
            button.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
            button.setFocusPainted(true);
            button.setContentAreaFilled(true);
            button.setOpaque(false);
            button.setBackground(button == upcoming ? UiTheme.SURFACE : UiTheme.NAV);
            button.setForeground(button == upcoming ? UiTheme.ACCENT : UiTheme.MUTED);
            segment.add(button);
        }
        upcoming.setSelected(true);
        history.setEnabled(false);
        recordings.setEnabled(false);
        top.add(segment, BorderLayout.CENTER);
        top.add(status, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        form.add(fieldGroup(NativeMeetingHomeText.Key.NAME, title));
        form.add(fieldGroup(NativeMeetingHomeText.Key.STARTS, starts));
        form.add(fieldGroup(NativeMeetingHomeText.Key.ENDS, ends));
        form.add(fieldGroup(NativeMeetingHomeText.Key.ZONE, zone));
        form.add(fieldGroup(NativeMeetingHomeText.Key.WORKSPACE, workspace));
        workspace.setName("meetingHomeWorkspace");
        workspace.setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                                                                   int index, boolean selected,
                                                                   boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                putClientProperty("html.disable", Boolean.TRUE);
                setText(value instanceof Workspace selectedWorkspace ? selectedWorkspace.name() : "");
                return this;
            }
        });
        waiting.setSelected(true);
        waiting.setOpaque(false);
        waiting.setName("meetingHomeWaiting");
        waiting.setForeground(UiTheme.MUTED);
        waiting.setFont(UiFonts.font(Font.PLAIN, 13));
        formActions.add(waiting);
        formActions.add(save);
        formActions.add(more);
        JPanel schedule = plain(new BorderLayout(0, 8));
        schedule.setName("meetingHomeScheduleSection");
        schedule.setBorder(sectionBorder());
        schedule.add(scheduleHeading, BorderLayout.NORTH);
        schedule.add(form, BorderLayout.CENTER);
        JPanel formFooter = plain(new BorderLayout(0, 6));
        formFooter.add(contextStatus, BorderLayout.NORTH);
        formFooter.add(formActions, BorderLayout.SOUTH);
        schedule.add(formFooter, BorderLayout.SOUTH);
        JPanel listHead = plain(new BorderLayout());
        listHead.add(listHeading, BorderLayout.WEST);
        listHead.add(refresh, BorderLayout.EAST);
        JPanel list = plain(new BorderLayout(0, 6));
        list.setBorder(sectionBorder());
        list.add(listHead, BorderLayout.NORTH);
        list.add(rows, BorderLayout.CENTER);
        body.add(schedule);
        body.add(list);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setName("meetingHomeBodyScroll");
        scroll.putClientProperty("front.borderless", Boolean.TRUE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UiTheme.BACKGROUND);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scroll, BorderLayout.CENTER);
        passcode.setName("meetingHomePasscode");
        passcode.setBorder(new WorkspaceFieldBorder());
        passcode.setFont(UiFonts.font(Font.PLAIN, 14));
        ((AbstractDocument) passcode.getDocument()).setDocumentFilter(new Limit(6));
        workspace.setBorder(BorderFactory.createLineBorder(UiTheme.BORDER));
        heading.setForeground(UiTheme.INK);
        subtitle.setForeground(UiTheme.MUTED);
        subtitle.setFont(UiFonts.font(Font.PLAIN, 13));
        scheduleHeading.setForeground(UiTheme.INK);
        listHeading.setForeground(UiTheme.INK);
        bottom.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UiTheme.BORDER),
                BorderFactory.createEmptyBorder(9, 0, 0, 0)));
        JPanel joinIdField = fieldGroup(NativeMeetingHomeText.Key.MEETING_ID, joinId);
        JPanel passcodeField = fieldGroup(NativeMeetingHomeText.Key.PASSCODE, passcode);
        joinIdField.setPreferredSize(new Dimension(180, 62));
        passcodeField.setPreferredSize(new Dimension(150, 62));
        bottom.add(joinIdField);
        bottom.add(passcodeField);
        bottom.add(join);
        bottom.add(instant);
        bottom.add(signIn);
        add(bottom, BorderLayout.SOUTH);
        save.addActionListener(event -> submitSchedule());
        reset.addActionListener(event -> newDraft());
        refresh.addActionListener(event -> refresh());
        more.addActionListener(event -> loadContextPage());
        signIn.addActionListener(event -> {
            if (!closed) {
                actions.signIn();
            }
        });
        join.addActionListener(event -> enterCode());
        instant.addActionListener(event -> createInstant());
        workspace.addActionListener(event -> {
            if (!rendering) {
                updateControls();
            }
        });
        setDefaults();
        setLanguage("en");
        renderRows();
        UiTheme.polish(this);
        updateControls();
    }

    void open() {
        edt();
        if (closed) {
            return;
        }
        retire();
        clearPresentation();
        opened = true;
        Session capturedSession = service.capture();
        session = capturedSession;
        if (!currentSession()) {
            session = null;
            setStatus(NativeMeetingHomeText.Key.SIGNED_OUT);
            updateControls();
            return;
        }
        setStatus(NativeMeetingHomeText.Key.LOADING);
        refresh();
    }

    void leave() {
        edt();
        retire();
        opened = false;
        session = null;
        clearPresentation();
        setStatus(NativeMeetingHomeText.Key.SIGNED_OUT);
        updateControls();
    }

    private void clearPresentation() {
        availability = Capabilities.UNAVAILABLE;
        context = Context.UNAVAILABLE;
        meetings = List.of();
        clearForm();
        title.setText("");
        joinId.setText("");
        setDefaults();
        renderWorkspace();
        renderRows();
    }

    @Override
    public void close() {
        edt();
        if (closed) {
            return;
        }
        leave();
        closed = true;
        worker.shutdownNow();
        updateControls();
    }

    void setLanguage(String code) {
        edt();
        language = code == null ? "en" : code;
        heading.setText(t(NativeMeetingHomeText.Key.TITLE));
        subtitle.setText(t(NativeMeetingHomeText.Key.SUBTITLE));
        upcoming.setText(t(NativeMeetingHomeText.Key.UPCOMING));
        history.setText(t(NativeMeetingHomeText.Key.HISTORY));
        recordings.setText(t(NativeMeetingHomeText.Key.RECORDINGS));
        history.setToolTipText(t(NativeMeetingHomeText.Key.HISTORY_UNAVAILABLE));
        history.getAccessibleContext().setAccessibleDescription(t(NativeMeetingHomeText.Key.HISTORY_UNAVAILABLE));
        recordings.setToolTipText(t(NativeMeetingHomeText.Key.RECORDING_UNAVAILABLE));
        recordings.getAccessibleContext().setAccessibleDescription(t(NativeMeetingHomeText.Key.RECORDING_UNAVAILABLE));
        labels.forEach((key, label) -> label.setText(t(key)));
        waiting.setText(t(NativeMeetingHomeText.Key.WAITING));
        refresh.setText(t(NativeMeetingHomeText.Key.REFRESH));
        more.setText(t(NativeMeetingHomeText.Key.MORE_WORKSPACES));
        join.setText(t(NativeMeetingHomeText.Key.JOIN));
        instant.setText(t(NativeMeetingHomeText.Key.INSTANT));
        signIn.setText(t(NativeMeetingHomeText.Key.SIGN_IN));
        listHeading.setText(t(NativeMeetingHomeText.Key.YOUR_MEETINGS));
        starts.setToolTipText(t(NativeMeetingHomeText.Key.DST_NOTICE));
        ends.setToolTipText(t(NativeMeetingHomeText.Key.DST_NOTICE));
        for (JTextField field : new JTextField[]{title, starts, ends, zone, joinId, passcode}) {
            field.getAccessibleContext().setAccessibleName(labels.entrySet().stream()
                    .filter(entry -> entry.getValue().getLabelFor() == field).findFirst()
                    .map(entry -> t(entry.getKey())).orElse(""));
        }
        workspace.getAccessibleContext().setAccessibleName(t(NativeMeetingHomeText.Key.WORKSPACE));
        status.getAccessibleContext().setAccessibleName(t(NativeMeetingHomeText.Key.TITLE));
        status.setText(t(statusKey));
        if (receipt != null) {
            receipt.localize();
        }
        renderRows();
        updateControls();
        UiFonts.apply(this);
        heading.setFont(UiFonts.forText(t(NativeMeetingHomeText.Key.TITLE), Font.BOLD, 28));
        scheduleHeading.setFont(UiFonts.forText(t(NativeMeetingHomeText.Key.SCHEDULE), Font.BOLD, 18));
        listHeading.setFont(UiFonts.forText(t(NativeMeetingHomeText.Key.YOUR_MEETINGS), Font.BOLD, 18));
        revalidate();
        repaint();
    }

    private void refresh() {
        edt();
        if (pending != null || !currentSession()) {
            return;
        }
        availability = Capabilities.UNAVAILABLE;
        run(false, work -> {
            Capabilities capabilities = NativeMeetingHomeModel.capabilities(request(work, "capabilities", Map.of()));
            if (!capabilities.verified()) {
                throw new Failure("invalid_response", 0);
            }
            Context loadedContext = NativeMeetingHomeModel.context(
                    request(work, "scheduling-context", Map.of()), "");
            if (!loadedContext.verified() || loadedContext.scheduling() != capabilities.scheduling()) {
                throw new Failure("invalid_response", 0);
            }
            List<Meeting> loadedMeetings = List.of();
            if (capabilities.media() || capabilities.scheduling()) {
                Directory directory = NativeMeetingHomeModel.directory(request(work, "list", Map.of()));
                capabilities = directory.capabilities();
                loadedMeetings = directory.meetings();
                if (capabilities.scheduling() != loadedContext.scheduling()) {
                    throw new Failure("invalid_response", 0);
                }
            }
            return new Snapshot(capabilities, loadedContext, loadedMeetings);
        }, snapshot -> {
            availability = snapshot.availability();
            context = snapshot.context();
            meetings = List.copyOf(snapshot.meetings());
            renderWorkspace();
            renderRows();
            setStatus(!availability.media() && !availability.scheduling() ? NativeMeetingHomeText.Key.UNAVAILABLE
                    : meetings.isEmpty() ? NativeMeetingHomeText.Key.EMPTY : NativeMeetingHomeText.Key.YOUR_MEETINGS);
        });
    }

    private void loadContextPage() {
        edt();
        if (pending != null || submission.bound() || context.nextCursor().isEmpty() || !currentSession()) {
            return;
        }
        String cursor = context.nextCursor();
        boolean expectedScheduling = availability.scheduling();
        run(false, work -> {
            Context page = NativeMeetingHomeModel.context(
                    request(work, "scheduling-context", Map.of("cursor", cursor)), cursor);
            if (!page.verified() || page.scheduling() != expectedScheduling) {
                throw new Failure("invalid_response", 0);
            }
            return page;
        }, page -> {
            context = page;
            renderWorkspace();
            setStatus(NativeMeetingHomeText.Key.SCHEDULE);
        });
    }

    private void renderWorkspace() {
        rendering = true;
        try {
            workspace.removeAllItems();
            if ("LEGACY_UNCHANGED".equals(context.mode())) {
                workspace.addItem(new Workspace("", t(NativeMeetingHomeText.Key.LEGACY), "PERSONAL",
                        context.scheduling(), context.scheduling() ? "NONE" : "SCHEDULING_UNAVAILABLE",
                        null));
            } else {
                for (Workspace entry : context.workspaces()) {
                    workspace.addItem(entry);
                }
            }
        } finally {
            rendering = false;
        }
    }

    private Scope selectedScope() {
        if (editing != null) {
            return editing.scope();
        }
        Object value = workspace.getSelectedItem();
        return context.selection(value instanceof Workspace entry ? entry.id() : null);
    }

    private void submitSchedule() {
        edt();
        if (!canAct() || completed) {
            return;
        }
        if (submission.bound() && "create".equals(submission.action())
                ? !availability.media() : !availability.scheduling()) {
            return;
        }
        try {
            if (submission.bound()) {
                submit(submission.action(), submission.retry(), submission.scope());
                return;
            }
            Draft draft = NativeMeetingHomeModel.draft(
                    title.getText(), starts.getText(), ends.getText(), zone.getText(),
                    waiting.isSelected(), clock.instant());
            String action = editing == null ? "schedule" : "reschedule";
            Scope scope = selectedScope();
            Map<String, Object> fields = editing == null
                    ? draft.scheduleBody() : NativeMeetingHomeModel.editBody(editing, draft);
            submit(action, submission.prepare(action, fields, scope), scope);
        } catch (IllegalArgumentException ignored) {
            setStatus(NativeMeetingHomeText.Key.INVALID_INPUT);
            updateControls();
        }
    }

    private void createInstant() {
        edt();
        if (!canAct() || !availability.media() || !context.verified()
                || !"LEGACY_UNCHANGED".equals(context.mode()) || submission.bound()) {
            return;
        }
        try {
            Scope scope = new Scope("LEGACY_UNCHANGED", null, null);
            submit("create", submission.prepare("create", Map.of(
                    "title", title.getText().strip(),
                    "waitingRoom", waiting.isSelected()), scope), scope);
        } catch (IllegalArgumentException ignored) {
            setStatus(NativeMeetingHomeText.Key.INVALID_INPUT);
            updateControls();
        }
    }

    private void submit(String action, Map<String, Object> fields, Scope scope) {
        run(true, work -> NativeMeetingHomeModel.result(action, request(work, action, fields), fields, scope),
                result -> {
            completed = result.verified();
            resetArmed = false;
            cancelArmed = null;
            setStatus(result.verified()
                    ? action.equals("cancel") ? NativeMeetingHomeText.Key.CANCELLED : NativeMeetingHomeText.Key.SAVED
                    : NativeMeetingHomeText.Key.DUPLICATE);
            if (action.equals("schedule") && (result.verified() || result.duplicate())) {
                showReceipt(result, fields, scope);
            }
            if (action.equals("cancel") && result.verified()) {
                meetings = meetings.stream()
                        .filter(meeting -> !meeting.code().equals(result.code()))
                        .toList();
                renderRows();
            }
            if (action.equals("create") && result.verified() && availability.media()) {
                stage(result.code(), result.passcode());
            }
        });
    }

    private void enterCode() {
        edt();
        if (!canAct() || !availability.media()) {
            return;
        }
        char[] secret = passcode.getPassword();
        try {
            String code = NativeMeetingHomeModel.joinCode(joinId.getText());
            String pin = new String(secret);
            if (!pin.isEmpty() && !pin.matches("[0-9]{6}")) {
                throw new IllegalArgumentException();
            }
            stage(code, pin);
        } catch (IllegalArgumentException ignored) {
            setStatus(NativeMeetingHomeText.Key.INVALID_INPUT);
        } finally {
            Arrays.fill(secret, '\u0000');
        }
    }

    private void stage(String code, String pin) {
        if (!canAct() || !availability.media()) {
            return;
        }
        try {
            actions.stage(code, pin);
        } catch (Exception ignored) {
            setStatus(NativeMeetingHomeText.Key.FAILED);
        }
        updateControls();
    }

    private void edit(Meeting meeting) {
        if (!canAct() || !meetings.contains(meeting) || !meeting.canEdit()
                || !availability.scheduling()) {
            return;
        }
        if (submission.bound() && !completed) {
            setStatus(NativeMeetingHomeText.Key.RETRY_NOTICE);
            return;
        }
        clearForm();
        editing = meeting;
        title.setText(meeting.title());
        starts.setText(NativeMeetingHomeModel.local(meeting.starts(), meeting.zone()));
        ends.setText(NativeMeetingHomeModel.local(meeting.ends(), meeting.zone()));
        zone.setText(meeting.zone());
        waiting.setSelected(meeting.waiting());
        setStatus(NativeMeetingHomeText.Key.EDITING);
        updateControls();
    }

    private void cancel(Meeting meeting) {
        if (!canAct() || !meetings.contains(meeting) || !meeting.canEdit()
                || !availability.scheduling()) {
            return;
        }
        if (submission.bound() && !completed) {
            setStatus(NativeMeetingHomeText.Key.RETRY_NOTICE);
            return;
        }
        clearReceipt();
        // The first press only arms the row; a second press on the same meeting cancels it.
        if (cancelArmed != meeting) {
            cancelArmed = meeting;
            renderRows();
            return;
        }
        clearForm();
        Scope scope = meeting.scope();
        Map<String, Object> fields = NativeMeetingHomeModel.cancelBody(meeting);
        submit("cancel", submission.prepare("cancel", fields, scope), scope);
    }

    private void newDraft() {
        edt();
        if (!canAct()) {
            return;
        }
        clearReceipt();
        if (submission.bound() && !resetArmed) {
            resetArmed = true;
            setStatus(NativeMeetingHomeText.Key.RETRY_NOTICE);
            updateControls();
            return;
        }
        clearForm();
        title.setText("");
        setDefaults();
        setStatus(NativeMeetingHomeText.Key.SCHEDULE);
        updateControls();
        title.scrollRectToVisible(new Rectangle(0, 0, title.getWidth(), title.getHeight()));
        title.requestFocusInWindow();
    }

    private void clearForm() {
        clearReceipt();
        formEpoch++;
        submission = new Submission();
        editing = null;
        cancelArmed = null;
        completed = false;
        resetArmed = false;
        passcode.setText("");
    }

    private void setDefaults() {
        String zoneId = ZoneId.systemDefault().getId();
        if (!zoneId.equals("UTC") && !zoneId.contains("/")) {
            zoneId = "UTC";
        }
        zone.setText(zoneId);
        Instant start = clock.instant().plusSeconds(3600).truncatedTo(ChronoUnit.MINUTES);
        starts.setText(NativeMeetingHomeModel.local(start, zoneId));
        ends.setText(NativeMeetingHomeModel.local(start.plusSeconds(3600), zoneId));
        waiting.setSelected(true);
    }

    private boolean currentSession() {
        try {
            return session != null && session.current();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean canAct() {
        return opened && !closed && pending == null && currentSession();
    }

    // A request stays current only while the panel, session and (for writes) the form are unchanged.
    private boolean current(Work work) {
        return work != null && pending == work && opened && !closed && epoch == work.epoch
                && session == work.session && (!work.write || formEpoch == work.form)
                && currentSession();
    }

    private Map<String, Object> request(Work work, String action, Map<String, Object> fields)
            throws Exception {
        NativeMeetingHomeModel.request(action, fields);
        if (!current(work) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        Map<String, Object> response = work.session.request(action, fields);
        if (!current(work) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        return response;
    }

    private <T> void run(boolean write, Request<T> request, java.util.function.Consumer<T> consumer) {
        if (!canAct()) {
            return;
        }
        Work work = new Work(epoch, formEpoch, session, write);
        pending = work;
        setStatus(NativeMeetingHomeText.Key.LOADING);
        updateControls();
        work.future = worker.submit(() -> {
            T value = null;
            Exception failure = null;
            try {
                if (!current(work)) {
                    throw new CancellationException();
                }
                value = request.run(work);
            } catch (Exception caught) {
                failure = caught;
            }
            Exception finalFailure = failure;
            T finalValue = value;
            SwingUtilities.invokeLater(() -> {
                if (!current(work)) {
                    return;
                }
                pending = null;
                if (finalFailure == null) {
                    consumer.accept(finalValue);
                } else if (!(finalFailure instanceof CancellationException)) {
                    NativeMeetingHomeText.Key key;
                    if (finalFailure instanceof IllegalArgumentException) {
                        key = NativeMeetingHomeText.Key.INVALID_RESPONSE;
                    } else if (finalFailure instanceof Failure failed) {
                        key = switch (failed.reason) {
                            case "account_required", "invalid_token" -> NativeMeetingHomeText.Key.SIGNED_OUT;
                            case "invalid_response" -> NativeMeetingHomeText.Key.INVALID_RESPONSE;
                            case "FEATURE_UNAVAILABLE", "SERVICE_UNAVAILABLE",
                                 "meeting_scheduling_unavailable" -> NativeMeetingHomeText.Key.UNAVAILABLE;
                            default -> failed.status == 403 ? NativeMeetingHomeText.Key.DENIED
                                    : NativeMeetingHomeText.Key.FAILED;
                        };
                    } else {
                        key = NativeMeetingHomeText.Key.FAILED;
                    }
                    setStatus(key);
                }
                updateControls();
            });
        });
    }

    private void retire() {
        clearReceipt();
        epoch++;
        Work active = pending;
        pending = null;
        if (active != null && active.future != null) {
            active.future.cancel(true);
        }
    }

    private void setStatus(NativeMeetingHomeText.Key key) {
        statusKey = key;
        status.setText(t(key));
        status.setForeground(Set.of(NativeMeetingHomeText.Key.INVALID_INPUT, NativeMeetingHomeText.Key.INVALID_RESPONSE,
                NativeMeetingHomeText.Key.FAILED, NativeMeetingHomeText.Key.DENIED,
                NativeMeetingHomeText.Key.COPY_FAILED).contains(key)
                ? new Color(140, 58, 22) : UiTheme.MUTED);
    }

    private void updateControls() {
        if (receipt != null && !currentReceipt(receipt)) {
            clearReceipt();
        }
        boolean actionable = canAct();
        boolean formBound = submission.bound();
        save.setText(t(formBound && !completed ? NativeMeetingHomeText.Key.RETRY : NativeMeetingHomeText.Key.SAVE));
        save.setEnabled(actionable && !completed && (formBound
                ? "create".equals(submission.action()) ? availability.media() : availability.scheduling()
                : availability.scheduling() && selectedScope() != null));
        reset.setText(t(resetArmed ? NativeMeetingHomeText.Key.CONFIRM_NEW_DRAFT : NativeMeetingHomeText.Key.NEW_DRAFT));
        reset.setEnabled(actionable);
        more.setEnabled(actionable && !formBound && !context.nextCursor().isEmpty());
        refresh.setEnabled(actionable);
        signIn.setVisible(!currentSession());
        signIn.setEnabled(!closed && !opened || !closed && !currentSession());
        join.setEnabled(actionable && availability.media());
        instant.setEnabled(actionable && availability.media() && context.verified()
                && "LEGACY_UNCHANGED".equals(context.mode()) && !formBound);
        boolean formEditable = opened && !closed && !formBound && currentSession()
                && (pending == null || !pending.write);
        title.setEnabled(formEditable);
        waiting.setEnabled(formEditable && editing == null);
        for (JTextField field : new JTextField[]{starts, ends, zone}) {
            field.setEnabled(formEditable);
        }
        workspace.setEnabled(actionable && !formBound && availability.scheduling() && editing == null);
        joinId.setEnabled(actionable && availability.media());
        passcode.setEnabled(actionable && availability.media());
        scheduleHeading.setText(t(editing == null ? NativeMeetingHomeText.Key.SCHEDULE
                : NativeMeetingHomeText.Key.EDITING));
        NativeMeetingHomeText.Key contextKey = !context.verified() ? NativeMeetingHomeText.Key.CONTEXT_UNAVAILABLE
                : !availability.scheduling() ? NativeMeetingHomeText.Key.SCHEDULING_UNAVAILABLE
                : selectedScope() != null ? NativeMeetingHomeText.Key.DST_NOTICE : restriction();
        contextStatus.setText(t(contextKey));
        join.setToolTipText(t(availability.media() ? NativeMeetingHomeText.Key.NO_AUTO_CAPTURE
                : NativeMeetingHomeText.Key.MEDIA_UNAVAILABLE));
        instant.setToolTipText(t(availability.media() ? NativeMeetingHomeText.Key.NO_AUTO_CAPTURE
                : NativeMeetingHomeText.Key.MEDIA_UNAVAILABLE));
        for (JButton button : new JButton[]{save, reset, more, refresh, join, instant, signIn}) {
            button.getAccessibleContext().setAccessibleName(button.getText());
            UiTheme.polish(button);
        }
        for (java.awt.Component child : rows.getComponents()) {
            if (child instanceof MeetingRow row) {
                row.controls(actionable);
            }
        }
        if (receipt != null) {
            receipt.controls(actionable);
        }
        revalidate();
        repaint();
    }

    private void showReceipt(Result result, Map<String, Object> fields, Scope scope) {
        clearReceipt();
        receipt = new Receipt(result, fields, scope);
        body.add(receipt, 1);
        body.revalidate();
        body.repaint();
        Receipt shown = receipt;
        SwingUtilities.invokeLater(() -> {
            if (currentReceipt(shown)) {
                shown.scrollRectToVisible(new Rectangle(0, 0, Math.max(1, shown.getWidth()),
                        Math.min(100, shown.getHeight())));
            }
        });
    }

    private boolean currentReceipt(Receipt expected) {
        return expected != null && currentSession() && receipt == expected && opened && !closed
                && epoch == expected.epoch && formEpoch == expected.form
                && session == expected.session;
    }

    private boolean usableReceipt(Receipt expected) {
        if (currentReceipt(expected)) {
            return true;
        }
        if (receipt == expected) {
            clearReceipt();
            updateControls();
        }
        return false;
    }

    private void clearReceipt() {
        Receipt old = receipt;
        receipt = null;
        if (old != null) {
            body.remove(old);
            old.wipe();
            body.revalidate();
            body.repaint();
        }
    }

    private void copyReceipt(Receipt expected, boolean secret) {
        edt();
        if (!usableReceipt(expected) || secret && expected.duplicate) {
            return;
        }
        char[] copy = secret ? expected.secret.clone() : null;
        boolean copied = false;
        try {
            String value = secret ? new String(copy) : expected.code;
            if (!usableReceipt(expected)) {
                return;
            }
            copied = actions.copy(value);
        } catch (Exception ignored) {
            copied = false;
        } finally {
            if (copy != null) {
                Arrays.fill(copy, '\u0000');
            }
        }
        if (!usableReceipt(expected)) {
            return;
        }
        setStatus(copied ? secret ? NativeMeetingHomeText.Key.PASS_COPIED : NativeMeetingHomeText.Key.ID_COPIED
                : NativeMeetingHomeText.Key.COPY_FAILED);
        updateControls();
    }

    private boolean inviteEligible(Scope scope, Instant scheduledEnd) {
        return scope != null && "LEGACY_UNCHANGED".equals(scope.mode()) && scheduledEnd != null
                && scheduledEnd.isAfter(clock.instant()) && availability.verified()
                && (availability.scheduling() || availability.media());
    }

    private final class InviteTarget {
        final long epoch = NativeMeetingHomePanel.this.epoch;
        final long form = NativeMeetingHomePanel.this.formEpoch;
        final long rows = NativeMeetingHomePanel.this.rowsEpoch;
        final Session session = NativeMeetingHomePanel.this.session;
        final Scope scope;
        final String code;
        final Instant end;
        final Receipt receipt;
        final Meeting meeting;

        InviteTarget(Receipt receipt) {
            this.receipt = receipt;
            meeting = null;
            scope = receipt.scope;
            code = receipt.code;
            end = Instant.parse(receipt.ends);
        }

        InviteTarget(Meeting meeting) {
            this.meeting = meeting;
            receipt = null;
            scope = meeting.scope();
            code = meeting.code();
            end = meeting.ends();
        }
    }

    private boolean sameInvite(InviteTarget target) {
        if (target == null || !currentSession()) {
            return false;
        }
        if (!opened || closed || epoch != target.epoch || formEpoch != target.form || session != target.session) {
            return false;
        }
        return target.receipt != null
                ? receipt == target.receipt && !target.receipt.duplicate
                : rowsEpoch == target.rows && target.meeting.host()
                && meetings.stream().anyMatch(meeting -> meeting == target.meeting);
    }

    private boolean currentInvite(InviteTarget target) {
        return sameInvite(target) && inviteEligible(target.scope, target.end);
    }

    private void copyGuestLink(InviteTarget target) {
        edt();
        if (!canAct() || !currentInvite(target)) {
            return;
        }
        run(true, work -> {
            if (!current(work) || !currentInvite(target) || Thread.currentThread().isInterrupted()) {
                return null;
            }
            Map<String, Object> response = target.session.guestInvitation(target.code);
            if (!current(work) || !currentInvite(target) || Thread.currentThread().isInterrupted()) {
                return null;
            }
            NativeMeetingGuestInvitation.verify(response, target.code, clock);
            return Map.copyOf(response);
        }, response -> {
            if (response == null || !currentInvite(target)) {
                setStatus(NativeMeetingHomeText.Key.GUEST_LINK_NOT_COPIED);
                return;
            }
            String link;
            try {
                link = NativeMeetingGuestInvitation.verify(response, target.code, clock);
            } catch (IllegalArgumentException ignored) {
                if (currentInvite(target)) {
                    setStatus(NativeMeetingHomeText.Key.INVALID_RESPONSE);
                }
                return;
            }
            if (!currentInvite(target)) {
                return;
            }
            boolean copied;
            try {
                copied = actions.copy(link);
            } catch (Exception ignored) {
                if (currentInvite(target)) {
                    setStatus(NativeMeetingHomeText.Key.COPY_FAILED);
                }
                return;
            }
            if (!currentInvite(target)) {
                if (sameInvite(target)) {
                    setStatus(NativeMeetingHomeText.Key.GUEST_LINK_NOT_COPIED);
                }
                return;
            }
            try {
                NativeMeetingGuestInvitation.verify(response, target.code, clock);
            } catch (IllegalArgumentException ignored) {
                setStatus(NativeMeetingHomeText.Key.GUEST_LINK_NOT_COPIED);
                return;
            }
            setStatus(copied ? availability.media() ? NativeMeetingHomeText.Key.GUEST_LINK_COPIED
                    : NativeMeetingHomeText.Key.GUEST_LINK_COPIED_UNAVAILABLE : NativeMeetingHomeText.Key.COPY_FAILED);
        });
    }

    private final class MeetingRow extends JPanel {
        private final JTextArea name = text("meetingHomeRowTitle");
        private final JTextArea detail = text("meetingHomeRowDetail");
        private final JPanel buttons = plain(new DeviceActionLayout());
        private final Meeting meeting;

        MeetingRow(Meeting meeting) {
            super(null);
            this.meeting = meeting;
            setOpaque(false);
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER));
            name.setText(meeting.title());
            name.setForeground(UiTheme.INK);
            name.setFont(UiFonts.forText(meeting.title(), Font.BOLD, 16));
            name.getAccessibleContext().setAccessibleName(meeting.title());
            String time = meeting.starts() == null ? meeting.code()
                    : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    .withLocale(Locale.forLanguageTag(language))
                    .withZone(ZoneId.of(meeting.zone())).format(meeting.starts());
            detail.setText(time + " · " + meeting.zone() + "\n" + t(meeting.host()
                    ? NativeMeetingHomeText.Key.YOUR_MEETING : NativeMeetingHomeText.Key.PARTICIPANT_MEETING)
                    + " · " + meeting.code());
            add(name);
            add(detail);
            add(buttons);
            long copiedEpoch = NativeMeetingHomePanel.this.epoch;
            JButton enter = button("meetingHomeRowEnter", true);
            enter.setText(t(meeting.host() ? NativeMeetingHomeText.Key.START : NativeMeetingHomeText.Key.JOIN));
            enter.setEnabled(availability.media() && meeting.canEnter(clock.instant()));
            enter.setToolTipText(t(availability.media() && "LEGACY_UNCHANGED".equals(meeting.scope().mode())
                    ? NativeMeetingHomeText.Key.NO_AUTO_CAPTURE : NativeMeetingHomeText.Key.MEDIA_UNAVAILABLE));
            enter.addActionListener(event -> {
                if (currentRow(enter, meeting, copiedEpoch)
                        && availability.media() && meeting.canEnter(clock.instant())) {
                    if (meeting.host()) {
                        stage(meeting.code(), "");
                    } else {
                        joinId.setText(meeting.code());
                        passcode.requestFocusInWindow();
                    }
                }
            });
            buttons.add(enter);
            if (meeting.canEdit()) {
                JButton edit = button("meetingHomeRowEdit", false);
                JButton cancel = button("meetingHomeRowCancel", false);
                edit.setText(t(NativeMeetingHomeText.Key.EDIT));
                cancel.setText(t(cancelArmed == meeting ? NativeMeetingHomeText.Key.CONFIRM_CANCEL
                        : NativeMeetingHomeText.Key.CANCEL));
                edit.setEnabled(availability.scheduling());
                cancel.setEnabled(availability.scheduling());
                edit.addActionListener(event -> {
                    if (currentRow(edit, meeting, copiedEpoch)) {
                        edit(meeting);
                    }
                });
                cancel.addActionListener(event -> {
                    if (currentRow(cancel, meeting, copiedEpoch)) {
                        cancel(meeting);
                    }
                });
                buttons.add(edit);
                buttons.add(cancel);
            }
            if (meeting.host() && "LEGACY_UNCHANGED".equals(meeting.scope().mode())) {
                JButton guestLink = button("meetingHomeRowCopyGuestLink", false);
                guestLink.setText(t(NativeMeetingHomeText.Key.COPY_GUEST_LINK));
                guestLink.getAccessibleContext().setAccessibleName(guestLink.getText());
                guestLink.setToolTipText(t(NativeMeetingHomeText.Key.GUEST_LINK_NOTICE));
                guestLink.addActionListener(event -> {
                    if (currentRow(guestLink, meeting, copiedEpoch)) {
                        copyGuestLink(new InviteTarget(meeting));
                    }
                });
                buttons.add(guestLink);
            }
            UiTheme.polish(buttons);
        }

        void controls(boolean actionable) {
            for (java.awt.Component child : buttons.getComponents()) {
                child.setEnabled(actionable && switch (child.getName()) {
                    case "meetingHomeRowEnter" -> availability.media()
                            && meeting.canEnter(clock.instant());
                    case "meetingHomeRowCopyGuestLink" -> meeting.host()
                            && inviteEligible(meeting.scope(), meeting.ends());
                    default -> availability.scheduling();
                });
            }
        }

        private int width() {
            return getParent() == null || getParent().getWidth() <= 0 ? 640 : getParent().getWidth();
        }

        private boolean sideBySide(int width) {
            return width >= 720 && buttons.getPreferredSize().width <= width / 2;
        }

        @Override
        public Dimension getPreferredSize() {
            int width = width();
            int buttonWidth = Math.min(width, buttons.getPreferredSize().width);
            boolean sideBySide = sideBySide(width);
            int contentWidth = sideBySide ? Math.max(1, width - buttonWidth - 16) : width;
            int textHeight = height(name, contentWidth) + height(detail, contentWidth) + 14;
            buttons.setSize(sideBySide ? buttonWidth : width, 1);
            return new Dimension(width, sideBySide
                            ? Math.max(textHeight, buttons.getPreferredSize().height) + 10
                            : textHeight + buttons.getPreferredSize().height + 10);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, 0);
        }

        @Override
        public void doLayout() {
            int width = getWidth();
            int buttonWidth = Math.min(width, buttons.getPreferredSize().width);
            boolean sideBySide = sideBySide(width);
            int contentWidth = sideBySide ? Math.max(1, width - buttonWidth - 16) : width;
            int nameHeight = height(name, contentWidth);
            name.setBounds(0, 6, contentWidth, nameHeight);
            int detailHeight = height(detail, contentWidth);
            detail.setBounds(0, 6 + nameHeight, contentWidth, detailHeight);
            int buttonY = sideBySide ? 4 : 10 + nameHeight + detailHeight;
            buttons.setBounds(sideBySide ? contentWidth + 16 : 0, buttonY,
                    sideBySide ? buttonWidth : width, buttons.getPreferredSize().height);
        }
    }

    private final class Receipt extends JPanel {
        private final long epoch = NativeMeetingHomePanel.this.epoch;
        private final long form = NativeMeetingHomePanel.this.formEpoch;
        private final Session session = NativeMeetingHomePanel.this.session;
        private final String code;
        private final String title;
        private final String starts;
        private final String ends;
        private final String zone;
        private final Scope scope;
        private final boolean duplicate;
        private final char[] secret;
        private final JLabel heading = new JLabel();
        private final JLabel idLabel = new JLabel();
        private final JLabel passLabel = new JLabel();
        private final JTextArea details = text("meetingHomeReceiptDetails");
        private final JTextArea notice = text("meetingHomeReceiptNotice");
        private final JTextField id = field("meetingHomeReceiptId", 32);
        private final JPasswordField password = new JPasswordField(10);
        private final JPanel credentials = plain(new DeviceActionLayout());
        private final JPanel buttons = plain(new DeviceActionLayout());
        private final JButton show = button("meetingHomeReceiptShow", false);
        private final JButton copyId = button("meetingHomeReceiptCopyId", false);
        private final JButton copyPass = button("meetingHomeReceiptCopyPasscode", false);
        private final JButton copyGuest = button("meetingHomeReceiptCopyGuestLink", false);
        private final JButton done = button("meetingHomeReceiptDone", true);
        private boolean revealed;

        Receipt(Result result, Map<String, Object> fields, Scope scope) {
            super(null);
            setOpaque(false);
            setName("meetingHomeReceipt");
            setBorder(sectionBorder());
            code = result.code();
            this.scope = scope;
            duplicate = !result.verified();
            secret = duplicate ? new char[0] : result.passcode().toCharArray();
            title = duplicate ? "" : (String) fields.get("title");
            starts = duplicate ? "" : (String) fields.get("startsAt");
            ends = duplicate ? "" : (String) fields.get("endsAt");
            zone = duplicate ? "" : (String) fields.get("timeZone");
            heading.setForeground(UiTheme.ACCENT);
            heading.setFont(UiFonts.font(Font.BOLD, 17));
            heading.putClientProperty("html.disable", Boolean.TRUE);
            add(heading);
            add(details);
            add(credentials);
            add(notice);
            add(buttons);
            id.setEditable(false);
            id.setText(code);
            JPanel idField = receiptField(idLabel, id);
            idField.setPreferredSize(new Dimension(220, 58));
            credentials.add(idField);
            if (!duplicate) {
                password.setName("meetingHomeReceiptPasscode");
                password.setEditable(false);
                password.setEchoChar('•');
                password.setFont(UiFonts.font(Font.PLAIN, 14));
                password.setBorder(new WorkspaceFieldBorder());
                password.setText(new String(secret));
                JPanel passwordField = receiptField(passLabel, password);
                passwordField.setPreferredSize(new Dimension(170, 58));
                credentials.add(passwordField);
                buttons.add(show);
                buttons.add(copyPass);
            }
            buttons.add(copyId);
            if (!duplicate && "LEGACY_UNCHANGED".equals(scope.mode())) {
                buttons.add(copyGuest);
            }
            buttons.add(done);
            show.addActionListener(event -> {
                if (usableReceipt(this)) {
                revealed = !revealed;
                password.setEchoChar(revealed ? '\u0000' : '•');
                localize();
                revalidate();
                repaint();
                }
            });
            copyId.addActionListener(event -> copyReceipt(this, false));
            copyPass.addActionListener(event -> copyReceipt(this, true));
            copyGuest.addActionListener(event -> {
                if (usableReceipt(this) && !duplicate) {
                    copyGuestLink(new InviteTarget(this));
                }
            });
            done.addActionListener(event -> {
                if (usableReceipt(this)) {
                    clearReceipt();
                    updateControls();
                }
            });
            localize();
            UiTheme.polish(this);
        }

        private JPanel receiptField(JLabel label, JComponent field) {
            JPanel group = plain(new BorderLayout(0, 4));
            label.setFont(UiFonts.font(Font.PLAIN, 12));
            label.setForeground(UiTheme.MUTED);
            label.setLabelFor(field);
            group.add(label, BorderLayout.NORTH);
            group.add(field, BorderLayout.CENTER);
            return group;
        }

        void localize() {
            heading.setText(t(duplicate ? NativeMeetingHomeText.Key.DUPLICATE_RECEIPT
                    : NativeMeetingHomeText.Key.RECEIPT_TITLE));
            idLabel.setText(t(NativeMeetingHomeText.Key.MEETING_ID));
            passLabel.setText(t(NativeMeetingHomeText.Key.PASSCODE));
            id.getAccessibleContext().setAccessibleName(t(NativeMeetingHomeText.Key.MEETING_ID));
            password.getAccessibleContext().setAccessibleName(t(NativeMeetingHomeText.Key.PASSCODE));
            password.setToolTipText(null);
            password.getAccessibleContext()
                    .setAccessibleDescription(t(NativeMeetingHomeText.Key.RECEIPT_NOTICE));
            details.setVisible(!duplicate);
            details.setText(duplicate ? "" : title + "\n" + t(NativeMeetingHomeText.Key.RECEIPT_STARTS) + ": "
                    + localTime(starts) + "\n" + t(NativeMeetingHomeText.Key.RECEIPT_ENDS) + ": "
                    + localTime(ends) + " · " + zone);
            notice.setText(t(duplicate ? NativeMeetingHomeText.Key.DUPLICATE_NOTICE
                    : NativeMeetingHomeText.Key.RECEIPT_NOTICE));
            show.setText(t(revealed ? NativeMeetingHomeText.Key.HIDE_PASS : NativeMeetingHomeText.Key.SHOW_PASS));
            copyId.setText(t(NativeMeetingHomeText.Key.COPY_ID));
            copyPass.setText(t(NativeMeetingHomeText.Key.COPY_PASS));
            copyGuest.setText(t(NativeMeetingHomeText.Key.COPY_GUEST_LINK));
            done.setText(t(NativeMeetingHomeText.Key.DONE));
            for (JButton button : new JButton[]{show, copyId, copyPass, copyGuest, done}) {
                button.getAccessibleContext().setAccessibleName(button.getText());
                UiTheme.polish(button);
            }
            controls(canAct());
            revalidate();
        }

        void controls(boolean actionable) {
            copyGuest.setEnabled(actionable && !duplicate
                    && inviteEligible(scope, duplicate ? null : Instant.parse(ends)));
            copyGuest.setToolTipText(t(NativeMeetingHomeText.Key.GUEST_LINK_NOTICE));
        }

        private String localTime(String value) {
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    .withLocale(Locale.forLanguageTag(language)).withZone(ZoneId.of(zone))
                    .format(Instant.parse(value));
        }

        void wipe() {
            Arrays.fill(secret, '\u0000');
            password.setEchoChar('•');
            password.setText("");
            id.setText("");
            details.setText("");
            notice.setText("");
            heading.setText("");
            for (JButton button : new JButton[]{show, copyId, copyPass, copyGuest, done}) {
                button.setEnabled(false);
            }
        }

        private int width() {
            return getParent() == null || getParent().getWidth() <= 0 ? 640 : getParent().getWidth();
        }

        private int childHeight(java.awt.Component child, int childWidth) {
            child.setSize(childWidth, 1);
            return child instanceof JTextArea area ? height(area, childWidth)
                    : child.getPreferredSize().height;
        }

        @Override
        public Dimension getPreferredSize() {
            Insets insets = getInsets();
            int width = width();
            int height = insets.top + insets.bottom;
            for (java.awt.Component child : getComponents()) {
                if (child.isVisible()) {
                    height += childHeight(child, Math.max(1, width - insets.left - insets.right)) + 6;
                }
            }
            return new Dimension(width, height);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, 0);
        }

        @Override
        public void doLayout() {
            Insets insets = getInsets();
            int childWidth = Math.max(1, getWidth() - insets.left - insets.right);
            int y = insets.top;
            for (java.awt.Component child : getComponents()) {
                if (child.isVisible()) {
                    int childHeight = childHeight(child, childWidth);
                    child.setBounds(insets.left, y, childWidth, childHeight);
                    y += childHeight + 6;
                }
            }
        }
    }

    private NativeMeetingHomeText.Key restriction() {
        Object item = workspace.getSelectedItem();
        if (!(item instanceof Workspace entry)) {
            return NativeMeetingHomeText.Key.CONTEXT_UNAVAILABLE;
        }
        return switch (entry.restriction()) {
            case "NOT_ASSIGNED" -> NativeMeetingHomeText.Key.NOT_ASSIGNED;
            case "POLICY_UNCONFIGURED" -> NativeMeetingHomeText.Key.POLICY_UNCONFIGURED;
            case "CAPACITY_UNAVAILABLE" -> NativeMeetingHomeText.Key.CAPACITY_UNAVAILABLE;
            case "SCHEDULING_UNAVAILABLE" -> NativeMeetingHomeText.Key.SCHEDULING_UNAVAILABLE;
            default -> NativeMeetingHomeText.Key.CONTEXT_UNAVAILABLE;
        };
    }

    private void renderRows() {
        rowsEpoch++;
        rows.removeAll();
        if (meetings.isEmpty()) {
            JTextArea empty = text("meetingHomeEmpty");
            empty.setText(t(availability.verified() && (availability.media() || availability.scheduling())
                    ? NativeMeetingHomeText.Key.EMPTY : NativeMeetingHomeText.Key.UNAVAILABLE));
            rows.add(empty);
        } else {
            for (Meeting meeting : meetings) {
                rows.add(new MeetingRow(meeting));
            }
        }
        rows.revalidate();
        rows.repaint();
    }

    private boolean currentRow(java.awt.Component source, Meeting meeting, long captured) {
        return captured == epoch && SwingUtilities.isDescendingFrom(source, rows)
                && canAct() && meetings.contains(meeting);
    }

    private final class Rows extends JPanel {
        Rows() {
            super(null);
            setOpaque(false);
            setName("meetingHomeRows");
        }

        private int width() {
            return getParent() == null || getParent().getWidth() <= 0 ? 640 : getParent().getWidth();
        }

        private int rowHeight(java.awt.Component child, int width) {
            child.setSize(width, 1);
            return child instanceof JTextArea area ? height(area, width) + 8
                    : child.getPreferredSize().height;
        }

        @Override
        public Dimension getPreferredSize() {
            int height = 0;
            for (java.awt.Component child : getComponents()) {
                height += rowHeight(child, width());
            }
            return new Dimension(width(), height);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, 0);
        }

        @Override
        public void doLayout() {
            int y = 0;
            for (java.awt.Component child : getComponents()) {
                int childHeight = rowHeight(child, getWidth());
                child.setBounds(0, y, getWidth(), childHeight);
                y += childHeight;
            }
        }
    }

    private final class Body extends JPanel implements Scrollable {
        Body() {
            super(null);
            setOpaque(false);
        }

        private int width() {
            if (getParent() instanceof JViewport viewport && viewport.getWidth() > 0) {
                return viewport.getWidth();
            }
            return getWidth() > 0 ? getWidth() : 640;
        }

        private int sectionHeight(java.awt.Component child, int sectionWidth) {
            child.setSize(sectionWidth, 1);
            if (child instanceof Container container) {
                container.doLayout();
            }
            return child.getPreferredSize().height;
        }

        @Override
        public Dimension getPreferredSize() {
            int width = width();
            int height = 0;
            for (java.awt.Component child : getComponents()) {
                height += sectionHeight(child, width) + 18;
            }
            return new Dimension(width, height);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, 0);
        }

        @Override
        public void doLayout() {
            int y = 0;
            for (java.awt.Component child : getComponents()) {
                int childHeight = sectionHeight(child, getWidth());
                child.setBounds(0, y, getWidth(), childHeight);
                y += childHeight + 18;
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(640, 420);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(24, visibleRect.height - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport viewport && viewport.getHeight() >= getPreferredSize().height;
        }
    }

    private final class Form extends JPanel {
        Form() {
            super(null);
            setOpaque(false);
        }

        private int width() {
            return getParent() == null || getParent().getWidth() <= 0 ? 640 : getParent().getWidth();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(width(), width() >= 800 ? 136
                    : width() >= 600 ? 208 : 352);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, 0);
        }

        // Wide: name and workspace share the first row, times and zone the second; otherwise one or two columns.
        @Override
        public void doLayout() {
            int width = getWidth();
            int gap = 12;
            if (width >= 800) {
                int half = (width - gap) / 2;
                getComponent(0).setBounds(0, 0, half, 64);
                getComponent(4).setBounds(half + gap, 0, width - half - gap, 64);
                int third = (width - 2 * gap) / 3;
                for (int index = 1; index <= 3; index++) {
                    getComponent(index).setBounds((index - 1) * (third + gap), 72,
                            index == 3 ? width - 2 * (third + gap) : third, 64);
                }
                return;
            }
            getComponent(0).setBounds(0, 0, width, 64);
            boolean twoColumns = width >= 600;
            for (int index = 1; index < getComponentCount(); index++) {
                int column = twoColumns ? (index - 1) % 2 : 0;
                int row = twoColumns ? (index - 1) / 2 : index - 1;
                int cellWidth = twoColumns ? (width - gap) / 2 : width;
                getComponent(index).setBounds(column * (cellWidth + gap), 72 + row * 72,
                        cellWidth, 64);
            }
        }
    }

    private JPanel fieldGroup(NativeMeetingHomeText.Key key, JComponent field) {
        JPanel group = plain(new BorderLayout(0, 4));
        JLabel label = new JLabel(t(key));
        label.setFont(UiFonts.font(Font.PLAIN, 12));
        label.setForeground(UiTheme.MUTED);
        label.putClientProperty("html.disable", Boolean.TRUE);
        label.setLabelFor(field);
        labels.put(key, label);
        group.add(label, BorderLayout.NORTH);
        group.add(field, BorderLayout.CENTER);
        group.setMinimumSize(new Dimension(0, 0));
        return group;
    }

    private String t(NativeMeetingHomeText.Key key) {
        return NativeMeetingHomeText.text(language, key);
    }

    private static JPanel plain(java.awt.LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private static Border sectionBorder() {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UiTheme.BORDER),
                BorderFactory.createEmptyBorder(12, 14, 12, 14));
    }

    private static JTextField field(String name, int limit) {
        JTextField field = new JTextField(16);
        field.setName(name);
        field.setBorder(new WorkspaceFieldBorder());
        field.setFont(UiFonts.font(Font.PLAIN, 14));
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new Limit(limit));
        field.setMinimumSize(new Dimension(0, 34));
        return field;
    }

    private static JButton button(String name, boolean primary) {
        JButton button = new JButton();
        button.setName(name);
        button.setUI(new HighContrastButtonUI());
        button.setFont(UiFonts.font(Font.BOLD, 14));
        button.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
        button.setFocusPainted(true);
        button.setContentAreaFilled(true);
        button.setOpaque(false);
        button.setRolloverEnabled(true);
        button.putClientProperty(primary ? "front.primary" : "front.outline", Boolean.TRUE);
        return button;
    }

    private static JTextArea text(String name) {
        JTextArea area = new JTextArea() {
            @Override
            public Dimension getPreferredSize() {
                int width = getParent() == null || getParent().getWidth() <= 0
                        ? 640 : getParent().getWidth();
                return new Dimension(0, height(this, width));
            }
        };
        area.setName(name);
        area.setFont(UiFonts.font(Font.PLAIN, 13));
        area.setEditable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setForeground(UiTheme.MUTED);
        area.setMinimumSize(new Dimension(0, 0));
        return area;
    }

    // Wrapped text height for the given width, measured through the text area's root view.
    private static int height(JTextArea area, int width) {
        Insets insets = area.getInsets();
        javax.swing.text.View view = area.getUI().getRootView(area);
        view.setSize(Math.max(1, width - insets.left - insets.right), Integer.MAX_VALUE);
        return (int) Math.ceil(view.getPreferredSpan(javax.swing.text.View.Y_AXIS))
                + insets.top + insets.bottom;
    }

    private static void edt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Meeting overview requires EDT");
        }
    }

    // Rejects NUL characters and any edit that would exceed the length limit.
    private static final class Limit extends DocumentFilter {
        private final int max;

        Limit(int max) {
            this.max = max;
        }

        @Override
        public void insertString(FilterBypass bypass, int offset, String string, AttributeSet attrs)
                throws BadLocationException {
            replace(bypass, offset, 0, string, attrs);
        }

        @Override
        public void replace(FilterBypass bypass, int offset, int length, String string, AttributeSet attrs)
                throws BadLocationException {
            String value = string == null ? "" : string;
            if (value.indexOf('\u0000') >= 0
                    || bypass.getDocument().getLength() - length + value.length() > max) {
                return;
            }
            bypass.replace(offset, length, value, attrs);
        }
    }
}
