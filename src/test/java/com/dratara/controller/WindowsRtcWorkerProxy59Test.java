/*
 * Exercises the WebRTC worker proxy against a real local peer connection, and the worker owner's
 * capacity slots. The first test builds an offer with one unordered, no-retransmit data channel
 * and waits for ICE gathering. It then hands the gathered SDP to the proxy, waits for an answer,
 * closes the proxy and checks that its cleanup threads returned before applying that answer. The
 * second test reserves owners again and again for workers that cannot start or that exit on their
 * own, and expects each reservation to succeed within a deadline.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class WindowsRtcWorkerProxy59Test {
    @Test
    void installedChildAnswersTheOfferOverFramesAndStopsCleanly() throws Exception {
        AudioDeviceModule audio = new AudioDeviceModule(AudioLayer.kDummyAudio);
        PeerConnectionFactory factory = new PeerConnectionFactory(audio);
        // Candidates are not collected one by one here; the local description read after gathering
        // completes already carries them.
        RTCPeerConnection controller = factory.createPeerConnection(new RTCConfiguration(), candidate -> { });
        try {
            RTCDataChannelInit init = new RTCDataChannelInit();
            // Unordered delivery with zero retransmits makes the channel datagram-like; the
            // protocol label and channel name are passed on exactly as written.
            init.ordered = false;
            init.maxRetransmits = 0;
            init.protocol = "fsp2-datagram-v1";
            // The channel must exist before createOffer, otherwise the offer would have no
            // application section for the child to answer.
            controller.createDataChannel("front-support-record-v1", init);
            CompletableFuture<Void> offered = new CompletableFuture<>();
            controller.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
                // Setting the local description starts ICE gathering, and the future completes
                // only once that call succeeds or fails.
                @Override public void onSuccess(RTCSessionDescription offer) { controller.setLocalDescription(offer, set(offered)); }
                @Override public void onFailure(String error) { offered.completeExceptionally(new Exception(error)); }
            });
            offered.get(10, TimeUnit.SECONDS);
            // Polls every 20 ms for at most 10 s; if gathering has not completed by then, the loop
            // still ends and the current local description is used.
            long gathering = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (controller.getIceGatheringState() != RTCIceGatheringState.COMPLETE && System.nanoTime() < gathering) {
                Thread.sleep(20);
            }

            WindowsRtcWorkerProxy59 proxy = new WindowsRtcWorkerProxy59(new Object(),
                    WindowsRtcInstalledLaunch59.inspectInstalled(), controller.getLocalDescription().sdp,
                    "stun:127.0.0.1:3478", 30_000, () -> true);
            proxy.beginSetup();
            // HELLO -> START -> ANSWER, then STOP -> TERMINAL and exit 0 with every parent and
            // child thread returned normally.
            String answer = proxy.gatheredAnswer(30_000);
            proxy.close();
            // The deadline is 40 s from now on the nanoTime clock, longer than the 30_000 passed
            // for the answer wait.
            proxy.observeOriginalParentReturn59(System.nanoTime() + TimeUnit.SECONDS.toNanos(40));
            assertTrue(proxy.originalJavaCleanupThreadsReturned());
            // Taken only now, so no data channel reaches the child while it stops.
            CompletableFuture<Void> answered = new CompletableFuture<>();
            controller.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, answer), set(answered));
            answered.get(10, TimeUnit.SECONDS);
        } finally {
            // Released in reverse order of creation: the connection, then the factory, then the
            // audio module the factory was built on.
            controller.close();
            factory.dispose();
            audio.dispose();
        }
    }

    @Test
    void failedWorkersGiveTheirCapacitySlotsBack() throws Exception {
        // More failed workers of each kind than the process has slots, alternately one whose
        // executable cannot start and one that exits unasked: each gives its slot back, so the
        // next reserve succeeds.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java").toAbsolutePath();
        for (int worker = 0; worker < 10; worker++) {
            // Even iterations name a missing sibling executable, so the launch fails; odd
            // iterations run this JVM's own java with -version, which exits by itself.
            Path executable = worker % 2 == 0 ? java.resolveSibling("no-such-worker") : java;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            WindowsRtcWorkerOwner59 owner = null;
            while (owner == null) {
                try {
                    owner = WindowsRtcWorkerOwner59.reserve(new Object(), new byte[32], executable, List.of("-version"));
                } catch (IOException held) {
                    // An IOException means no slot is free yet, so the loop retries every 50 ms
                    // and fails the test only once the 10 s deadline has passed.
                    assertTrue(System.nanoTime() < deadline, "a failed worker keeps its capacity slot");
                    Thread.sleep(50);
                }
            }
            // The loop then relies on this worker failing or exiting to free its slot for a later
            // reserve.
            owner.beginOriginalLaunch();
        }
    }

    /**
     * Turns a set-description callback into the given future so the test can block on it with a
     * timeout.
     */
    private static SetSessionDescriptionObserver set(CompletableFuture<Void> done) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { done.complete(null); }
            @Override public void onFailure(String error) { done.completeExceptionally(new Exception(error)); }
        };
    }
}
