/*
 * Starts the meeting executable as a child process and tracks it in static fields guarded by the
 * class lock: the owned process, its window channel, optional navigation and, for workspace
 * launches, a window handoff bound to a host. Every open method funnels into launch, which builds
 * a bootstrap environment, starts the child and arms an 8-second show deadline. Channel frames,
 * channel failures, the deadline and handoff errors end in failWindow or retire. Retiring
 * withdraws the UI at once but clears the process fields only when the child's completion finishes
 * normally.
 */
package com.dratara.controller;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Launches and retires the meeting child process together with its window channel and navigation. */
final class MeetingsLauncher {
    private static final boolean DIRECT_WORKSPACE_SELECTED63 = false;
    /**
     * Child of the current launch; it stays set while retiring until its completion finishes
     * normally, and launch refuses to start another while it or ownedProcess is non-null.
     */
    private static volatile Process running;
    private static volatile OwnedMeetingProcess63 ownedProcess;
    private static volatile MeetingWorkspaceNavigation navigation;
    private static volatile MeetingsWindowChannel windowChannel;
    private static volatile MeetingWindowHandoff windowHandoff;
    private static volatile MeetingWindowHandoff.Host windowHost;
    private static volatile Timer showDeadline;
    /**
     * Bumped by launch and by every withdrawUi; callbacks capture the value at launch and do
     * nothing once it differs.
     */
    private static volatile long generation;

    /**
     * Reports the fixed constant, so this always returns false.
     */
    static boolean directWorkspaceSelected63() { return DIRECT_WORKSPACE_SELECTED63; }

    enum Reason { SIGN_IN_REQUIRED, ALREADY_OPEN, NOT_INSTALLED, FAILED }

    /** Launch failure tagged with a stable reason category. */
    static final class LaunchException extends IllegalStateException {
        private final Reason reason;

        LaunchException(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        LaunchException(Reason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public Reason reason() { return reason; }
    }
    /**
     * Completion futures of launched children, guarded by the class lock; pendingRetirements
     * prunes only those that finished normally.
     */
    private static final ArrayList<CompletableFuture<Void>> retirements = new ArrayList<>();

    static synchronized void open(PortalClient client, String token, String name) throws Exception {
        // Defaults the language to English; launch also falls back to English for null or
        // unsupported languages.
        open(client, token, name, "en");
    }

    static synchronized void open(PortalClient client, String token, String name, String uiLanguage)
            throws Exception { open(client, token, name, uiLanguage, null); }

    static synchronized void open(PortalClient client, String token, String name, String uiLanguage,
            Consumer<String> disconnected) throws Exception {
        // A null host means no handoff, so the launcher answers the child's ready frame itself.
        launch(client, token, name, uiLanguage, disconnected, null);
    }

    static synchronized void openWorkspace(PortalClient client, String token, String name,
            String uiLanguage, Consumer<String> disconnected, MeetingWindowHandoff.Host host)
            throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Meeting workspace requires EDT");
        if (token == null || token.isBlank()) {
            throw new LaunchException(Reason.SIGN_IN_REQUIRED, "Sign in to use Front Support Meetings.");
        }
        // While the previous owned process reports withdrawn, the request is refused here rather
        // than reaching launch.
        if (ownedProcess != null && ownedProcess.withdrawn()) {
            throw new LaunchException(Reason.ALREADY_OPEN,
                    "The previous meeting window is still closing. Wait for its original process to finish.");
        }
        // A live child that still has a handoff is reused: its window is resumed and the show
        // deadline re-armed for the same generation instead of launching again.
        if (running != null && running.isAlive() && windowHandoff != null) { windowHandoff.resume(); armShowDeadline(running, generation); return; }
        launch(client, token, name, uiLanguage, disconnected, Objects.requireNonNull(host));
    }

    /** Launches the meeting child with an initial meeting entry, retiring a returned workspace first. */
    static synchronized void openMeetingWorkspace(PortalClient client, String token, String name,
            String language, Consumer<String> disconnected, MeetingWindowHandoff.Host host,
            String code, String passcode) throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Meeting workspace requires EDT");
        // The code must be exactly nine digits; the passcode pattern's empty alternative accepts
        // either "" or exactly six digits, so a five-digit passcode is rejected.
        if (code == null || !code.matches("[0-9]{9}")
                || passcode == null || !passcode.matches("|[0-9]{6}")) {
            throw new IllegalArgumentException("Invalid meeting entry");
        }
        if (running != null && running.isAlive() && windowHandoff != null && windowHandoff.returnedAndCurrent()) retire();
        launch(client, token, name, language, disconnected, Objects.requireNonNull(host),
                Map.of("code", code, "passcode", passcode));
    }

    private static void launch(PortalClient client, String token, String name, String uiLanguage,
            Consumer<String> disconnected, MeetingWindowHandoff.Host host) throws Exception {
        launch(client, token, name, uiLanguage, disconnected, host, null);
    }

    private static void launch(PortalClient client, String token, String name, String uiLanguage,
            Consumer<String> disconnected, MeetingWindowHandoff.Host host,
            Map<String, Object> initialMeeting) throws Exception {
        if (token == null || token.isBlank()) {
            throw new LaunchException(Reason.SIGN_IN_REQUIRED, "Sign in to use Front Support Meetings.");
        }
        // Checked before retire so a child that is still closing is never replaced; the retire
        // below then only withdraws leftover UI or a stray channel.
        if (running != null || ownedProcess != null) {
            throw new LaunchException(Reason.ALREADY_OPEN,
                    "Front Support Meetings is open or still closing. Wait for its original window to finish.");
        }
        retire();
        // The fronts.meetings.executable property overrides the default path, which is resolved
        // against the parent of java.home.
        String configured = System.getProperty("fronts.meetings.executable", "");
        Path executable = configured.isBlank()
                ? Path.of(System.getProperty("java.home")).getParent()
                    .resolve("app/meetings/FrontSupportMeetings.exe")
                : Path.of(configured);
        if (!Files.isRegularFile(executable)) {
            throw new LaunchException(Reason.NOT_INSTALLED,
                    "The meeting component is not installed. Install the Front Support Meetings update.");
        }
        ProcessBuilder builder = new ProcessBuilder(executable.toString())
                .directory(executable.getParent().toFile())
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE);
        // Only the language subtag is kept: "zh-TW" becomes "zh", while "fr" or a null language
        // ends as "en".
        String effectiveUiLanguage = Locale
                .forLanguageTag(uiLanguage == null ? "en" : uiLanguage).getLanguage();
        if (!Set.of("en", "zh", "es", "ko", "vi").contains(effectiveUiLanguage)) {
            effectiveUiLanguage = "en";
        }
        // Map.of rejects null values, so the base URL must be non-null here; token was checked
        // above and name gets a default.
        LinkedHashMap<String, Object> bootstrap = new LinkedHashMap<>(Map.of(
                "api", client.baseUrl(), "token", token,
                "name", name == null ? "Front Support user" : name,
                "language", effectiveUiLanguage));
        if (initialMeeting != null) bootstrap.put("initialMeeting", initialMeeting);
        builder.environment().put("FRONT_SUPPORT_MEETING_BOOTSTRAP",
                PortalClient.Json.write(bootstrap));
        // The builder's environment starts as a copy of this process's, so inherited navigation
        // and handoff values are removed and only the ones set here reach the child.
        builder.environment().remove("FRONT_SUPPORT_WORKSPACE_NAVIGATION");
        if (disconnected != null) builder.environment().put("FRONT_SUPPORT_WORKSPACE_NAVIGATION", "stdio-v1");
        builder.environment().remove("FRONT_SUPPORT_WINDOW_HANDOFF");
        AtomicReference<Process> processRef = new AtomicReference<>();
        AtomicLong generationRef = new AtomicLong();
        AtomicReference<MeetingsWindowChannel> channelRef = new AtomicReference<>();
        // Frames arrive on the EDT; the class lock plus the captured process and generation make
        // frames from a retired or replaced child do nothing, and any exception from the handoff
        // or send retires the window through failWindow.
        MeetingsWindowChannel channel = new MeetingsWindowChannel(line -> {
            Process process = processRef.get();
            long originalGeneration = generationRef.get();
            synchronized (MeetingsLauncher.class) {
                if (running != process || generation != originalGeneration || ownedProcess == null
                        || ownedProcess.withdrawn()) return;
                try {
                    if (windowHandoff != null) { windowHandoff.frame(line);
                        if (!windowHandoff.awaitingShow() && showDeadline != null) { showDeadline.stop(); showDeadline = null; }
                    } else if (host == null) {
                        // Without a host the launcher drives the exchange itself: it answers ready
                        // with a show frame and stops the deadline when the matching shown frame
                        // arrives.
                        if (line.equals("FSWIN1:ready")) {
                            channelRef.get().send("FSWIN1:show:1:0:0:1200:800");
                        } else if (line.equals("FSWIN1:shown:1") && showDeadline != null) {
                            showDeadline.stop(); showDeadline = null;
                        }
                    }
                } catch (RuntimeException rejected) { failWindow(process, originalGeneration); }
            }
        }, () -> failWindow(processRef.get(), generationRef.get()));
        // Set before the reader starts, so the frame consumer can always reach the channel;
        // processRef and generationRef are filled only after the child starts.
        channelRef.set(channel);
        builder.environment().put("FRONT_SUPPORT_WINDOW_HANDOFF", channel.bootstrap());
        // Navigation acts only while the captured child is alive and is still the current,
        // non-withdrawn owner for the same generation.
        MeetingWorkspaceNavigation currentNavigation = disconnected == null ? null : new MeetingWorkspaceNavigation(
                () -> processRef.get() != null && processRef.get().isAlive()
                        && running == processRef.get() && generation == generationRef.get()
                        && ownedProcess != null && !ownedProcess.withdrawn(), disconnected);
        try {
            OwnedMeetingProcess63 original = OwnedMeetingProcess63.launch(builder,
                    currentNavigation == null ? null : currentNavigation::acceptLine);
            ownedProcess = original;
            Process child = original.process(); running = child;
            long launchedGeneration = ++generation;
            processRef.set(child); generationRef.set(launchedGeneration); windowChannel = channel;
            navigation = currentNavigation;
            if (host != null) {
                windowHost = host;
                // The wrapped host's current() also requires this exact child, generation and
                // owner, so a handoff that outlives its launch stops acting even while the outer
                // host is still current.
                windowHandoff = new MeetingWindowHandoff(new MeetingWindowHandoff.Host() {
                    @Override public boolean current() {
                        return running == child && generation == launchedGeneration
                                && ownedProcess == original && !original.withdrawn()
                                && child.isAlive() && host.current();
                    }
                    @Override public Rectangle bounds() { return host.bounds(); }
                    @Override public void shown() { host.shown(); }
                    @Override public void returned() { host.returned(); }
                }, channel::send);
            }
            // Registered before the channel starts so retireAsync always waits on this child's
            // completion.
            CompletableFuture<Void> currentRetirement = original.completion();
            retirements.add(currentRetirement);
            armShowDeadline(child, launchedGeneration);
            channel.start();
            finishOnNormalCompletion(original, child);
        } catch (OwnedMeetingProcess63.LaunchFailure failure) {
            // Setup failed after a child may already exist, so it is recorded as owned, its
            // completion tracked and close requested; launch stays blocked until that completion
            // finishes normally.
            ownedProcess = failure.original(); running = ownedProcess.process(); windowChannel = channel;
            navigation = currentNavigation;
            Throwable cause = failure.getCause();
            try { retirements.add(ownedProcess.completion());
                finishOnNormalCompletion(ownedProcess, running);
                ownedProcess.requestClose(channel::close);
            } finally { if (cause instanceof Error error) throw error; }
            throw new LaunchException(Reason.FAILED, "Could not prepare the original meeting window; its cleanup remains held.", failure);
        } catch (RuntimeException | Error failure) {
            // Given the earlier null check, ownedProcess is set here only if this call started the
            // child; otherwise only the channel exists and is closed directly, with cleanup
            // failures added as suppressed.
            try { if (ownedProcess != null) {
                    finishOnNormalCompletion(ownedProcess, running);
                    ownedProcess.requestClose(channel::close);
                } else channel.close(); }
            catch (Throwable cleanup) { if (cleanup != failure) failure.addSuppressed(cleanup); }
            throw failure;
        } finally {
            // Whatever the outcome, the token-bearing bootstrap and the channel values are removed
            // from the builder's environment map.
            builder.environment().remove("FRONT_SUPPORT_MEETING_BOOTSTRAP");
            builder.environment().remove("FRONT_SUPPORT_WORKSPACE_NAVIGATION");
            builder.environment().remove("FRONT_SUPPORT_WINDOW_HANDOFF");
        }
    }

    /**
     * Ignores a child or generation that is no longer current, such as a deadline or channel
     * failure arriving after a relaunch.
     */
    private static synchronized void failWindow(Process process, long expectedGeneration) {
        if (running != process || generation != expectedGeneration) return;
        retire();
    }

    /**
     * One-shot Swing timer: unless a shown frame stops it within 8 seconds, the window is retired;
     * the previous timer is stopped so only one deadline is live.
     */
    private static void armShowDeadline(Process process, long expectedGeneration) {
        if (showDeadline != null) showDeadline.stop();
        showDeadline = new Timer(8_000, event -> failWindow(process, expectedGeneration));
        showDeadline.setRepeats(false); showDeadline.start();
    }

    static synchronized void returnToParent() {
        if (windowHandoff != null) {
            // A handoff failure retires the child instead of leaving the window half moved.
            try { windowHandoff.returnToParent(); } catch (RuntimeException failure) { retire(); }
        }
    }

    /** Asks the live workspace window to take focus; retires it when the request fails. */
    static synchronized boolean focusWorkspace() {
        if (running == null || !running.isAlive() || windowHandoff == null) return false;
        try { return windowHandoff.focus(); } catch (RuntimeException failure) { retire(); return false; }
    }

    static void retire() { retireAsync(); }

    /** Requests close of the current child and returns a future completing when pending retirements finish. */
    static CompletableFuture<Void> retireAsync() {
        OwnedMeetingProcess63 process; MeetingsWindowChannel channel;
        // Fields are swapped under the lock, while requestClose and channel.close run outside it;
        // running and ownedProcess stay set until finishOriginal sees normal completion.
        synchronized (MeetingsLauncher.class) { process = ownedProcess; channel = windowChannel; windowChannel = null; withdrawUi(); }
        if (process != null) process.requestClose(() -> {
            // The close callback needs the channel captured at launch and fails if it was already
            // taken.
            if (channel == null) throw new IllegalStateException("The original cooperative channel is unavailable.");
            channel.close();
        });
        else if (channel != null) channel.close();
        synchronized (MeetingsLauncher.class) { return pendingRetirements(); }
    }

    /** Clears the fields once the process completes normally; an exceptional completion leaves it owned. */
    private static void finishOnNormalCompletion(OwnedMeetingProcess63 process, Process child) {
        process.completion().whenComplete((unused, failure) -> { if (failure == null) finishOriginal(process, child); });
    }

    private static void finishOriginal(OwnedMeetingProcess63 process, Process child) {
        MeetingsWindowChannel channel;
        synchronized (MeetingsLauncher.class) {
            // Only the same owner and child are cleared, so a late completion never disturbs a
            // newer launch.
            if (ownedProcess != process || running != child) return;
            channel = windowChannel; windowChannel = null;
            withdrawUi(); running = null; ownedProcess = null;
        }
        // Closed outside the class lock, after the fields are cleared.
        if (channel != null) channel.close();
    }

    /**
     * Runs with the class lock held by every caller.
     */
    private static void withdrawUi() {
        MeetingWindowHandoff handoff = windowHandoff; windowHandoff = null;
        MeetingWindowHandoff.Host host = windowHost; windowHost = null;
        if (showDeadline != null) { showDeadline.stop(); showDeadline = null; }
        // This bump invalidates the checks captured by channel frames, navigation, the wrapped
        // handoff host and pending deadlines.
        generation++;
        Process retiring = running;
        MeetingWorkspaceNavigation retiringNavigation = navigation; navigation = null;
        if (retiringNavigation != null) retiringNavigation.close();
        // Handoff close runs later on the EDT; the host is told returned only if no different
        // child started in between and the host is still current.
        if (handoff != null) SwingUtilities.invokeLater(() -> {
            handoff.close(); boolean started;
            synchronized (MeetingsLauncher.class) { started = running == null || running == retiring; }
            if (started && host != null && host.current()) host.returned();
        });
    }

    private static CompletableFuture<Void> pendingRetirements() {
        // Exceptionally completed or cancelled futures stay listed, so the combined future keeps
        // reporting their failure.
        retirements.removeIf(future -> future.isDone() && !future.isCompletedExceptionally()
                && !future.isCancelled());
        CompletableFuture<Void> terminated = CompletableFuture.allOf(
                retirements.toArray(CompletableFuture[]::new));
        OwnedMeetingProcess63 process = ownedProcess;
        // The live owner's completion is added so callers also wait for the current child.
        return process == null ? terminated : CompletableFuture.allOf(terminated, process.completion());
    }
}
