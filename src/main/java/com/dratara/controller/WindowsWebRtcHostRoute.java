/*
 * Hosts the answering side of a WebRTC data route: it takes a remote offer, builds a peer
 * connection with one STUN server, answers, and admits a single unordered, unreliable record
 * channel only after a stats check confirms a direct selected candidate pair. Callers follow a
 * fixed order: gatheredAnswer returns the answer once ICE gathering completes, answerAccepted must
 * come after that, and awaitRoute then yields the record pipe. SDK work and callbacks are moved
 * onto the worker through dispatch, where any exception or loss of ownership closes the route.
 * Retirement runs once and hands the worker an ordered series of cleanup steps, ending with
 * disposal of a factory this route built itself.
 */
package com.dratara.controller;

import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.RtcSdkWorker;
import com.dratara.p2p.WebRtcDataDescription;
import com.dratara.p2p.WebRtcRecordPipe;
import com.dratara.p2p.WebRtcSelectedPair;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Route object whose state flags are read and written inside worker tasks, while the incoming
 * channel fields are shared with SDK callback threads under incomingChannelOwnership.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class WindowsWebRtcHostRoute extends WindowsRtcParentRoute59 {
    // Lets dispatched work throw checked exceptions; dispatch turns any throw into a route close.
    @FunctionalInterface private interface Task { void run() throws Exception; }

    // Polled by current() before and inside every dispatched task; a throw from it counts as no
    // longer current.
    private final BooleanSupplier ownerCurrent;
    // Value returned by validating the offer, later passed to the selected-pair check and to the
    // worker evidence builder.
    private final String remoteFingerprint;
    // Executor for dispatched setup and callback work, record sends, and the ordered retirement
    // steps.
    private final RtcSdkWorker worker = new RtcSdkWorker("front-support-windows-rtc-record");
    // Set once, under incomingChannelOwnership, by the first call to retire; current() reports
    // false from then on.
    private final AtomicBoolean closed = new AtomicBoolean();
    // Completed with the gathered answer SDP, or completed exceptionally by retire.
    private final CompletableFuture<String> answer = new CompletableFuture<>();
    // Completed with the record pipe on admission; retire fails it if admission has not happened.
    private final CompletableFuture<EstablishedPeerPacketTransport> ready = new CompletableFuture<>();
    private final WebRtcRecordPipe records;
    // Volatile because callbacks and send tasks compare against these identities to drop work
    // meant for a different peer or channel.
    private volatile RTCPeerConnection pc;
    private volatile RTCDataChannel channel;
    // Lock for firstTransferredChannel, incomingCustodyHeld and the closed transition in retire,
    // so a channel arrival and retirement cannot interleave.
    private final Object incomingChannelOwnership = new Object();
    // The first channel delivered by onDataChannel; retire captures it so the cleanup steps act on
    // it.
    private RTCDataChannel firstTransferredChannel;
    // Set when a channel arrives after closing or a further distinct channel arrives; while true,
    // the owned factory is not disposed.
    private boolean incomingCustodyHeld;
    private final WindowsRtcRejectedChannelLedger rejectedChannels = new WindowsRtcRejectedChannelLedger();
    // Owned factory and dummy audio exist only in data-only mode; the attempted/returned pairs
    // reveal a constructor that threw midway, which blocks disposal.
    private PeerConnectionFactory ownedFactory;
    private AudioDeviceModule ownedDummyAudio;
    private boolean ownedAudioCreationAttempted;
    private boolean ownedAudioCreationReturned;
    private boolean ownedFactoryCreationAttempted;
    private boolean ownedFactoryCreationReturned;
    private boolean ownedFactoryDisposalAttempted;
    private boolean ownedAudioDisposalAttempted;
    // Records the outcome of peer creation and of each cleanup step; factory disposal requires it
    // to report a normal return.
    private final WindowsRtcAcceptedCleanupLedger acceptedCleanup = new WindowsRtcAcceptedCleanupLedger();
    // Sealed by the first retirement step; every later cleanup step reads it.
    private WindowsRtcAcceptedCleanupLedger.Cleanup originalAcceptedCleanup;
    private boolean localDescriptionSet;
    private boolean answerPublished;
    private boolean answerAccepted;
    private boolean channelOpen;
    private boolean admitted;
    // Token for the most recent stats request; a reply carrying an older token is ignored.
    private Object pairCheck;
    // Filled on admission, and only when this route owns its factory.
    private volatile byte[] originalWorkerDirectEvidence;

    // Uses a caller-supplied factory, which this route never disposes.
    WindowsWebRtcHostRoute(PeerConnectionFactory factory, String offerSdp, String stunUrl,
                           BooleanSupplier ownerCurrent) throws IOException {
        this(factory, offerSdp, stunUrl, ownerCurrent, false);
    }

    // Builds its own dummy-audio device and factory, which are disposed as the last retirement
    // step.
    static WindowsWebRtcHostRoute createOwnedDataOnly(String offerSdp, String stunUrl,
                                                      BooleanSupplier ownerCurrent) throws IOException {
        return new WindowsWebRtcHostRoute(null, offerSdp, stunUrl, ownerCurrent, true);
    }

    // Offer and STUN URL are validated synchronously, so bad input throws here; everything after
    // is asynchronous, and its failures close the route instead of throwing.
    private WindowsWebRtcHostRoute(PeerConnectionFactory factory, String offerSdp, String stunUrl,
                           BooleanSupplier ownerCurrent, boolean ownedDataOnly) throws IOException {
        // A shared factory is mandatory; owned mode ignores the argument.
        if (!ownedDataOnly) Objects.requireNonNull(factory);
        this.ownerCurrent = Objects.requireNonNull(ownerCurrent);
        this.remoteFingerprint = WebRtcDataDescription.require(offerSdp, true);
        WebRtcDataDescription.requireStun(stunUrl);
        // The pipe gets the liveness check, the send path and retire as its callbacks; retire is
        // referenced nowhere else in this code.
        this.records = new WebRtcRecordPipe(this::current, this::sendRecord, this::retire);
        // Setup runs on the worker, so SDK construction and every following step share its thread
        // discipline.
        dispatch(() -> {
            PeerConnectionFactory activeFactory;
            if (ownedDataOnly) {
                // Each flag is set on either side of its constructor, so a throw leaves attempted
                // true and returned false, and disposeOwnedFactory then refuses.
                ownedAudioCreationAttempted = true;
                ownedDummyAudio = new AudioDeviceModule(AudioLayer.kDummyAudio);
                ownedAudioCreationReturned = true;
                ownedFactoryCreationAttempted = true;
                ownedFactory = new PeerConnectionFactory(ownedDummyAudio);
                ownedFactoryCreationReturned = true;
                activeFactory = ownedFactory;
            } else {
                activeFactory = factory;
            }
            RTCConfiguration config = new RTCConfiguration();
            RTCIceServer stun = new RTCIceServer();
            stun.urls.add(stunUrl);
            config.iceServers.add(stun);
            config.bundlePolicy = RTCBundlePolicy.MAX_BUNDLE;
            // Claimed before the call and settled by either failure or return, so the ledger can
            // tell an interrupted creation from a finished one.
            acceptedCleanup.claimPeerCreation(activeFactory);
            RTCPeerConnection original;
            try {
                original = activeFactory.createPeerConnection(config, observer);
            } catch (RuntimeException | Error exception) {
                acceptedCleanup.peerCreationFailed(activeFactory, exception);
                throw exception;
            }
            // A null peer is treated exactly like a thrown creation failure.
            if (original == null) {
                IOException exception = new IOException("WebRTC peer creation failed");
                acceptedCleanup.peerCreationFailed(activeFactory, exception);
                throw exception;
            }
            acceptedCleanup.peerCreationReturned(activeFactory, original);
            pc = original;
            // Each SDK success callback hands the next step back to the worker: remote offer, then
            // answer creation, then local description, then answer publication.
            original.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offerSdp),
                    new EmptySet() {
                        @Override public void onSuccess() {
                            dispatch(() -> {
                                // Drops the callback when pc no longer refers to the peer created
                                // above.
                                if (pc != original) return;
                                original.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
                                    @Override public void onSuccess(RTCSessionDescription description) {
                                        dispatch(() -> {
                                            // Throwing inside the dispatched task makes dispatch
                                            // close the route.
                                            if (pc != original || description == null || description.sdpType != RTCSdpType.ANSWER)
                                                throw new IOException("Invalid WebRTC answer");
                                            original.setLocalDescription(description, new EmptySet() {
                                                @Override public void onSuccess() {
                                                    dispatch(() -> {
                                                        if (pc != original) return;
                                                        // Publication needs both this flag and completed ICE
                                                        // gathering; whichever arrives second triggers it,
                                                        // here or in onIceGatheringChange.
                                                        localDescriptionSet = true;
                                                        publishAnswerIfGathered();
                                                    });
                                                }
                                            });
                                        });
                                    }
                                    // Answer creation failure ends the route.
                                    @Override public void onFailure(String error) { close(); }
                                });
                            });
                        }
                    });
        });
    }

    // Blocks up to the given time; a timeout or retirement closes the route through waitFor.
    @Override String gatheredAnswer(int timeoutMillis) throws IOException { return waitFor(answer, timeoutMillis); }

    // Valid only once and only after publication; a repeat or early call closes the route, because
    // the throw happens inside a dispatched task.
    @Override void answerAccepted() {
        dispatch(() -> {
            if (!answerPublished || answerAccepted) throw new IOException("Invalid answer admission");
            answerAccepted = true;
            // Acceptance is one of the admission preconditions, so the check is retried now.
            checkRoute();
        });
    }

    @Override EstablishedPeerPacketTransport awaitRoute(int timeoutMillis) throws IOException {
        return waitFor(ready, timeoutMillis);
    }

    // Fails unless admission has happened in owned-factory mode and the route is still current;
    // callers receive a copy, leaving the stored array untouched.
    byte[] originalDirectEvidenceForWorker() throws IOException {
        byte[] evidence = originalWorkerDirectEvidence;
        if (evidence == null || !current() || !admitted) {
            throw new IOException("Original selected-pair evidence is unavailable");
        }
        return evidence.clone();
    }

    boolean joinOriginalJavaCleanupForWorker(int timeoutMillis) throws InterruptedException {
        return worker.joinOriginalJavaThreadsForProcessBoundary(timeoutMillis);
    }

    // Example: local description set first, gathering still running, so this returns; the later
    // COMPLETE callback calls it again and publishes. The answerPublished flag keeps a second call
    // from completing the future twice.
    private void publishAnswerIfGathered() throws IOException {
        if (!localDescriptionSet || answerPublished
                || pc.getIceGatheringState() != RTCIceGatheringState.COMPLETE) return;
        RTCSessionDescription local = pc.getLocalDescription();
        if (local == null || local.sdpType != RTCSdpType.ANSWER)
            throw new IOException("Gathered WebRTC answer is unavailable");
        // The false flag validates the local answer instead of a remote offer.
        WebRtcDataDescription.require(local.sdp, false);
        answerPublished = true;
        answer.complete(local.sdp);
    }

    private final PeerConnectionObserver observer = new PeerConnectionObserver() {
        @Override public void onIceCandidate(RTCIceCandidate candidate) {
            // Candidates are published inside the gathered answer SDP.
        }
        @Override public void onIceGatheringChange(RTCIceGatheringState state) {
            if (state == RTCIceGatheringState.COMPLETE) dispatch(() -> publishAnswerIfGathered());
        }
        // Failure states close directly on the callback thread; only CONNECTED is moved to the
        // worker for the admission check.
        @Override public void onConnectionChange(RTCPeerConnectionState state) {
            if (state == RTCPeerConnectionState.CONNECTED) dispatch(() -> checkRoute());
            else if (state == RTCPeerConnectionState.FAILED
                    || state == RTCPeerConnectionState.CLOSED
                    || state == RTCPeerConnectionState.DISCONNECTED) close();
        }
        // ICE failure states end the route just as peer-level ones do.
        @Override public void onIceConnectionChange(RTCIceConnectionState state) {
            if (state == RTCIceConnectionState.FAILED
                    || state == RTCIceConnectionState.CLOSED
                    || state == RTCIceConnectionState.DISCONNECTED) close();
        }
        public void onSelectedCandidatePairChanged(String local, int protocol, String remote) {
            // Once admitted, any change of selected pair invalidates the verified pair, so the
            // route closes. Before admission it just triggers another check. webrtc-java 0.14.0
            // does not call it; the connection-state callbacks and the stats check still apply.
            dispatch(() -> { if (admitted) close(); else checkRoute(); });
        }
        // The route carries data only; any media stream event ends it.
        @Override public void onAddStream(MediaStream stream) { close(); }
        @Override public void onRemoveStream(MediaStream stream) { close(); }
        // A null channel ends the route.
        @Override public void onDataChannel(RTCDataChannel transferredChannel) {
            if (transferredChannel == null) { close(); return; }
            final boolean first;
            final boolean second;
            // Example: channel A arrives, so first is true and A is recorded; the same A again
            // gives second and closes; a different B is neither, so custody is flagged and B goes
            // to the rejected ledger to be closed and disposed. A first channel arriving after
            // retire also flags custody, since retire has already captured the previous (null)
            // value.
            synchronized (incomingChannelOwnership) {
                first = firstTransferredChannel == null;
                second = firstTransferredChannel == transferredChannel;
                if (first) firstTransferredChannel = transferredChannel;
                if (closed.get() || (!first && !second)) incomingCustodyHeld = true;
            }
            if (second) { close(); return; }
            if (!first) {
                final WindowsRtcRejectedChannelLedger.Reference rejected;
                try { rejected = rejectedChannels.transfer(transferredChannel); }
                catch (RuntimeException exception) { close(); return; }
                dispatchRejectedChannel(transferredChannel, rejected); return;
            }
            dispatch(() -> {
                // Assigned before validation so the state and message callbacks can match it by
                // identity.
                channel = transferredChannel;
                RTCDataChannel original = transferredChannel;
                // The channel must carry exactly this label and protocol, be unordered, not
                // pre-negotiated, unreliable, and have zero retransmits and zero packet lifetime;
                // anything else closes the route.
                if (!"front-support-record-v1".equals(transferredChannel.getLabel())
                        || !"fsp2-datagram-v1".equals(transferredChannel.getProtocol())
                        || transferredChannel.isOrdered() || transferredChannel.isNegotiated()
                        || transferredChannel.isReliable()
                        || transferredChannel.getMaxRetransmits() != 0
                        || transferredChannel.getMaxPacketLifeTime() != 0)
                    throw new IOException("Unexpected WebRTC record channel");
                original.registerObserver(new RTCDataChannelObserver() {
                    // Buffered-amount changes are ignored; sendRecord reads the amount directly
                    // instead.
                    @Override public void onBufferedAmountChange(long previousAmount) { }
                    @Override public void onStateChange() { dispatch(() -> {
                        if (channel != original) return;
                        RTCDataChannelState state = original.getState();
                        // Closing or closed ends the route; any other state change retries
                        // admission.
                        channelOpen = state == RTCDataChannelState.OPEN;
                        if (state == RTCDataChannelState.CLOSING || state == RTCDataChannelState.CLOSED)
                            close();
                        else checkRoute();
                    }); }
                    // Runs on the SDK callback thread without dispatch; messages are dropped
                    // unless the route is current and this is still the accepted channel, and a
                    // null buffer reaches the pipe as null data.
                    @Override public void onMessage(RTCDataChannelBuffer buffer) {
                        if (!current() || channel != original) return;
                        records.received(buffer == null ? null : buffer.data,
                                buffer != null && buffer.binary);
                    }
                });
                // The channel may already be open when the observer is registered, in which case
                // no state change would report it, so the state is read here.
                channelOpen = original.getState() == RTCDataChannelState.OPEN;
                checkRoute();
            });
        }
    };

    // Returns quietly unless the route is current, not yet admitted, accepted, open, and the peer
    // is CONNECTED; only then is a stats request issued.
    private void checkRoute() {
        if (!current() || admitted || !answerAccepted || !channelOpen || pc == null
                || pc.getConnectionState() != RTCPeerConnectionState.CONNECTED) return;
        RTCPeerConnection original = pc;
        RTCDataChannel originalChannel = channel;
        if (originalChannel == null || originalChannel.getState() != RTCDataChannelState.OPEN) return;
        Object check = new Object();
        pairCheck = check;
        // The stats reply is dispatched back to the worker and checked again against the same
        // peer, channel and token, since any of them may have changed while stats were gathered.
        original.getStats(report -> dispatch(() -> {
            if (pc != original || channel != originalChannel || pairCheck != check || admitted
                    || !channelOpen || !answerAccepted || !current()
                    || original.getConnectionState() != RTCPeerConnectionState.CONNECTED
                    || originalChannel.getState() != RTCDataChannelState.OPEN) return;
            Map<String, RTCStats> rawStats = report == null ? null : report.getStats();
            // A report over 256 entries, or an entry over 64 attributes, closes the route.
            if (rawStats == null || rawStats.size() > 256) throw new IOException("Invalid WebRTC stats bound");
            Map<String, WebRtcSelectedPair.Stat> values = new HashMap<>();
            for (Map.Entry<String, RTCStats> entry : rawStats.entrySet()) {
                RTCStats raw = entry.getValue();
                if (raw == null || raw.getType() == null || raw.getAttributes() == null
                        || raw.getAttributes().size() > 64)
                    throw new IOException("Invalid WebRTC stats entry");
                // Enum names become lower-case and hyphenated, so a type named REMOTE_CANDIDATE
                // becomes remote-candidate.
                String type = raw.getType().name().toLowerCase(Locale.ROOT).replace('_', '-');
                values.put(entry.getKey(), new WebRtcSelectedPair.Stat(type, raw.getAttributes()));
            }
            String pair = WebRtcSelectedPair.requireDirect(values, remoteFingerprint);
            // Evidence is produced only when this route built its own factory; otherwise it stays
            // null.
            byte[] originalDirectEvidence = ownedFactoryCreationReturned && ownedFactory != null
                    ? WindowsRtcWorkerPayload59.direct(values, remoteFingerprint) : null;
            // Ownership and SDK states are read again because they can change while the stats are
            // parsed.
            if (!current() || pc != original || channel != originalChannel || pairCheck != check
                    || original.getConnectionState() != RTCPeerConnectionState.CONNECTED
                    || originalChannel.getState() != RTCDataChannelState.OPEN) return;
            // The pipe is opened and the evidence stored before admitted is set and ready
            // completes, so anyone who sees the route as ready finds both in place.
            records.admitOpen(pair);
            originalWorkerDirectEvidence = originalDirectEvidence;
            admitted = true;
            ready.complete(records);
        }));
    }

    // A send waits up to 2000 ms for the worker to run the task, whose synchronous SDK send
    // completes the result; waiting for it is bounded by 2000 ms more. Any failure or timeout
    // closes the route through waitFor.
    private void sendRecord(byte[] transportFrame) throws IOException {
        // Completed by the worker task itself, because submit's own result only shows that the
        // task ran.
        CompletableFuture<Void> sent = new CompletableFuture<>();
        waitFor(worker.submit(() -> {
            if (!current() || !admitted || channel == null
                    || channel.getState() != RTCDataChannelState.OPEN)
                throw new IOException("WebRTC record channel is retired");
            RTCDataChannel original = channel;
            // Example: 1,048,000 bytes already buffered plus a 1,000-byte frame gives 1,049,000,
            // above 1,048,576, so the send is refused and the route closes.
            long buffered = original.getBufferedAmount();
            if (buffered < 0L || buffered + transportFrame.length > 1048576L)
                throw new IOException("WebRTC record backpressure");
            try {
                original.send(new RTCDataChannelBuffer(ByteBuffer.wrap(transportFrame), true));
                // A send that returns after the route or channel changed is still reported as a
                // failure.
                if (current() && channel == original) sent.complete(null);
                else sent.completeExceptionally(new IOException("Original WebRTC sender retired"));
            } catch (Exception rejected) {
                // SDK send errors surface as an IOException, which waitFor then turns into a
                // close.
                sent.completeExceptionally(new IOException("WebRTC local send rejected"));
            }
            return null;
        }), 2000);
        waitFor(sent, 2000);
    }

    // Closing always goes through the record pipe, never straight to retire.
    @Override public void close() { records.close(); }
    private void retire() {
        final RTCDataChannel originalIncoming;
        synchronized (incomingChannelOwnership) {
            // The compare-and-set runs inside the same lock as onDataChannel, so a channel is
            // either captured here or sees closed and flags custody.
            if (!closed.compareAndSet(false, true)) return;
            originalIncoming = firstTransferredChannel;
        }
        IOException failure = new IOException("Original WebRTC route retired");
        // Fails only futures that have not already completed.
        answer.completeExceptionally(failure);
        ready.completeExceptionally(failure);
        // Steps are given to the worker in this order: seal and release the observer, close the
        // channel, close the peer, dispose the channel, then dispose the owned factory.
        worker.retire(() -> {
            originalAcceptedCleanup = acceptedCleanup.sealCleanup(originalIncoming, pc);
            cleanupAcceptedStep(WindowsRtcAcceptedCleanupLedger.Step.OBSERVER_RELEASE);
        }, () -> cleanupAcceptedStep(WindowsRtcAcceptedCleanupLedger.Step.CHANNEL_CLOSE),
                () -> cleanupAcceptedStep(WindowsRtcAcceptedCleanupLedger.Step.PEER_CLOSE),
                () -> cleanupAcceptedStep(WindowsRtcAcceptedCleanupLedger.Step.CHANNEL_DISPOSE),
                this::disposeOwnedFactory);
    }

    // Every step must follow sealing; each is claimed before it acts and recorded as returned or
    // failed afterward, and a null channel or peer still records the step without an SDK call.
    private void cleanupAcceptedStep(WindowsRtcAcceptedCleanupLedger.Step requested) {
        WindowsRtcAcceptedCleanupLedger.Cleanup cleanup = originalAcceptedCleanup;
        if (cleanup == null) throw new IllegalStateException("Original accepted cleanup was not sealed");
        cleanup.claim(requested);
        RTCDataChannel cleanupChannel = (RTCDataChannel) cleanup.originalChannel();
        RTCPeerConnection cleanupPeer = (RTCPeerConnection) cleanup.originalPeer();
        try {
            switch (requested) {
                case OBSERVER_RELEASE -> {
                    if (cleanupChannel != null) cleanupChannel.unregisterObserver();
                }
                case CHANNEL_CLOSE -> {
                    if (cleanupChannel != null) cleanupChannel.close();
                }
                case PEER_CLOSE -> {
                    if (cleanupPeer != null) cleanupPeer.close();
                }
                case CHANNEL_DISPOSE -> {
                    if (cleanupChannel != null) cleanupChannel.dispose();
                }
                default -> { }
            }
        } catch (RuntimeException | Error exception) {
            cleanup.failed(requested, exception);
            throw exception;
        }
        cleanup.returned(requested);
    }

    // Refuses to dispose while construction is unsettled, rejected channels are outstanding or
    // failed, incoming custody is held, or accepted cleanup did not return normally; in
    // shared-factory mode nothing is owned and it returns early.
    private void disposeOwnedFactory() {
        if ((ownedAudioCreationAttempted && !ownedAudioCreationReturned)
                || (ownedFactoryCreationAttempted && !ownedFactoryCreationReturned))
            throw new IllegalStateException("Owned WebRTC construction remains unsettled");
        if (ownedFactory == null && ownedDummyAudio == null) return;
        WindowsRtcRejectedChannelLedger.Snapshot rejected = rejectedChannels.snapshot();
        if (rejected.outstanding() != 0 || rejected.failed())
            throw new IllegalStateException("Owned WebRTC factory held after original rejected channel failure or custody");
        synchronized (incomingChannelOwnership) {
            if (incomingCustodyHeld) throw new IllegalStateException(
                    "Owned WebRTC factory held after unsettled incoming transfer");
        }
        if (!acceptedCleanup.snapshot().cleanupReturnedNormally())
            throw new IllegalStateException(
                    "Owned WebRTC factory cleanup held after original peer creation or partial SDK failure");
        RuntimeException pending = null;
        // The factory, built from the dummy audio module, is disposed before that module; each
        // disposal is attempted at most once.
        if (ownedFactory != null) {
            if (ownedFactoryDisposalAttempted)
                throw new IllegalStateException("Original WebRTC factory disposal already attempted");
            ownedFactoryDisposalAttempted = true;
            try {
                ownedFactory.dispose();
                ownedFactory = null;
            } catch (RuntimeException | Error exception) {
                // VirtualMachineError and ThreadDeath are rethrown at once, other Errors right
                // after, and a RuntimeException is held.
                if (exception instanceof VirtualMachineError || exception instanceof ThreadDeath)
                    throw exception;
                pending = exception instanceof RuntimeException runtime ? runtime : null;
                if (pending == null) throw (Error) exception;
            }
        }
        // A failed factory disposal stops here, leaving the audio module undisposed.
        if (pending != null) throw pending;
        if (ownedDummyAudio != null) {
            if (ownedAudioDisposalAttempted)
                throw new IllegalStateException("Original WebRTC audio disposal already attempted");
            ownedAudioDisposalAttempted = true;
            try {
                ownedDummyAudio.dispose();
                ownedDummyAudio = null;
            } catch (RuntimeException exception) {
                pending = exception;
            }
        }
        if (pending != null) throw pending;
    }

    @Override
    boolean originalJavaCleanupThreadsReturned() {
        return worker.originalThreadsReturnedNormally();
    }

    CompletableFuture<Void> retirement() { return worker.retirement(); }
    // Reports false after retirement or when the owner check throws.
    private boolean current() {
        if (closed.get()) return false;
        try { return ownerCurrent.getAsBoolean(); }
        catch (RuntimeException exception) { return false; }
    }

    private void dispatch(Task task) {
        // Work arriving after ownership is lost is not submitted; the route closes instead.
        if (!current()) { close(); return; }
        worker.submit(() -> {
            // Ownership is checked again on the worker because it may change while the task waits
            // in the queue.
            if (!current()) throw new IOException("WebRTC owner changed");
            task.run();
            return null;
        }).whenComplete((ignored, exception) -> { if (exception != null) close(); });
    }

    // Closes and then disposes an extra channel on the worker, recording each attempt and outcome
    // in its ledger reference; even full success ends in an IOException, so an extra channel
    // always ends the route.
    private void dispatchRejectedChannel(RTCDataChannel channel,
                                         WindowsRtcRejectedChannelLedger.Reference reference) {
        final boolean dispatchClaimed;
        try { dispatchClaimed = reference.claimDispatch(); }
        catch (RuntimeException exception) { close(); return; }
        // An unclaimed dispatch closes the route without touching the channel.
        if (!dispatchClaimed) { close(); return; }
        if (!current()) {
            // The reference is marked as failed while held before closing, since no worker task
            // will release the channel.
            reference.failedWhileHeld(new IOException("Original rejected channel dispatch was refused"));
            close();
            return;
        }
        worker.submit(() -> {
            if (!current()) throw new IOException("Original rejected channel owner changed");
            if (!reference.holdsExact(channel))
                throw new IOException("Original rejected channel reference is unavailable");
            reference.claimCloseAttempt();
            try { channel.close(); }
            catch (RuntimeException | Error exception) {
                reference.closeFailed(exception); throw exception;
            }
            reference.closeReturned();
            reference.claimDisposeAttempt();
            try { channel.dispose(); }
            catch (RuntimeException | Error exception) {
                reference.disposeFailed(exception); throw exception;
            }
            reference.disposeReturned();
            throw new IOException("Unexpected additional WebRTC record channel");
        }).whenComplete((ignored, exception) -> {
            if (exception != null) {
                // Any exception, including the final one thrown on success, is recorded on the
                // reference before the route closes.
                reference.failedWhileHeld(exception);
                close();
            }
        });
    }

    // Waits must fall between 1 and 30,000 ms; a timeout, interrupt or failed future closes the
    // route, and an interrupt also restores the thread's interrupt flag.
    private <T> T waitFor(CompletableFuture<T> future, int timeoutMillis) throws IOException {
        if (timeoutMillis < 1 || timeoutMillis > 30_000) throw new IllegalArgumentException("Invalid RTC wait");
        try { return future.get(timeoutMillis, TimeUnit.MILLISECONDS); }
        catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            close();
            throw new IOException("WebRTC setup interrupted", exception);
        } catch (Exception exception) {
            close();
            throw new IOException("WebRTC setup unavailable", exception);
        }
    }

    // Base observer for setting descriptions: success does nothing unless overridden, and failure
    // ends the route.
    private class EmptySet implements SetSessionDescriptionObserver {
        @Override public void onSuccess() { }
        @Override public void onFailure(String error) { close(); }
    }
}
