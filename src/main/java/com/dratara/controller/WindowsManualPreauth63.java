/*
 * Runs one manual pre-authorization attempt on the host, then the single approval step and the
 * close that follow it. runOriginal posts for a pending offer. When one is admitted, it builds a
 * WebRTC answer route, has the source sign an answer binding, checks that signature and posts the
 * answer. runManualApprovalOnce63 may then open an encrypted session over that route, and the
 * route and session can be handed to a finite hold. A guest or registered close intent governs the
 * final close. State shared across threads: the first recorded failure, a retired flag, and an
 * expiry watcher that closes everything at the deadline unless a transfer is pending.
 * observeOriginalClose63 checks that every thread, route and HTTP exchange has returned.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.MiniJson;
import com.dratara.p2p.WebRtcDataDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves one attempt and cannot be restarted, because `started` is set once and the
 * close-intent admission flag is set once.
 */
final class WindowsManualPreauth63 implements AutoCloseable {
    /**
     * NO_PENDING_REQUEST means the portal returned no offer; SIGNED_PREAUTH_ANSWER_ONLY means the
     * signed answer was posted and its receipt matched.
     */
    enum Result { NO_PENDING_REQUEST, SIGNED_PREAUTH_ANSWER_ONLY }
    /**
     * PREFIX is prepended to every portal path; instance and checkedStun are passed unchanged to
     * the offer request and to route construction.
     */
    private static final String PREFIX = "/api/v1/manual-browser63"; private final WindowsOwnedBrowserHost59 source; private final WindowsP2pHostAgent host; private final PortalClient portal; private final String instance, checkedStun;
    /**
     * `first` keeps the earliest recorded failure and `fatal` the earliest Error, so a later
     * failure never replaces them. `phases` holds one entry per HTTP exchange, in order.
     */
    private final AtomicReference<Throwable> first=new AtomicReference<>(), fatal=new AtomicReference<>(); private final AtomicBoolean retired=new AtomicBoolean(); private final List<Phase> phases=new ArrayList<>();
    /**
     * expires is the offer's expiresAt. admittedWallMillis and admittedNanos are the wall and
     * monotonic clock readings taken right after the offer response, and every remaining-budget
     * computation measures from them.
     */
    private Thread worker; private boolean started; private volatile boolean bodyReturned; private volatile long expires; private long admittedWallMillis, admittedNanos; private Result result;
    /**
     * These fields stay null until runOriginal reaches each step, and noPendingFacts63 depends on
     * that. routeConstructionEntered and routeConstructionReturned bracket the host route call so
     * that a call which threw or never returned can be detected later.
     */
    private Map<String,Object> scope,challenge; private String session,offerSdp,controllerTransport,nonce,answerSdp; private KeyPair transport; private volatile WindowsRtcWorkerProxy59 route; private volatile boolean routeConstructionEntered,routeConstructionReturned; private SignatureInput signing;
    /**
     * The expiry fields are written by the expiry watcher thread and read by the transfer and
     * close paths, which is why most of them are volatile. Waits and wake-ups go through
     * expiryMonitor.
     */
    private Thread expiryThread; private volatile boolean expiryStartReturned,expiryBodyNormal,expiryClosing,expiryTransferReturned; private WindowsManualApproval63.GuardAdmission63 expiryTransfer; private volatile boolean finiteWithdrawn; private volatile OriginalFiniteTransportHold63 finiteHold; private final Object expiryMonitor=new Object();
    /**
     * approvalConnectEntered is set before the encrypted session is opened, so any close after
     * that point requires a close intent.
     */
    private WindowsManualApproval63 approval; private DirectP2pSession approvalTransport; private boolean approvalConnectEntered,approvalConnectReturned; private NoPendingReturn63 noPendingReturn;

    /**
     * Every collaborator is required to be non-null at construction.
     */
    WindowsManualPreauth63(WindowsOwnedBrowserHost59 source,WindowsP2pHostAgent host,PortalClient portal,String instance,String checkedStun){
        this.source=Objects.requireNonNull(source); this.host=Objects.requireNonNull(host); this.portal=Objects.requireNonNull(portal); this.instance=Objects.requireNonNull(instance); this.checkedStun=Objects.requireNonNull(checkedStun);}
    /**
     * Compares by reference, so an equal but distinct source or host does not match.
     */
    boolean belongsTo(WindowsOwnedBrowserHost59 expectedSource,WindowsP2pHostAgent expectedHost){return this.source==expectedSource&&this.host==expectedHost;}
    /**
     * True only while the host allows positive effects and still owns this attempt, nothing is
     * retired or recorded as failed, the source is current, and the offer deadline has not passed.
     */
    boolean current(){return host.registeredPositiveEffectsAllowed63()&&!retired.get()&&first.get()==null&&host.ownsManualPreauth63(this)&&source.current59()&&deadlineCurrent()&&host.registeredPositiveEffectsAllowed63();}
    /**
     * Once a finite hold exists, currency follows the hold's guard instead of the deadline and
     * ownership checks, unless the hold has been withdrawn or a failure was recorded.
     */
    boolean currentForRoute63(){OriginalFiniteTransportHold63 hold=finiteHold;return hold==null?current():!finiteWithdrawn&&first.get()==null&&hold.guard.current63();}
    /**
     * The admission monitor and flag are shared by guest and registered close preparation, so at
     * most one close intent of either kind is ever admitted.
     */
    private final Object guestCloseAdmission63=new Object(); private boolean guestCloseAttemptEntered63; private volatile GuestCloseIntent63 guestCloseIntent63; private volatile RegisteredCloseIntent63 registeredCloseIntent63;
    /**
     * Prepares the registered (non-guest) close. It requires the approval session to be fully
     * connected and the finite hold to be in place.
     */
    RegisteredCloseIntent63 prepareOriginalRegisteredClose63(WindowsP2pHostAgent.RegisteredManualStop63 stop) throws IOException{
        // The flag is set before validation, so even a rejected attempt uses up the single
        // admission.
        synchronized(guestCloseAdmission63){if(guestCloseAttemptEntered63)throw WindowsManualPreauthWire63.held();guestCloseAttemptEntered63=true;}
        // The intent takes a snapshot of the approval, hold, session, route, key pair and worker,
        // and it uses the stop's deadline. A failure is recorded; an Error propagates as itself
        // and anything else becomes the held failure.
        try{if(stop==null||!stop.matchesOriginal63(host,source)||source.guestManualOnly63()||!currentForRoute63()||approval==null||finiteHold==null||approvalTransport==null||!approvalConnectEntered||!approvalConnectReturned||route==null||transport==null||worker==null)throw WindowsManualPreauthWire63.held(); RegisteredCloseIntent63 value=new RegisteredCloseIntent63(this,stop,host,approval,finiteHold,approvalTransport,route,transport,worker,stop.deadline63()); registeredCloseIntent63=value; approval.reserveOriginalGuestClose63(value); return value;}
        catch(Throwable e){remember(e);if(e instanceof Error error)throw error;throw WindowsManualPreauthWire63.held();}
    }
    /**
     * Marks the attempt withdrawn and retired before telling the approval, then wakes the expiry
     * watcher so it sees the retirement. It is rejected once the intent's deadline has passed, and
     * a failure is recorded and wrapped in IllegalStateException.
     */
    void withdrawForOriginalRegisteredClose63(RegisteredCloseIntent63 intent){try{if(intent==null||intent!=registeredCloseIntent63||!intent.matchesOriginal63(approval)||intent.originalDeadline63()-System.nanoTime()<=0L)throw WindowsManualPreauthWire63.held();finiteWithdrawn=true;retired.set(true);approval.withdrawForOriginalGuestClose63(intent);synchronized(expiryMonitor){expiryMonitor.notifyAll();}}catch(Throwable e){remember(e);if(e instanceof Error error)throw error;throw new IllegalStateException("Original requested registered close remains held",e);}}
    /**
     * Valid only while this exact intent is the recorded one, its snapshot still matches, no
     * failure is recorded here or in the approval, and the approval still accepts it.
     */
    boolean originalRegisteredCloseStillValid63(RegisteredCloseIntent63 intent){return intent!=null&&intent==registeredCloseIntent63&&intent.matchesOriginal63(approval)&&originalGuestCloseFailure63()==null&&approval.originalGuestCloseStillValid63(intent);}
    /**
     * The intent and the failure state are checked both before and after the approval's
     * observation, so a failure recorded during that call still rejects.
     */
    void observeRegisteredPreliminary63(RegisteredCloseIntent63 intent) throws Exception{if(intent==null||intent!=registeredCloseIntent63||!intent.matchesOriginal63(approval)||first.get()!=null||fatal.get()!=null)throw WindowsManualPreauthWire63.held();approval.observeRegisteredPreliminary63(intent);if(!intent.matchesOriginal63(approval)||first.get()!=null||fatal.get()!=null)throw WindowsManualPreauthWire63.held();}
    /**
     * Runs the same identity and failure checks before delegating to the approval's before-end
     * requirement.
     */
    void requireRegisteredBeforeEnd63(RegisteredCloseIntent63 intent) throws Exception{if(intent==null||intent!=registeredCloseIntent63||!intent.matchesOriginal63(approval)||first.get()!=null||fatal.get()!=null)throw WindowsManualPreauthWire63.held();approval.requireOriginalRegisteredBeforeEnd63(intent);}
    /**
     * The effective deadline is the earlier of the caller's and the intent's. For example, a
     * caller deadline 5 s away and an original 2 s away gives 2 s, and it is checked again after
     * the approval returns.
     */
    void observeRegisteredFinal63(RegisteredCloseIntent63 intent,long deadline) throws Exception{if(intent==null||intent!=registeredCloseIntent63||!intent.matchesOriginal63(approval)||first.get()!=null||fatal.get()!=null)throw WindowsManualPreauthWire63.held();approval.observeRegisteredFinal63(intent,Math.min(deadline,intent.originalDeadline63()));if(!intent.matchesOriginal63(approval)||originalGuestCloseFailure63()!=null||Math.min(deadline,intent.originalDeadline63())-System.nanoTime()<=0L)throw WindowsManualPreauthWire63.held();}

    /**
     * Guest counterpart of the registered close. It also requires that the capture setup was
     * created for this host, has returned, and refers to this source.
     */
    GuestCloseIntent63 prepareOriginalGuestClose63(WindowsGuestCaptureSetup63 setup,WindowsP2pHostAgent expectedHost,long deadline) throws IOException{
        synchronized(guestCloseAdmission63){if(guestCloseAttemptEntered63)throw WindowsManualPreauthWire63.held();guestCloseAttemptEntered63=true;}
        // Unlike the registered path, the caller supplies the deadline, and it must still be in
        // the future when the intent is built.
        try{if(setup==null||host!=expectedHost||!setup.originalAgentIdentity63(expectedHost)||!setup.originalReturned63()||!setup.currentSource63(source)||!source.guestManualOnly63()||!currentForRoute63()||deadline-System.nanoTime()<=0L||approval==null||finiteHold==null||approvalTransport==null||!approvalConnectEntered||!approvalConnectReturned||route==null||transport==null||worker==null)throw WindowsManualPreauthWire63.held(); GuestCloseIntent63 value=new GuestCloseIntent63(this,setup,expectedHost,approval,finiteHold,approvalTransport,route,transport,worker,deadline); guestCloseIntent63=value; approval.reserveOriginalGuestClose63(value); return value;}
        catch(Throwable e){remember(e);if(e instanceof Error error)throw error;throw WindowsManualPreauthWire63.held();}
    }
    /**
     * Same withdrawal sequence as the registered variant: withdrawn and retired are set before the
     * approval is withdrawn and the watcher is woken.
     */
    void withdrawForOriginalGuestClose63(GuestCloseIntent63 intent){try{if(intent==null||intent!=guestCloseIntent63||!intent.matchesOriginal63(approval)||intent.originalDeadline63()-System.nanoTime()<=0L)throw WindowsManualPreauthWire63.held();finiteWithdrawn=true; retired.set(true); approval.withdrawForOriginalGuestClose63(intent); synchronized(expiryMonitor){expiryMonitor.notifyAll();}}catch(Throwable e){remember(e);if(e instanceof Error error)throw error;throw new IllegalStateException("Original requested Guest close remains held",e);}}
    /**
     * An Error recorded here wins over the first failure; with neither recorded, the approval's
     * own failure is reported, or null if no approval exists yet.
     */
    Throwable originalGuestCloseFailure63(){Throwable value=fatal.get()!=null?fatal.get():first.get(); return value!=null?value:approval==null?null:approval.originalGuestCloseFailure63();}
    /**
     * Guest twin of originalRegisteredCloseStillValid63, keyed to guestCloseIntent63.
     */
    boolean originalGuestCloseStillValid63(GuestCloseIntent63 intent){return intent!=null&&intent==guestCloseIntent63&&intent.matchesOriginal63(approval)&&originalGuestCloseFailure63()==null&&approval.originalGuestCloseStillValid63(intent);}

    /**
     * The intents capture object identities. matchesOriginal63 compares each one by reference with
     * the owner's current fields, so reassigning any of them invalidates the intent.
     */
    static sealed abstract class OriginalCloseIntent63 permits GuestCloseIntent63,RegisteredCloseIntent63 {
        final WindowsManualPreauth63 owner;final WindowsP2pHostAgent agent;final WindowsManualApproval63 approval;final OriginalFiniteTransportHold63 hold;final DirectP2pSession encrypted;final WindowsRtcWorkerProxy59 route;final KeyPair transport;final Thread worker;
        /**
         * originalDeadline is a System.nanoTime value and is compared by subtraction, so it is
         * only meaningful within this JVM.
         */
        private final long originalDeadline;private OriginalCloseIntent63(WindowsManualPreauth63 owner,WindowsP2pHostAgent agent,WindowsManualApproval63 approval,OriginalFiniteTransportHold63 hold,DirectP2pSession encrypted,WindowsRtcWorkerProxy59 route,KeyPair transport,Thread worker,long originalDeadline){this.owner=owner;this.agent=agent;this.approval=approval;this.hold=hold;this.encrypted=encrypted;this.route=route;this.transport=transport;this.worker=worker;this.originalDeadline=originalDeadline;}
        abstract boolean selectedOrigin63(); abstract boolean scopeMatches63();
        /**
         * The approval must be the same object in the intent, in the owner and in the caller's
         * argument.
         */
        final boolean matchesOriginal63(WindowsManualApproval63 expectedApproval){return selectedOrigin63()&&scopeMatches63()&&owner.host==agent&&owner.approval==this.approval&&this.approval==expectedApproval&&owner.finiteHold==hold&&owner.approvalTransport==encrypted&&owner.route==route&&owner.transport==transport&&owner.worker==worker;}
        final long originalDeadline63(){return originalDeadline;}
        /**
         * Requires the worker thread to be TERMINATED and the deadline unexpired. The approval
         * then observes the close, the hold's closes must have returned, and the encrypted
         * session's Java threads must report as returned for this same session before the final
         * match check.
         */
        final void requireReturned63(long requestedDeadline) throws Exception{long deadline=Math.min(requestedDeadline,originalDeadline);if(!matchesOriginal63(approval)||owner.first.get()!=null||owner.fatal.get()!=null||worker.getState()!=Thread.State.TERMINATED||deadline-System.nanoTime()<=0L)throw WindowsManualPreauthWire63.held();approval.observeOriginalGuestClose63(this,deadline);hold.requireOriginalGuestClose63(this);if(!encrypted.observeOriginalJavaThreadsReturned63(deadline).matchesOriginal63(encrypted)||!matchesOriginal63(approval))throw WindowsManualPreauthWire63.held();}
        final boolean matchesHold63(OriginalFiniteTransportHold63 expectedHold){return expectedHold==hold&&matchesOriginal63(approval);} }
    static final class GuestCloseIntent63 extends OriginalCloseIntent63 {private final WindowsGuestCaptureSetup63 setup;private GuestCloseIntent63(WindowsManualPreauth63 owner,WindowsGuestCaptureSetup63 setup,WindowsP2pHostAgent agent,WindowsManualApproval63 approval,OriginalFiniteTransportHold63 hold,DirectP2pSession encrypted,WindowsRtcWorkerProxy59 route,KeyPair transport,Thread worker,long originalDeadline){super(owner,agent,approval,hold,encrypted,route,transport,worker,originalDeadline);this.setup=setup;}
        /**
         * The guest intent is selected only while it is the owner's recorded guest intent, and
         * only for a guest-only source.
         */
        @Override boolean selectedOrigin63(){return owner.guestCloseIntent63==this&&setup!=null;} @Override boolean scopeMatches63(){return owner.source.guestManualOnly63();}}
    static final class RegisteredCloseIntent63 extends OriginalCloseIntent63 {private final WindowsP2pHostAgent.RegisteredManualStop63 stop;private RegisteredCloseIntent63(WindowsManualPreauth63 owner,WindowsP2pHostAgent.RegisteredManualStop63 stop,WindowsP2pHostAgent agent,WindowsManualApproval63 approval,OriginalFiniteTransportHold63 hold,DirectP2pSession encrypted,WindowsRtcWorkerProxy59 route,KeyPair transport,Thread worker,long originalDeadline){super(owner,agent,approval,hold,encrypted,route,transport,worker,originalDeadline);this.stop=stop;}
        /**
         * The registered intent also rechecks its stop against the agent and source, and it
         * applies only when the source is not guest-only, so the two kinds never both match.
         */
        @Override boolean selectedOrigin63(){return owner.registeredCloseIntent63==this&&stop.matchesOriginal63(agent,owner.source);} @Override boolean scopeMatches63(){return !owner.source.guestManualOnly63();}}
    /**
     * Also true once any failure is recorded, which lets the hold treat a failed parent as
     * withdrawn.
     */
    boolean withdrawnForFiniteHold63(){return finiteWithdrawn||first.get()!=null||fatal.get()!=null;}
    /**
     * The guard on every worker step: it must run on the recorded worker thread, the host must
     * still name that thread, the thread must not be interrupted, and current() must hold.
     */
    private void require() throws IOException{if(Thread.currentThread()!=worker||!host.originalManualWorker63(this,worker)||Thread.currentThread().isInterrupted()||!current())throw WindowsManualPreauthWire63.held();}

    /**
     * Runs once on the host-designated worker thread. Any failure closes the attempt and rethrows
     * the selected failure, and bodyReturned is set on every exit so close observation can tell
     * that the body has finished.
     */
    Result runOriginal() throws Exception{
        // A second call, or a call from a thread the host does not name, throws before any state
        // changes.
        if(started||!host.originalManualWorker63(this,Thread.currentThread()))throw WindowsManualPreauthWire63.held();
        started=true;worker=Thread.currentThread();
        // The offer is fetched with waitSeconds 0, so the call does not wait for an offer to
        // arrive. When no offer is admitted, the method returns before any other field is set and
        // before the expiry watcher starts, which keeps noPendingFacts63 true. Otherwise the
        // daemon watcher starts only after expires and the baseline clocks are stored.
        try{require();scope=source.manualRegisteredScope63();require();Map<String,Object>response=post(PREFIX+"/host/offers",Map.of("protocol",1L,"deviceId",WindowsManualPreauthWire63.text(scope,"deviceId"),"hostInstanceId",instance,"waitSeconds",0L));long nano=System.nanoTime();long wall=System.currentTimeMillis();WindowsManualPreauthWire63.Offer offer=source.guestManualOnly63()?WindowsManualPreauthWire63.parseGuestOffer63(response,scope,wall):WindowsManualPreauthWire63.parseOffer(response,scope,wall);if(source.guestManualOnly63())source.requireOriginalGuestOffer63(offer);if(offer==null){result=Result.NO_PENDING_REQUEST;return result;}session=offer.session();challenge=offer.challenge();controllerTransport=offer.controllerTransport();offerSdp=offer.sdp();admittedWallMillis=wall;admittedNanos=nano;expires=offer.expiresAt();require(); expiryThread=new Thread(this::observeExpiry,"front-support-windows-manual-preauth-expiry"); expiryThread.setDaemon(true); expiryThread.start(); expiryStartReturned=true;
            // routeConstructionEntered is set before the host call and routeConstructionReturned
            // after it, so a throw in between leaves a visible gap. The answer SDP is validated as
            // a non-offer description before it is bound.
            transport=DirectP2pSession.generateEphemeralKeyPair();nonce=random(32);require();routeConstructionEntered=true;WindowsRtcWorkerProxy59 worker=host.createManualPreauthRoute63(this,offerSdp,checkedStun,remaining());route=worker;routeConstructionReturned=true;require();worker.beginSetup();require();answerSdp=route.gatheredAnswer(remaining());WebRtcDataDescription.require(answerSdp,false);require();
            // The proof is verified here as SHA256withECDSA with the challenge's base64url X.509
            // hostPublicKey, over the same canonical text the source signed. A proof that does not
            // verify is never posted.
            Map<String,Object>binding=answerBinding();signing=new SignatureInput(this,binding);String proof=source.signManualPreauth63(signing);require();Signature verifier=Signature.getInstance("SHA256withECDSA");verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(WindowsManualPreauthWire63.text(challenge,"hostPublicKey")))));verifier.update(WindowsManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-PREAUTH-ANSWER/1",binding,WindowsManualPreauthWire63.ANSWER).getBytes(StandardCharsets.UTF_8));if(!verifier.verify(Base64.getUrlDecoder().decode(proof)))throw WindowsManualPreauthWire63.held();require();
            // The receipt must echo the binding, proof, transport key, SDP, session, request id
            // and expiry. Only then is the signed result reported.
            Map<String,Object>receipt=post(PREFIX+"/attempts/"+session+"/preauth-answer",Map.of("protocol",1L,"deviceId",WindowsManualPreauthWire63.text(scope,"deviceId"),"requestId",WindowsManualPreauthWire63.text(challenge,"requestId"),"sessionId",session,"hostInstanceId",instance,"hostNonce",nonce,"hostTransportPublicKey",DirectP2pSession.encodePublicKey(transport.getPublic()),"webrtc",Map.of("type","answer","sdp",answerSdp),"answerProof",proof));WindowsManualPreauthWire63.requireAnswerReceipt(receipt,binding,proof,DirectP2pSession.encodePublicKey(transport.getPublic()),answerSdp,session,WindowsManualPreauthWire63.text(challenge,"requestId"),expires);require();result=Result.SIGNED_PREAUTH_ANSWER_ONLY;return result;
        }catch(Throwable failure){remember(failure);try{close();}catch(Throwable cleanup){remember(cleanup);}throwSelected();throw WindowsManualPreauthWire63.held();} finally{bodyReturned=true;}
    }
    /**
     * Hands out one memoized token, and only when asked on the worker thread for that same thread.
     */
    NoPendingReturn63 observeNoPendingReturn63(Thread returningThread) throws IOException{
        if(returningThread!=worker||Thread.currentThread()!=worker||!noPendingFacts63())throw WindowsManualPreauthWire63.held();
        if(noPendingReturn==null)noPendingReturn=new NoPendingReturn63(this,worker);
        return noPendingReturn;
    }
    /**
     * Checks reference identity with the memoized token and re-verifies that nothing was acquired.
     */
    boolean ownsNoPendingReturn63(NoPendingReturn63 value,Thread returningThread){
        return value!=null&&value==noPendingReturn&&value.owner==this&&value.originalTask==worker&&returningThread==worker&&noPendingFacts63();
    }
    /**
     * True only after a token has been issued and the no-resource facts still hold.
     */
    boolean alreadyNoResourceReturned63(){return noPendingReturn!=null&&noPendingFacts63();}
    /**
     * Proves that the attempt ended without acquiring anything: a no-pending result, no failure,
     * and every resource field unset.
     */
    private boolean noPendingFacts63(){
        // Exactly one phase must exist, namely the offers post; a second exchange or none at all
        // fails this check.
        if(!started||!bodyReturned||result!=Result.NO_PENDING_REQUEST||first.get()!=null||fatal.get()!=null||scope==null||session!=null||challenge!=null||offerSdp!=null||controllerTransport!=null||transport!=null||nonce!=null||answerSdp!=null||signing!=null||expires!=0L||expiryThread!=null||routeConstructionEntered||routeConstructionReturned||route!=null||approval!=null||approvalConnectEntered||approvalConnectReturned||approvalTransport!=null||phases.size()!=1)return false;
        Phase phase=phases.get(0);
        // That single exchange must have returned normally, with output closed, input read to EOF
        // and closed, and the connection disconnected.
        return phase.normalReturn&&phase.outputClosed&&phase.inputEof&&phase.inputClosed&&phase.disconnected;
    }
    /**
     * Token type with a private constructor, so only this class can create one; toString
     * deliberately shows no fields.
     */
    static final class NoPendingReturn63 {private final WindowsManualPreauth63 owner;private final Thread originalTask;private NoPendingReturn63(WindowsManualPreauth63 owner,Thread originalTask){this.owner=owner;this.originalTask=originalTask;}
        @Override public String toString(){return "NoPendingReturn63[no-resource-task-only]";}
    }
    /**
     * Runs only on the worker, only after the signed result and the end of the body, and at most
     * once, because approval is assigned before approval.runOriginal starts.
     */
    void runManualApprovalOnce63() throws Exception{require();if(result!=Result.SIGNED_PREAUTH_ANSWER_ONLY||!bodyReturned||approval!=null)throw WindowsManualPreauthWire63.held();approval=new WindowsManualApproval63(this,source,host);approval.runOriginal();}
    /**
     * Reference match with the live approval, plus currency.
     */
    boolean ownsApproval63(WindowsManualApproval63 expected){return expected!=null&&approval==expected&&current();}
    private void requireApproval63(WindowsManualApproval63 expected) throws Exception{require();if(approval!=expected||result!=Result.SIGNED_PREAUTH_ANSWER_ONLY)throw WindowsManualPreauthWire63.held();}
    /**
     * Returns the portal's expiresAt unchanged to the owning approval.
     */
    long approvalExpires63(WindowsManualApproval63 expected)throws IOException{if(!ownsApproval63(expected))throw WindowsManualPreauthWire63.held();return expires;}
    /**
     * Measures remaining time from the stored wall and monotonic clock baseline, so the result
     * stays tied to the offer's admission.
     */
    long approvalRemaining63(WindowsManualApproval63 expected) throws IOException{if(!ownsApproval63(expected))throw WindowsManualPreauthWire63.held();return WindowsManualPreauthWire63.remainingBudget(expires,admittedWallMillis,admittedNanos,System.currentTimeMillis(),System.nanoTime());}
    /**
     * Copies the challenge fields in a fixed order into an unmodifiable map. answerDigest hashes
     * the same canonical answer text that was signed, and answerBinding is rebuilt here, so this
     * must run on the worker thread.
     */
    Map<String,Object> approvalBase63(WindowsManualApproval63 expected)throws Exception{requireApproval63(expected);LinkedHashMap<String,Object>base=new LinkedHashMap<>();for(String field:new String[]{"challengeId","requestId","deviceId","authorizationBasis","hostIdentityKeyHash","hostCredentialHash","authorizationVersion","accountId","browserSessionHash","browserMfaRevision","installationId","installationKeyHash","companyId","assignmentRevision","assignmentSequence","controllerKeyHash","controllerTransportKeyHash"})base.put(field,challenge.get(field));Map<String,Object>answer=answerBinding();base.put("sessionId",session);base.put("openDigest",answer.get("openDigest"));base.put("answerDigest",WindowsManualPreauthWire63.hash(WindowsManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-PREAUTH-ANSWER/1",answer,WindowsManualPreauthWire63.ANSWER).getBytes(StandardCharsets.UTF_8)));base.put("hostInstanceId",answer.get("hostInstanceId"));base.put("hostNonce",answer.get("hostNonce"));base.put("hostTransportKeyHash",answer.get("hostTransportKeyHash"));base.put("descriptionHash",answer.get("descriptionHash"));return Collections.unmodifiableMap(base);}
    /**
     * One-shot: the entered flag is set before the route is told the answer was accepted. At least
     * 3000 ms must remain after the route arrives. For example, 2,500 ms left throws, while the
     * 10,000 ms cap gives the session at most 10 s.
     */
    DirectP2pSession openApprovalTransport63(WindowsManualApproval63 expected,DirectP2pSession.Listener listener)throws Exception{requireApproval63(expected);if(approvalConnectEntered||route==null)throw WindowsManualPreauthWire63.held();approvalConnectEntered=true;route.answerAccepted();requireApproval63(expected);EstablishedPeerPacketTransport carrier=route.awaitRoute(remaining());requireApproval63(expected);int timeout=remaining();if(timeout<3000)throw WindowsManualPreauthWire63.held();DirectP2pSession opened=DirectP2pSession.connectEstablished(carrier,DirectP2pSession.Role.HOST,session,WindowsManualPreauthWire63.text(challenge,"punchToken"),transport,controllerTransport,timeout,1200,listener);approvalTransport=opened;approvalConnectReturned=true;requireApproval63(expected);return opened;}
    /**
     * Posts to the attempt's host-approval path with the worker's checks and time budget.
     */
    Map<String,Object> postApproval63(WindowsManualApproval63 expected,Map<String,Object>body)throws Exception{requireApproval63(expected);return post(PREFIX+"/attempts/"+session+"/host-approval",body);}
    /**
     * Both methods check currency and budget through the operation, not the worker thread. The
     * request method picks the renewal-challenges path when the operation reports a renewal, and
     * the prove method posts the operation's prove request.
     */
    Map<String,Object> requestOriginalActiveStart63(WindowsManualApproval63.GuardAdmission63 admission,WindowsManualApproval63.ActiveStartOperation63 active)throws Exception{if(admission==null||active==null||!admission.activeWorkerCurrent63(this))throw WindowsManualPreauthWire63.held();Map<String,Object>body=active.requestForOriginal63(this,admission);String suffix=active.renewalForOriginal63(this)?"/active/renewal-challenges":"/active/challenges";return postForOriginal63(PREFIX+"/attempts/"+session+suffix,body,active);}    Map<String,Object> proveOriginalActiveStart63(WindowsManualApproval63.GuardAdmission63 admission,WindowsManualApproval63.ActiveStartOperation63 active)throws Exception{if(admission==null||active==null||!admission.activeWorkerCurrent63(this))throw WindowsManualPreauthWire63.held();return postForOriginal63(PREFIX+"/attempts/"+session+"/active/prove",active.proveRequestForOriginal63(this,admission),active);}    
    /**
     * Requires both that the approval is owned and that the source still matches the given signing
     * identity.
     */
    boolean approvalSignerMatches63(WindowsManualApproval63 expected,WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity){return ownsApproval63(expected)&&source.matchesOriginalSigner59(identity);}
    /**
     * Ignored unless the given approval is the live one. It retires the attempt and closes only
     * the route, leaving the encrypted session untouched.
     */
    void retireApprovalRoute63(WindowsManualApproval63 expected){if(approval!=expected)return;retired.set(true);WindowsRtcWorkerProxy59 worker=route;if(worker!=null)worker.close();}
    // Hands the route and encrypted session over to the guard once the expiry watcher has returned normally.
    void transferFiniteTransportHold63(WindowsManualApproval63 expected,WindowsManualApproval63.GuardAdmission63 transferAdmission) throws Exception{requireApproval63(expected);if(transferAdmission==null||!transferAdmission.transferCandidate63(this,expected)||finiteHold!=null||!expiryStartReturned||expiryThread==null||expiryThread==Thread.currentThread())throw WindowsManualPreauthWire63.held(); synchronized(expiryMonitor){if(retired.get()||finiteWithdrawn||expiryClosing||expiryBodyNormal||expiryTransfer!=null)throw WindowsManualPreauthWire63.held(); expiryTransfer=transferAdmission; expiryMonitor.notifyAll();} TimeUnit.MILLISECONDS.timedJoin(expiryThread,Math.min(5_000L,transferAdmission.remaining63())); if(expiryThread.isAlive()||!expiryTransferReturned||!expiryBodyNormal||expiryClosing)throw WindowsManualPreauthWire63.held(); requireApproval63(expected); if(!transferAdmission.transferCandidate63(this,expected)||route==null||approvalTransport==null||transport==null)throw WindowsManualPreauthWire63.held(); OriginalFiniteTransportHold63 candidate=new OriginalFiniteTransportHold63(this,expected,transferAdmission,route,approvalTransport,transport); finiteHold=candidate; transferAdmission.acceptOriginalHold63(candidate); retired.set(true); if(!transferAdmission.current63()||finiteWithdrawn)throw WindowsManualPreauthWire63.held();}
    /**
     * Holds the route, the encrypted session and the key pair after transfer. `closed` ensures the
     * resources are closed once, and the volatile flags record how far that close got.
     */
    static final class OriginalFiniteTransportHold63 {private final WindowsManualPreauth63 parent;private final WindowsManualApproval63 approval;private final WindowsManualApproval63.GuardAdmission63 guard;private final WindowsRtcWorkerProxy59 route;private final DirectP2pSession encrypted;private final KeyPair transport;private final AtomicBoolean closed=new AtomicBoolean();private volatile Thread originalCloseCaller63;private volatile boolean encryptedCloseEntered63,encryptedCloseReturned63,routeCloseReturned63;private OriginalFiniteTransportHold63(WindowsManualPreauth63 parent,WindowsManualApproval63 approval,WindowsManualApproval63.GuardAdmission63 guard,WindowsRtcWorkerProxy59 route,DirectP2pSession encrypted,KeyPair transport){this.parent=parent;this.approval=approval;this.guard=guard;this.route=route;this.encrypted=encrypted;this.transport=transport;}
        /**
         * Valid only while the parent still points at this hold and its resources, and the expiry
         * watcher took the transfer path and has ended.
         */
        boolean belongsTo63(WindowsManualPreauth63 expectedParent,WindowsManualApproval63 expectedApproval,WindowsManualApproval63.GuardAdmission63 expectedGuard,DirectP2pSession expectedEncrypted){return parent==expectedParent&&approval==expectedApproval&&guard==expectedGuard&&encrypted==expectedEncrypted&&parent.finiteHold==this&&parent.route==route&&parent.transport==transport&&parent.approvalTransport==encrypted&&parent.expiryTransfer==guard&&parent.expiryTransferReturned&&parent.expiryBodyNormal&&!parent.expiryThread.isAlive()&&!closed.get();}
        // Closes the encrypted session first; the route is closed even if that fails.
        void closeOriginalResources63(WindowsManualApproval63.GuardAdmission63 expectedGuard){if(expectedGuard!=guard||!closed.compareAndSet(false,true))return;parent.finiteWithdrawn=true;originalCloseCaller63=Thread.currentThread();encryptedCloseEntered63=true;try{encrypted.close();encryptedCloseReturned63=true;}catch(Throwable failure){parent.remember(failure);approval.failResourceClose63(failure);}finally{try{route.close();routeCloseReturned63=true;}catch(Throwable failure){parent.remember(failure);approval.failResourceClose63(failure);}}}
        /**
         * True only for the thread that is inside encrypted.close() during the hold's close, in
         * the window after entry and before return, so code running within that close can
         * recognise it.
         */
        boolean originalLocalCloseInvocation63(OriginalCloseIntent63 intent){return intent!=null&&intent.matchesHold63(this)&&closed.get()&&encryptedCloseEntered63&&!encryptedCloseReturned63&&originalCloseCaller63==Thread.currentThread();}
        /**
         * Requires both closes to have returned normally and no failure to be recorded in the
         * parent.
         */
        void requireOriginalGuestClose63(OriginalCloseIntent63 intent) throws IOException{if(intent==null||!intent.matchesHold63(this)||!closed.get()||!encryptedCloseEntered63||!encryptedCloseReturned63||!routeCloseReturned63||parent.first.get()!=null||parent.fatal.get()!=null)throw WindowsManualPreauthWire63.held();}
        @Override public String toString(){return "OriginalFiniteTransportHold63[private,no-active-authority]";}}

    /**
     * Carries the answer binding to the source for signing; its constructor is private, so only
     * this class can create one.
     */
    static final class SignatureInput {private final WindowsManualPreauth63 owner;private final Map<String,Object>fields;private SignatureInput(WindowsManualPreauth63 owner,Map<String,Object>fields){this.owner=owner;this.fields=fields;}
        /**
         * Valid for signing only while the source matches, the attempt is current, and this is
         * still the recorded signing input.
         */
        boolean belongsTo(WindowsOwnedBrowserHost59 expected){return expected==owner.source&&owner.current()&&owner.signing==this;}
        /**
         * Rebuilds answerBinding and requires it to equal the stored fields, so an input whose
         * fields no longer match is rejected. The identity's key hash must equal the challenge's
         * hostIdentityKeyHash.
         */
        String canonicalForOriginalIdentity63(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity) throws Exception{owner.require();if(owner.signing!=this||owner.route==null||owner.transport==null||!owner.host.ownsManualPreauth63(owner)||!owner.source.matchesOriginalSigner59(identity)||!identity.keyHash().equals(WindowsManualPreauthWire63.text(fields,"hostIdentityKeyHash"))||!fields.equals(owner.answerBinding()))throw WindowsManualPreauthWire63.held();return WindowsManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-PREAUTH-ANSWER/1",fields,WindowsManualPreauthWire63.ANSWER);}}

    /**
     * Builds the signed binding in insertion order. openDigest hashes the canonical challenge,
     * hostTransportKeyHash hashes the public key's X.509 encoding, and the two framed hashes cover
     * the answer alone and the offer with the answer.
     */
    private Map<String,Object> answerBinding()throws Exception{require();LinkedHashMap<String,Object>value=new LinkedHashMap<>();value.put("protocol",1L);value.put("purpose","MANUAL_PREAUTH_ANSWER");for(String field:new String[]{"challengeId","requestId","deviceId","authorizationBasis","hostIdentityKeyHash","hostCredentialHash","authorizationVersion","offerHash","expiresAt"})value.put(field,challenge.get(field));value.put("sessionId",session);value.put("openDigest",WindowsManualPreauthWire63.hash(WindowsManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-PREAUTH-OPEN/1",challenge,WindowsManualPreauthWire63.OPEN).getBytes(StandardCharsets.UTF_8)));value.put("hostInstanceId",instance);value.put("hostNonce",nonce);value.put("hostTransportKeyHash",WindowsManualPreauthWire63.hash(transport.getPublic().getEncoded()));value.put("answerHash",WindowsManualPreauthWire63.framed("FRONT-SUPPORT-MANUAL-ANSWER/1","answer",answerSdp));value.put("descriptionHash",WindowsManualPreauthWire63.framed("FRONT-SUPPORT-MANUAL-DESCRIPTIONS/1","offer",offerSdp,"answer",answerSdp));return Collections.unmodifiableMap(value);}
    /**
     * Worker-path post: with a null operation, the worker guard and the worker budget apply.
     */
    private Map<String,Object> post(String path,Map<String,Object>body)throws Exception{return postForOriginal63(path,body,null);}
    /**
     * With an operation, only the operation's currency is checked, so these posts may run off the
     * worker thread.
     */
    private void requireHttp63(WindowsManualApproval63.ActiveStartOperation63 operation) throws IOException{if(operation==null)require();else if(!operation.current63())throw WindowsManualPreauthWire63.held();}
    /**
     * The worker budget is capped at 10,000 ms; an operation supplies its own budget.
     */
    private int httpRemaining63(WindowsManualApproval63.ActiveStartOperation63 operation) throws IOException{return operation==null?remaining():operation.remainingForOriginal63(this);}
    /**
     * A phase is recorded before any I/O. On a 200 the type must be JSON with an optional utf-8
     * charset, and the body is read in 2048-byte chunks up to 65,536 bytes: 64,000 already read
     * plus a 2,048 chunk exceeds 63,488 and stops. Other statuses are read to EOF, then rejected.
     * Failures are recorded, the streams are closed in finally, and throwSelected rethrows any
     * earlier failure.
     */
    private Map<String,Object> postForOriginal63(String path,Map<String,Object>body,WindowsManualApproval63.ActiveStartOperation63 operation)throws Exception{requireHttp63(operation);Phase phase=new Phase(operation);phases.add(phase);byte[]payload=PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8);try{phase.connection=(HttpURLConnection)new URL(portal.baseUrl()+path).openConnection();phase.connection.setInstanceFollowRedirects(false);phase.connection.setUseCaches(false);phase.connection.setConnectTimeout(httpRemaining63(operation));phase.connection.setReadTimeout(httpRemaining63(operation));phase.connection.setRequestMethod("POST");phase.connection.setDoOutput(true);phase.connection.setFixedLengthStreamingMode(payload.length);String token=source.originalBearer59();WindowsManualPreauthWire63.encoded(token,32);phase.connection.setRequestProperty("Authorization","Bearer "+token);phase.connection.setRequestProperty("Cookie","");phase.connection.setRequestProperty("Content-Type","application/json; charset=utf-8");phase.connection.setRequestProperty("Accept","application/json");requireHttp63(operation);phase.output=phase.connection.getOutputStream();phase.output.write(payload);phase.output.close();phase.outputClosed=true;requireHttp63(operation);int status=phase.connection.getResponseCode();phase.input=status==200?phase.connection.getInputStream():phase.connection.getErrorStream();String type=phase.connection.getContentType();if(status==200&&(type==null||!type.toLowerCase(Locale.ROOT).matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")||phase.connection.getContentLengthLong()>65536))throw WindowsManualPreauthWire63.held();if(phase.input==null)throw WindowsManualPreauthWire63.held();ByteArrayOutputStream response=new ByteArrayOutputStream();byte[]buffer=new byte[2048];try{while(true){requirePhase(phase,operation);int count=phase.input.read(buffer);requirePhase(phase,operation);if(count<0){phase.inputEof=true;break;}if(response.size()>65536-count)throw WindowsManualPreauthWire63.held();response.write(buffer,0,count);}}finally{Arrays.fill(buffer,(byte)0);}byte[]bytes=response.toByteArray();try{if(status!=200)throw new IOException("Manual preauthorization metadata was rejected");phase.value=WindowsManualPreauthWire63.map(MiniJson.parse(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(),65536));}finally{Arrays.fill(bytes,(byte)0);}}catch(Throwable failure){remember(failure);}finally{Arrays.fill(payload,(byte)0);if(phase.output!=null&&!phase.outputClosed){try{phase.output.close();phase.outputClosed=true;}catch(Throwable failure){remember(failure);}}if(phase.input!=null){try{phase.input.close();phase.inputClosed=true;}catch(Throwable failure){remember(failure);}}if(phase.connection!=null){try{phase.connection.disconnect();phase.disconnected=true;}catch(Throwable failure){remember(failure);}}}throwSelected();requirePhase(phase,operation);if(!phase.outputClosed||!phase.inputEof||!phase.inputClosed||!phase.disconnected||phase.value==null)throw WindowsManualPreauthWire63.held();phase.normalReturn=true;return phase.value;}
    /**
     * expires 0 means no offer was admitted yet, which counts as current; a failure to compute the
     * budget counts as expired.
     */
    private boolean deadlineCurrent(){if(expires==0)return true;try{return WindowsManualPreauthWire63.remainingBudget(expires,admittedWallMillis,admittedNanos,System.currentTimeMillis(),System.nanoTime())>0L;}catch(IOException failure){return false;}}
    /**
     * Worker-only because of require(). With 4,200 ms left it returns 4200; with 60 s left the cap
     * gives 10000, which also keeps the int cast in range.
     */
    private int remaining()throws IOException{require();return(int)Math.min(10_000L,expires==0L?10_000L:WindowsManualPreauthWire63.remainingBudget(expires,admittedWallMillis,admittedNanos,System.currentTimeMillis(),System.nanoTime()));}
    /**
     * Each exchange has 15 s from its creation. The read timeout shrinks to the lesser of the
     * budget and what remains of those 15 s, with at least 1 ms: at 12.5 s elapsed with a 10,000
     * ms budget it becomes 2,500 ms.
     */
    private void requirePhase(Phase phase,WindowsManualApproval63.ActiveStartOperation63 operation)throws IOException{requireHttp63(operation);long elapsed=System.nanoTime()-phase.startedNanos;if(elapsed<0||elapsed>=TimeUnit.SECONDS.toNanos(15))throw WindowsManualPreauthWire63.held();phase.connection.setReadTimeout((int)Math.max(1L,Math.min(httpRemaining63(operation),(TimeUnit.SECONDS.toNanos(15)-elapsed)/1_000_000L)));}
    /**
     * Keeps only the first failure, and the first Error separately, and restores the interrupt
     * flag when an InterruptedException is swallowed.
     */
    private void remember(Throwable failure){first.compareAndSet(null,failure);if(failure instanceof Error)fatal.compareAndSet(null,failure);if(failure instanceof InterruptedException)Thread.currentThread().interrupt();}
    /**
     * Rethrows the recorded Error before any other failure; a Throwable that is neither an Error
     * nor an Exception becomes the held failure, and with nothing recorded it returns normally.
     */
    private void throwSelected()throws Exception{Throwable value=fatal.get()!=null?fatal.get():first.get();if(value instanceof Error error)throw error;if(value instanceof Exception exception)throw exception;if(value!=null)throw WindowsManualPreauthWire63.held();}
    // Waits until expiry, retirement or a transfer request; closes everything unless a live transfer is pending.
    private void observeExpiry(){try{synchronized(expiryMonitor){while(!retired.get()&&expiryTransfer==null){long remaining;try{remaining=WindowsManualPreauthWire63.remainingBudget(expires,admittedWallMillis,admittedNanos,System.currentTimeMillis(),System.nanoTime());}catch(IOException failure){break;}expiryMonitor.wait(remaining);}if(expiryTransfer!=null&&!retired.get()&&!finiteWithdrawn&&first.get()==null&&fatal.get()==null){boolean due;try{due=WindowsManualPreauthWire63.remainingBudget(expires,admittedWallMillis,admittedNanos,System.currentTimeMillis(),System.nanoTime())>0L;}catch(IOException failure){due=false;}if(due){expiryTransferReturned=true;expiryBodyNormal=true;return;}}expiryClosing=true;}close();expiryBodyNormal=true;}catch(Throwable failure){remember(failure);if(failure instanceof InterruptedException)Thread.currentThread().interrupt();if(failure instanceof Error error)throw error;}}

    /**
     * Can be called more than once: it marks the attempt withdrawn and retired, withdraws any
     * approval, and wakes the watcher so it leaves its wait.
     */
    void withdrawFromHostClose63(){
        finiteWithdrawn=true;retired.set(true);WindowsManualApproval63 value=approval;
        if(value!=null)value.withdrawFromParent63();
        synchronized(expiryMonitor){expiryMonitor.notifyAll();}
    }
    /**
     * Called from the worker's failure path, from the expiry watcher and from close observation. A
     * route close failure is recorded and then rethrown.
     */
    @Override public void close(){
        withdrawFromHostClose63();
        WindowsRtcWorkerProxy59 value=route;
        if(value!=null)
            try{value.close();}catch(RuntimeException|Error failure){remember(failure);throw failure;}
    }
    /**
     * Closes, then joins the expiry watcher until the monotonic deadline, and requires that the
     * worker body, any approval session (through its close intent) and any route construction have
     * returned. It ends by rethrowing a recorded failure and requiring every HTTP phase to have
     * returned normally.
     */
    void observeOriginalClose63(long deadline) throws Exception{close();Thread observedExpiryThread=expiryThread;if(observedExpiryThread!=null){if(!expiryStartReturned||observedExpiryThread==Thread.currentThread())throw WindowsManualPreauthWire63.held();long observedRemaining=deadline-System.nanoTime();if(observedRemaining<=0L)throw WindowsManualPreauthWire63.held();TimeUnit.NANOSECONDS.timedJoin(observedExpiryThread,observedRemaining);if(observedExpiryThread.isAlive()||!expiryBodyNormal)throw WindowsManualPreauthWire63.held();}if(started&&!bodyReturned)throw WindowsManualPreauthWire63.held(); if(approvalConnectEntered||approvalConnectReturned||approvalTransport!=null){OriginalCloseIntent63 intent=guestCloseIntent63!=null?guestCloseIntent63:registeredCloseIntent63;if(intent==null)throw WindowsManualPreauthWire63.held();intent.requireReturned63(deadline);}if(routeConstructionEntered&&!routeConstructionReturned)throw WindowsManualPreauthWire63.held();WindowsRtcWorkerProxy59 observedRoute=route;if(observedRoute!=null){observedRoute.observeOriginalParentReturn59(deadline);if(!observedRoute.originalJavaCleanupThreadsReturned())throw WindowsManualPreauthWire63.held();}throwSelected();for(Phase phase:phases)if(!phase.normalReturn)throw WindowsManualPreauthWire63.held();}
    @Override public String toString(){return "WindowsManualPreauth63[metadata-only,redacted]";}
    /**
     * startedNanos is taken when the phase is created, so the 15 s limit also covers connecting
     * and writing.
     */
    private static final class Phase {final long startedNanos=System.nanoTime();private final WindowsManualApproval63.ActiveStartOperation63 originalActive;HttpURLConnection connection;OutputStream output;InputStream input;boolean outputClosed,inputEof,inputClosed,disconnected,normalReturn;Map<String,Object>value; Phase(WindowsManualApproval63.ActiveStartOperation63 originalActive){this.originalActive=originalActive;}}
    /**
     * Uses a new SecureRandom each time; 32 bytes encode to 43 base64url characters without
     * padding.
     */
    private static String random(int size){byte[]value=new byte[size];new SecureRandom().nextBytes(value);return Base64.getUrlEncoder().withoutPadding().encodeToString(value);}
}
