/*
 * Builds a Swing workspace for sending one local file to a connected remote device: a sortable
 * local directory table on the left and a destination, status and progress column on the right.
 * Directory listings arrive as snapshots from a LocalFileBrowserModel, and remote connection and
 * transfer snapshots come from the owner. All three are applied on the event dispatch thread.
 * Button presses go back to the owner through Callbacks. A transfer snapshot is shown only after
 * bindTransfer has set its session, id and sequence floor, and a disconnect or device change
 * clears that binding. After close, a volatile closed flag makes every later call and queued task
 * return without effect.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.View;

/**
 * Every public mutator except setConnectionLauncherVisible hands its work to onEdt, so it may be
 * called from any thread. close() releases the browser model and freezes the controls.
 */
final class FileTransferWorkspacePanel extends JPanel implements AutoCloseable {
    /**
     * Outgoing requests to the owner. Each one is made from a button listener on the event
     * dispatch thread, and only after the panel rechecks closed and the button's own conditions.
     */
    interface Callbacks {
        void connectRequested();

        void uploadRequested(Path source);

        void cancelRequested();
    }

    /**
     * Immutable view of the remote side that the panel renders and that gates the connect and
     * upload actions.
     */
    record RemoteState(
        boolean connected,
        String hostName,
        String deviceId,
        String destination,
        boolean uploadAllowed
    ) {
        /**
         * Each string is passed through safeDisplay, so a null becomes "" and the equals calls
         * made on these fields later cannot fail. A disconnected state never permits uploads,
         * whatever the caller passed.
         */
        RemoteState {
            hostName = safeDisplay(hostName);
            deviceId = safeDisplay(deviceId);
            destination = safeDisplay(destination);
            if (!connected) {
                uploadAllowed = false;
            }
        }
    }

    private final Callbacks callbacks;
    private final LocalFileBrowserModel browser;
    /**
     * Shared between the table and the FileCell renderer. Its entries list is replaced as a whole
     * by applyListing.
     */
    private final FileRows rows = new FileRows();
    /**
     * The table gets an automatic row sorter, so any view row index must go through
     * convertRowIndexToModel before it is used on rows.entries.
     */
    private final JTable files = new JTable(rows);
    private final JTextField path = new JTextField();
    private final JButton up = button("fileTransferUp", false);
    private final JButton refresh = button("fileTransferRefresh", false);
    private final JButton choose = button("fileTransferChooseFolder", false);
    private final JButton upload = button("fileTransferUpload", true);
    private final JButton cancel = button("fileTransferCancel", false);
    private final JButton connect = button("fileTransferConnect", false);
    private final JLabel localTitle = label("fileTransferLocalTitle");
    private final JLabel remoteTitle = label("fileTransferRemoteTitle");
    private final JLabel pathLabel = label("fileTransferPathLabel");
    private final JLabel hostName = label("fileTransferHostName");
    private final JLabel hostId = label("fileTransferHostId");
    private final JTextArea destinationLabel = text("fileTransferDestinationLabel");
    private final JTextField destination = new JTextField();
    private final JTextArea remoteHelp = text("fileTransferRemoteUnavailable");
    private final JTextArea listingStatus = text("fileTransferListingStatus");
    private final JTextArea transferStatus = text("fileTransferStatus");
    private final JTextArea selectedName = text("fileTransferSelectedName");
    /**
     * The range 0..1000 gives tenths of a percent. For example, a value of 457 is displayed as 46%
     * or 45.7%, depending on the locale's percent format.
     */
    private final JProgressBar progress = new JProgressBar(0, 1000);
    private final JLabel progressValue = label("fileTransferProgressValue");
    /**
     * Uses its own null layout that stacks children top to bottom. It sits inside
     * destinationScroll, so a long remote text wraps and scrolls instead of squeezing the action
     * buttons.
     */
    private final DestinationBody destinationBody = new DestinationBody();
    private final JScrollPane destinationScroll = new JScrollPane(destinationBody);
    /**
     * Language tag given to FileTransferText for every label, and turned into a Locale for number
     * and date formatting.
     */
    private String language = "en";
    /**
     * Starts disconnected, so renderRemote and updateActions can run before the owner sends any
     * state.
     */
    private RemoteState remote = new RemoteState(false, "", "", "", false);
    /**
     * Last accepted listing snapshot. Its generation is the floor that stale callbacks are checked
     * against.
     */
    private LocalFileBrowserModel.Snapshot listing;
    /**
     * The transfer binding. transferSession is compared by reference and transferId by equality.
     * transferSequence is -1 while no snapshot has been accepted, so the first snapshot with
     * sequence 0 or higher passes.
     */
    private FileTransferOperation.Snapshot transfer;
    private Object transferSession;
    private String transferId;
    private long transferSequence = -1L;
    /**
     * Volatile because close() may run off the event dispatch thread while listeners and queued
     * tasks read the flag on it.
     */
    private volatile boolean closed;
    /**
     * Lets the owner hide the connect button entirely. While false, connect stays hidden and
     * disabled even when disconnected.
     */
    private boolean connectionLauncherVisible = true;

    /**
     * Wires the whole component tree, installs the listeners, sets English text and optionally
     * starts loading initialDirectory. Listings load asynchronously, so the table starts with
     * whatever the first snapshot holds.
     */
    FileTransferWorkspacePanel(Callbacks callbacks, Path initialDirectory) {
        super(new BorderLayout(0, 16));
        this.callbacks = Objects.requireNonNull(callbacks);
        setName("fileTransferWorkspace");
        setOpaque(false);
        // The model's callback may fire on another thread, so each snapshot goes through onEdt
        // before applyListing touches Swing state.
        browser = new LocalFileBrowserModel(value -> onEdt(() -> applyListing(value)));
        // Takes an initial snapshot so that listing is never null when the render and action
        // methods read it.
        listing = browser.snapshot();
        path.setName("fileTransferLocalPath");
        destination.setName("fileTransferDestination");
        path.setPreferredSize(new Dimension(240, 38));
        path.setMinimumSize(new Dimension(200, 38));
        destination.setEditable(false);
        destination.setOpaque(false);
        destination.setBorder(BorderFactory.createEmptyBorder());
        progress.setName("fileTransferProgress");
        progress.setForeground(UiTheme.ACCENT);
        progress.setBackground(UiTheme.SURFACE);
        progress.setBorderPainted(false);
        progress.setPreferredSize(new Dimension(100, 6));
        files.setName("fileTransferLocalFiles");
        files.setRowHeight(34);
        files.setShowGrid(false);
        files.setIntercellSpacing(new Dimension(0, 0));
        files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        files.setAutoCreateRowSorter(true);
        files.setFillsViewportHeight(true);
        files.setBackground(UiTheme.CARD);
        files.setForeground(UiTheme.INK);
        files.setSelectionBackground(UiTheme.SURFACE);
        files.setSelectionForeground(UiTheme.INK);
        files.getTableHeader().setBackground(UiTheme.NAV);
        files.getTableHeader().setForeground(UiTheme.MUTED);
        // Both column classes reported by FileRows get a FileCell, which renders each cell from
        // its whole Entry rather than from the plain value.
        files.setDefaultRenderer(String.class, new FileCell());
        files.setDefaultRenderer(Long.class, new FileCell());
        files.getColumnModel().getColumn(0).setPreferredWidth(230);
        files.getColumnModel().getColumn(1).setPreferredWidth(85);
        files.getColumnModel().getColumn(2).setPreferredWidth(140);
        // Re-evaluates upload enablement and the selected-name text once a selection change
        // settles. Intermediate adjusting events are skipped.
        files.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateActions();
            }
        });
        // Double-click opens the selected row only if it is a navigable directory (see
        // openSelectedFolder). Single clicks only select.
        files.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    openSelectedFolder();
                }
            }
        });
        // Enter is bound while focus is anywhere within the table, including a cell editor, and
        // opens the selected folder.
        files.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openLocalFolder");
        files.getActionMap().put("openLocalFolder", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelectedFolder();
            }
        });
        // Backspace asks the browser for the parent directory. The new listing arrives later
        // through the callback.
        files.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "parentLocalFolder");
        files.getActionMap().put("parentLocalFolder", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                browser.parent();
            }
        });
        pathLabel.setLabelFor(path);
        localTitle.setFont(localTitle.getFont().deriveFont(Font.BOLD, 18f));
        remoteTitle.setFont(remoteTitle.getFont().deriveFont(Font.BOLD, 18f));
        hostName.setFont(hostName.getFont().deriveFont(Font.BOLD, 23f));
        hostId.setForeground(UiTheme.MUTED);
        hostName.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        // From here to the end of the constructor, the name listing means this left-hand panel,
        // which shadows the snapshot field of the same name.
        JPanel listing = openPanel(new BorderLayout(0, 10));
        JPanel headerBlock = openPanel(new BorderLayout(8, 8));
        headerBlock.add(localTitle, BorderLayout.NORTH);
        JPanel pathField = openPanel(new BorderLayout(0, 6));
        pathField.add(path, BorderLayout.NORTH);
        JPanel navigationActions = openPanel(new DeviceActionLayout());
        navigationActions.setName("fileTransferLocalNavigation");
        navigationActions.add(up);
        navigationActions.add(refresh);
        navigationActions.add(choose);
        pathField.add(navigationActions, BorderLayout.CENTER);
        JPanel pathBlock = openPanel(new BorderLayout(0, 5));
        pathBlock.add(pathLabel, BorderLayout.NORTH);
        pathBlock.add(pathField, BorderLayout.CENTER);
        headerBlock.add(pathBlock, BorderLayout.CENTER);
        listing.add(headerBlock, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(files);
        scroll.setName("fileTransferLocalScroll");
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiTheme.BORDER));
        scroll.getViewport().setBackground(UiTheme.CARD);
        listing.add(scroll, BorderLayout.CENTER);
        listing.add(listingStatus, BorderLayout.SOUTH);

        JPanel destinationPane = openPanel(new BorderLayout(0, 18));
        JPanel destinationHeader = openPanel(new BorderLayout(0, 12));
        destinationHeader.add(remoteTitle, BorderLayout.NORTH);
        JPanel hostBlock = openPanel(new GridLayout(2, 1, 0, 5));
        hostBlock.add(hostName);
        hostBlock.add(hostId);
        destinationHeader.add(hostBlock, BorderLayout.CENTER);
        destinationPane.add(destinationHeader, BorderLayout.NORTH);
        // Children are stacked by DestinationBody.doLayout in the order they are added, so the add
        // calls below define the vertical order of the right column.
        JPanel destinationContent = destinationBody;
        destinationLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        destination.setAlignmentX(Component.LEFT_ALIGNMENT);
        // DestinationBody.height uses rows times the line height as a floor, so this label
        // reserves at least one line even when empty.
        destinationLabel.setRows(1);
        destinationLabel.setForeground(UiTheme.INK);
        destinationLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        destination.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        remoteHelp.setAlignmentX(Component.LEFT_ALIGNMENT);
        remoteHelp.setRows(2);
        remoteHelp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        destinationContent.add(destinationLabel);
        destinationContent.add(Box.createVerticalStrut(6));
        destinationContent.add(destination);
        destinationContent.add(Box.createVerticalStrut(20));
        destinationContent.add(remoteHelp);
        JSeparator destinationSeparator = new JSeparator();
        destinationSeparator.setAlignmentX(Component.LEFT_ALIGNMENT);
        destinationSeparator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        destinationContent.add(Box.createVerticalStrut(18));
        destinationContent.add(destinationSeparator);
        destinationContent.add(Box.createVerticalStrut(18));
        selectedName.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectedName.setRows(2);
        selectedName.setForeground(UiTheme.INK);
        selectedName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        transferStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        transferStatus.setRows(3);
        transferStatus.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        destinationContent.add(selectedName);
        destinationContent.add(Box.createVerticalStrut(8));
        destinationContent.add(transferStatus);
        JPanel progressPane = openPanel(new BorderLayout(8, 0));
        progressPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        progressPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        progressPane.add(progress, BorderLayout.CENTER);
        progressPane.add(progressValue, BorderLayout.EAST);
        destinationContent.add(Box.createVerticalStrut(12));
        destinationContent.add(progressPane);
        destinationContent.add(Box.createVerticalGlue());
        destinationScroll.setName("fileTransferDestinationScroll");
        destinationScroll.putClientProperty("front.borderless", Boolean.TRUE);
        destinationScroll.setBorder(BorderFactory.createEmptyBorder());
        destinationScroll.setOpaque(false);
        destinationScroll.getViewport().setOpaque(false);
        // Horizontal scrolling is off, and DestinationBody tracks the viewport width, so the text
        // areas wrap to the column width.
        destinationScroll.setHorizontalScrollBarPolicy(
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );
        destinationScroll.getVerticalScrollBar().setUnitIncrement(20);
        destinationPane.add(destinationScroll, BorderLayout.CENTER);
        JPanel targetActions = openPanel(new DeviceActionLayout());
        targetActions.setName("fileTransferTargetActions");
        targetActions.add(upload);
        targetActions.add(cancel);
        targetActions.add(connect);
        destinationPane.add(targetActions, BorderLayout.SOUTH);
        destinationPane.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 0, 0, UiTheme.BORDER),
            BorderFactory.createEmptyBorder(0, 22, 0, 0)
        ));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listing, destinationPane);
        split.setName("fileTransferSplit");
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setOpaque(false);
        split.setDividerSize(12);
        // A resize weight of 0.6 gives the local listing 60% of any extra width, and the
        // destination column gets the rest.
        split.setResizeWeight(0.6);
        split.setContinuousLayout(true);
        // Preferred widths of 480 and 320 give the initial split. The 280 minimums keep either
        // side from being dragged closed.
        listing.setPreferredSize(new Dimension(480, 400));
        destinationPane.setPreferredSize(new Dimension(320, 400));
        listing.setMinimumSize(new Dimension(280, 200));
        destinationPane.setMinimumSize(new Dimension(280, 200));
        add(split, BorderLayout.CENTER);
        up.addActionListener(event -> browser.parent());
        refresh.addActionListener(event -> browser.refresh());
        choose.addActionListener(event -> chooseFolder());
        path.addActionListener(event -> enterPath());
        // Rechecks the launcher flag, closed and the connection state, because the button's
        // enabled state may lag behind a queued state change.
        connect.addActionListener(event -> {
            if (connectionLauncherVisible && !closed && !remote.connected()) {
                callbacks.connectRequested();
            }
        });
        // Only reports the chosen path. The panel shows progress only after the owner calls
        // bindTransfer and then feeds matching snapshots to applyTransfer.
        upload.addActionListener(event -> {
            LocalFileBrowserModel.Entry selected = selectedEntry();
            if (!closed && upload.isEnabled() && selected != null) {
                callbacks.uploadRequested(selected.path());
            }
        });
        cancel.addActionListener(event -> {
            if (!closed && cancel.isEnabled()) {
                callbacks.cancelRequested();
            }
        });
        // Fills every text and renders the initial status. If construction runs on the event
        // dispatch thread, this happens immediately; otherwise it is queued.
        setLanguage("en");
        if (initialDirectory != null) {
            browser.navigate(initialDirectory);
        }
    }

    void navigateLocal(Path directory) {
        if (!closed) {
            browser.navigate(directory);
        }
    }

    /**
     * Touches Swing components directly instead of going through onEdt, so it must be called on
     * the event dispatch thread.
     */
    void setConnectionLauncherVisible(boolean visible) {
        connectionLauncherVisible = visible;
        connect.setVisible(visible && !remote.connected());
        updateActions();
    }

    /**
     * Validates on the caller's thread, then applies on the event dispatch thread. The transfer
     * binding is dropped when the new state is disconnected, when the old one was disconnected, or
     * when the device id changes. For example, moving from device "a" to "b" while connected
     * clears it, but a host name change on "a" keeps it.
     */
    void setRemoteState(RemoteState state) {
        RemoteState value = Objects.requireNonNull(state);
        onEdt(() -> {
            if (closed) {
                return;
            }
            if (!value.connected()
                || !remote.connected()
                || !remote.deviceId().equals(value.deviceId())) {
                transferSession = null;
                transferId = null;
                transferSequence = -1L;
                transfer = null;
            }
            remote = value;
            renderRemote();
            updateActions();
        });
    }

    /**
     * Rejects a bad id on the caller's thread before anything is queued. An id must be exactly 22
     * characters from A-Z, a-z, 0-9, underscore and hyphen. Binding resets the sequence floor to
     * -1 and clears any previous snapshot.
     */
    void bindTransfer(Object session, String operationId) {
        Objects.requireNonNull(session);
        if (operationId == null || !operationId.matches("[A-Za-z0-9_-]{22}")) {
            throw new IllegalArgumentException("Transfer identity required");
        }
        onEdt(() -> {
            if (closed) {
                return;
            }
            transferSession = session;
            transferId = operationId;
            transferSequence = -1L;
            transfer = null;
            updateActions();
        });
    }

    /**
     * Accepts a snapshot only while connected, for the exact bound session object and id, and with
     * a sequence strictly above the last one accepted. For example, after binding, the sequences
     * 0, 3, 2, 3, 5 are handled as accept, accept, drop, drop, accept.
     */
    void applyTransfer(FileTransferOperation.Snapshot value) {
        Objects.requireNonNull(value);
        onEdt(() -> {
            if (closed
                || !remote.connected()
                || transferSession != value.exactSession()
                || !Objects.equals(transferId, value.transferId())
                || value.sequence() <= transferSequence) {
                return;
            }
            transferSequence = value.sequence();
            transfer = value;
            renderTransfer();
            updateActions();
        });
    }

    /**
     * A null tag falls back to "en". Every visible string is reset, then the listing status,
     * remote section and action states are rendered again so that text derived from state also
     * switches language.
     */
    void setLanguage(String tag) {
        onEdt(() -> {
            if (closed) {
                return;
            }
            language = tag == null ? "en" : tag;
            localTitle.setText(word(FileTransferText.Key.LOCAL));
            remoteTitle.setText(word(FileTransferText.Key.REMOTE));
            pathLabel.setText(word(FileTransferText.Key.PATH));
            destinationScroll.getAccessibleContext().setAccessibleName(
                word(FileTransferText.Key.REMOTE)
            );
            up.setText(word(FileTransferText.Key.UP));
            refresh.setText(word(FileTransferText.Key.REFRESH));
            choose.setText(word(FileTransferText.Key.CHOOSE));
            upload.setText(word(FileTransferText.Key.UPLOAD));
            cancel.setText(word(FileTransferText.Key.CANCEL));
            connect.setText(word(FileTransferText.Key.CONNECT));
            path.getAccessibleContext().setAccessibleName(word(FileTransferText.Key.PATH));
            destination.getAccessibleContext().setAccessibleName(
                word(FileTransferText.Key.DESTINATION)
            );
            files.getAccessibleContext().setAccessibleName(word(FileTransferText.Key.LOCAL));
            progress.getAccessibleContext().setAccessibleName(word(FileTransferText.Key.SENDING));
            String[] headers = {
                word(FileTransferText.Key.NAME),
                word(FileTransferText.Key.SIZE),
                word(FileTransferText.Key.MODIFIED)
            };
            // Header values are set directly on the column model because the header text cached at
            // creation time does not change with the language.
            for (int index = 0; index < headers.length; index++) {
                files.getColumnModel().getColumn(index).setHeaderValue(headers[index]);
            }
            files.getTableHeader().repaint();
            files.repaint();
            renderListingStatus();
            renderRemote();
            updateActions();
            UiFonts.apply(this);
        });
    }

    /**
     * Drops a snapshot unless its generation equals the browser's current one and is not below the
     * one already shown. For example, with generation 4 shown and the browser now at 6, a late
     * generation 5 callback is ignored and generation 6 is applied.
     */
    private void applyListing(LocalFileBrowserModel.Snapshot value) {
        if (closed
            || value.generation() != browser.snapshot().generation()
            || value.generation() < listing.generation()) {
            return;
        }
        listing = value;
        // Replacing the whole list and firing a full data change makes the table rebuild its rows
        // against the new entries.
        rows.entries = value.entries();
        rows.fireTableDataChanged();
        // A snapshot without a directory leaves the previous path text in place.
        if (value.directory() != null) {
            path.setText(value.directory().toString());
        }
        renderListingStatus();
        updateActions();
    }

    /**
     * For a ready listing, a truncated result is reported first, then an empty one, otherwise the
     * selection hint is shown.
     */
    private void renderListingStatus() {
        FileTransferText.Key key = switch (listing.state()) {
            case UNSELECTED, CLOSED -> FileTransferText.Key.CHOOSE_HINT;
            case LOADING -> FileTransferText.Key.LOADING;
            case FAILED -> FileTransferText.Key.FAILED_LIST;
            case READY -> listing.truncated()
                ? FileTransferText.Key.TRUNCATED
                : listing.entries().isEmpty()
                    ? FileTransferText.Key.EMPTY
                    : FileTransferText.Key.SELECT_HINT;
        };
        listingStatus.setText(word(key));
    }

    /**
     * A connected host with a blank name shows the generic device word. The device id line appears
     * only when it differs from the host name. A single space keeps the label's line height while
     * it is empty.
     */
    private void renderRemote() {
        hostName.setText(remote.connected()
            ? remote.hostName().isBlank() ? word(FileTransferText.Key.DEVICE) : remote.hostName()
            : word(FileTransferText.Key.DISCONNECTED));
        hostId.setText(
            remote.connected() && !remote.hostName().equals(remote.deviceId()) ? remote.deviceId() : " "
        );
        destinationLabel.setText(word(FileTransferText.Key.DESTINATION));
        destination.setText(remote.connected() ? remote.destination() : "—");
        remoteHelp.setText(word(FileTransferText.Key.NO_READ));
        connect.setVisible(connectionLauncherVisible && !remote.connected());
        // Upload and cancel exist only while connected, and connect only while disconnected with
        // the launcher enabled, so the two groups never show together.
        upload.setVisible(remote.connected());
        cancel.setVisible(remote.connected());
        renderTransfer();
    }

    /**
     * With no bound snapshot, the status text reflects the connection and permission, and progress
     * is reset. Otherwise the bar is indeterminate while not terminal and either the total is
     * unknown (negative) or the phase is PREPARING.
     */
    private void renderTransfer() {
        if (transfer == null) {
            transferStatus.setText(word(!remote.connected()
                ? FileTransferText.Key.DISCONNECTED
                : !remote.uploadAllowed() ? FileTransferText.Key.DENIED : FileTransferText.Key.READY));
            progress.setIndeterminate(false);
            progress.setValue(0);
            progressValue.setText(" ");
            return;
        }
        transferStatus.setText(FileTransferText.phase(language, transfer.phase()));
        boolean indeterminate = !transfer.terminal()
            && (transfer.totalBytes() < 0L
                || transfer.phase() == FileTransferOperation.Phase.PREPARING);
        progress.setIndeterminate(indeterminate);
        // A zero total counts as complete, giving 1000. Otherwise the sent/total ratio is scaled
        // to 0..1000 and clamped. For example, 250 of 1000 bytes gives 250, shown as 25%, and 1200
        // of 1000 clamps to 1000.
        if (transfer.totalBytes() >= 0L) {
            int value = transfer.totalBytes() == 0L
                ? 1000
                : (int) Math.min(1000.0, transfer.sentBytes() * 1000.0 / transfer.totalBytes());
            progress.setValue(value);
            progressValue.setText(NumberFormat.getPercentInstance(locale()).format(value / 1000.0));
        } else {
            progress.setValue(0);
            progressValue.setText(" ");
        }
    }

    /**
     * Recomputes every control's enabled state from closed, remote, transfer, listing and the
     * selection. Callers run it after any of these change.
     */
    private void updateActions() {
        LocalFileBrowserModel.Entry selected = selectedEntry();
        // A terminal transfer whose worker is still running still counts as busy, so uploads and
        // navigation stay locked until the worker finishes.
        boolean transferBusy = transfer != null && (!transfer.terminal() || transfer.workerRunning());
        // A selection is uploadable only if it is a selectable file of at most 536870912 bytes
        // (512 × 1024 × 1024). Larger files keep upload disabled.
        boolean legalSize = selected != null
            && selected.selectableFile()
            && selected.size() <= 536870912L;
        upload.setEnabled(!closed && remote.connected() && remote.uploadAllowed() && legalSize && !transferBusy);
        cancel.setEnabled(!closed && transfer != null && !transfer.terminal());
        connect.setEnabled(connectionLauncherVisible && !closed && !remote.connected());
        // While a transfer is busy, all local navigation is disabled so the listing cannot change
        // under the upload. Up also needs a current directory that has a parent.
        up.setEnabled(!closed && !transferBusy && listing.directory() != null
            && listing.directory().getParent() != null);
        refresh.setEnabled(!closed && !transferBusy && listing.directory() != null);
        choose.setEnabled(!closed && !transferBusy);
        path.setEnabled(!closed && !transferBusy);
        files.setEnabled(!closed && !transferBusy);
        selectedName.setText(selected == null ? word(FileTransferText.Key.SELECT_HINT) : selected.name());
        // The too-large message overwrites the status only when no transfer snapshot is bound, so
        // it never hides the progress of a real transfer.
        if (!transferBusy && selected != null && selected.selectableFile() && !legalSize && transfer == null) {
            transferStatus.setText(word(FileTransferText.Key.TOO_LARGE));
        }
        UiTheme.polish(upload);
    }

    /**
     * Converts the view row to a model row through the sorter. The bounds check returns null if
     * the index no longer fits the current entries.
     */
    private LocalFileBrowserModel.Entry selectedEntry() {
        int selected = files.getSelectedRow();
        if (selected < 0) {
            return null;
        }
        int model = files.convertRowIndexToModel(selected);
        return model >= 0 && model < rows.entries.size() ? rows.entries.get(model) : null;
    }

    private void openSelectedFolder() {
        LocalFileBrowserModel.Entry selected = selectedEntry();
        if (!closed && selected != null && selected.navigableDirectory()) {
            browser.navigate(selected.path());
        }
    }

    /**
     * A blank field is ignored. Text that the file system cannot parse as a path shows the
     * listing-failure message and keeps the current listing.
     */
    private void enterPath() {
        if (closed) {
            return;
        }
        try {
            if (!path.getText().isBlank()) {
                browser.navigate(Path.of(path.getText()));
            }
        } catch (InvalidPathException ignored) {
            listingStatus.setText(word(FileTransferText.Key.FAILED_LIST));
        }
    }

    /**
     * Shows a modal chooser for directories only, opened at the current directory when there is
     * one. Cancelling changes nothing.
     */
    private void chooseFolder() {
        if (closed) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(word(FileTransferText.Key.CHOOSE));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (listing.directory() != null) {
            chooser.setCurrentDirectory(listing.directory().toFile());
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            browser.navigate(chooser.getSelectedFile().toPath());
        }
    }

    private String word(FileTransferText.Key key) {
        return FileTransferText.text(language, key);
    }

    /**
     * Converts underscore tags to BCP 47 form, so "pt_BR" becomes "pt-BR" before the Locale is
     * built.
     */
    private Locale locale() {
        return Locale.forLanguageTag(language.replace('_', '-'));
    }

    /**
     * On the event dispatch thread the task runs at once, before the caller continues. From any
     * other thread it is queued, so its effect appears later.
     */
    private static void onEdt(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Null becomes "". Each control character becomes one space, which keeps the length unchanged,
     * and the result is cut to 512 characters. For example, "a\tb" becomes "a b".
     */
    private static String safeDisplay(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[\\p{Cntrl}]", " ")
            .substring(0, Math.min(value.length(), 512));
    }

    private static JPanel openPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private static JPanel openPanel() {
        return openPanel(new FlowLayout());
    }

    /**
     * The initial single space gives the label a line of height before any text is set. The
     * html.disable property makes Swing show text starting with "<html>" literally instead of
     * rendering it.
     */
    private static JLabel label(String name) {
        JLabel component = new JLabel(" ");
        component.setName(name);
        component.setForeground(UiTheme.INK);
        component.putClientProperty("html.disable", Boolean.TRUE);
        return component;
    }

    /**
     * Read-only, transparent, word-wrapped text with three rows by default. Callers override the
     * rows to change the minimum height reserved in DestinationBody.
     */
    private static JTextArea text(String name) {
        JTextArea area = new JTextArea();
        area.setName(name);
        area.setEditable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setForeground(UiTheme.MUTED);
        area.setRows(3);
        return area;
    }

    /**
     * Primary buttons get white text on the accent color, and others get ink on the card color.
     * The two client properties carry the same choice for the look and feel to read.
     */
    private static JButton button(String name, boolean primary) {
        JButton button = new JButton();
        button.setName(name);
        button.setFocusPainted(true);
        button.putClientProperty("html.disable", Boolean.TRUE);
        button.setForeground(primary ? Color.WHITE : UiTheme.INK);
        button.setBackground(primary ? UiTheme.ACCENT : UiTheme.CARD);
        button.putClientProperty("front.primary", primary);
        button.putClientProperty("front.outline", !primary);
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UiTheme.BORDER),
            BorderFactory.createEmptyBorder(8, 12, 8, 12)
        ));
        return button;
    }

    /**
     * A three-column model over the current entries: name, size and modification time. The two
     * numeric columns are reported as Long, so the row sorter compares them as numbers rather than
     * as text.
     */
    private final class FileRows extends AbstractTableModel {
        private List<LocalFileBrowserModel.Entry> entries = List.of();

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? String.class : Long.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            LocalFileBrowserModel.Entry entry = entries.get(row);
            // The size and time columns return raw numbers for sorting. FileCell formats them for
            // display.
            return column == 0
                ? entry.name()
                : Long.valueOf(column == 1 ? entry.size() : entry.modified().toMillis());
        }

        /**
         * Supplies the header text when the columns are first created. setLanguage later
         * overwrites the header values directly.
         */
        @Override
        public String getColumnName(int column) {
            return word(column == 0
                ? FileTransferText.Key.NAME
                : column == 1 ? FileTransferText.Key.SIZE : FileTransferText.Key.MODIFIED);
        }
    }

    /**
     * Formats every cell from its Entry and the panel locale. It ignores the sorter's value except
     * for the default styling done by super.
     */
    private final class FileCell extends DefaultTableCellRenderer {
        FileCell() {
            putClientProperty("html.disable", Boolean.TRUE);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean selected,
            boolean focused,
            int row,
            int column
        ) {
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            // The renderer receives a view row, so it converts it through the sorter before
            // indexing into rows.entries.
            LocalFileBrowserModel.Entry entry = rows.entries.get(table.convertRowIndexToModel(row));
            setIcon(null);
            setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            if (column == 0) {
                setText(entry.name());
                setIcon(UIManager.getIcon(entry.navigableDirectory()
                    ? "FileView.directoryIcon"
                    : "FileView.fileIcon"));
            } else if (column == 1) {
                // A negative size marks an entry that has no byte size, shown as a link, folder or
                // other label. Otherwise the size is shown as a grouped count, for example "1,234
                // B" in English.
                setText(entry.size() < 0L
                    ? word(entry.kind() == LocalFileBrowserModel.Kind.LINK
                        ? FileTransferText.Key.LINK
                        : entry.kind() == LocalFileBrowserModel.Kind.DIRECTORY
                            ? FileTransferText.Key.FOLDER
                            : FileTransferText.Key.OTHER)
                    : NumberFormat.getIntegerInstance(locale()).format(entry.size()) + " B");
            } else {
                // A zero timestamp is shown as unknown. Any other value is formatted as a short
                // date and time in the system zone and the panel's locale.
                setText(entry.modified().toMillis() == 0L
                    ? word(FileTransferText.Key.UNKNOWN)
                    : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale())
                        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(entry.modified().toMillis())));
            }
            // The foreground is changed only for unselected rows, so selected rows keep the
            // selection color set by super. Links and other entries are muted.
            if (!selected) {
                setForeground(
                    entry.kind() == LocalFileBrowserModel.Kind.LINK
                        || entry.kind() == LocalFileBrowserModel.Kind.OTHER
                        ? UiTheme.MUTED
                        : UiTheme.INK
                );
            }
            return this;
        }
    }

    /** Lays out the remote destination as a vertical stack and owns vertical scrolling. */
    private static final class DestinationBody extends JPanel implements Scrollable {
        /**
         * With a null layout, only the doLayout override below positions the children.
         */
        DestinationBody() {
            super(null);
            setName("fileTransferDestinationBody");
            setOpaque(false);
        }

        /**
         * Uses the viewport width once the viewport is laid out, then the panel's own width, and
         * 300 pixels before either is known.
         */
        private int contentWidth() {
            if (getParent() instanceof JViewport viewport && viewport.getWidth() > 0) {
                return viewport.getWidth();
            }
            return getWidth() > 0 ? getWidth() : 300;
        }

        /**
         * A text area is measured by sizing its root view to the content width and reading the
         * wrapped height. Rows times line height is a floor, and insets are added. For example,
         * three rows at 16 pixels give at least 48 plus insets.
         */
        private int height(Component component, int width) {
            if (component instanceof JTextArea area) {
                Insets insets = area.getInsets();
                View view = area.getUI().getRootView(area);
                view.setSize(Math.max(1, width - insets.left - insets.right), Integer.MAX_VALUE);
                int preferred = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
                return Math.max(preferred, area.getRows() * area.getFontMetrics(area.getFont()).getHeight())
                    + insets.top + insets.bottom;
            }
            return component.getPreferredSize().height;
        }

        /**
         * A zero minimum lets the scroll pane shrink the body freely instead of forcing the split
         * to grow.
         */
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, 0);
        }

        /**
         * The preferred height is the sum of the measured heights of the visible children at the
         * current content width. Hidden children take no space.
         */
        @Override
        public Dimension getPreferredSize() {
            int width = contentWidth();
            int total = 0;
            for (Component component : getComponents()) {
                if (component.isVisible()) {
                    total += height(component, width);
                }
            }
            return new Dimension(width, total);
        }

        /**
         * Places each visible child at full width directly below the previous one, using the same
         * height measurement as getPreferredSize so that layout and scroll extent agree.
         */
        @Override
        public void doLayout() {
            int y = 0;
            int width = getWidth();
            for (Component component : getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                int preferred = height(component, width);
                component.setBounds(0, y, width, preferred);
                y += preferred;
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(300, 260);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        /**
         * One page minus a 20-pixel overlap, with a floor of 20. For example, a 260-pixel view
         * scrolls by 240.
         */
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(20, visibleRect.height - 20);
        }

        /**
         * Always matching the viewport width is what makes the text areas wrap instead of
         * scrolling sideways.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * The body stretches to the viewport height only when its content fits. Otherwise it keeps
         * its preferred height and the vertical scroll bar appears.
         */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport viewport
                && viewport.getHeight() >= getPreferredSize().height;
        }
    }

    /**
     * Sets closed on the calling thread first, so listeners and queued tasks return early from
     * then on. The browser model is closed, and the transfer binding is cleared on the event
     * dispatch thread before all controls are disabled.
     */
    @Override
    public void close() {
        closed = true;
        browser.close();
        onEdt(() -> {
            transferSession = null;
            transferId = null;
            transfer = null;
            updateActions();
        });
    }
}
