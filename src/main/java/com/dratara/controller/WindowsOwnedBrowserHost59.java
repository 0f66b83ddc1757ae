package com.dratara.controller;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The browser-capable host source an agent runs on: either an owned/registered host proved by
 * {@link WindowsOwnedHostUpgrade59.ReadyCold59}, or a Guest setup ({@link WindowsGuestCaptureSetup63}).
 * Each member hands on to whichever delegate has it; members the delegate lacks refuse. Once
 * withdrawn, the source is never current again.
 */
final class WindowsOwnedBrowserHost59 {
    private final WindowsOwnedHostUpgrade59.ReadyCold59 cold;
    private final WindowsGuestCaptureSetup63 setup;
    private final WindowsHostService host;
    private final PortalClient portal;
    private final WindowsHostService.BrowserCaptureSource59 capture;
    private final String device;
    private final String credential;
    private final long version;
    private volatile boolean withdrawn;
    private volatile PortalClient.BrowserListenerExchange59 exchange;

    /** Guest source; it registers itself with the setup, which accepts exactly one. */
    WindowsOwnedBrowserHost59(WindowsGuestCaptureSetup63 setup, WindowsHostService host, PortalClient portal,
                              WindowsHostService.BrowserCaptureSource59 capture) throws IOException {
        this.cold = null;
        this.setup = Objects.requireNonNull(setup);
        this.host = Objects.requireNonNull(host);
        this.portal = Objects.requireNonNull(portal);
        this.capture = Objects.requireNonNull(capture);
        this.credential = null;
        setup.retainSourceBeforeChecks63(this, host, portal, capture);
        Map<String, Object> scope = setup.scopeForSource63(this);
        this.device = (String) scope.get("deviceId");
        this.version = (Long) scope.get("authorizationVersion");
    }

    /** Owned/registered source bound to the completed cold receipt for this device and version. */
    WindowsOwnedBrowserHost59(WindowsOwnedHostUpgrade59.ReadyCold59 cold, WindowsHostService host,
                              PortalClient portal, WindowsHostService.BrowserCaptureSource59 capture,
                              String device, String credential, long version) throws IOException {
        this.cold = Objects.requireNonNull(cold);
        this.setup = null;
        this.host = host;
        this.portal = portal;
        this.capture = Objects.requireNonNull(capture);
        this.device = device;
        this.credential = credential;
        this.version = version;
        requireCurrent();
    }

    /** Current while not withdrawn, the capture is current and the delegate still vouches for it. */
    boolean current59() {
        if (withdrawn) return false;
        return setup != null ? setup.currentSource63(this)
                : capture.currentOriginal59(host) && cold.matchesOriginalBrowser59(host, portal, device, credential, version);
    }

    void requireOriginal59(WindowsHostService expectedHost, PortalClient expectedPortal) throws IOException {
        if (expectedHost != host || expectedPortal != portal || !current59()) {
            throw new IOException("Original browser host source changed");
        }
    }

    void withdrawOriginal59() { withdrawn = true; }

    boolean guestManualOnly63() { return setup != null; }

    /** The Guest setup, or null for an owned/registered source. */
    WindowsGuestCaptureSetup63 guestSetupIdentity63() { return setup; }

    boolean registeredScope61() { return cold != null && cold.registeredScope61(); }

    boolean matchesOriginalCold59(WindowsOwnedHostUpgrade59.ReadyCold59 candidate) {
        return candidate != null && candidate == cold && current59();
    }

    String originalBearer59() throws IOException {
        requireCurrent();
        return setup != null ? setup.bearerForSource63(this) : credential;
    }

    /** The bearer while current, otherwise null (the agent then waits for one). */
    String currentBearer59() {
        try { return originalBearer59(); }
        catch (IOException retired) { return null; }
    }

    String originalDevice59() throws IOException { requireCurrent(); return device; }

    /** Fixed when the source was built; the caller compares it with later versions. */
    long originalVersion59() { return version; }

    /** Guest agents publish no browser features; owned sources publish the WebRTC listener. */
    List<String> actualFeatures59() throws IOException {
        requireCurrent();
        return setup != null ? List.of() : List.of("browser-webrtc-v1");
    }

    /** Accepts a wake only while current, for this source's bearer and authorization version. */
    void requireOriginalWake59(String token, PortalClient.HostEventOffer wake) throws IOException {
        requireCurrent();
        if (wake == null || token == null || !token.equals(originalBearer59()) || wake.authorizationVersion() != version) {
            throw new IOException("Original browser wake differs");
        }
    }

    PortalClient.BrowserListenerProof59 prepareOriginalListenerProof59(PortalClient client, String instanceId)
            throws Exception {
        requireOriginal59(host, client);
        return client.prepareOriginalBrowserListener59(this, instanceId);
    }

    WindowsOwnedHostUpgrade59.ListenerCold59 originalListenerCold59(PortalClient client, String instance)
            throws IOException {
        return requireCold().originalBrowserListenerCold59(this, client, instance);
    }

    WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registeredListenerCold61(PortalClient client, String instance)
            throws IOException {
        return requireCold().registeredBrowserListenerCold61(this, client, instance);
    }

    /** Retains one listener exchange, built for this source and portal, while current. */
    synchronized void retainOriginalListenerExchange59(PortalClient client,
                                                       PortalClient.BrowserListenerExchange59 candidate)
            throws IOException {
        if (client != portal || candidate == null || exchange != null
                || !candidate.belongsToOriginalSource59(this, client)) {
            throw new IOException("Original browser listener exchange differs");
        }
        requireCurrent();
        exchange = candidate;
    }

    boolean ownsOriginalListenerExchange59(PortalClient client, PortalClient.BrowserListenerExchange59 candidate) {
        return client == portal && candidate != null && candidate == exchange && current59();
    }

    String signOriginalListenerChallenge59(PortalClient.BrowserListenerChallenge59 challenge) throws IOException {
        return requireCold().signOriginalBrowserListener59(this, challenge);
    }

    String signOriginalListenerEnd59(PortalClient.BrowserListenerEndRequest59 request) throws IOException {
        return requireCold().signOriginalBrowserListenerEnd59(this, request);
    }

    boolean matchesOriginalSigner59(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity) {
        if (cold != null) return cold.matchesOriginalBrowserSigner59(this, identity);
        try { return setup.signerMatches63(this, identity); }
        catch (IOException changed) { return false; }
    }

    /** The registered scope, or the Guest setup's scope, that manual requests are bound to. */
    Map<String, Object> manualRegisteredScope63() throws IOException {
        return setup != null ? setup.scopeForSource63(this) : cold.manualRegisteredScope63(this);
    }

    boolean manualScopeCurrent63() {
        try { manualRegisteredScope63(); return current59(); }
        catch (IOException changed) { return false; }
    }

    /** The host service behind this source, only for a current approval of this source. */
    WindowsHostService originalManualHost63(WindowsManualApproval63 approval) throws IOException {
        if (approval == null || !approval.belongsToSource(this) || !manualScopeCurrent63()
                || setup != null && !setup.exactSourceAndHost63(this, host)) {
            throw new IOException("Original manual host source differs");
        }
        return host;
    }

    void requireOriginalGuestOffer63(WindowsManualPreauthWire63.Offer offer) throws IOException {
        if (setup == null) throw new IOException("Original Guest offer requires a Guest source");
        setup.requireOriginalOffer63(this, offer);
    }

    String signManualPreauth63(WindowsManualPreauth63.SignatureInput input) throws IOException {
        return setup != null ? setup.signPreauth63(this, input) : cold.signManualPreauth63(this, input);
    }

    String signManualApproval63(WindowsManualApproval63.SignatureInput input) throws IOException {
        return setup != null ? setup.signApproval63(this, input) : cold.signManualApproval63(this, input);
    }

    String signManualActiveGuard63(WindowsManualApproval63.GuardSignatureInput63 input) throws IOException {
        return setup != null ? setup.signGuard63(this, input) : cold.signManualActiveGuard63(this, input);
    }

    String signManualNotification63(WindowsManualNotification63.SignatureInput input) throws IOException {
        return requireCold().signManualNotification63(this, input);
    }

    private WindowsOwnedHostUpgrade59.ReadyCold59 requireCold() throws IOException {
        if (cold == null) throw new IOException("Original owned host source required");
        return cold;
    }

    private void requireCurrent() throws IOException { requireOriginal59(host, portal); }

    @Override public String toString() { return "WindowsOwnedBrowserHost59[original-source,redacted]"; }
}
