/*
 * Runs the in-process Host, which serves controller sessions and holds the Host metadata for owned
 * operations. A caller reserves a slot with reserveDirectClient, hands the connected transport to
 * activate, and the reservation's serve loop then runs on a client worker. That loop first admits
 * the client (capability, replay, version and licence checks, an optional local Allow, then the
 * leases) and then handles each inbound message in order, while captureFrame reschedules itself on
 * the capture worker. Metadata reservations and legacy heartbeats share the service monitor with
 * the reservations: a held metadata reservation blocks new heartbeats and clients, and a
 * reservation waits for running heartbeats. close marks the service closed, closes every client
 * and then stops both pools.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.LicenseLeaseGuard;
import com.dratara.p2p.SessionSecurityLease;
import com.dratara.p2p.SessionSecurityLeaseGuard;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * The in-process Host: it owns the device id and credential, admits at most four direct clients
 * and serves each admitted client's screen, input, files, metrics, power and display selection.
 * Its own monitor guards the reservations, the metadata reservation and the heartbeats in flight;
 * callbacks into other objects run outside it. Client work runs on custody CLIENT_POOL workers and
 * screen capture on the single custody CAPTURE_POOL worker.
 */
final class WindowsHostService implements AutoCloseable {
    /**
     * The proof a controller signs covers this method and path and the whole capability, as
     * WindowsHostCapabilityVerifier.proofCanonical lays them out.
     */
    static final String PROOF_METHOD = "POST";
    static final String PROOF_PATH = "/p2p/session";
    static final int MAX_CLIENTS = 4;
    /** Time a reserved client has to present its capability, and then a person has to answer. */
    static final long ADMISSION_MILLIS = 30_000;
    static final long APPROVAL_MILLIS = 30_000;
    private static final Set<String> AUTHORIZE_KEYS = Set.of("type", "capability", "controllerPublicKey", "proof");
    private static final Set<String> KEYS = Set.of("backspace", "delete", "enter", "tab", "left", "right", "home", "end");
    /** A frame without frame_ack for this long counts as lost, so capture resumes. */
    private static final long FRAME_ACK_MILLIS = 1_000;

    private final String deviceId;
    private final String credential;
    private final WindowsHostCapabilityVerifier verifier;
    private final WindowsHostAuthorizationState authorization;
    private final Path inbox;
    private final Component approvalParent;
    private final WindowsHostReplayCache replay = new WindowsHostReplayCache();
    private final RemotePowerController power = new RemotePowerController();
    private final WindowsHostWorkerCustody59 custody = new WindowsHostWorkerCustody59();
    private final ThreadPoolExecutor clients;
    private final ScheduledExecutorService captures;
    private final Set<DirectClientReservation> reservations = new HashSet<>();
    private final Set<OriginalHeartbeat59> heartbeats = new HashSet<>();
    private final List<Runnable> credentialObservers = new ArrayList<>();
    private volatile Supplier<LicenseLeaseGuard.Remote> licenseRemote;
    private volatile Supplier<SessionSecurityLeaseGuard.Remote> securityRemote;
    private OwnedMetadataReservation59 metadata;
    private Robot robot;
    private boolean robotTried;
    private volatile boolean closed;

    /**
     * The credential is the Host's portal credential, or null while the Host is not assigned. The
     * main class passes WindowsHostCapabilityVerifier.production(). A null approval parent centres
     * the attended-session prompt on the default screen.
     */
    WindowsHostService(String deviceId, String credential, WindowsHostCapabilityVerifier verifier,
                       WindowsHostAuthorizationState authorization, Path inbox, Component approvalParent)
            throws IOException {
        // The whole id must be exactly nine ASCII digits, so "12345678" or "123456789 " is refused
        // before any worker exists.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) throw new IllegalArgumentException("Host device ID required");
        this.deviceId = deviceId;
        // A blank credential is stored as null, so isCloudAssigned reports false for both null and
        // whitespace-only input.
        this.credential = credential == null || credential.isBlank() ? null : credential;
        this.verifier = Objects.requireNonNull(verifier);
        this.authorization = Objects.requireNonNull(authorization);
        this.inbox = inbox.toAbsolutePath().normalize();
        this.approvalParent = approvalParent;
        // Both pools are built between beginStart59 and observeStartReturned59, so custody sees
        // the whole start bracketed by these two calls.
        custody.beginStart59();
        // Eight fixed threads with a queue of sixteen. Each admitted client's serve loop holds one
        // worker for its whole session, and the spare workers run metrics work that is also
        // submitted through runClient. Once eight run and sixteen wait, or after shutdownNow,
        // execute throws RejectedExecutionException, which activate turns into a client close.
        clients = new ThreadPoolExecutor(2 * MAX_CLIENTS, 2 * MAX_CLIENTS, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(4 * MAX_CLIENTS),
                body -> custody.newThread59(body, "front-support-host-client", WindowsHostWorkerCustody59.Role.CLIENT_POOL)) {
            // Each finished client task, and whatever it threw (null when it returned normally),
            // is reported to custody here.
            @Override protected void afterExecute(Runnable body, Throwable failure) {
                custody.observeClientHook59(body, failure);
            }
        };
        // The capture executor comes from custody rather than from the JDK directly, and every
        // capture thread is made through the same newThread59 factory as the client threads,
        // tagged with the CAPTURE_POOL role.
        captures = custody.newOriginalCaptureExecutor63(body -> custody.newThread59(
                body, "front-support-host-capture", WindowsHostWorkerCustody59.Role.CAPTURE_POOL));
        custody.observeStartReturned59();
    }

    String deviceId() { return deviceId; }

    /** True once the Host holds a portal credential. */
    boolean isCloudAssigned() { return credential != null; }

    long recordedOriginalAuthorizationFloor61() { return authorization.greatestRecordedMetadata61(); }

    /** A new remote session is admitted only while no metadata reservation is held. */
    synchronized boolean admitOriginalRemoteSource59() { return !closed && metadata == null; }

    /**
     * Read only at admission, through remote(); a client whose capability carries a licence lease
     * is refused while this is unset or its supplier returns null.
     */
    void configureLicenseRemote(Supplier<LicenseLeaseGuard.Remote> remote) { licenseRemote = remote; }

    /**
     * Same rule as the licence remote, for the session security lease.
     */
    void configureSecurityRemote(Supplier<SessionSecurityLeaseGuard.Remote> remote) { securityRemote = remote; }

    /** Observers run, outside the monitor, each time a metadata reservation is released. */
    synchronized void installHostCredentialObserver(Runnable observer) { credentialObservers.add(Objects.requireNonNull(observer)); }

    /**
     * Removal uses equals, so an observer that was never installed is simply ignored.
     */
    synchronized void retireHostCredentialObserver(Runnable observer) { credentialObservers.remove(observer); }

    /**
     * Reserves the Host metadata for one owned operation. It waits up to 5 s for heartbeats that
     * are publishing, and refuses while another reservation is held.
     */
    synchronized OwnedMetadataReservation59 reserveOriginalOwnedMetadata59() throws IOException {
        // The deadline is compared by subtraction, not by "<", so a wrap of System.nanoTime()
        // cannot cut the wait short or stretch it.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        try {
            // Waits only while heartbeats are running; notifyAll from a heartbeat's finish,
            // another reservation's release or close wakes it, and each wake re-tests every
            // condition, so spurious wakeups are harmless.
            while (!closed && metadata == null && !heartbeats.isEmpty() && deadline - System.nanoTime() > 0) {
                // timedWait releases this monitor while waiting, which is what lets a running
                // heartbeat call finish and remove itself.
                TimeUnit.NANOSECONDS.timedWait(this, deadline - System.nanoTime());
            }
        } catch (InterruptedException interrupt) {
            // The interrupt flag is restored before the IOException, so the caller's thread still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Original metadata reservation interrupted", interrupt);
        }
        // Re-checked after the wait: a heartbeat still publishing after 5 s, a reservation taken
        // by another thread, or a close all end here with IOException.
        if (closed || metadata != null || !heartbeats.isEmpty()) throw new IOException("Original Host metadata is held");
        // While this field is non-null, reserve, beginOriginalHeartbeat59 and
        // admitOriginalRemoteSource59 all refuse; only releaseAfterOriginalMetadata59 on this same
        // object clears it.
        metadata = new OwnedMetadataReservation59();
        return metadata;
    }

    /** A fresh capture source, current while this service stays open. */
    BrowserCaptureSource59 snapshotOriginalBrowserCapture59() throws IOException {
        // closed is volatile, so this unsynchronized read still sees a close made on another
        // thread.
        if (closed) throw new IOException("Original Host service is closed");
        return new BrowserCaptureSource59();
    }

    /** Starts one legacy heartbeat; refused while a metadata reservation is held. */
    synchronized OriginalHeartbeat59 beginOriginalHeartbeat59(PortalClient portal, WindowsP2pHostAgent agent, String token)
            throws IOException {
        // Every argument fault is reported with the same message as a held metadata reservation,
        // so the caller cannot tell them apart.
        if (closed || metadata != null || portal == null || agent == null || token == null || token.isBlank()) {
            throw new IOException("Original legacy Host heartbeat is held");
        }
        OriginalHeartbeat59 heartbeat = new OriginalHeartbeat59(portal, token);
        // The heartbeat stays in the set until finish runs, and while it is there
        // reserveOriginalOwnedMetadata59 waits or refuses.
        heartbeats.add(heartbeat);
        return heartbeat;
    }

    /**
     * The controller instance only names the offer's controller; admission rests on the capability
     * alone. A file-transfer client also needs FILE_TRANSFER in its capability.
     */
    DirectClientReservation reserveDirectClient(String resToken, boolean attended, String controllerInstanceId,
                                                boolean fileTransfer) throws DirectReservationBusyException, IOException {
        // No session id and an always-true currency check: such a session ends only by close, a
        // lease, or the service closing.
        return reserveDirectClient(resToken, attended, controllerInstanceId, fileTransfer, null, () -> true);
    }

    /** The capability must then name sessionId, and the session lasts only while current holds. */
    DirectClientReservation reserveDirectClient(String resToken, boolean attended, String controllerInstanceId,
                                                boolean fileTransfer, String sessionId, BooleanSupplier current)
            throws DirectReservationBusyException, IOException {
        // Long.MAX_VALUE as the offer expiry makes activation's Math.min pick ADMISSION_MILLIS;
        // the subtraction from a positive clock value cannot overflow.
        return reserve(new DirectClientReservation(resToken, attended, fileTransfer,
                sessionId, current, null, Long.MAX_VALUE));
    }

    /**
     * Browser-source form: the source must be this service's and current, and the capability must
     * also arrive before the offer expires.
     */
    DirectClientReservation reserveDirectClient(String resToken, boolean attended, String controllerInstanceId,
                                                boolean fileTransfer, String sessionId, BooleanSupplier current,
                                                WindowsOwnedBrowserHost59 browser, PortalClient portal,
                                                String instanceId, long offerExpiresAt)
            throws DirectReservationBusyException, IOException {
        // The instance id must be 8 to 96 characters of letters, digits, dot, underscore or
        // hyphen, so a 7-character id is refused here.
        if (sessionId == null || instanceId == null || !instanceId.matches("[A-Za-z0-9._-]{8,96}")) {
            throw new IOException("Original browser reservation is unavailable");
        }
        // The source check is delegated to browser; if it throws, nothing has been reserved yet.
        browser.requireOriginal59(this, portal);
        // An offer already at or past its expiry is refused here; one that expires later still
        // shortens the admission window in activate.
        if (offerExpiresAt <= System.currentTimeMillis()) throw new IOException("Original browser offer expired");
        return reserve(new DirectClientReservation(resToken, attended, fileTransfer,
                sessionId, current, browser, offerExpiresAt));
    }

    /** At most one client waits for admission and at most four are open. */
    private synchronized DirectClientReservation reserve(DirectClientReservation reservation)
            throws DirectReservationBusyException, IOException {
        // Slots are counted under the service monitor, so two concurrent callers cannot both take
        // the last slot.
        if (closed) throw new IOException("Host service is closed");
        // Busy when metadata is held, four reservations exist, or any reservation is not yet
        // authorized. For example, three admitted clients plus one still presenting its capability
        // refuses a fifth, and so does a single unadmitted one.
        if (metadata != null || reservations.size() >= MAX_CLIENTS
                || reservations.stream().anyMatch(other -> !other.authorized)) {
            throw new DirectReservationBusyException();
        }
        // The slot stays taken until the reservation's close removes it, whether or not it was
        // ever activated.
        reservations.add(reservation);
        return reservation;
    }

    /**
     * Each of the five manual entry points always throws the same IOException, whatever the
     * arguments.
     */
    ManualPasswordReceipt63 verifyOriginalManualPassword63(WindowsManualApproval63 approval, char[] password)
            throws IOException {
        throw manualUnavailable();
    }

    ManualApprovalReceipt63 requestOriginalManualApproval63(WindowsManualApproval63.AllowRequest request)
            throws IOException {
        throw manualUnavailable();
    }

    ManualGuardCaptureReceipt63 requestOriginalManualGuardCapture63(WindowsManualApproval63.GuardCaptureRequest63 request)
            throws IOException {
        throw manualUnavailable();
    }

    ManualApplication63 requestOriginalManualApplication63(WindowsManualApproval63.GuardApplicationRequest63 request)
            throws IOException {
        throw manualUnavailable();
    }

    void scheduleOriginalManualGuardExpiry63(WindowsManualApproval63.GuardAdmission63 guard, long budget)
            throws IOException {
        throw manualUnavailable();
    }

    /**
     * The manual approval path is switched off (WindowsP2pHostAgent.canRequestManualBrowserCheck63
     * and WindowsGuestCaptureSetup63.startOriginal63), and this service holds no manual password, so
     * it issues no manual receipt.
     */
    private static IOException manualUnavailable() {
        return new IOException("Original manual approval is unavailable on this Host");
    }

    /** Closes every client, then stops both worker pools; later reservations are refused. */
    @Override public void close() {
        // The reservation list is copied inside the monitor so it can be closed outside; each
        // reservation's close removes itself from reservations, which would otherwise break
        // iteration over the live set.
        List<DirectClientReservation> open;
        synchronized (this) {
            // A second close returns at once, so the client and pool steps below run at most once.
            if (closed) return;
            closed = true;
            open = new ArrayList<>(reservations);
            // Wakes any thread waiting in reserveOriginalOwnedMetadata59, which then sees closed
            // and throws.
            notifyAll();
        }
        // Custody is told to deny before any client closes, so tasks raised by those closes are
        // judged against a closing service.
        custody.deny59();
        open.forEach(DirectClientReservation::close);
        power.close();
        try {
            // The client pool stops before the capture pool, and each shutdownNow is bracketed by
            // custody calls whose flag names the pool: true for clients, false for capture.
            custody.beforeShutdown59(true);
            clients.shutdownNow();
            custody.observeShutdownReturned59(true);
            custody.beforeShutdown59(false);
            captures.shutdownNow();
            custody.observeShutdownReturned59(false);
        } catch (IOException held) {
            // A custody failure is kept by custody, not thrown, so close never throws a checked
            // exception.
            custody.retainFailure59(held);
        }
    }

    /** Runs body on a client worker; a RuntimeException from it ends only that body. */
    private void runClient(Runnable body) {
        // true marks a client task. If execute rejects, the RejectedExecutionException propagates
        // to the caller and observeSubmissionReturned59 is never called for that task.
        WindowsHostWorkerCustody59.Task task = custody.reserveTask59(guarded(body), true);
        clients.execute(task);
        task.observeSubmissionReturned59(null);
    }

    /** Schedules body once on the capture worker. */
    private void runCapture(Runnable body, long delayMillis) {
        // false marks a capture task; the scheduled future is handed back to custody once schedule
        // returns.
        WindowsHostWorkerCustody59.Task task = custody.reserveTask59(guarded(body), false);
        task.bindOriginalCaptureExecutor63(captures);
        task.observeSubmissionReturned59(captures.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
    }

    /** Custody withdraws all admission after any task failure, so one client's failure stays its own. */
    private static Runnable guarded(Runnable body) {
        // Only RuntimeException is swallowed; an Error still leaves the body and reaches the pool.
        return () -> {
            try {
                body.run();
            } catch (RuntimeException ignored) {
                // the client's own close path reports the end
            }
        };
    }

    /** Null when the session has no display to drive (headless or refused by the platform). */
    private synchronized Robot robot() {
        // One attempt per service: robotTried is set before construction, so a failed Robot stays
        // null and is not retried on every frame or input.
        if (!robotTried) {
            robotTried = true;
            try {
                // On a headless system no Robot is made, so both capture and input are off for
                // every client.
                if (!GraphicsEnvironment.isHeadless()) robot = new Robot();
            } catch (AWTException | SecurityException unavailable) {
                robot = null;
            }
        }
        return robot;
    }

    /** The attached displays in the platform's order, at most RemoteDisplayControl.MAX_DISPLAYS. */
    static List<RemoteDisplayControl.Monitor> monitors() {
        List<RemoteDisplayControl.Monitor> monitors = new ArrayList<>();
        // Headless returns an empty list, so no display can be selected there.
        if (GraphicsEnvironment.isHeadless()) return monitors;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            // Devices past RemoteDisplayControl.MAX_DISPLAYS are dropped silently, keeping the
            // first ones in the platform's order.
            if (monitors.size() == RemoteDisplayControl.MAX_DISPLAYS) break;
            monitors.add(new RemoteDisplayControl.Monitor(device.getIDstring(), device.getDefaultConfiguration().getBounds()));
        }
        return monitors;
    }

    /**
     * The fallback for capture and input whenever no display is selected.
     */
    private static Rectangle primaryBounds() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getBounds();
    }

    /** Rows en, zh, es, ko, vi; columns title, notice, countdown (%d seconds), reject, allow. */
    private static final String[][] APPROVAL_TEXT = {
            {"Remote support request",
                    "A technician is asking to view and control this computer. Allow only if you started or expect this support session.",
                    "This request is rejected automatically in %d s.", "Reject", "Allow"},
            {"远程支持请求", "一位技术人员请求查看并控制此电脑。仅当您发起或预期此次支持会话时才允许。",
                    "此请求将在 %d 秒后自动拒绝。", "拒绝", "允许"},
            {"Solicitud de soporte remoto",
                    "Un técnico solicita ver y controlar este equipo. Permítalo solo si inició o espera esta sesión de soporte.",
                    "Esta solicitud se rechazará automáticamente en %d s.", "Rechazar", "Permitir"},
            {"원격 지원 요청", "기술자가 이 컴퓨터를 보고 제어하도록 요청합니다. 이 지원 세션을 시작했거나 예상한 경우에만 허용하세요.",
                    "이 요청은 %d초 후 자동으로 거부됩니다.", "거부", "허용"},
            {"Yêu cầu hỗ trợ từ xa",
                    "Một kỹ thuật viên đang yêu cầu xem và điều khiển máy tính này. Chỉ cho phép nếu bạn đã bắt đầu hoặc đang chờ phiên hỗ trợ này.",
                    "Yêu cầu này sẽ tự động bị từ chối sau %d giây.", "Từ chối", "Cho phép"}};

    /**
     * Asks the local person to allow one attended session. Anything but Allow before the deadline,
     * while current holds, is a rejection; headless Hosts always reject.
     */
    private boolean approve(BooleanSupplier current, long deadlineNanos) throws InterruptedException {
        // A headless Host rejects at once, without waiting out the deadline.
        if (GraphicsEnvironment.isHeadless()) return false;
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // The prompt is built on the event thread while this client worker blocks on the answer.
        SwingUtilities.invokeLater(() -> showApproval(answer, current, deadlineNanos));
        try {
            // Math.max keeps the timeout positive, so a deadline already passed gives a
            // near-immediate TimeoutException and a rejection.
            return answer.get(Math.max(1, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (ExecutionException | TimeoutException rejected) {
            return false;
        } finally {
            // Completing with false is a no-op once answered. Otherwise it closes the dialog
            // through whenComplete, and if showApproval has not run yet, its isDone check skips
            // the dialog altogether; this also holds when an interrupt leaves get.
            answer.complete(false);
        }
    }

    private void showApproval(CompletableFuture<Boolean> answer, BooleanSupplier current, long deadlineNanos) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Approval prompt requires EDT");
        // The worker already gave up, so no window is opened.
        if (answer.isDone()) return;
        // Only the language part of the default locale counts; "fr" or an empty language falls
        // back to row 0, English.
        String[] text = APPROVAL_TEXT[switch (Locale.getDefault().getLanguage()) {
            case "zh" -> 1; case "es" -> 2; case "ko" -> 3; case "vi" -> 4; default -> 0; }];
        JTextArea countdown = new JTextArea();
        JButton reject = new JButton(text[3]);
        JButton allow = new JButton(text[4]);
        // The dialog is owned by the window holding approvalParent, or has no owner when that is
        // null.
        JDialog dialog = new JDialog(approvalParent == null ? null : SwingUtilities.getWindowAncestor(approvalParent), text[0]);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setContentPane(new WindowsApprovalLayout(new JTextArea(text[1]), countdown, reject, allow));
        // Runs once before showing and then every second. The countdown rounds up: 12.3 s left
        // prints 13, exactly 12 s prints 12.
        Runnable tick = () -> {
            long left = deadlineNanos - System.nanoTime();
            // A session that stops being current while the prompt is up is rejected, even if Allow
            // was never pressed.
            if (left <= 0 || !current.getAsBoolean()) answer.complete(false);
            else countdown.setText(String.format(text[2], TimeUnit.NANOSECONDS.toSeconds(left + 999_999_999L)));
        };
        // Swing's Timer fires on the event thread, so tick and the text update stay there.
        Timer timer = new Timer(1000, event -> tick.run());
        reject.addActionListener(event -> answer.complete(false));
        // Whichever completion comes first wins; later clicks or closes cannot change the answer.
        allow.addActionListener(event -> answer.complete(true));
        dialog.addWindowListener(new WindowAdapter() {
            // Closing the window by any means counts as Reject.
            @Override public void windowClosed(WindowEvent event) { answer.complete(false); }
        });
        // whenComplete may run on the worker that completed the future, so disposal is moved back
        // to the event thread.
        answer.whenComplete((value, failure) -> SwingUtilities.invokeLater(() -> {
            timer.stop();
            dialog.dispose();
        }));
        // The first tick fills the countdown before layout, and may already reject a stale
        // request.
        tick.run();
        WindowsApprovalLayout.fit(dialog, approvalParent);
        dialog.setVisible(true);
        // Focus starts on Reject, not Allow.
        reject.requestFocusInWindow();
        timer.start();
    }

    /** Thrown while no admission slot is free; the caller retries. */
    static final class DirectReservationBusyException extends Exception {
        /**
         * Checked, so every reserveDirectClient caller must handle the busy case.
         */
        DirectReservationBusyException() {
            super("No direct client slot is free");
        }
    }

    /**
     * One reserved direct client. The controller's first CONTROL message must be
     * {"type":"authorize","capability","controllerPublicKey","proof"}; the capability must verify,
     * carry this reservation's token as hostNonce, and pass the replay, authorization version and
     * licence checks. Attended clients also need a local Allow. Until then nothing is sent, and
     * sessionAuthorized holds only until the admission deadline, ADMISSION_MILLIS after activation
     * (at the latest the offer expiry), then APPROVAL_MILLIS for the local answer.
     */
    final class DirectClientReservation implements WindowsDirectP2pTransport.Listener, AutoCloseable {
        private final String token;
        private final boolean attended;
        private final boolean fileTransfer;
        private final String sessionId;
        private final BooleanSupplier caller;
        private final WindowsOwnedBrowserHost59 browser;
        /**
         * Holds text messages and file chunks in arrival order, plus the reservation itself as a
         * wake marker from close; at 256 items, enqueue waits up to 5 s and then closes.
         */
        private final LinkedBlockingQueue<Object> inbound = new LinkedBlockingQueue<>(256);
        private final AtomicBoolean closing = new AtomicBoolean();
        /**
         * Released once: on admission or on close, whichever comes first.
         */
        private final CountDownLatch accepted = new CountDownLatch(1);
        /**
         * Set when a frame is sent and cleared by frame_ack, so at most one frame waits for an ack
         * at a time, until FRAME_ACK_MILLIS passes.
         */
        private final AtomicBoolean frameInFlight = new AtomicBoolean();
        private final RemoteCaptureCadence cadence = new RemoteCaptureCadence();
        private final long offerExpiresAt;
        /**
         * A System.nanoTime deadline: first the admission window, then replaced by the approval
         * window for attended clients.
         */
        private volatile long pendingUntil;
        private volatile boolean authorized;
        private volatile WindowsDirectP2pTransport transport;
        private volatile Consumer<DirectP2pSession.Status> statusSink;
        private volatile RemotePictureQuality quality = RemotePictureQuality.DESKTOP_DEFAULT;
        private volatile long frameSentAt;
        private volatile boolean control;
        private volatile SessionSecurityLeaseGuard security;
        private volatile LicenseLeaseGuard license;
        private volatile RemoteDisplayControl.Host displays;
        /**
         * Written by admit and later read only by serve and release on the same client worker, so
         * these three need no volatile.
         */
        private P2pFileTransfer.Receiver files;
        private ReceivedFileRegistry registry;
        private WindowsDeviceMetricsResponder metrics;

        private DirectClientReservation(String token, boolean attended, boolean fileTransfer,
                                        String sessionId, BooleanSupplier caller, WindowsOwnedBrowserHost59 browser,
                                        long offerExpiresAt) {
            // The token is later compared byte for byte with the capability's hostNonce, so it
            // must be present.
            this.token = Objects.requireNonNull(token);
            this.attended = attended;
            this.fileTransfer = fileTransfer;
            this.sessionId = sessionId;
            this.caller = Objects.requireNonNull(caller);
            this.browser = browser;
            this.offerExpiresAt = offerExpiresAt;
        }

        /** Hands over the connected transport and starts admission on a client worker; once only. */
        void activate(WindowsDirectP2pTransport connected) {
            // Locking on the reservation makes the transport-null test and the assignment one
            // step, so a second activate always throws.
            synchronized (this) {
                if (transport != null) throw new IllegalStateException("Direct client already activated");
                // The deadline is written first, so a reader that sees the transport sees it too.
                pendingUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                        Math.min(ADMISSION_MILLIS, offerExpiresAt - System.currentTimeMillis()));
                transport = Objects.requireNonNull(connected);
            }
            // close may have run before the transport was set and so found nothing to close; the
            // connection is closed here instead.
            if (closing.get()) {
                connected.close();
                return;
            }
            try {
                // Admission and the message loop run on a client worker; a full or stopped pool
                // closes this client.
                runClient(this::serve);
            } catch (RejectedExecutionException saturated) {
                close();
            }
        }

        /** Returns once the client was admitted or closed, or after millis. */
        void awaitAcceptedControl(int millis) throws InterruptedException {
            // Returns without saying why; the caller checks isOpen or sessionAuthorized
            // afterwards.
            accepted.await(millis, TimeUnit.MILLISECONDS);
        }

        boolean isOpen() { return !closing.get(); }

        /**
         * Before activation: while current. During admission: until its deadline. Once admitted:
         * while every lease still holds.
         */
        boolean sessionAuthorized() {
            if (authorized) return granted();
            // Before activation transport is null, so only currency counts; after activation the
            // admission or approval deadline also applies.
            return current() && (transport == null || pendingUntil - System.nanoTime() > 0);
        }

        void onDirectStatus(Consumer<DirectP2pSession.Status> sink) { statusSink = sink; }

        @Override public void onStatus(DirectP2pSession.Status status) {
            // Read once into a local so a concurrent change of sink cannot slip between the null
            // test and the call.
            Consumer<DirectP2pSession.Status> sink = statusSink;
            if (sink != null) sink.accept(status);
        }

        /**
         * Text and file chunks share one queue, so a chunk is never handled before a control
         * message sent ahead of it.
         */
        @Override public void onText(String text) { enqueue(text); }

        @Override public void onFile(byte[] payload) { enqueue(payload); }

        @Override public void onClosed(String reason) { close(); }

        /** Messages keep their order; a client that stays 5 s ahead of its worker is closed. */
        private void enqueue(Object item) {
            // After close nothing more is queued, so the wake marker stays the last item.
            if (closing.get()) return;
            try {
                // This blocks the transport's calling thread for up to 5 s when the worker falls
                // behind by 256 items.
                if (!inbound.offer(item, 5, TimeUnit.SECONDS)) close();
            } catch (InterruptedException interrupt) {
                Thread.currentThread().interrupt();
                close();
            }
        }

        private boolean current() {
            // browser is null for the non-browser forms, and then only the caller's supplier and
            // the closed flags decide.
            return !closing.get() && !closed && caller.getAsBoolean() && (browser == null || browser.current59());
        }

        /** Admitted, still current, and no lease was revoked. */
        private boolean granted() {
            // The volatile guards are read once each, so one call tests a single consistent pair.
            SessionSecurityLeaseGuard securityGuard = security;
            LicenseLeaseGuard licenseGuard = license;
            return authorized && current() && (securityGuard == null || securityGuard.isAuthorized())
                    && (licenseGuard == null || licenseGuard.isAuthorized());
        }

        private boolean controlAllowed() { return control && granted(); }

        /** Client worker body: admission, then every inbound message in order until the session ends. */
        private void serve() {
            try {
                // Any refusal throws, skips the rest of the try, and leads to close and release in
                // finally.
                admit();
                // displays is set by admit, so these messages are only reached after a successful
                // admission.
                send(Map.of("type", "ready", "platform", "windows", "displayControlVersion", 1,
                        "displayCount", displays.count()));
                send(Map.of("type", "control_status", "available", control));
                // The capture chain starts at once with no delay; it reschedules itself and stops
                // when granted fails.
                runCapture(this::captureFrame, 0);
                while (sessionAuthorized()) {
                    // The 250 ms poll re-tests sessionAuthorized at least four times a second, so
                    // a revoked lease or a caller turning false ends the loop even with no
                    // traffic. The close marker is neither byte[] nor String, so it only wakes the
                    // loop.
                    Object item = inbound.poll(250, TimeUnit.MILLISECONDS);
                    if (item instanceof byte[] chunk) receive(chunk);
                    else if (item instanceof String text) handle(text);
                }
            } catch (Exception refused) {
                // a refused or failed admission closes the session below
            } finally {
                // close runs before release, so the transport is shut and the slot freed before
                // the leases and file receiver are released.
                close();
                release();
            }
        }

        private void admit() throws Exception {
            // Waits only until the admission deadline; a timeout gives null and the check below
            // refuses it.
            Object first = inbound.poll(Math.max(1, pendingUntil - System.nanoTime()), TimeUnit.NANOSECONDS);
            // A file chunk, the close marker or a timeout as the first item all become null and
            // are refused.
            Map<?, ?> message = first instanceof String text ? parse(text) : null;
            // The key set must match exactly: a fifth key, or one missing, refuses the client.
            // current() is re-tested because the wait may have outlasted the session.
            if (message == null || !AUTHORIZE_KEYS.equals(message.keySet()) || !"authorize".equals(message.get("type"))
                    || !(message.get("capability") instanceof String capability)
                    || !(message.get("controllerPublicKey") instanceof String controllerKey)
                    || !(message.get("proof") instanceof String proof) || !current()) {
                throw new IOException("Direct client did not present a capability");
            }
            long now = System.currentTimeMillis();
            // VIEW is always required; REMOTE_CONTROL and FILE_TRANSFER are only read later from
            // the returned permissions.
            WindowsHostCapabilityVerifier.VerifiedCapability verified = verifier.verify(capability, deviceId,
                    controllerKey, proof, PROOF_METHOD, PROOF_PATH,
                    EnumSet.of(WindowsHostCapabilityVerifier.Permission.VIEW), now);
            // The nonce compare runs in constant time, and the checks short-circuit in order, so a
            // capability with the wrong nonce or session never spends its jti in the replay cache,
            // and the authorization version is only offered after the jti is consumed.
            if (!MessageDigest.isEqual(verified.hostNonce().getBytes(StandardCharsets.US_ASCII),
                    token.getBytes(StandardCharsets.US_ASCII))
                    || sessionId != null && !sessionId.equals(verified.signalingSessionId())
                    || !replay.consume(verified.jti(), verified.issuedAtMillis(), now)
                    || !authorization.accept(verified.authorizationVersion())
                    || WindowsHostLicensePolicy.required(deviceId) && verified.licenseLease() == null) {
                throw new GeneralSecurityException("Direct client capability is not admitted");
            }
            if (attended) {
                // The approval window replaces the admission deadline, so sessionAuthorized stays
                // true for the full 30 s prompt.
                pendingUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(APPROVAL_MILLIS);
                if (!approve(this::current, pendingUntil)) throw new IOException("Attended session was not allowed");
            }
            SessionSecurityLease securityLease = verified.securityLease();
            if (securityLease != null) {
                // Each lease guard closes this client when it revokes. An unset remote throws
                // here, refusing admission even after a person pressed Allow.
                security = SessionSecurityLeaseGuard.start(securityLease, remote(securityRemote), this::close,
                        WindowsHostService::monotonicMillis);
            }
            LicenseLease licenseLease = verified.licenseLease();
            if (licenseLease != null) {
                license = LicenseLeaseGuard.start(licenseLease, remote(licenseRemote), this::close,
                        WindowsHostService::monotonicMillis);
            }
            // Control needs both the capability permission and a working Robot; a headless Host
            // serves view only.
            control = verified.permissions().contains(WindowsHostCapabilityVerifier.Permission.REMOTE_CONTROL)
                    && robot() != null;
            displays = new RemoteDisplayControl.Host(WindowsHostService::monitors);
            metrics = new WindowsDeviceMetricsResponder(WindowsHostService.this::runClient);
            // File transfer needs both the offer's flag and the capability's permission; otherwise
            // files stays null and chunks are dropped.
            if (fileTransfer && verified.permissions().contains(WindowsHostCapabilityVerifier.Permission.FILE_TRANSFER)) {
                try {
                    // Without a registry the receiver still writes into the inbox, but without one
                    // to pass along.
                    registry = ReceivedFileRegistry.optIn(inbox);
                } catch (IOException unsupported) {
                    registry = null;
                }
                files = new P2pFileTransfer.Receiver(inbox, this::send, this::granted, registry);
            }
            // authorized is set only after every member used by serve exists, and from here on
            // sessionAuthorized follows granted instead of the deadline.
            authorized = true;
            accepted.countDown();
            // A close or lease revocation during admission is caught here, after the latch is
            // released.
            if (!granted()) throw new IOException("Direct client ended during admission");
        }

        private <T> T remote(Supplier<T> configured) throws IOException {
            // A missing supplier and a supplier returning null are both treated as not configured.
            T remote = configured == null ? null : configured.get();
            if (remote == null) throw new IOException("Lease renewal is not configured");
            return remote;
        }

        private void receive(byte[] chunk) {
            // Chunks arriving without a receiver are dropped without any reply.
            if (files == null) return;
            try {
                files.handleChunk(chunk);
            } catch (IOException failed) {
                // the receiver drops the partial file when the next offer or close arrives
            }
        }

        private void handle(String text) {
            Map<?, ?> message = parse(text);
            // Malformed JSON, a non-object, or a missing or non-string type is ignored without
            // ending the session.
            if (message == null || !(message.get("type") instanceof String type)) return;
            switch (type) {
                // Clearing the flag lets the next due capture go out without waiting for
                // FRAME_ACK_MILLIS.
                case "frame_ack" -> frameInFlight.set(false);
                case "picture_quality" -> {
                    RemotePictureQuality requested = RemotePictureQuality.request(message);
                    // An unknown or invalid quality request keeps the current profile.
                    if (requested != null) quality = requested;
                }
                case "display_select" -> {
                    Map<String, Object> result = displays.select(RemoteDisplayControl.request(message));
                    if (result != null) send(result);
                }
                // Metrics work is handed to the client pool by the responder, and its replies stay
                // gated by granted.
                case "device_metrics_request" -> metrics.handle(text, deviceId, this::granted, this::send);
                case "power" -> {
                    // The control flag is read when the message arrives; power.request also gets
                    // controlAllowed to re-check later, and a delayed result comes back through
                    // the callback as a second power_result.
                    if (control && message.get("action") instanceof String action) {
                        send(Map.of("type", "power_result", "result", power.request(this, action, this::controlAllowed,
                                result -> send(Map.of("type", "power_result", "result", result)))));
                    }
                }
                default -> {
                    RemoteDisplayControl.Selection target = displays.selection();
                    // Any other type is treated as input, and only when control is on and the
                    // display control permits it for the current selection.
                    if (control && displays.permitsInput(message, target)) apply(type, message, target);
                }
            }
        }

        /**
         * Applies tap, swipe, key and text in the shapes WindowsManualApplicationWire63 defines;
         * coordinates are 0..1 across the selected display, or the primary one. Other input kinds
         * have no defined shape and are ignored.
         */
        private void apply(String type, Map<?, ?> message, RemoteDisplayControl.Selection target) {
            Robot input = robot();
            // Coordinates are mapped onto the selected display, or the primary one when none is
            // selected.
            Rectangle bounds = target == null ? primaryBounds() : target.monitor().bounds();
            switch (type) {
                case "tap" -> {
                    // A point outside 0..1 or a non-number makes the tap a no-op.
                    int[] at = point(message, "x", "y", bounds);
                    if (at == null) return;
                    input.mouseMove(at[0], at[1]);
                    input.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                    input.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                }
                case "swipe" -> {
                    int[] from = point(message, "x", "y", bounds);
                    int[] to = point(message, "x2", "y2", bounds);
                    int duration = RemoteDisplayControl.integer(message.get("duration"));
                    // Durations outside 100..2000 ms are ignored; 500 ms gives 25 steps of 20 ms.
                    if (from == null || to == null || duration < 100 || duration > 2_000) return;
                    int steps = duration / 20;
                    input.mouseMove(from[0], from[1]);
                    input.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                    for (int step = 1; step <= steps; step++) {
                        input.delay(20);
                        // Integer interpolation whose last step lands exactly on the end point:
                        // from x 100 to 200 in 25 steps moves 4 pixels per step, reaching 200.
                        input.mouseMove(from[0] + (to[0] - from[0]) * step / steps, from[1] + (to[1] - from[1]) * step / steps);
                    }
                    input.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                }
                case "key" -> {
                    // Only the eight named keys are pressed; any other name is ignored.
                    if (!(message.get("key") instanceof String key) || !KEYS.contains(key)) return;
                    press(input, switch (key) {
                        case "backspace" -> KeyEvent.VK_BACK_SPACE; case "delete" -> KeyEvent.VK_DELETE;
                        case "enter" -> KeyEvent.VK_ENTER; case "tab" -> KeyEvent.VK_TAB;
                        case "left" -> KeyEvent.VK_LEFT; case "right" -> KeyEvent.VK_RIGHT;
                        case "home" -> KeyEvent.VK_HOME; default -> KeyEvent.VK_END; }, false);
                }
                case "text" -> {
                    // Accepts 1 to 256 UTF-16 chars; longer text is ignored whole, not cut.
                    if (!(message.get("text") instanceof String text) || text.isEmpty() || text.length() > 256) return;
                    // Works per code point. Newline and tab map to Enter and Tab, and uppercase
                    // letters add Shift.
                    text.codePoints().forEach(character -> press(input, character == '\n' ? KeyEvent.VK_ENTER
                            : character == '\t' ? KeyEvent.VK_TAB : KeyEvent.getExtendedKeyCodeForChar(character),
                            Character.isUpperCase(character)));
                }
                default -> { }
            }
        }

        /** Keys the current layout cannot produce are skipped. */
        private static void press(Robot input, int code, boolean shift) {
            // Characters with no key code are skipped without pressing anything.
            if (code == KeyEvent.VK_UNDEFINED) return;
            try {
                if (shift) input.keyPress(KeyEvent.VK_SHIFT);
                input.keyPress(code);
                input.keyRelease(code);
            } catch (IllegalArgumentException unsupported) {
                // no key for this character
            } finally {
                // Shift is released in finally, so a rejected key code cannot leave Shift held
                // down.
                if (shift) input.keyRelease(KeyEvent.VK_SHIFT);
            }
        }

        private static int[] point(Map<?, ?> message, String x, String y, Rectangle bounds) {
            // NaN fails both comparisons and is refused, as are values below 0 or above 1.
            if (!(message.get(x) instanceof Number across) || !(message.get(y) instanceof Number down)
                    || !(across.doubleValue() >= 0 && across.doubleValue() <= 1)
                    || !(down.doubleValue() >= 0 && down.doubleValue() <= 1)) return null;
            // The scale is width − 1, so 1.0 hits the last pixel. For example x = 1920, width 1920
            // and 0.5 give 1920 + round(959.5) = 2880.
            return new int[]{bounds.x + (int) Math.round(across.doubleValue() * (bounds.width - 1)),
                    bounds.y + (int) Math.round(down.doubleValue() * (bounds.height - 1))};
        }

        /**
         * Capture worker body: one JPEG of the selected display (or the primary one) when the
         * cadence is due and the previous frame was acknowledged, then the next capture is
         * scheduled. The chain ends with the session.
         */
        private void captureFrame() {
            // Returning without rescheduling is what ends the capture chain for this session.
            if (!granted()) return;
            long started = System.nanoTime();
            RemotePictureQuality profile = quality;
            // A frame counts as lost after 1 s: if the last ack has not arrived and the frame went
            // out 1.2 s ago, capture resumes anyway.
            if ((!frameInFlight.get() || monotonicMillis() - frameSentAt > FRAME_ACK_MILLIS)
                    && cadence.due(profile, started)) {
                RemoteDisplayControl.Selection target = displays.selection();
                // A display that is no longer attached is reported, if the display control builds
                // a message, instead of being captured.
                if (!displays.current(target)) {
                    Map<String, Object> unavailable = displays.unavailable(target);
                    if (unavailable != null) send(unavailable);
                } else {
                    sendFrame(target, profile, started);
                }
            }
            try {
                // The next delay comes from how long this round took and whether PERFORMANCE is
                // chosen; it is scheduled whether or not a frame was sent.
                runCapture(this::captureFrame, RemoteCaptureCadence.delayMillis(System.nanoTime() - started,
                        profile == RemotePictureQuality.PERFORMANCE));
            } catch (RejectedExecutionException closedService) {
                // The capture pool refuses after shutdown, and this client closes.
                close();
            }
        }

        /** A frame that cannot be captured or encoded is skipped. */
        private void sendFrame(RemoteDisplayControl.Selection target, RemotePictureQuality profile, long started) {
            Robot capture = robot();
            // With no Robot the round sends nothing and leaves frameInFlight unchanged.
            if (capture == null) return;
            Rectangle bounds = target == null ? primaryBounds() : target.monitor().bounds();
            try {
                // The multi-resolution capture is narrowed to one image for the profile, fitted,
                // then encoded as JPEG.
                WindowsNativeCapturePolicy.Selection selection = WindowsNativeCapturePolicy.select(
                        capture.createMultiResolutionScreenCapture(bounds), bounds, profile);
                byte[] jpeg = WindowsScreenJpegEncoder.encode(WindowsNativeCapturePolicy.fit(selection), profile);
                // The cadence and in-flight state are recorded before sending, so a send that
                // fails still counts as an unacknowledged frame.
                cadence.captured(started);
                frameInFlight.set(true);
                frameSentAt = monotonicMillis();
                // The packet is tagged with the display target, and sendVideo is given granted to
                // re-check.
                transport.sendVideo(RemoteDisplayControl.packet(target, jpeg), this::granted);
            } catch (IOException | RuntimeException skipped) {
                // the next due capture tries again
            }
        }

        private void send(Object message) {
            // transport is volatile and read once; before activation sends are dropped.
            WindowsDirectP2pTransport connected = transport;
            if (connected != null) {
                // A String is sent as is; any other value is serialized as JSON first.
                connected.sendText(message instanceof String text ? text : PortalClient.Json.write(message), this::granted);
            }
        }

        /**
         * Idempotent. Ends admission and any pending power action, closes the transport and wakes
         * the client worker, which then releases what admission created.
         */
        @Override public void close() {
            // Only the first caller goes on, so close may be called from transport callbacks,
            // lease guards and serve alike.
            if (!closing.compareAndSet(false, true)) return;
            // The slot is freed under the service monitor and waiters are woken, so a later
            // reserve can succeed.
            synchronized (WindowsHostService.this) {
                reservations.remove(this);
                WindowsHostService.this.notifyAll();
            }
            // Releases anyone in awaitAcceptedControl even though this client was never admitted.
            accepted.countDown();
            power.disconnected(this);
            // Pending messages are dropped and the reservation itself is queued as a marker to
            // wake a worker blocked in poll.
            inbound.clear();
            inbound.offer(this);
            WindowsDirectP2pTransport connected = transport;
            if (connected != null) connected.close();
        }

        /** Runs on the client worker after close: both leases, the file receiver, the metrics responder. */
        private void release() {
            // The four cleanups are passed as separate steps; the file receiver closes before its
            // registry within one step.
            DirectConnectionCleanup.run(
                    () -> { if (security != null) security.close(); },
                    () -> { if (license != null) license.close(); },
                    () -> {
                        if (files != null) files.close();
                        if (registry != null) registry.close();
                    },
                    () -> { if (metrics != null) metrics.close(); });
        }

        @Override public String toString() { return "DirectClientReservation[redacted]"; }
    }

    /**
     * Derived from nanoTime, so lease timing and frame acks ignore wall-clock changes.
     */
    private static long monotonicMillis() { return System.nanoTime() / 1_000_000L; }

    private static Map<?, ?> parse(String text) {
        try {
            // Anything that is not a JSON object, or fails to parse, becomes null, which every
            // caller treats as ignore or refuse.
            return PortalClient.Json.parse(text) instanceof Map<?, ?> map ? map : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** One legacy heartbeat: a read, then one publication, for one portal and token. */
    final class OriginalHeartbeat59 {
        private final PortalClient portal;
        private final String token;
        private final AtomicReference<Throwable> failure = new AtomicReference<>();
        /**
         * read and publication are written under the service monitor, each at most once per
         * heartbeat.
         */
        private PortalClient.OriginalHeartbeatResponse59 read;
        private boolean publication;

        private OriginalHeartbeat59(PortalClient portal, String token) {
            this.portal = portal;
            this.token = token;
        }

        /** Same portal, no retained failure, not yet finished, service open. */
        void requireOriginal59(PortalClient client) throws IOException {
            synchronized (WindowsHostService.this) {
                // The portal is compared by identity, and membership in heartbeats means finish
                // has not run yet.
                if (client != portal || failure.get() != null || !heartbeats.contains(this) || closed) {
                    throw new IOException("Original legacy Host heartbeat differs");
                }
            }
        }

        /**
         * The token is handed out only after the same checks as requireOriginal59.
         */
        String originalToken59(PortalClient client) throws IOException {
            requireOriginal59(client);
            return token;
        }

        String originalDevice59(PortalClient client) throws IOException {
            requireOriginal59(client);
            return deviceId;
        }

        void observeReadReturned59(PortalClient.OriginalHeartbeatResponse59 response) throws IOException {
            requireOriginal59(portal);
            synchronized (WindowsHostService.this) {
                // Only the first read is accepted, and only if the response says it belongs to
                // this heartbeat and portal.
                if (response == null || read != null || !response.belongsToOriginal59(this, portal)) {
                    throw new IOException("Original legacy Host read differs");
                }
                read = response;
            }
        }

        /** Only the response this heartbeat read may publish, and only once. */
        void beginPublication59(PortalClient.OriginalHeartbeatResponse59 response) throws IOException {
            requireOriginal59(portal);
            synchronized (WindowsHostService.this) {
                // The response must be the very object recorded by observeReadReturned59, and
                // publication can begin only once.
                if (response == null || response != read || publication) {
                    throw new IOException("Original legacy Host publication differs");
                }
                publication = true;
            }
        }

        void observePublicationReturned59(PortalClient.OriginalHeartbeatResponse59 response) throws IOException {
            // Success also requires the response to report a normal return; then finish frees the
            // heartbeat.
            if (response == null || response != read || !publication || !response.normalPublicationReturned59()) {
                throw new IOException("Original legacy Host publication did not return");
            }
            finish();
        }

        /** Keeps the first failure and ends the heartbeat. */
        void retainFailure59(Throwable thrown) {
            // Only the first failure is kept, but every call still runs finish.
            failure.compareAndSet(null, thrown);
            finish();
        }

        private void finish() {
            synchronized (WindowsHostService.this) {
                // notifyAll wakes a thread waiting in reserveOriginalOwnedMetadata59 for the
                // heartbeat set to empty.
                heartbeats.remove(this);
                WindowsHostService.this.notifyAll();
            }
        }

        @Override public String toString() { return "OriginalHeartbeat59[redacted]"; }
    }

    /** Exclusive hold on the Host metadata for one owned operation. */
    final class OwnedMetadataReservation59 {
        private OwnedMetadataReservation59() {
        }

        boolean currentOriginalMetadata59() {
            synchronized (WindowsHostService.this) {
                // False once released or once the service closed, tested under the service
                // monitor.
                return metadata == this && !closed;
            }
        }

        /** Idempotent; the first release runs the credential observers, since the credential may have changed. */
        void releaseAfterOriginalMetadata59() {
            List<Runnable> observers;
            synchronized (WindowsHostService.this) {
                // Only the holder releases; a stale or repeated call returns without running
                // observers.
                if (metadata != this) return;
                metadata = null;
                WindowsHostService.this.notifyAll();
                // Observers are copied under the monitor and run after it is left, so an observer
                // may call back into this service.
                observers = List.copyOf(credentialObservers);
            }
            observers.forEach(Runnable::run);
        }

        /** The Guest transfer path is switched off (WindowsGuestTransfer63.startOriginal63). */
        GuestTransferReservation63 transferOriginalGuest63(WindowsGuestTransfer63 transfer,
                                                           WindowsGuestHostStore.GuestTransferIdentity63 identity)
                throws IOException {
            // Always throws, whatever the transfer or identity.
            throw new IOException("Original Guest transfer is unavailable on this Host");
        }

        @Override public String toString() { return "OwnedMetadataReservation59[redacted]"; }
    }

    /** The capture authority a browser source was bound to: this service, while it stays open. */
    final class BrowserCaptureSource59 {
        private BrowserCaptureSource59() {
        }

        boolean currentOriginal59(WindowsHostService host) {
            // The host is compared by identity, so a source taken from another service is never
            // current here.
            return host == WindowsHostService.this && !closed;
        }

        @Override public String toString() { return "BrowserCaptureSource59[redacted]"; }
    }

    /**
     * The types below belong to paths the first commit keeps switched off or leaves without an
     * entry: Guest transfer (WindowsGuestTransfer63.startOriginal63 always refuses), the registered
     * stop drain (requestRegisteredPositiveStop63 has no caller), browser READY activation
     * (PortalClient.activateOriginalBrowserReady59 has no caller) and manual approval. This
     * service issues none of them.
     */
    interface GuestTransferReservation63 {
        boolean currentOriginal63(WindowsGuestTransfer63 transfer, WindowsGuestHostStore.GuestTransferIdentity63 identity);

        void retireUnusedSetup63(WindowsGuestTransfer63 transfer, WindowsGuestHostStore.GuestTransferIdentity63 identity,
                                 WindowsGuestTransfer63.SetupPermit63 permit) throws IOException;

        void startOriginalHostForSetup63(WindowsGuestCaptureSetup63 setup,
                                         WindowsGuestHostStore.GuestTransferIdentity63 identity,
                                         WindowsHostService service) throws IOException;
    }

    interface NormalLocalWorkerReturns59 {
        boolean sameRegisteredOriginal63(WindowsHostService host, WindowsP2pHostAgent agent,
                                         WindowsOwnedBrowserHost59 source, long deadline);
    }

    interface BrowserReady59 {
        void requireCaller59(PortalClient portal) throws IOException;

        Map<String, Object> expectedBinding59(PortalClient portal) throws IOException;

        long originalDeadline59(PortalClient portal) throws IOException;

        Map<String, Object> originalChallengeBody59(PortalClient portal) throws IOException;

        long originalSetupExpiry59() throws IOException;

        String originalSession59() throws IOException;

        String originalBearer59(PortalClient portal) throws IOException;

        boolean current59();

        String signOriginalChallenge59(PortalClient.BrowserActivationChallenge59 challenge) throws IOException;

        void retainOriginalExchange59(PortalClient portal, PortalClient.BrowserActivationExchange59 exchange)
                throws IOException;

        boolean matchesOriginalSigner59(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity);

        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 source);
    }

    interface ManualApplication63 {
        void acceptControl63(byte[] packet) throws IOException;

        void enableFrames63(WindowsManualApproval63.GuardApplicationRequest63 request) throws IOException;

        boolean currentFor63(WindowsManualApproval63.GuardApplicationRequest63 request);

        void closeFromGuard63();

        /**
         * A drain is claimed for one request with a deadline, and is later matched against both
         * the application and the request.
         */
        RegisteredDrain63 claimRegisteredDrain63(WindowsManualApproval63.GuardApplicationRequest63 request, long deadline)
                throws IOException;

        interface RegisteredDrain63 {
            boolean sameSnapshot63(ManualApplication63 application, WindowsManualApproval63.GuardApplicationRequest63 request);

            boolean samePreliminary63(ManualApplication63 application, WindowsManualApproval63.GuardApplicationRequest63 request);

            void observePreliminaryBodies63() throws Exception;

            void observeFinalOriginalReturns63(long deadline) throws Exception;

            boolean finalOriginalReturns63();
        }

        interface ManualEffectUse63 {
            boolean matchesOriginal63(ManualApplication63 application, WindowsManualApproval63.GuardApplicationRequest63 request);

            boolean positiveBoundary63();

            void enteredSend63();

            boolean sendAllowed63(BooleanSupplier current);

            void sendReturned63();

            /**
             * Receives the IOException from a send so the use can say whether the failure is its
             * own.
             */
            boolean ownSendUnwind63(IOException failure);
        }
    }

    interface ManualPasswordReceipt63 {
        boolean currentFor(WindowsManualApproval63 approval);

        boolean currentForGuard63(WindowsManualApproval63.GuardAdmission63 guard);

        String idFor(WindowsManualApproval63 approval) throws IOException;

        boolean providedFor(WindowsManualApproval63 approval) throws IOException;

        void retireFrom(WindowsManualApproval63 approval);
    }

    interface ManualApprovalReceipt63 {
        boolean current(WindowsManualApproval63.AllowRequest request, WindowsOwnedBrowserHost59 source,
                        WindowsP2pHostAgent agent);

        String allowId(WindowsManualApproval63.AllowRequest request) throws IOException;

        String captureId(WindowsManualApproval63.AllowRequest request) throws IOException;

        String scopeHash(WindowsManualApproval63.AllowRequest request) throws IOException;
    }

    interface ManualGuardCaptureReceipt63 {
        boolean currentForGuard63(WindowsManualApproval63.GuardAdmission63 guard);
    }
}
