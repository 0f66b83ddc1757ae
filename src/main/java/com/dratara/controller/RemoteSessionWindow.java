/*
 * Runs a remote-control session in its own window. Each window starts its lane producers on two
 * worker threads and adopts, on the EDT, the first route the flow selects. From then on it handles
 * three streams. Host JSON text drives the tools and status line. JPEG video is decoded and
 * painted on the Screen canvas. Local clicks, keys and pastes become input messages. Transport
 * callbacks reach the EDT handlers only through owns(), which checks the captured connection.
 * end() is the single teardown; retire() adds disposal and the closed notice. Inventory holds the
 * registry that opens, focuses, lists and retires the windows.
 */
package com.dratara.controller;

import com.dratara.p2p.AndroidPowerActions;
import com.dratara.p2p.DeviceMetricsSnapshot;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.StunCandidateGatherer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * One standalone remote-session window for one RemoteSessionWindowLaunch, and the handle its
 * registry keeps. It runs one attempt: an OutboundConnectionFlow whose lanes (the P2P and LAN
 * producers) race, the first route the flow selects is captured by the RemoteSessionRuntime as the
 * original connection, and the session page then draws frames and sends input through the view
 * context and input binding bound to that route's listener. Everything but the producers, the
 * decoder and the transports' callbacks runs on the EDT; callbacks come back only for the listener
 * that owns the captured connection.
 */
final class RemoteSessionWindow {
    /** Builds the producers of one attempt, one per lane, each delivering to its lane's listener. */
    interface Lanes {
        /**
         * listeners returns the listener for a lane. start passes a function that creates a
         * Listener on first request and keeps it in the listeners map, so the producer and adopt
         * share the same object for the winning lane.
         */
        Map<OutboundConnectionFlow.Lane, OutboundConnectionFlow.Producer<RemoteSessionProducers.Route>> lanes(
                RemoteSessionWindowLaunch launch, RemoteSessionRuntime<RemoteSessionProducers.Route> runtime,
                ConnectionDiagnostics diagnostics,
                Function<OutboundConnectionFlow.Lane, WindowsDirectP2pTransport.Listener> listeners);
    }

    /**
     * Combined with the launch's display name by RemoteSessionWindowFocus.title to form the window
     * title.
     */
    private static final String APPLICATION = "Front Support";
    /**
     * Sent by present once for each frame the view context accepts, so the host gets one
     * acknowledgement per frame drawn.
     */
    private static final String FRAME_ACK = "{\"type\":\"frame_ack\"}";
    /**
     * A window runs exactly one attempt. This number seeds the attempt counter, the runtime, the
     * connection context, the input binding and the view context, and every ownership or currency
     * check compares against it.
     */
    private static final long ATTEMPT = 1L;

    private final RemoteSessionWindowLaunch launch;
    private final OutboundConnectionIntent intent;
    private final Locale locale;
    private final Lanes lanes;
    private final JFrame frame = new JFrame();
    private final ControllerInputProtocol.KeyboardState keyboard = new ControllerInputProtocol.KeyboardState();
    private final Screen screen = new Screen();
    private final JLabel heading = new JLabel();
    private final JLabel status = new JLabel();
    private final JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
    private final JComboBox<Integer> displays = new JComboBox<>();
    private final JPanel power = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
    private final JToggleButton performance;
    private final JToggleButton audio;
    private final JButton disconnect;
    private final JPanel side = new JPanel(new BorderLayout());
    private final DevicePerformancePane metrics;
    private final AndroidNavigationDock dock;
    private final FileTransferWorkspacePanel files;
    private final RemoteSessionWindowPanel pages;
    /**
     * current() requires this counter to still equal ATTEMPT. end hands it to
     * ConnectionAttemptGuard.invalidate as its first step after setting ended.
     */
    private final AtomicLong attempts = new AtomicLong(ATTEMPT);
    private final ConnectionDiagnostics diagnostics = new ConnectionDiagnostics();
    private final RemoteDisplayControl.Client display;
    private final RemoteControlAvailability control = new RemoteControlAvailability();
    private final RemoteScreenPowerState screenPower = new RemoteScreenPowerState();
    /**
     * Receives decoded images and hands them to present. windowOpened activates it, and end closes
     * it.
     */
    private final SessionFrameBuffer<BufferedImage> frames = new SessionFrameBuffer<>(this::present);
    /**
     * Built in the constructor because its decode step needs the display client, which depends on
     * the launch.
     */
    private final LatestFrameDecoder<BufferedImage> decoder;
    /**
     * Two daemon threads, so the lane producers can run at the same time without keeping the JVM
     * alive. end stops them with shutdownNow.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2, body -> {
        Thread thread = new Thread(body, "front-support-session-route");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Futures of the lane workers. adopt cancels every one with interruption as soon as a route is
     * adopted.
     */
    private final List<Future<?>> tasks = new ArrayList<>();
    /**
     * Keyed by lane, so adopt can take the winning lane's listener, the one that then owns the
     * connection context.
     */
    private final Map<OutboundConnectionFlow.Lane, Listener> listeners = new EnumMap<>(OutboundConnectionFlow.Lane.class);
    /**
     * Ticks every second from start until end stops it. Each tick asks diagnostics whether the
     * current stage has timed out.
     */
    private final Timer watchdog = new Timer(1_000, event -> timeout());
    private final RemoteSessionRuntime<RemoteSessionProducers.Route> runtime;
    private final OutboundConnectionFlow<RemoteSessionProducers.Route> flow;
    /**
     * Assigned on the EDT in adopt but read by owns() on transport threads from onVideo and
     * onAudio, hence volatile.
     */
    private volatile RemoteSessionConnectionContext<RemoteSessionProducers.Route> connection;
    /**
     * Swapped on the EDT by audio() and read by onAudio on transport threads.
     */
    private volatile RemoteAudioPlayer player;
    /**
     * Read off the EDT through current() and controlReady, which other objects call as suppliers,
     * and by Inventory.upload.
     */
    private volatile boolean ended;
    /**
     * sender, input, view and observation are built once in adopt, after a successful capture.
     * Each user checks for null until then.
     */
    private OrderedTextSender sender;
    private RemoteSessionInputBinding input;
    private RemoteSessionViewContext<BufferedImage> view;
    private RemoteSessionHistoryObservation observation;
    private FileTransferOperation upload;
    /** The workspace's file-transfer page when this session was opened from it, else null. */
    private FileTransferWorkspacePanel workspaceFiles;
    /**
     * Power actions the Android host advertised in its ready message. Because it starts empty,
     * androidPowerTools shows no button before that.
     */
    private List<String> androidPower = List.of();
    /**
     * Reported when every lane has failed. A P2P failure replaces an earlier one, but a LAN
     * failure never replaces a P2P one.
     */
    private Throwable laneFailure;
    /**
     * Accumulates failures from end's cleanup and from the cleanup retry, merged by
     * RemoteSessionWindowEvents.retain, for the registry to collect.
     */
    private Throwable cleanupFailure;
    /**
     * Lanes whose failure has not yet reached the EDT. start sets it to the producer count, and
     * only laneFailed decrements it.
     */
    private int pendingLanes;
    /**
     * end saves a diagnostics report only for a started window, so a window retired before start
     * writes none.
     */
    private boolean started;
    /**
     * Set by the host's first ready message. It gates control, the upload and file-page state, and
     * whether a close reads as ended or refused.
     */
    private boolean ready;
    private boolean fullScreen;

    /** EDT only; shows nothing until start. */
    RemoteSessionWindow(RemoteSessionWindowLaunch launch, Lanes lanes) {
        // Builds Swing components, so it must run on the EDT like every other change to this
        // window's state.
        requireEdt();
        this.launch = Objects.requireNonNull(launch);
        this.lanes = Objects.requireNonNull(lanes);
        intent = launch.intent();
        locale = launch.locale();
        // Starts at the intent's initial display. The decoder asks it whether each frame's display
        // tag is acceptable.
        display = new RemoteDisplayControl.Client(intent.initialDisplay());
        // Runs the decode step for each encoded payload. An untagged payload, or one whose tag
        // display does not accept, yields null instead of an image; otherwise the tagged JPEG is
        // decoded and offered to frames.
        decoder = new LatestFrameDecoder<>(encoded -> {
            RemoteDisplayControl.Frame tagged = RemoteDisplayControl.frame(encoded);
            return tagged != null && display.accepts(tagged) ? WindowsRemoteFrameDecoder.decode(tagged.jpeg()) : null;
        }, frames::offer, SwingUtilities::invokeLater);
        // The pane's requests go through send, so they pass the input binding and are admitted
        // only while controlReady holds.
        metrics = new DevicePerformancePane(locale, intent.target(), this::controlReady, this::send);
        // Shows or hides the side column holding the metrics pane. It stays disabled until ready.
        performance = toggle("sessionPerformance", DeviceMetricsText.text(locale, DeviceMetricsText.Key.TITLE), null,
                on -> side.setVisible(on));
        audio = toggle("sessionAudio", text(RemoteSessionWindowText.Key.AUDIO), null, this::audio);
        // Ends with USER_STOP and a null code, which end records as a cancellation rather than a
        // failure code.
        disconnect = button("sessionDisconnect", text(RemoteSessionWindowText.Key.DISCONNECT), "cancel",
                () -> end(RemoteSessionConnectionContext.CloseMode.USER_STOP, text(RemoteSessionWindowText.Key.ENDED), null));
        // Back, Home and Recents go out as global actions. The dock that holds them is shown only
        // after a ready message names the Android platform.
        JPanel navigation = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 4));
        navigation.add(button("sessionAndroidBack", text(RemoteSessionWindowText.Key.BACK), null, () -> global("back")));
        navigation.add(button("sessionAndroidHome", text(RemoteSessionWindowText.Key.HOME), null, () -> global("home")));
        navigation.add(button("sessionAndroidRecents", text(RemoteSessionWindowText.Key.RECENTS), null, () -> global("recents")));
        JPanel dockHost = new JPanel(new BorderLayout());
        dock = new AndroidNavigationDock(navigation, dockHost);
        dock.setVisible(false);
        JPanel session = new JPanel(new BorderLayout());
        session.setName("sessionPage");
        session.add(screen, BorderLayout.CENTER);
        session.add(dockHost, BorderLayout.SOUTH);
        side.add(metrics, BorderLayout.CENTER);
        side.setVisible(false);
        session.add(side, BorderLayout.EAST);
        // This window's own transfer page. Connect returns to the session page. Upload runs with
        // this page as the one that shows progress. Cancel stops the current upload, if there is
        // one.
        files = new FileTransferWorkspacePanel(new FileTransferWorkspacePanel.Callbacks() {
            @Override public void connectRequested() { pages.show(RemoteSessionWindowPanel.Page.SESSION); }
            @Override public void uploadRequested(Path source) { upload(source, files); }
            @Override public void cancelRequested() { if (upload != null) upload.cancel(); }
        }, Path.of(System.getProperty("user.home")));
        // The launcher is hidden because this page always works over the window's own session.
        files.setConnectionLauncherVisible(false);
        files.setLanguage(locale.getLanguage());
        pages = new RemoteSessionWindowPanel(session, files);
        buildTools();
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(UiTheme.BACKGROUND);
        JPanel top = new JPanel(new BorderLayout(0, 6));
        top.setOpaque(false);
        top.setBorder(BorderFactory.createEmptyBorder(8, 12, 0, 12));
        heading.setName("sessionHeading");
        // With HTML rendering disabled, a display name that contains markup is shown literally.
        heading.putClientProperty("html.disable", Boolean.TRUE);
        heading.setText(launch.displayName());
        top.add(heading, BorderLayout.NORTH);
        top.add(tools, BorderLayout.CENTER);
        status.setName("sessionStatus");
        status.putClientProperty("html.disable", Boolean.TRUE);
        status.setBorder(BorderFactory.createEmptyBorder(4, 12, 6, 12));
        root.add(top, BorderLayout.NORTH);
        root.add(pages, BorderLayout.CENTER);
        root.add(status, BorderLayout.SOUTH);
        // Escape only leaves full screen; entering it goes through the toolbar's full-screen
        // button.
        root.registerKeyboardAction(event -> { if (fullScreen) fullScreen(); }, KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The initial layout is the normal mode, with fullScreen false.
        RemoteSessionFocusLayout.apply(RemoteSessionFocusLayout.Surface.SESSION, false, true, tools, status, heading,
                pages);
        frame.setName("remoteSessionWindow");
        frame.setTitle(RemoteSessionWindowFocus.title(APPLICATION, launch.displayName()));
        frame.setIconImage(BrandMark.icon(32).getImage());
        frame.setContentPane(root);
        // Closing does nothing on its own. windowClosing calls retire, which ends the session,
        // disposes the frame and notifies the launch.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            // The frame buffer is activated only once the window is open. retire is the close path
            // for both the close button and the registry.
            @Override public void windowOpened(WindowEvent event) { frames.activate(); }
            @Override public void windowClosing(WindowEvent event) { retire(); }
        });
        UiFonts.apply(root);
        UiTheme.polish(root);
        // The window asks for 1100 by 760 and is fitted to the work area of its screen, excluding
        // taskbar insets and its own frame insets.
        GraphicsConfiguration screenConfiguration = frame.getGraphicsConfiguration();
        Rectangle work = WorkspaceResponsiveSizing.workArea(screenConfiguration.getBounds(),
                Toolkit.getDefaultToolkit().getScreenInsets(screenConfiguration));
        frame.setBounds(WorkspaceResponsiveSizing.bounds(new java.awt.Dimension(1100, 760), work, frame.getInsets()));
        runtime = new RemoteSessionRuntime<>(launch.portal(), intent, ATTEMPT, launch.networkGeneration());
        // If building the flow fails, the already created frame is disposed before the failure
        // reaches Inventory.open.
        try {
            flow = new OutboundConnectionFlow<>(launch.portal(), intent, launch::accountState,
                    new OutboundConnectionFlow.Budget());
        } catch (RuntimeException | Error failure) {
            frame.dispose();
            throw failure;
        }
    }

    /** EDT only: shows the window and starts every lane of the attempt. */
    void start() {
        requireEdt();
        // From here on, end saves a diagnostics report.
        started = true;
        // A saved-account decision is diagnosed as saved-account access. Any other mode is
        // diagnosed as guest-attended.
        diagnostics.begin(intent.decision().mode() == SavedDeviceConnectionPolicy.Mode.SAVED_ACCOUNT
                ? ConnectionDiagnostics.AccessMode.SAVED_ACCOUNT : ConnectionDiagnostics.AccessMode.GUEST_ATTENDED);
        show(text(RemoteSessionWindowText.Key.CONNECTING));
        frame.setVisible(true);
        // The watchdog starts only after the window is visible, so timeouts count from when the
        // user sees the attempt.
        watchdog.start();
        try {
            // The listener function creates each lane's Listener on first request, so a producer
            // and the later adopt see the same instance.
            var producers = lanes.lanes(launch, runtime, diagnostics,
                    lane -> listeners.computeIfAbsent(lane, ignored -> new Listener()));
            // With zero producers nothing ever calls laneFailed or adopt, so only the watchdog, a
            // network change or the user can end such an attempt.
            pendingLanes = producers.size();
            producers.forEach((lane, producer) -> {
                // Each lane gets a reserved branch, and its worker's future is bound to that
                // branch, so the flow can reach the running producer when it stops.
                OutboundConnectionFlow<RemoteSessionProducers.Route>.Branch branch = flow.reserve(lane);
                Future<?> task = workers.submit(() -> run(lane, branch, producer));
                tasks.add(task);
                flow.bind(branch, task);
            });
        } catch (RuntimeException failure) {
            // Building or submitting producers failed. The attempt ends at once with that
            // failure's code, and end's flow.stop and shutdownNow deal with any lane already
            // submitted.
            String code = ConnectionDiagnostics.errorCode(failure);
            end(RemoteSessionConnectionContext.CloseMode.FAILURE, failed(code), code);
        }
    }

    /** A lane's worker: runs its producer, and hands a selected route to the EDT. */
    private void run(OutboundConnectionFlow.Lane lane, OutboundConnectionFlow<RemoteSessionProducers.Route>.Branch branch,
            OutboundConnectionFlow.Producer<RemoteSessionProducers.Route> producer) {
        // Runs on a worker thread. Every outcome is passed to the EDT with invokeLater, so only
        // the EDT touches pendingLanes, connection and the UI.
        try {
            OutboundConnectionFlow<RemoteSessionProducers.Route>.Result result = flow.execute(branch, producer);
            // Only one result can be selected. A lane whose result is not selected discards it and
            // reports a cancellation as its failure.
            if (!flow.select(result)) {
                flow.discard(result);
                SwingUtilities.invokeLater(() -> laneFailed(lane, new CancellationException("Route not selected")));
                return;
            }
            // The selected result's route is read back through the flow's accessor.
            RemoteSessionProducers.Route route = flow.useSelected(selected -> selected);
            SwingUtilities.invokeLater(() -> adopt(lane, route));
        } catch (Exception | Error failure) {
            // Errors are caught as well, so every lane that does not win still reaches laneFailed.
            SwingUtilities.invokeLater(() -> laneFailed(lane, failure));
        }
    }

    /**
     * Example with two lanes: LAN fails first, so laneFailure is set and pendingLanes goes from 2
     * to 1. P2P then fails, replacing laneFailure and going from 1 to 0, and the attempt ends with
     * the P2P code.
     */
    private void laneFailed(OutboundConnectionFlow.Lane lane, Throwable failure) {
        // The P2P lane's failure says more than a LAN search that found nothing.
        if (laneFailure == null || lane == OutboundConnectionFlow.Lane.P2P) laneFailure = failure;
        // Returns while other lanes are outstanding, after end, or once a route has been adopted.
        // A losing lane's cancellation therefore never ends a live session.
        if (--pendingLanes > 0 || ended || connection != null) return;
        // Walks the whole cause chain. A portal refusal with status 401 at any depth marks the
        // launch's original account rejected, at most once.
        for (Throwable cause = laneFailure; cause != null; cause = cause.getCause()) {
            if (cause instanceof PortalClient.PortalException refused && refused.status == 401) {
                launch.rejectOriginalAccount();
                break;
            }
        }
        String code = ConnectionDiagnostics.errorCode(laneFailure);
        end(RemoteSessionConnectionContext.CloseMode.FAILURE, failed(code), code);
    }

    /**
     * The selected route becomes the runtime's original connection; its listener owns the view
     * context and the input binding, and its authorization is the first message sent.
     */
    private void adopt(OutboundConnectionFlow.Lane lane, RemoteSessionProducers.Route route) {
        if (ended) return;
        // The other lane has lost; its producer is interrupted and its result discarded.
        tasks.forEach(task -> task.cancel(true));
        Listener owner = listeners.get(lane);
        // The close function closes the route whatever the close mode, and this::current lets the
        // context check that the attempt is still current.
        RemoteSessionConnectionContext<RemoteSessionProducers.Route> context = new RemoteSessionConnectionContext<>(
                route, owner, ATTEMPT, launch.networkGeneration(), this::current, (value, mode) -> value.close());
        // connection is set before the capture so owns() can recognise the owner. If the runtime
        // refuses the capture, no sender, binding or view is built, and frames and input stay
        // inert.
        connection = context;
        if (!runtime.captureConnection(context)) return;
        // Routes that carry a P2P transport get the P2P form of the ordered sender. Routes without
        // one get the plain sender over the same sendText.
        sender = route.transport() != null ? OrderedTextSender.forP2p(route::sendText) : new OrderedTextSender(route::sendText);
        // User payloads are checked against controlReady, the display client and the control
        // permissions. View-only and unavailable notices go to the status line. A send failure
        // ends the attempt on the EDT with that failure's code.
        input = new RemoteSessionInputBinding(owner, ATTEMPT, sender, this::controlReady, display::input,
                control::permits, (listener, attempt, notice) -> show(text(notice == RemoteSessionInputBinding.Notice.VIEW_ONLY
                        ? RemoteSessionWindowText.Key.VIEW_ONLY : RemoteSessionWindowText.Key.UNAVAILABLE)),
                (listener, attempt, failure) -> SwingUtilities.invokeLater(() -> {
                    String code = ConnectionDiagnostics.errorCode(failure);
                    end(RemoteSessionConnectionContext.CloseMode.FAILURE, failed(code), code);
                }), control::captureAdmission);
        // Binds the owner, the input binding and the Screen. Frames reach the canvas only through
        // this context, and only while current holds.
        view = new RemoteSessionViewContext<>(owner, ATTEMPT, this, input, screen, this::current);
        PortalClient.DeviceInfo device = intent.decision().device();
        // The history row uses the device alias, or an empty alias when the decision carries no
        // device.
        observation = new RemoteSessionHistoryObservation(launch.history(), launch.historyScope(), intent.target(),
                device == null ? "" : device.alias(), SessionHistoryModel.Type.REMOTE_SUPPORT, this::current);
        observation.begin();
        diagnostics.record(ConnectionDiagnostics.Stage.AUTHORIZING);
        // The authorization is the first message queued on the ordered sender, ahead of any user
        // input or frame acknowledgement.
        if (route.authorization() != null) sender.send(route.authorization());
        show(text(RemoteSessionWindowText.Key.AUTHORIZING));
        // A close that arrived before the capture was dropped by closed() because owns() failed.
        // It is replayed here from the listener's flag.
        if (owner.closed) closed(owner);
    }

    /** The host admitted this controller: the tools for its platform and displays. */
    private void ready(Map<?, ?> message) {
        // Runs only for the first ready message; text() skips later ones.
        ready = true;
        display.ready(message);
        // If the display client has a request for the initial display, it is sent and timed like a
        // user choice.
        String request = display.initialRequest();
        if (request != null) select(request);
        diagnostics.record(ConnectionDiagnostics.Stage.WAITING_FOR_SCREEN);
        show(text(RemoteSessionWindowText.Key.CONNECTED));
        // The selector appears only when switching is supported and the host has more than one
        // display. For example, a count of 3 adds items 1, 2 and 3, and display 0 leaves no item
        // selected.
        if (display.supported() && display.count() > 1) {
            for (int number = 1; number <= display.count(); number++) displays.addItem(number);
            displays.setSelectedItem(display.display() == 0 ? null : display.display());
            // Reselecting the current display does nothing. If choose returns null, nothing is
            // sent, and displayState reports any error.
            displays.addActionListener(event -> {
                if (displays.getSelectedItem() instanceof Integer number && number != display.display()) {
                    String chosen = display.choose(number);
                    if (chosen != null) select(chosen);
                    displayState();
                }
            });
            displays.setVisible(true);
        }
        boolean android = "android".equals(message.get("platform"));
        // Windows hosts get restart, shutdown and cancel buttons that send power messages. Android
        // hosts get at most one button, chosen from the advertised actions by screen state.
        if ("windows".equals(message.get("platform"))) {
            for (String action : List.of("restart", "shutdown", "cancel")) {
                power.add(button("sessionPower-" + action, text(switch (action) {
                    case "restart" -> RemoteSessionWindowText.Key.RESTART;
                    case "shutdown" -> RemoteSessionWindowText.Key.SHUTDOWN;
                    default -> RemoteSessionWindowText.Key.CANCEL_POWER;
                }), action, () -> send(PortalClient.Json.write(Map.of("type", "power", "action", action)))));
            }
        } else if (android) {
            androidPower = AndroidPowerActions.advertised(message.get("platform"), message.get("supportedActions"));
            androidPowerTools();
        }
        dock.setVisible(android);
        // Performance and audio become usable only once the host is ready.
        performance.setEnabled(true);
        audio.setEnabled(true);
        // Pushes the new ready state to the transfer pages, which can now allow uploads.
        remoteState();
        UiFonts.apply(tools);
        tools.revalidate();
    }

    /**
     * Drops messages that arrive after end, from a listener that no longer owns the connection, or
     * while that connection is unavailable.
     */
    private void text(Listener owner, String text) {
        if (ended || !owns(owner) || !connection.available()) return;
        Map<?, ?> message;
        try {
            // Malformed JSON, or JSON that is not an object, is silently ignored.
            message = PortalClient.Json.parse(text) instanceof Map<?, ?> map ? map : null;
        } catch (RuntimeException malformed) {
            return;
        }
        // A running upload gets the first look at each message. A message it accepts as its result
        // is not dispatched further.
        if (message == null || upload != null && upload.acceptResult(text)) return;
        switch (String.valueOf(message.get("type"))) {
            // Duplicate ready messages are ignored.
            case "ready" -> { if (!ready) ready(message); }
            case "control_status" -> {
                control.accept(message);
                show(text(control.available() ? RemoteSessionWindowText.Key.CONNECTED : RemoteSessionWindowText.Key.VIEW_ONLY));
            }
            case "display_result" -> {
                display.result(message);
                displayState();
            }
            // The host's result is formatted into the power-result template on the status line.
            case "power_result" -> status.setText(String.format(locale, text(RemoteSessionWindowText.Key.POWER_RESULT),
                    String.valueOf(message.get("result"))));
            case "screen_state" -> {
                // The power tools are rebuilt only when accept returns true for the reported
                // screen state.
                if (screenPower.accept(message)) androidPowerTools();
            }
            case "device_metrics" -> {
                try {
                    // The report is parsed from the raw text for the intent's target.
                    metrics.accept(DeviceMetricsSnapshot.parse(text, intent.target()));
                } catch (IllegalArgumentException invalid) {
                    // a report that does not parse is dropped
                }
            }
            default -> { }
        }
    }

    /** Renders a decoded frame through the view context and acknowledges it. */
    private void present(BufferedImage image) {
        // Frames arriving before a view exists, or ones the view refuses, are neither counted nor
        // acknowledged.
        if (view == null || !view.present(image)) return;
        // Only the first drawn frame records the screen-received stage.
        if (!diagnostics.hasFrame()) diagnostics.record(ConnectionDiagnostics.Stage.SCREEN_RECEIVED);
        sender.send(FRAME_ACK);
    }

    private void closed(Listener owner) {
        if (ended || !owns(owner)) return;
        // A close after ready reads as the session ending. A close before ready reads as the host
        // refusing, and each gets its own code.
        String code = ready ? "SESSION_ENDED" : "SESSION_REFUSED";
        end(RemoteSessionConnectionContext.CloseMode.FAILURE,
                text(ready ? RemoteSessionWindowText.Key.ENDED : RemoteSessionWindowText.Key.REFUSED), code);
    }

    private void timeout() {
        // A null code means no stage has timed out, so the attempt keeps waiting.
        String code = diagnostics.timeoutCode();
        if (code != null) end(RemoteSessionConnectionContext.CloseMode.FAILURE, failed(code), code);
    }

    /**
     * Ends the attempt once: fences the runtime (which closes the signaling session) and closes the
     * route, stops the flow, then releases the view, input, media and the upload, finishes the
     * history row and saves the diagnostics report. A cleanup failure is kept for the registry.
     */
    private void end(RemoteSessionConnectionContext.CloseMode mode, String message, String code) {
        // Presentation diagnostics are read before ended is set and before the view closes, so the
        // report can describe the last painted frame.
        requireEdt();
        if (ended) return;
        String presentation = view == null ? null : view.presentationDiagnostics();
        // ended is set first, so any call to end made while cleaning up returns at once.
        ended = true;
        ConnectionAttemptGuard.invalidate(attempts, ATTEMPT);
        watchdog.stop();
        try {
            // Cleanup order: fence the runtime and request the connection close, stop the flow,
            // close the gatherer, then close the view, the sender, the media and the metrics, and
            // finally interrupt the workers.
            DirectConnectionCleanup.run(() -> {
                runtime.fence(mode);
                runtime.requestConnectionClose();
            }, flow::stop, runtime::closeGatherer, () -> DirectConnectionCleanup.run(
                    () -> { if (view != null) view.close(); },
                    () -> { if (sender != null) sender.close(); },
                    () -> {
                        decoder.close();
                        frames.close();
                        audio(false);
                        metrics.close();
                    },
                    workers::shutdownNow));
        } catch (RuntimeException | Error failure) {
            // A cleanup failure is kept rather than thrown, so the history, diagnostics and UI
            // steps below still run.
            cleanupFailure = RemoteSessionWindowEvents.retain(cleanupFailure, failure);
        }
        if (upload != null) upload.sessionEnded();
        if (observation != null) observation.finish();
        // A null code comes from user stops and is recorded as cancelled. Any other code is
        // recorded as a failure.
        if (code == null) diagnostics.record(ConnectionDiagnostics.Stage.CANCELLED);
        else diagnostics.fail(code);
        // The presentation diagnostics read at the top are appended to the saved report.
        if (started) launch.diagnostics().save(diagnostics.report() + (presentation == null ? "" : presentation));
        screen.clear();
        screen.emptyMessage(message);
        status.setText(message);
        // Every toolbar control is disabled, including the page toggles and Disconnect. The power
        // buttons are removed.
        for (Component tool : tools.getComponents()) tool.setEnabled(false);
        power.removeAll();
        dock.setVisible(false);
        // With ended set, the transfer pages now show the session as not ready and uploads as not
        // allowed.
        remoteState();
    }

    /**
     * The registry's retire and the window's close button: ends the session, disposes the window
     * and reports it closed to the launch (once, so the registry frees its identity).
     */
    private void retire() {
        // collect returns failures from ending and disposing instead of throwing them.
        // notifyWindowClosed is therefore always reached, and the failure is rethrown afterwards
        // with its own type.
        Throwable failure = RemoteSessionWindowEvents.collect(
                () -> end(RemoteSessionConnectionContext.CloseMode.USER_STOP, text(RemoteSessionWindowText.Key.ENDED), null),
                () -> {
                    frame.dispose();
                    files.close();
                });
        launch.notifyWindowClosed();
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException exception) throw exception;
    }

    /** Before a route is captured its candidates belong to the old network, so the attempt fails. */
    private void networkChanged() {
        // Once a route has been adopted, a network change leaves the session running.
        if (connection == null) {
            end(RemoteSessionConnectionContext.CloseMode.FAILURE, failed("NETWORK_CHANGED"), "NETWORK_CHANGED");
        }
    }

    private boolean focus() {
        // Restores the window only while the launch is current. The actions show it, restore it if
        // minimised, raise it and give the canvas focus.
        return RemoteSessionWindowFocus.restore(frame, null, launch::current, new RemoteSessionWindowFocus.Actions<>() {
            @Override public void show(JFrame window) { window.setVisible(true); }
            @Override public void normalize(JFrame window) {
                // Only a minimised window has its state changed.
                if ((window.getExtendedState() & Frame.ICONIFIED) != 0) window.setExtendedState(Frame.NORMAL);
            }
            @Override public void front(JFrame window) { window.toFront(); }
            // The canvas gets focus, so keys typed after focusing go to the remote device.
            @Override public void requestFocus(JFrame window) { screen.requestFocusInWindow(); }
        });
    }

    /** A route close that is not confirmed is retried once; what still fails is reported once. */
    private Throwable cleanupFailure() {
        // The registry collects failures through this method. It returns the accumulated failure,
        // or null.
        OutboundConnectionFlow.Status state = flow.status();
        // A retry is attempted only when the flow is retired, no producer still runs, some
        // result's close is unconfirmed and a retry is still available.
        if (state.retired() && state.runningProducers() == 0 && state.unconfirmedResults() > 0 && state.retryAvailable()) {
            state = flow.retryCleanup();
            if (state.unconfirmedResults() > 0) {
                cleanupFailure = RemoteSessionWindowEvents.retain(cleanupFailure,
                        new IllegalStateException("Session route close is unconfirmed"));
            }
        }
        return cleanupFailure;
    }

    private boolean current() {
        OutboundSessionOwner.AccountState account = launch.accountState();
        // Current only while an account is signed in, the attempt counter still equals ATTEMPT,
        // the launch is current, and the runtime agrees for this token, account generation,
        // attempt and network generation while not ended.
        return account != null && attempts.get() == ATTEMPT && launch.current()
                && runtime.current(account.token(), account.generation(), ATTEMPT, launch.networkGeneration(), !ended, false);
    }

    private boolean controlReady() {
        // Used by the input binding and the metrics pane to hold back user input until the host
        // has admitted this controller.
        return ready && !ended && connection != null && connection.available();
    }

    private boolean owns(Listener owner) {
        // The volatile field is read once, so the null check and the ownership test see the same
        // context on transport threads.
        RemoteSessionConnectionContext<RemoteSessionProducers.Route> captured = connection;
        return captured != null && captured.ownedBy(owner, ATTEMPT, launch.networkGeneration());
    }

    /** User input and requests: through the input binding, which filters and admits them. */
    private void send(String payload) {
        // Before adopt there is no binding, so toolbar, dock and pane requests are dropped.
        if (input != null) input.send(payload);
    }

    private void select(String request) {
        // The request goes straight to the ordered sender, not through the input binding.
        sender.send(request);
        // The id is read right after sending, so the timer's timeout applies to this request.
        String id = display.requestId();
        // Each request gets its own one-shot ten-second timer. display.timeout receives that
        // request's id, then any resulting error is shown.
        Timer timer = new Timer(10_000, event -> {
            display.timeout(id);
            displayState();
        });
        timer.setRepeats(false);
        timer.start();
    }

    private void displayState() {
        // After end, display errors are no longer shown, so they do not overwrite the end message.
        if (!ended && display.error() != null) show(text(RemoteSessionWindowText.Key.DISPLAY_UNAVAILABLE));
    }

    private void global(String action) {
        // Only back, home and recents reach here, so plain concatenation yields valid JSON.
        send("{\"type\":\"global\",\"action\":\"" + action + "\"}");
    }

    private void androidPowerTools() {
        power.removeAll();
        // screenPower picks an action from the advertised list for the current screen state. Null
        // leaves the power area empty.
        String action = screenPower.action(androidPower);
        if (action != null) {
            power.add(button("sessionPower-" + action, text(RemoteSessionWindowText.Key.POWER), action,
                    () -> send(AndroidPowerActions.wireMessage(action))));
        }
        // Revalidated and repainted because the buttons change after the toolbar has been laid
        // out.
        power.revalidate();
        power.repaint();
    }

    private void audio(boolean on) {
        // The old player is kept in a local, so it can be closed after the field has been swapped.
        RemoteAudioPlayer current = player;
        // Switching on, or switching on again, creates a new player unless the session has ended.
        // The player's availability report is ignored.
        player = on && !ended ? RemoteAudioPlayer.reporting(available -> { }) : null;
        // The old player is closed only after player points elsewhere.
        if (current != null) current.close();
    }

    /**
     * One upload at a time, on the P2P transport of a session that asked for files, shown on the
     * transfer page it was asked from (this window's or the workspace's).
     */
    private void upload(Path source, FileTransferWorkspacePanel page) {
        // Refused when uploads are not allowed. A finished upload, one whose snapshot is terminal,
        // is replaced, while one still running blocks a new one.
        if (!uploadAllowed() || upload != null && !upload.snapshot().terminal()) return;
        // uploadAllowed has already checked that connection and its transport are non-null.
        WindowsDirectP2pTransport transport = connection.connection().transport();
        // Progress goes to the page the upload was requested from.
        upload = new FileTransferOperation(transport, source, page::applyTransfer);
        // The page is bound to the transfer id before start, so it can follow the transfer's
        // updates.
        page.bindTransfer(transport, upload.snapshot().transferId());
        upload.start();
    }

    private boolean uploadAllowed() {
        // Uploads need a files intent, a ready and live session, and a route with a P2P transport.
        return intent.files() && ready && !ended && connection != null && connection.connection().transport() != null;
    }

    private void remoteState() {
        // The same state goes to this window's page and, when the window was opened from the
        // workspace, to its transfer page too.
        var state = new FileTransferWorkspacePanel.RemoteState(ready && !ended, launch.displayName(),
                intent.target(), "", uploadAllowed());
        files.setRemoteState(state);
        if (workspaceFiles != null) workspaceFiles.setRemoteState(state);
    }

    private void fullScreen() {
        // Flips the mode. The layout helper lays out for it, and the frame is maximised or
        // returned to normal.
        fullScreen = !fullScreen;
        RemoteSessionFocusLayout.apply(RemoteSessionFocusLayout.Surface.SESSION, fullScreen, true, tools, status,
                heading, pages);
        frame.setExtendedState(fullScreen ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
    }

    /** Shows a state on the status line, and on the screen while no frame is shown. */
    private void show(String message) {
        status.setText(message);
        // Once a view exists it owns the empty-state message; before that the canvas shows it
        // directly.
        if (view != null) view.emptyMessage(message);
        else screen.emptyMessage(message);
    }

    private void buildTools() {
        tools.setOpaque(false);
        tools.setName("sessionTools");
        // Grouping the two page toggles keeps exactly one of them selected.
        ButtonGroup group = new ButtonGroup();
        JToggleButton session = toggle("sessionPageSession", text(RemoteSessionWindowText.Key.SESSION), null,
                on -> { if (on) pages.show(RemoteSessionWindowPanel.Page.SESSION); });
        JToggleButton transfers = toggle("sessionPageFiles", text(RemoteSessionWindowText.Key.FILES), null,
                on -> { if (on) pages.show(RemoteSessionWindowPanel.Page.TRANSFERS); });
        group.add(session);
        group.add(transfers);
        // Selecting the session toggle fires its item listener, which shows the session page.
        session.setSelected(true);
        displays.setName("sessionDisplay");
        displays.setToolTipText(text(RemoteSessionWindowText.Key.DISPLAY));
        displays.getAccessibleContext().setAccessibleName(text(RemoteSessionWindowText.Key.DISPLAY));
        // The display selector stays hidden until a ready host reports more than one display.
        displays.setVisible(false);
        power.setOpaque(false);
        // Performance and audio stay disabled until ready.
        performance.setEnabled(false);
        audio.setEnabled(false);
        // Toolbar order: page toggles, display selector, full screen, power area, performance,
        // audio, Disconnect.
        for (JComponent tool : List.of(session, transfers, displays,
                button("sessionFullScreen", text(RemoteSessionWindowText.Key.FULL_SCREEN), "fullscreen", this::fullScreen),
                power, performance, audio, disconnect)) {
            tools.add(tool);
        }
    }

    private static JButton button(String name, String label, String icon, Runnable action) {
        JButton button = new JButton(label);
        style(button, name, label, icon);
        button.addActionListener(event -> action.run());
        return button;
    }

    private static JToggleButton toggle(String name, String label, String icon, Consumer<Boolean> action) {
        JToggleButton button = new JToggleButton(label);
        style(button, name, label, icon);
        // Item listeners fire on both selection and deselection and pass the new state. The page
        // toggles act only on selection.
        button.addItemListener(event -> action.accept(button.isSelected()));
        return button;
    }

    /** Icon buttons show only the icon and keep the label as tooltip and accessible name. */
    private static void style(AbstractButton button, String name, String label, String icon) {
        button.setName(name);
        // Labels are shown as plain text, never as HTML.
        button.putClientProperty("html.disable", Boolean.TRUE);
        button.getAccessibleContext().setAccessibleName(label);
        button.setToolTipText(label);
        if (icon != null) {
            button.setIcon(new SessionActionIcon(icon));
            button.setText(null);
        }
    }

    private String text(RemoteSessionWindowText.Key key) {
        return RemoteSessionWindowText.text(locale, key);
    }

    private String failed(String code) {
        // Fills the localised failure template with the diagnostics code.
        return String.format(locale, text(RemoteSessionWindowText.Key.FAILED), code);
    }

    private static void requireEdt() {
        // Guards the entry points that touch Swing state.
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Session window requires EDT");
    }

    /**
     * Keeps launch and target details out of any string conversion of the window.
     */
    @Override public String toString() { return "RemoteSessionWindow[redacted]"; }

    /**
     * The session canvas: the view context's target. It draws the latest frame with
     * RemoteScreenRenderPolicy (fit to the area) or the empty-state text, maps a click through the
     * drawn viewport to a tap, and turns keys, typed characters and pastes into
     * ControllerInputProtocol messages for the bound input.
     */
    private final class Screen extends JComponent implements RemoteSessionViewContext.Target<BufferedImage> {
        /**
         * The latest presented frame. Null makes paintComponent draw the empty-state message
         * instead.
         */
        private BufferedImage image;
        /**
         * The empty-state text, kept until the view context or end replaces it.
         */
        private String message = "";
        /**
         * Set through bindInput. Input sent before binding is dropped.
         */
        private RemoteSessionInputBinding bound;
        /**
         * Recomputed on every paint and null while nothing is drawn, so a click before the first
         * painted frame sends no tap.
         */
        private RemoteScreenRenderPolicy.Viewport viewport;
        /**
         * Geometry of the last painted frame, reported in the presentation diagnostics and cleared
         * by clear.
         */
        private RemoteScreenPresentationDiagnostics.Snapshot painted;

        Screen() {
            setName("remoteScreen");
            setOpaque(true);
            setBackground(UiTheme.INK);
            setForeground(Color.WHITE);
            setFocusable(true);
            // Tab goes to the remote computer, not to the next local control.
            setFocusTraversalKeysEnabled(false);
            // Installs keyboard::reset with RemoteScreenFocusReset, so held key state does not
            // carry over focus changes.
            RemoteScreenFocusReset.install(this, keyboard::reset);
            addMouseListener(new MouseAdapter() {
                // A press takes keyboard focus, so later keys go to the remote device.
                @Override public void mousePressed(MouseEvent event) { requestFocusInWindow(); }

                @Override public void mouseClicked(MouseEvent event) {
                    // The viewport maps the click into normalised image coordinates. When there is
                    // no viewport, or normalized returns null, no tap is sent.
                    double[] at = viewport == null ? null : viewport.normalized(event.getX(), event.getY());
                    if (at != null) input(PortalClient.Json.write(Map.of("type", "tap", "x", at[0], "y", at[1])));
                }
            });
            addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) {
                    // Ctrl+V sends the local clipboard's text as text messages instead of the key.
                    // It is consumed whether or not any text was available.
                    if (event.getKeyCode() == KeyEvent.VK_V && event.isControlDown()) {
                        try {
                            if (Toolkit.getDefaultToolkit().getSystemClipboard()
                                    .getData(DataFlavor.stringFlavor) instanceof String pasted) {
                                ControllerInputProtocol.textMessages(pasted).forEach(Screen.this::input);
                            }
                        } catch (Exception unavailable) {
                            // nothing to paste
                        }
                        event.consume();
                        return;
                    }
                    // Keys with a protocol mapping are sent and consumed. Others are left for
                    // keyTyped.
                    String key = ControllerInputProtocol.keyMessage(event.getKeyCode());
                    if (key != null) {
                        input(key);
                        event.consume();
                    }
                }

                @Override public void keyTyped(KeyEvent event) {
                    // Control chords produce no typed text, since paste and mapped keys are
                    // handled on key press.
                    if (event.isControlDown()) return;
                    // The keyboard state receives the character with a nanosecond timestamp and
                    // may return null, in which case nothing is sent.
                    String typed = keyboard.keyTyped(event.getKeyChar(), System.nanoTime());
                    if (typed != null) input(typed);
                }
            });
        }

        private void input(String payload) {
            // The binding is read once, so a concurrent rebind cannot leave this call sending
            // through a null.
            RemoteSessionInputBinding current = bound;
            if (current != null) current.send(payload);
        }

        @Override public void bindInput(RemoteSessionInputBinding binding) { bound = binding; }

        @Override public void present(BufferedImage frame, Object owner) {
            // The owner argument is not used here; the frame replaces the previous one.
            image = frame;
            repaint();
        }

        /**
         * The view context resets the same keyboard state that focus changes reset.
         */
        @Override public void resetInteraction() { keyboard.reset(); }

        @Override public void clear() {
            // Clearing the viewport stops taps until a new frame is painted.
            image = null;
            viewport = null;
            painted = null;
            repaint();
        }

        @Override public void emptyMessage(String text) {
            message = text;
            repaint();
        }

        @Override public String presentationDiagnostics(Object owner) {
            // No image means no current geometry. A missing graphics configuration yields a device
            // built from null.
            GraphicsConfiguration configuration = getGraphicsConfiguration();
            return RemoteScreenPresentationDiagnostics.report(painted, image == null ? null
                    : geometry(RemoteScreenRenderPolicy.Device.from(configuration == null ? null
                    : configuration.getDefaultTransform())));
        }

        private RemoteScreenPresentationDiagnostics.Current geometry(RemoteScreenRenderPolicy.Device device) {
            // Reports image size, component size, visible area and device scale, with 0 as the
            // last value, the same value paint passes to the render policy.
            Rectangle visible = getVisibleRect();
            return RemoteScreenPresentationDiagnostics.current(image.getWidth(), image.getHeight(), getWidth(),
                    getHeight(), visible.x, visible.y, visible.width, visible.height, device.scaleX(), device.scaleY(), 0d);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            // The background is filled first, so switching from a frame to the empty state leaves
            // no stale pixels.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            BufferedImage shown = image;
            if (shown == null) {
                // Without an image the viewport is dropped, so clicks map to nothing while only
                // text is shown.
                viewport = null;
                g.setColor(getForeground());
                RemoteScreenEmptyState.draw(g, message, getWidth(), getHeight());
                return;
            }
            // The device scale comes from the live graphics transform, so the viewport fits device
            // pixels on scaled displays.
            RemoteScreenRenderPolicy.Device device = RemoteScreenRenderPolicy.Device.from(g.getTransform());
            viewport = RemoteScreenRenderPolicy.viewport(shown.getWidth(), shown.getHeight(), getWidth(), getHeight(),
                    0d, device);
            RemoteScreenRenderPolicy.draw(g, shown, viewport);
            RemoteScreenPresentationDiagnostics.Current current = geometry(device);
            // The painted snapshot stays null when no current geometry was produced.
            painted = current == null ? null : RemoteScreenPresentationDiagnostics.painted(current, viewport.width(),
                    viewport.height());
        }
    }

    /**
     * The listener of one lane's route. Only the listener that owns the captured connection is
     * heard; a close seen before the capture is kept for it.
     */
    private final class Listener implements WindowsDirectP2pTransport.Listener {
        /**
         * Set on the transport thread that reports the close, and read on the EDT by adopt to
         * replay a close missed before capture.
         */
        private volatile boolean closed;

        @Override public void onStatus(DirectP2pSession.Status status) {
            // Statuses are recorded for every lane, owner or not, since all lanes feed the same
            // diagnostics.
            diagnostics.record(switch (status) {
                case SIGNALING_CONNECTED -> ConnectionDiagnostics.Stage.SIGNALING;
                case REMOTE_DEVICE_ONLINE -> ConnectionDiagnostics.Stage.REMOTE_ONLINE;
                case ATTEMPTING_DIRECT -> ConnectionDiagnostics.Stage.DIRECT;
                case DIRECT_P2P_CONNECTED -> ConnectionDiagnostics.Stage.DIRECT_CONNECTED;
                case NAT_TRAVERSAL_FAILED -> ConnectionDiagnostics.Stage.DIRECT_FAILED;
                case RELAY_REQUIRED -> ConnectionDiagnostics.Stage.RELAY_REQUIRED;
                case ATTEMPTING_RELAY -> ConnectionDiagnostics.Stage.RELAY;
                case RELAY_CONNECTED -> ConnectionDiagnostics.Stage.RELAY_CONNECTED;
            });
        }

        @Override public void onText(String text) {
            // The ownership check happens on the EDT inside text, so this only queues the message.
            SwingUtilities.invokeLater(() -> text(this, text));
        }

        @Override public void onVideo(byte[] jpeg) {
            // Checked on the transport thread, so only the owning route's video reaches the
            // decoder.
            if (owns(this)) decoder.offer(jpeg);
        }

        @Override public void onAudio(byte[] payload) {
            RemoteAudioPlayer current = player;
            // Audio is dropped while no player is on, or from a listener that does not own the
            // connection.
            if (current != null && owns(this)) current.offer(payload);
        }

        @Override public void onClosed(String reason) {
            // The flag is set before the EDT hop, so a close seen before capture can be replayed
            // by adopt.
            closed = true;
            SwingUtilities.invokeLater(() -> closed(this));
        }

        @Override public String toString() { return "RemoteSessionListener[redacted]"; }
    }

    /**
     * The "open session windows" list of the main window and the intake of every connect entry
     * point: it owns the registry, builds each launch and its window, and lists the registry's
     * views; choosing one brings that window to the front. EDT only.
     */
    static final class Inventory extends JPanel implements AutoCloseable {
        /**
         * Registry actions forward to the window's retire, network-change, focus and
         * cleanup-failure handling.
         */
        private final RemoteSessionWindowRegistry<RemoteSessionWindow> registry =
                new RemoteSessionWindowRegistry<>(new RemoteSessionWindowRegistry.Actions<>() {
                    @Override public void retire(RemoteSessionWindow child) { child.retire(); }
                    @Override public void networkChanged(RemoteSessionWindow child) { child.networkChanged(); }
                    @Override public void focus(RemoteSessionWindow child) { child.focus(); }
                    @Override public Throwable cleanupFailure(RemoteSessionWindow child) { return child.cleanupFailure(); }
                });
        /**
         * One random instance id per inventory, passed into every launch it builds.
         */
        private final String controllerInstance = "controller-" + UUID.randomUUID();
        private final ConnectionDiagnosticsStore diagnostics = new ConnectionDiagnosticsStore();
        private final Lanes lanes;
        private final DefaultListModel<RemoteSessionWindowRegistry.View> rows = new DefaultListModel<>();
        private final JList<RemoteSessionWindowRegistry.View> list = new JList<>(rows);
        private final JLabel count = new JLabel();
        private final JLabel notice = new JLabel();
        /**
         * English until setLanguage is called; the renderer and the count read it.
         */
        private Locale locale = Locale.ENGLISH;
        /** The last window opened for files from the workspace's file-transfer page. */
        private RemoteSessionWindow filesWindow;

        Inventory() {
            // Passes null, so production producers are used.
            this(null);
        }

        /** Null lanes are the production producers with STUN gathering. */
        Inventory(Lanes lanes) {
            super(new BorderLayout(0, 6));
            // The production lanes gather candidates with StunCandidateGatherer.gather.
            this.lanes = lanes != null ? lanes : new RemoteSessionProducers(StunCandidateGatherer::gather);
            setName("sessionWindows");
            setOpaque(false);
            count.setName("sessionWindowsCount");
            notice.setName("sessionWindowsNotice");
            notice.putClientProperty("html.disable", Boolean.TRUE);
            list.setName("sessionWindowsList");
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Each row shows the window name and its state word: closing takes precedence over
            // opening, and otherwise the row reads as an open window.
            list.setCellRenderer(new DefaultListCellRenderer() {
                { putClientProperty("html.disable", Boolean.TRUE); }

                @Override public Component getListCellRendererComponent(JList<?> owner, Object value, int index,
                        boolean selected, boolean focused) {
                    RemoteSessionWindowRegistry.View row = (RemoteSessionWindowRegistry.View) value;
                    String state = RemoteSessionWindowText.text(locale, row.closing() ? RemoteSessionWindowText.Key.CLOSING
                            : row.opening() ? RemoteSessionWindowText.Key.OPENING : RemoteSessionWindowText.Key.WINDOW);
                    return super.getListCellRendererComponent(owner, row.name() + " · " + state, index, selected, focused);
                }
            });
            list.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) {
                    int index = list.locationToIndex(event.getPoint());
                    // Clicks below the last row return the last index from locationToIndex, so the
                    // cell bounds check ignores them.
                    if (index >= 0 && list.getCellBounds(index, index).contains(event.getPoint())) {
                        registry.focus(rows.get(index).identity());
                        refresh();
                    }
                }
            });
            add(count, BorderLayout.NORTH);
            add(list, BorderLayout.CENTER);
            add(notice, BorderLayout.SOUTH);
            setLanguage(locale);
        }

        /**
         * Opens one session window for intent: builds its launch (account scope, history scope of
         * the history model, this inventory's diagnostics writer and controller instance),
         * prepares it, builds the window and attaches it. A launch that is no longer current opens
         * nothing; a window that cannot be built leaves the others as they are and says so. A files
         * session given the workspace's transfer page also shows its state and uploads there.
         */
        void open(OutboundConnectionIntent intent, PortalClient portal,
                Supplier<OutboundSessionOwner.AccountState> account, BooleanSupplier parentAlive,
                Consumer<RemoteSessionWindowLaunch.RejectedAccount> rejected, SessionHistoryModel history,
                FileTransferWorkspacePanel transfers) {
            requireEdt();
            notice.setText("");
            // The launch uses this inventory's closed callback and diagnostics store, the history
            // model's current scope, and the current locale.
            RemoteSessionWindowLaunch launch = new RemoteSessionWindowLaunch(intent, portal, account, parentAlive,
                    rejected, this::closed, history, history.snapshot().scope(), diagnostics, locale, false,
                    controllerInstance, 0L);
            RemoteSessionWindowRegistry.Ticket<RemoteSessionWindow> ticket;
            try {
                // When the launch is no longer current, prepare throws and nothing opens, with no
                // notice shown.
                ticket = registry.prepare(launch);
            } catch (IllegalStateException stale) {
                return;
            }
            RemoteSessionWindow window;
            try {
                // When the window cannot be built, the registry is told through openingFailed, and
                // the finally block still shows the failure notice and refreshes if that call
                // throws.
                window = new RemoteSessionWindow(launch, lanes);
            } catch (RuntimeException | Error failure) {
                try {
                    registry.openingFailed(ticket, failure);
                } finally {
                    notice.setText(RemoteSessionWindowText.text(locale, RemoteSessionWindowText.Key.OPEN_FAILED));
                    refresh();
                }
                return;
            }
            // A files session opened from the workspace also reports to the workspace page and
            // becomes the target of its Upload and Cancel.
            if (intent.files() && transfers != null) {
                window.workspaceFiles = transfers;
                filesWindow = window;
            }
            // The window is started only when the registry accepts it.
            if (registry.attach(ticket, window)) window.start();
            refresh();
        }

        /** The workspace transfer page's Upload, over the session last opened from it. */
        void upload(Path source, FileTransferWorkspacePanel page) {
            // Ignored when there is no files window, or when it has ended.
            if (filesWindow != null && !filesWindow.ended) filesWindow.upload(source, page);
        }

        /** The workspace transfer page's Cancel. */
        void cancelUpload() {
            // Cancels only the files window's current upload, if it has one.
            if (filesWindow != null && filesWindow.upload != null) filesWindow.upload.cancel();
        }

        /** A network change: attempts that have not connected yet fail, as each window decides. */
        void networkChanged() {
            requireEdt();
            try {
                // Each window decides for itself: those that have not adopted a route end with
                // NETWORK_CHANGED.
                registry.networkChanged();
            } finally {
                refresh();
            }
        }

        /** Retires the windows whose account is no longer the signed-in one. */
        void accountChanged() {
            requireEdt();
            try {
                // The list is refreshed even when the registry throws.
                registry.retireObsolete();
            } finally {
                refresh();
            }
        }

        void setLanguage(Locale value) {
            // A null locale is rejected. The tooltip, accessible name, rows and count are redone
            // in the new language.
            locale = Objects.requireNonNull(value);
            list.setToolTipText(RemoteSessionWindowText.text(locale, RemoteSessionWindowText.Key.FOCUS_HINT));
            list.getAccessibleContext().setAccessibleName(RemoteSessionWindowText.text(locale,
                    RemoteSessionWindowText.Key.OPEN));
            refresh();
        }

        List<RemoteSessionWindowRegistry.View> views() {
            return registry.views();
        }

        private void closed(Object identity) {
            // This is the launch's window-closed callback. The registry frees the identity, and
            // the list drops the row.
            registry.windowClosed(identity);
            refresh();
        }

        private void refresh() {
            List<RemoteSessionWindowRegistry.View> views = registry.views();
            rows.clear();
            views.forEach(rows::addElement);
            count.setText(RemoteSessionWindowText.count(locale, views.size()));
            // The panel is visible only while windows are listed or a notice is shown.
            setVisible(!views.isEmpty() || !notice.getText().isEmpty());
            revalidate();
            repaint();
        }

        /** Retires every window; later opens are refused. */
        @Override public void close() {
            requireEdt();
            // Closes the registry and refreshes the list to match.
            registry.close();
            refresh();
        }
    }
}
