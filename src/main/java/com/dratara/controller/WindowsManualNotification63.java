/*
 * Runs one manual-notification listener session against the portal on a single worker thread. It
 * requests a challenge, has the host sign a canonical form of it, opens a listener, long-polls for
 * events and finally closes the listener. Each HTTP exchange is recorded as a Phase, and require()
 * runs before and after each step, rejecting work once the instance is withdrawn, the registered
 * scope changes, a clock runs out or any error has been remembered. A stop can claim the close
 * receipt retained at opening through consumeRegisteredCloseReady63, which wakes the worker so it
 * sends the close with the bearer captured then. Callers read the outcome through
 * requireNormalTaskOutcome63 or the receipt's normalReturned63.
 */
package com.dratara.controller;

import com.dratara.p2p.MiniJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single-use session object: runOriginal63 may be entered once, and its worker thread is the only
 * thread that passes require(). Any failure is remembered, so every later guard on this instance
 * fails too.
 */
final class WindowsManualNotification63 {
    private static final String PREFIX = "/api/v1/manual-browser63/host/";
    /**
     * The exact key set the challenge response must have, and the field order used when
     * SignatureInput builds the canonical text that the host signs.
     */
    private static final String[] FIELDS = {"protocol", "purpose", "requestId", "challengeId", "nonce", "deviceId", "hostInstanceId", "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion", "authorizationBasis", "companyId", "assignmentRevision", "assignmentSequence", "issuedAt", "expiresAt"};
    private final WindowsOwnedBrowserHost59 source; private final WindowsP2pHostAgent agent; private final PortalClient portal; private final String instance;
    /**
     * requestId is generated once per instance and sent with both the challenge and the listener
     * request, so the challenge reply must echo it. first keeps the earliest failure, fatal the
     * earliest Error, and phases records every exchange made.
     */
    private final String requestId = UUID.randomUUID().toString(); private final AtomicReference<Throwable> first = new AtomicReference<>(); private final AtomicReference<Throwable> fatal = new AtomicReference<>(); private final AtomicBoolean withdrawn = new AtomicBoolean(); private final List<Phase> phases = new ArrayList<>();
    private Thread worker; private Map<String,Object> scope; private Map<String,Object> challenge; private SignatureInput signing; private Clock63 challengeClock, listenerClock; private String generation; private long revision, expires; private boolean started, normalClosed, closeAttempted, returned;

    // Guards the retained close receipt, its consumption by a stop, and the current phase.
    private final Object closeState63 = new Object(); private RegisteredCloseReady63 closeReady63, consumedClose63;
    /**
     * The exchange in flight, set and cleared only under closeState63 by postOriginal63; a stop
     * records it so its own outcome can depend on that exchange ending normally.
     */
    private Phase currentPhase63;

    /**
     * Close receipt created once per opened listener. It keeps the worker, generation and bearer
     * seen at opening, plus the stop that claimed it and the phase in flight at that moment.
     */
    static final class RegisteredCloseReady63 {
        private final WindowsManualNotification63 owner; private final Thread originalWorker; private final String originalGeneration; private String bearer; private Phase claimedPhase; private WindowsP2pHostAgent.RegisteredManualStop63 stop; private volatile boolean normalReturned;

        /**
         * Worker and generation are copied here so a later claim can detect that the session moved
         * on since the receipt was retained.
         */
        private RegisteredCloseReady63(WindowsManualNotification63 owner, String bearer) { this.owner = owner; this.bearer = bearer; originalWorker = owner.worker; originalGeneration = owner.generation; }

        /**
         * True only after closeOriginal63 completed for this receipt, runOriginal63 returned, no
         * error was remembered, and any exchange in flight when the stop claimed the receipt also
         * finished normally.
         */
        boolean normalReturned63() { return normalReturned && owner.normalClosed && owner.returned && owner.first.get() == null && owner.fatal.get() == null && (claimedPhase == null || claimedPhase.normalReturn); }
    }

    /**
     * Lets a stop claim the retained receipt at most once. It records the stop and current phase,
     * then wakes the worker waiting in awaitOriginalCloseBoundary63, which then sends the close
     * itself.
     */
    RegisteredCloseReady63 consumeRegisteredCloseReady63(WindowsP2pHostAgent.RegisteredManualStop63 stop) throws Exception {
        final RegisteredCloseReady63 ready;
        synchronized (closeState63) {
            ready = closeReady63;
            // A receipt whose bearer was cleared by clearUnconsumedClose63 can only be claimed if
            // the listener already closed normally. The deadline is compared by subtraction so
            // nanoTime wraparound still orders correctly.
            if (ready == null || consumedClose63 != null || stop == null
                    || !stop.sameNotification63(this) || ready.originalWorker != worker
                    || !Objects.equals(ready.originalGeneration, generation)
                    || ready.stop != null || (ready.bearer == null && !normalClosed)
                    || first.get() != null
                    || fatal.get() != null
                    || stop.deadline63() - System.nanoTime() <= 0)
                throw WindowsManualPreauthWire63.held();
            // Only an events phase or the close tail can be in flight when a stop is claimed.
            if (currentPhase63 != null && !"notification-events".equals(currentPhase63.tail)
                    && !"notification-close".equals(currentPhase63.tail))
                throw WindowsManualPreauthWire63.held();
            // Storing the stop also makes requirePreparedClose63 check the stop's identity and
            // deadline from now on.
            ready.stop = stop; ready.claimedPhase = currentPhase63;
            consumedClose63 = ready; closeState63.notifyAll();
        }
        return ready;
    }

    /**
     * Retains the receipt right after the listener opens, capturing the bearer that the close will
     * use later; postOriginal63 sends ready.bearer instead of reading the source again. It fails
     * if a receipt already exists, no generation is set, or a close was already attempted.
     */
    private void retainOpenedClose63() throws Exception {
        require(); final String bearer = source.originalBearer59();
        WindowsManualPreauthWire63.encoded(bearer, 32); require();
        synchronized (closeState63) {
            if (closeReady63 != null || generation == null || normalClosed || closeAttempted) throw WindowsManualPreauthWire63.held();
            closeReady63 = new RegisteredCloseReady63(this, bearer);
        }
    }

    /**
     * Decides at each safe point whether to stop. It returns true if a stop claimed the receipt
     * and false while the agent still allows positive effects. Otherwise it waits for a stop, up
     * to the smaller of the listener time left and the stop deadline: with 20,000 ms left and a
     * deadline 5 s away it waits 5 s. No registered deadline (0) or an exhausted wait fails. Each
     * wakeup loops through require(), so a withdrawal ends the wait with an exception.
     */
    private boolean awaitOriginalCloseBoundary63() throws Exception {
        for (;;) {
            require();
            final long deadline = agent.registeredOriginalStopDeadline63();
            final long bounded = TimeUnit.MILLISECONDS.toNanos(listenerClock.remaining());
            synchronized (closeState63) {
                if (consumedClose63 != null) return true;
                if (agent.registeredPositiveEffectsAllowed63()) return false;
                final long waitNanos = Math.min(bounded, deadline - System.nanoTime());
                if (deadline == 0 || waitNanos <= 0) throw WindowsManualPreauthWire63.held();
                TimeUnit.NANOSECONDS.timedWait(closeState63, waitNanos);
            }
        }
    }

    /**
     * Guard for the close exchange. It requires the same retained receipt, the original worker
     * thread, the unchanged generation, a bearer that has not been cleared, and a close that was
     * attempted but has not finished. Once a stop has claimed the receipt, the stop must still
     * match this notification and be before its deadline.
     */
    private void requirePreparedClose63(RegisteredCloseReady63 ready) throws Exception {
        require(); // cancellation, currency and withdrawal are checked again before and after every send step.
        if (ready == null || ready != closeReady63 || ready.owner != this || ready.originalWorker != Thread.currentThread() || !Objects.equals(ready.originalGeneration, generation) || ready.bearer == null || !closeAttempted || normalClosed || ready.stop != null && (ready != consumedClose63 || !ready.stop.sameNotification63(this) || ready.stop.deadline63() - System.nanoTime() <= 0)) throw WindowsManualPreauthWire63.held();
    }
    /**
     * Entry used at stop boundaries; it reaches the same close path as the normal end of the
     * polling loop.
     */
    private void closePreparedOriginal63() throws Exception { closeOriginal63(); }

    /**
     * Runs in runOriginal63's finally block. Nulling the bearer makes any later claim or
     * prepared-close check fail unless the listener already closed normally; notifyAll releases
     * any waiter.
     */
    private void clearUnconsumedClose63() { synchronized (closeState63) { if (closeReady63 != null) closeReady63.bearer = null; closeState63.notifyAll(); } }

    WindowsManualNotification63(WindowsOwnedBrowserHost59 host, WindowsP2pHostAgent agent, PortalClient portal, String instance) { source=Objects.requireNonNull(host); this.agent=Objects.requireNonNull(agent); this.portal=Objects.requireNonNull(portal); this.instance=Objects.requireNonNull(instance); }
    /**
     * Central guard, called around every step. It first rethrows any remembered failure, then
     * rejects a foreign or interrupted thread, a withdrawn instance, a worker the agent no longer
     * recognises, a source that is no longer current, and a scope that differs from the one
     * captured at start. Finally it reads the active clock, listener before challenge, so an
     * expired or inconsistent clock also fails. Before runOriginal63 sets worker it is null, so
     * every call fails.
     */
    private void require() throws Exception { selected(); if (withdrawn.get() || worker != Thread.currentThread() || Thread.currentThread().isInterrupted() || !agent.originalManualNotificationWorker63(this, worker) || !source.current59() || !source.registeredScope61()) throw WindowsManualPreauthWire63.held(); if (scope != null && !scope.equals(source.manualRegisteredScope63())) throw WindowsManualPreauthWire63.held(); if (listenerClock != null) listenerClock.remaining(); else if (challengeClock != null) challengeClock.remaining(); }
    /**
     * Becomes true only after the challenge and signing input exist, and only on the worker
     * thread. A failed check is remembered, so it also ends the running session.
     */
    boolean belongsTo63(WindowsOwnedBrowserHost59 host) { if (source != host || signing == null || challenge == null) return false; try { require(); return true; } catch (Exception e) { remember(e); return false; } }
    /**
     * Challenge, signature, listener open, then event polling and close, each reply checked field
     * by field against the scope captured at start. On any failure the error is remembered,
     * rethrown through selected(), and held() is thrown in its place.
     */
    void runOriginal63() throws Exception {
        // The challenge's issuedAt must fall within one second of the local wall-clock window
        // around the request, and expiresAt must follow both issuedAt and the reply time, with at
        // most 60,000 ms of lifetime. Example: issueBefore 1,000,000 and issueAfter 1,000,200
        // accept issuedAt from 999,000 to 1,001,200. The listener expiry may be at most 900,000 ms
        // past the reply. generation is assigned only after every check, so a close can only
        // target a validated listener.
        if (started) throw WindowsManualPreauthWire63.held(); started=true; worker=Thread.currentThread(); try { require(); scope=source.manualRegisteredScope63(); require(); long n=System.nanoTime(); long issueBefore=System.currentTimeMillis(); Map<String,Object> response=post("notification-challenges", Map.of("protocol",1L,"deviceId",WindowsManualPreauthWire63.text(scope,"deviceId"),"hostInstanceId",instance,"requestId",requestId),10_000); long n2=System.nanoTime(); long issueAfter=System.currentTimeMillis(); require(); WindowsManualPreauthWire63.exact(response,FIELDS); WindowsManualPreauthWire63.one(response); if(!"MANUAL_NOTIFICATION_LISTENER".equals(WindowsManualPreauthWire63.text(response,"purpose"))||!requestId.equals(WindowsManualPreauthWire63.text(response,"requestId"))||!instance.equals(WindowsManualPreauthWire63.text(response,"hostInstanceId"))||!"COMPANY_MEMBER_EXISTING_ACCESS".equals(WindowsManualPreauthWire63.text(response,"authorizationBasis"))||!WindowsManualPreauthWire63.text(scope,"deviceId").equals(WindowsManualPreauthWire63.text(response,"deviceId"))||!WindowsManualPreauthWire63.text(scope,"identityKeyHash").equals(WindowsManualPreauthWire63.text(response,"hostIdentityKeyHash"))||!WindowsManualPreauthWire63.text(scope,"credentialHash").equals(WindowsManualPreauthWire63.text(response,"hostCredentialHash"))||!WindowsManualPreauthWire63.text(scope,"companyId").equals(WindowsManualPreauthWire63.text(response,"companyId"))||!WindowsManualPreauthWire63.text(scope,"headRevision").equals(WindowsManualPreauthWire63.text(response,"assignmentRevision"))||!WindowsManualPreauthWire63.text(scope,"headSequence").equals(WindowsManualPreauthWire63.text(response,"assignmentSequence"))||WindowsManualPreauthWire63.number(scope,"authorizationVersion")!=WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(response,"authorizationVersion"),false)) throw WindowsManualPreauthWire63.held(); WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(response,"challengeId")); WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(response,"companyId")); WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(response,"assignmentRevision")); WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(response,"nonce"),32); WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(response,"hostIdentityKeyHash"),32); WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(response,"hostCredentialHash"),32); WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(response,"assignmentSequence"),false); long issued=WindowsManualPreauthWire63.number(response,"issuedAt"),exp=WindowsManualPreauthWire63.number(response,"expiresAt"); if(issued<1||issued>9_007_199_254_740_991L||exp>9_007_199_254_740_991L||issued<issueBefore-1_000||issued>issueAfter+1_000||exp<=issueAfter||exp<=issued||exp-issued>60_000)throw WindowsManualPreauthWire63.held(); challengeClock=new Clock63(exp,n,issueBefore,60_000); challengeClock.remaining(); challenge=Collections.unmodifiableMap(new LinkedHashMap<>(response)); signing=new SignatureInput(this); String signature=source.signManualNotification63(signing); require(); n=System.nanoTime(); long open0=System.currentTimeMillis(); response=post("notification-listeners",Map.of("protocol",1L,"deviceId",scope.get("deviceId"),"hostInstanceId",instance,"requestId",requestId,"challengeId",challenge.get("challengeId"),"proof",signature),10_000); long open1=System.currentTimeMillis(); require(); WindowsManualPreauthWire63.exact(response,"protocol","phase","deviceId","hostInstanceId","generation","afterRevision","expiresAt","initialCheckRequired"); WindowsManualPreauthWire63.one(response); if(!"MANUAL_NOTIFICATION_LISTENER_OPEN".equals(WindowsManualPreauthWire63.text(response,"phase"))||!scope.get("deviceId").equals(response.get("deviceId"))||!instance.equals(WindowsManualPreauthWire63.text(response,"hostInstanceId"))||WindowsManualPreauthWire63.number(response,"afterRevision")!=0||!Boolean.TRUE.equals(response.get("initialCheckRequired")))throw WindowsManualPreauthWire63.held(); String g=WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(response,"generation")); long e2=WindowsManualPreauthWire63.number(response,"expiresAt"); if(e2<=open1||e2>open1+900_000)throw WindowsManualPreauthWire63.held(); Clock63 edge=new Clock63(e2,n,open0,900_000); edge.remaining(); require(); generation=g; expires=e2; listenerClock=edge; retainOpenedClose63();
            // A stop claimed right after opening closes the listener before the initial request.
            if (awaitOriginalCloseBoundary63()) { closePreparedOriginal63(); returned=true; return; }
            // An initial agent request matches initialCheckRequired. Polling continues while more
            // than 15,000 ms remain and fewer than 127 phases exist, keeping the last slot for the
            // close. waitSeconds is (remaining − 10,000)/1,000 clamped to 1..25: 40,000 ms left
            // gives 25 and 16,500 gives 6. The read budget adds 10,000 ms. A null event means the
            // request was skipped, so a claimed stop must exist. NO_CHANGE must keep the revision,
            // MANUAL_PENDING_CHANGED must raise it and triggers another agent request, and
            // expiresAt must stay as opened.
            require(); agent.requestFromManualNotification63(this); while(listenerClock.remaining()>15_000&&phases.size()<127){ if(awaitOriginalCloseBoundary63()){ closePreparedOriginal63(); returned=true; return; } require(); long seconds=Math.max(1,Math.min(25,(listenerClock.remaining()-10_000)/1_000)); Map<String,Object> event=post("notification-events",Map.of("protocol",1L,"deviceId",scope.get("deviceId"),"hostInstanceId",instance,"generation",generation,"afterRevision",revision,"waitSeconds",seconds),(int)(seconds*1_000+10_000)); if(event==null){ if(!awaitOriginalCloseBoundary63()) throw WindowsManualPreauthWire63.held(); closePreparedOriginal63(); returned=true; return; } require(); WindowsManualPreauthWire63.exact(event,"protocol","phase","deviceId","generation","revision","expiresAt"); WindowsManualPreauthWire63.one(event); String ph=WindowsManualPreauthWire63.text(event,"phase"); long r=WindowsManualPreauthWire63.number(event,"revision"); if(!scope.get("deviceId").equals(event.get("deviceId"))||!generation.equals(WindowsManualPreauthWire63.text(event,"generation"))||WindowsManualPreauthWire63.number(event,"expiresAt")!=expires||r<revision||r>9_007_199_254_740_991L||(!"MANUAL_PENDING_CHANGED".equals(ph)&&!"NO_CHANGE".equals(ph))||("NO_CHANGE".equals(ph)&&r!=revision)||("MANUAL_PENDING_CHANGED".equals(ph)&&r<=revision))throw WindowsManualPreauthWire63.held(); revision=r; if(awaitOriginalCloseBoundary63()){ closePreparedOriginal63(); returned=true; return; } if("MANUAL_PENDING_CHANGED".equals(ph))agent.requestFromManualNotification63(this); } closeOriginal63(); returned=true;
        } catch (Throwable e) { remember(e); selected(); throw WindowsManualPreauthWire63.held(); } finally { clearUnconsumedClose63(); if(generation!=null&&!normalClosed&&!closeAttempted&&first.get()==null) { try{closeOriginal63();}catch(Throwable e){remember(e);} } selected(); }
    }
    /**
     * closeAttempted is set under the lock before sending, so at most one close request is ever
     * issued per instance. normalClosed and the receipt's normalReturned are set only after the
     * reply confirms the same device and generation.
     */
    private void closeOriginal63() throws Exception { require(); final RegisteredCloseReady63 ready; synchronized(closeState63){ ready=closeReady63; if(generation==null||ready==null||closeAttempted||normalClosed) throw WindowsManualPreauthWire63.held(); closeAttempted=true; } Map<String,Object> close=postOriginal63("notification-close",Map.of("protocol",1L,"deviceId",scope.get("deviceId"),"hostInstanceId",instance,"generation",generation),10_000,ready); requirePreparedClose63(ready); WindowsManualPreauthWire63.exact(close,"protocol","phase","deviceId","generation"); WindowsManualPreauthWire63.one(close); if(!"MANUAL_NOTIFICATION_LISTENER_CLOSED".equals(WindowsManualPreauthWire63.text(close,"phase"))||!scope.get("deviceId").equals(close.get("deviceId"))||!generation.equals(close.get("generation"))) throw WindowsManualPreauthWire63.held(); normalClosed=true; ready.normalReturned=true; }
    /**
     * True only for the owning agent while an opened listener is not yet closed and positive
     * effects are allowed; require() runs first, so a failed session never wakes.
     */
    boolean mayWake63(WindowsP2pHostAgent owner) throws Exception { require(); return agent.registeredPositiveEffectsAllowed63()&&owner==agent&&generation!=null&&!normalClosed&&listenerClock!=null&&agent.registeredPositiveEffectsAllowed63(); }
    /**
     * Succeeds only after runOriginal63 returned with a normal close, no remembered failure, and
     * every recorded exchange having ended normally.
     */
    void requireNormalTaskOutcome63() throws Exception { selected(); if(!returned||!normalClosed||generation==null) throw WindowsManualPreauthWire63.held(); for(Phase phase:phases)if(!phase.normalReturn)throw WindowsManualPreauthWire63.held(); }
    /**
     * The flag makes the worker's next require() fail; notifyAll ends any wait so that check
     * happens promptly.
     */
    void withdraw63() { withdrawn.set(true); synchronized(closeState63){closeState63.notifyAll();} }
    /**
     * Handed to the host for signing. The canonical text comes only from the validated challenge
     * in FIELDS order under a fixed label, and only when the signer's key hash equals the
     * challenge's hostIdentityKeyHash; require() runs before and after.
     */
    static final class SignatureInput { private final WindowsManualNotification63 owner; private SignatureInput(WindowsManualNotification63 owner){this.owner=owner;} boolean belongsTo63(WindowsOwnedBrowserHost59 host){return owner.source==host&&owner.signing==this&&owner.belongsTo63(host);} String canonicalForOriginalIdentity63(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 id) throws Exception { owner.require(); if(owner.signing!=this||!owner.source.matchesOriginalSigner59(id)||!id.keyHash().equals(WindowsManualPreauthWire63.text(owner.challenge,"hostIdentityKeyHash")))throw WindowsManualPreauthWire63.held(); String canonical=WindowsManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-NOTIFICATION-LISTENER/1",owner.challenge,WindowsManualNotification63.FIELDS); owner.require(); return canonical; } }
    /**
     * Ordinary exchanges carry no receipt, so they use the plain guard and the source's current
     * bearer.
     */
    private Map<String,Object> post(String tail,Map<String,Object> body,int budget) throws Exception { return postOriginal63(tail,body,budget,null); }
    private void requirePost63(RegisteredCloseReady63 ready)throws Exception{ if(ready==null)require(); else requirePreparedClose63(ready); }
    /**
     * Performs one exchange as a Phase. Only the close may carry a receipt, only one phase may be
     * in flight, and capacity is 127 phases for other tails and 128 in total.
     */
    private Map<String,Object> postOriginal63(String tail,Map<String,Object> body,int budget,RegisteredCloseReady63 ready)throws Exception{ if(ready!=null&&!"notification-close".equals(tail))throw WindowsManualPreauthWire63.held(); requirePost63(ready); Phase phase=new Phase(tail,budget); synchronized(closeState63){ if(currentPhase63!=null||phases.size()>=128||!"notification-close".equals(tail)&&phases.size()>=127)throw WindowsManualPreauthWire63.held(); // The close tail keeps one reserved slot; events are skipped once a stop is claimed or effects are no longer allowed.
              // No redirects, no caching, an empty Cookie header and timeouts re-derived before
              // every read. Status 200 needs a JSON type, optionally charset utf-8, and a declared
              // length of at most 65,536; other statuses read the error stream and are then
              // rejected. The check size > 65,536 − n caps the body without overflow: 65,000
              // buffered plus 2,048 read is refused. Decoding reports malformed UTF-8. Failures
              // are remembered, not thrown, so cleanup runs first; the phase counts as normal only
              // once output is closed, input reached EOF and closed, and the connection is
              // disconnected.
              if("notification-events".equals(tail)&&(!agent.registeredPositiveEffectsAllowed63()||consumedClose63!=null))return null; phases.add(phase); currentPhase63=phase; } byte[] bytes=PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8); try{ phase.connection=(HttpURLConnection)new URL(portal.baseUrl()+PREFIX+tail).openConnection(); phase.connection.setInstanceFollowRedirects(false); phase.connection.setUseCaches(false); phase.connection.setConnectTimeout(timeout(phase)); phase.connection.setReadTimeout(timeout(phase)); phase.connection.setRequestMethod("POST"); phase.connection.setDoOutput(true); phase.connection.setFixedLengthStreamingMode(bytes.length); String bearer=ready==null?source.originalBearer59():ready.bearer; WindowsManualPreauthWire63.encoded(bearer,32); phase.connection.setRequestProperty("Authorization","Bearer "+bearer); phase.connection.setRequestProperty("Cookie",""); phase.connection.setRequestProperty("Content-Type","application/json; charset=utf-8"); phase.connection.setRequestProperty("Accept","application/json"); requirePost63(ready); phase.output=phase.connection.getOutputStream(); phase.output.write(bytes); phase.output.close(); phase.outputClosed=true; requirePost63(ready); int status=phase.connection.getResponseCode(); phase.input=status==200?phase.connection.getInputStream():phase.connection.getErrorStream(); String type=phase.connection.getContentType(); if((status==200&&(type==null||!type.toLowerCase(Locale.ROOT).matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")||phase.connection.getContentLengthLong()>65_536))||phase.input==null)throw WindowsManualPreauthWire63.held(); ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] block=new byte[2048]; try{for(;;){ requirePost63(ready); phase.connection.setReadTimeout(timeout(phase)); int n=phase.input.read(block); requirePost63(ready); if(n<0){ phase.inputEof=true; break; } if(out.size()>65_536-n)throw WindowsManualPreauthWire63.held(); out.write(block,0,n); }} finally{Arrays.fill(block,(byte)0);} byte[] data=out.toByteArray(); try{if(status!=200)throw new IOException("Original manual notification metadata was rejected"); phase.value=WindowsManualPreauthWire63.map(MiniJson.parse(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString(),65_536)); } finally{Arrays.fill(data,(byte)0);} } catch(Throwable e){remember(e);} finally{Arrays.fill(bytes,(byte)0);if(phase.output!=null&&!phase.outputClosed)try{phase.output.close();phase.outputClosed=true;}catch(Throwable e){remember(e);} if(phase.input!=null)try{phase.input.close();phase.inputClosed=true;}catch(Throwable e){remember(e);} if(phase.connection!=null)try{phase.connection.disconnect();phase.disconnected=true;}catch(Throwable e){remember(e);} } selected();requirePost63(ready);timeout(phase); if(!phase.outputClosed||!phase.inputEof||!phase.inputClosed||!phase.disconnected||phase.value==null)throw WindowsManualPreauthWire63.held(); synchronized(closeState63){if(currentPhase63!=phase)throw WindowsManualPreauthWire63.held();phase.normalReturn=true;currentPhase63=null;closeState63.notifyAll();} return phase.value; }
    /**
     * Time left for a phase: its budget minus elapsed milliseconds, capped by the active clock and
     * never below 1. Before any clock exists the cap is 10,000. Example: budget 35,000, elapsed
     * 12,000 and 20,000 ms left on the listener give 20,000. A spent budget fails.
     */
    private int timeout(Phase phase)throws Exception{long elapsed=(System.nanoTime()-phase.nanos)/1_000_000;if(elapsed<0||elapsed>=phase.budget)throw WindowsManualPreauthWire63.held();long available=listenerClock!=null?listenerClock.remaining():challengeClock!=null?challengeClock.remaining():10_000;return(int)Math.max(1,Math.min(phase.budget-elapsed,available));}
    /**
     * Only the first failure is kept, and an Error is also kept as fatal; an InterruptedException
     * restores the interrupt flag so the next require() fails on it.
     */
    private void remember(Throwable e){first.compareAndSet(null,e);if(e instanceof Error)fatal.compareAndSet(null,e);if(e instanceof InterruptedException)Thread.currentThread().interrupt();}
    /**
     * Rethrows a fatal Error in preference to the first failure, keeping its type; any other
     * throwable becomes held(). Because the stored failures are never cleared, every later call
     * fails the same way.
     */
    private void selected()throws Exception{Throwable e=fatal.get()!=null?fatal.get():first.get();if(e instanceof Error error)throw error;if(e instanceof Exception exception)throw exception;if(e!=null)throw WindowsManualPreauthWire63.held();}
    /**
     * nanos is taken at construction and starts the budget that timeout() measures; the flags
     * record how far cleanup got.
     */
    private static final class Phase{final String tail;final int budget;final long nanos=System.nanoTime();HttpURLConnection connection;OutputStream output;InputStream input;boolean outputClosed,inputEof,inputClosed,disconnected,normalReturn;Map<String,Object> value;Phase(String t,int b){tail=t;budget=b;}}
    /**
     * Time left is the smaller of the server expiry minus the current wall time and the capped
     * lifetime minus elapsed monotonic time. Example: expires 1,060,000, start wall 1,000,000,
     * maximum 60,000: after 5,000 ms both give 55,000, but if the wall clock shows 1,050,000 the
     * result is 10,000. Backward steps of either clock, an exhausted budget and overflow all fail,
     * and the first failure is repeated on every later call.
     */
    private static final class Clock63{private final long expires,nanos,wall,maximum;private long lastNanos,lastWall;private IOException first;Clock63(long e,long n,long w,long m){expires=e;nanos=n;wall=w;maximum=m;lastNanos=n;lastWall=w;}synchronized long remaining()throws IOException{if(first!=null)throw first;try{long before=System.nanoTime(),beforeWall=System.currentTimeMillis(),after=System.nanoTime(),elapsed=after-nanos,deadline=Math.subtractExact(expires,wall),budget=Math.min(maximum,deadline),remaining=Math.min(Math.subtractExact(expires,beforeWall),Math.subtractExact(budget,elapsed/1_000_000));if(before-lastNanos<0||after-before<0||beforeWall<lastWall||elapsed<0||budget<1||remaining<1)throw WindowsManualPreauthWire63.held();lastNanos=after;lastWall=beforeWall;return remaining;}catch(IOException e){first=e;throw e;}catch(ArithmeticException e){first=WindowsManualPreauthWire63.held();throw first;}}}
    /**
     * Fixed text, so logging the object reveals none of its fields.
     */
    @Override public String toString(){return "WindowsManualNotification63[original-purpose-metadata-only,redacted]";}
}
