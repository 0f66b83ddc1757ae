/*
 * Runs a one-shot startup status read away from the Swing event thread and hands its result back
 * on that thread. startOriginal starts a supervisor thread, which starts a worker. The worker
 * loads the existing signing identity and reads the onboarding profile to select a company. If a
 * company is selected, it posts a status request and maps the reply to an outcome. After joining
 * the worker, the supervisor posts a callback to the event thread that passes this object to the
 * delivery consumer, then waits for a second posted runnable to confirm that callback returned,
 * and only then releases the source reservation. The first failure on any thread is kept in a
 * shared reference, and its presence makes every later requireCurrent check throw.
 */
package com.dratara.controller;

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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Original-host egress/lifecycle boundary for the 62 startup status read. */
final class WindowsHostStartupStatus62 implements Runnable{
    /**
     * NEEDS_EXPLICIT comes only from a NEEDS_EXPLICIT_UPGRADE status; CONTINUE_ORIGINAL_COLD comes
     * from an empty company selection or a CURRENT_MATCH or RECOVERY_REQUIRED status.
     */
    private enum Outcome{NEEDS_EXPLICIT,CONTINUE_ORIGINAL_COLD}
    private final PortalClient portal;
    private final WindowsHostService host;
    private final WindowsGuestHostStore keys;
    private final WindowsHostService.OwnedMetadataReservation59 source;
    private final String account,credential,device,base;
    private final long version;
    private final BooleanSupplier current;
    private final Consumer<WindowsHostStartupStatus62> delivery;
    /**
     * Holds the earliest throwable seen by any of the three threads; retain uses compareAndSet so
     * later failures never replace it.
     */
    private final AtomicReference<Throwable> first=new AtomicReference<>();
    /**
     * Only the worker adds to this list; the supervisor reads it after joining the worker, and the
     * join orders those reads after the worker's writes.
     */
    private final List<Phase> phases=new ArrayList<>();
    /**
     * Monitor the supervisor waits on for the event-thread steps; both runnables call notifyAll on
     * it in finally, so the wait also wakes on failure.
     */
    private final Object callbackReturn=new Object();
    private volatile Thread supervisor,worker;
    /**
     * Progress flags written by the supervisor, worker and event thread in a fixed order;
     * originalReturned needs every one of them set.
     */
    private volatile boolean sStarted,wStarted,wReturned,wJoined,postReturned,callbackReturned,sourceReleased,sReturned;
    private volatile MainBody callback;
    private volatile Outcome outcome;

    WindowsHostStartupStatus62(PortalClient portal,WindowsHostService host,WindowsGuestHostStore keys,
            WindowsHostService.OwnedMetadataReservation59 source,String account,String credential,long version,
            BooleanSupplier current,Consumer<WindowsHostStartupStatus62> delivery) throws IOException{
        this.portal=Objects.requireNonNull(portal);this.host=Objects.requireNonNull(host);this.keys=Objects.requireNonNull(keys);
        this.source=Objects.requireNonNull(source);this.current=Objects.requireNonNull(current);this.delivery=Objects.requireNonNull(delivery);
        this.account=WindowsRegisteredHostProtocol61.canonicalBytes(account,32);
        this.credential=WindowsRegisteredHostProtocol61.canonicalBytes(credential,32);
        this.device=WindowsRegisteredHostProtocol61.canonicalDevice(host.deviceId());this.base=portal.baseUrl();
        // The version check runs before the assignment, so 0 or a negative version fails, and
        // requireCurrent runs after it because it compares against this field.
        if(version<1)throw held();this.version=version;requireCurrent();
    }
    /**
     * Must be called on the event dispatch thread and only once, because a second call finds
     * supervisor already set and throws; a failure to start the thread is retained and rethrown.
     */
    void startOriginal() throws IOException{
        if(!SwingUtilities.isEventDispatchThread()||supervisor!=null){throw held();}
        requireCurrent();
        try{supervisor=new Thread(this,"front-support-startup-status62-original-supervisor");supervisor.setDaemon(false);
            supervisor.start();sStarted=true;
        }catch(RuntimeException|Error e){retain(e);throw e;}
    }

    @Override public void run(){
        long started=System.nanoTime();
        try{requireCurrent();worker=new Thread(this::work,"front-support-startup-status62-original-worker");
            worker.setDaemon(false);worker.start();wStarted=true;
            while(worker.isAlive()||worker.getState()!=Thread.State.TERMINATED){budget(started);
                worker.join(1000);}
            // The worker must have started, returned normally and chosen an outcome before the
            // callback is posted.
            budget(started);if(!wStarted||!wReturned||outcome==null)throw held();wJoined=true;requireCurrent();
            // postReturned is set while the monitor is held, and MainBody checks it under the same
            // monitor, so the body cannot run its check before the flag is true.
            normalPhases();callback=new MainBody();synchronized(callbackReturn){SwingUtilities.invokeLater(callback);postReturned=true;}
            // Waits until the return observer sets callbackReturned or any thread records a
            // failure.
            synchronized(callbackReturn){while(!callbackReturned&&first.get()==null){budget(started);callbackReturn.wait(1000);}}
            budget(started);requireCurrent();normalPhases();
            if(!postReturned||!callbackReturned||callback==null||!callback.normalBodyMarker
                    ||!callback.returnObserverPostReturned||callback.returnObserver==null
                    ||!callback.returnObserver.priorBodyReturnObserved)throw held();
            // Release comes last, and setting sourceReleased turns off the
            // currentOriginalMetadata59 check inside requireCurrent.
            source.releaseAfterOriginalMetadata59();sourceReleased=true;budget(started);
        }catch(InterruptedException e){retain(e);Thread.currentThread().interrupt();
        }catch(Exception e){retain(e);}catch(Error e){retain(e);throw e;}
        // Reached after any Exception, so sReturned alone does not mean success; an Error is
        // rethrown before this line.
        sReturned=true;
    }
    private void work(){
        try{requireWorker();WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity=
                keys.loadExistingOriginalSigningIdentity59();requireWorker();
            // A Phase records the thread that creates it, so each phase must be created and used
            // on the worker thread.
            Phase profile=new Phase();phases.add(profile);
            String company=selectedCompany(profile.request("GET","/api/v1/companies/onboarding/profile",null,false));
            profile.acknowledge();requireWorker();
            // An empty selection skips the status request entirely and continues cold.
            if(company.isEmpty()){outcome=Outcome.CONTINUE_ORIGINAL_COLD;}else{
                // A fresh random request id must come back unchanged in the reply's requestId.
                String request=UUID.randomUUID().toString();Phase status=new Phase();phases.add(status);
                Map<String,Object> body=WindowsHostIdentityInitializationProtocol62.statusBody(request,device,company,
                        identity.keyHash());
                Map<String,Object> observed=status.request("POST","/api/v1/hosts/identity-upgrade/status",body,true);
                // The reply must have exactly these keys, protocol 1, the constructor's
                // authorization version, echoes of the request, device, company and key hash, and
                // a credentialHash equal to the digest of the canonical credential.
                if(!observed.keySet().equals(Set.of("protocol","requestId","deviceId","actorAccountId","companyId",
                        "companyIntentRevision","identityKeyHash","credentialHash","authorizationVersion","status","authority"))
                        ||!(observed.get("protocol")instanceof Long) ||((Long)observed.get("protocol"))!=1L
                        ||!(observed.get("authorizationVersion")instanceof Long)||((Long)observed.get("authorizationVersion"))!=version
                        ||!request.equals(observed.get("requestId"))||!device.equals(observed.get("deviceId"))
                        ||!company.equals(observed.get("companyId"))||!identity.keyHash().equals(observed.get("identityKeyHash"))
                        ||!digest(credential).equals(observed.get("credentialHash"))
                        ||!"MIGRATION_STATUS_METADATA_ONLY".equals(observed.get("authority")))throw held();
                WindowsRegisteredHostProtocol61.uuid(observed,"actorAccountId");
                Object revision=observed.get("companyIntentRevision");String st=(String)observed.get("status");
                // For NEEDS_EXPLICIT_UPGRADE, a revision of "ABSENT" is accepted as it is, and any
                // other value goes through the uuid helper.
                if("NEEDS_EXPLICIT_UPGRADE".equals(st)){
                    if(!"ABSENT".equals(revision))WindowsRegisteredHostProtocol61.uuid(observed,"companyIntentRevision");
                    outcome=Outcome.NEEDS_EXPLICIT;
                }else if("CURRENT_MATCH".equals(st)||"RECOVERY_REQUIRED".equals(st)){
                    if(revision!=null)WindowsRegisteredHostProtocol61.uuid(observed,"companyIntentRevision");
                    if("CURRENT_MATCH".equals(st)&&revision==null)throw held();outcome=Outcome.CONTINUE_ORIGINAL_COLD;
                }else throw held();
                // The status phase is acknowledged only after an outcome is chosen, so
                // normalPhases fails if anything above threw.
                status.acknowledge();
            }
            requireWorker();normalPhases();wReturned=true;
        }catch(InterruptedException e){retain(e);Thread.currentThread().interrupt();
        }catch(Exception e){retain(e);}catch(Error e){retain(e);throw e;}
    }
    /**
     * Returns the automatic company id, or "" when no company is chosen automatically. The reply
     * must have exactly five keys, at most 100 company rows, and rows with exactly three keys, a
     * non-blank name, one of four roles and unique companyId values.
     */
    static String selectedCompany(Map<String,Object> value) throws IOException{
        if(!value.keySet().equals(Set.of("companies","primaryCompanyId","automaticCompanyId",
                "selectionRequired","joinRequests"))||!(value.get("companies")instanceof List)
                ||((List<?>)value.get("companies")).size()>100||!(value.get("primaryCompanyId")instanceof String)
                ||!(value.get("automaticCompanyId")instanceof String)||!(value.get("selectionRequired")instanceof Boolean)
                ||!(value.get("joinRequests")instanceof List))throw held();
        List<?> companies=(List<?>)value.get("companies");Set<String> observed=new HashSet<>();
        for(Object row:companies){Map<String,Object> candidate=WindowsHostMoveProtocol61.object(row);
            if(!candidate.keySet().equals(Set.of("companyId","name","role"))||!(candidate.get("name")
                    instanceof String)||((String)candidate.get("name")).isBlank()||!Set.of("OWNER",
                    "ADMIN","TECHNICIAN","VIEWER").contains(candidate.get("role"))||!observed.add(
                    WindowsRegisteredHostProtocol61.uuid(candidate,"companyId")))throw held();}
        String primary=(String)value.get("primaryCompanyId");String automatic=(String)value.get("automaticCompanyId");
        if(!primary.isEmpty())WindowsRegisteredHostProtocol61.uuid(value,"primaryCompanyId");
        if(!automatic.isEmpty())WindowsRegisteredHostProtocol61.uuid(value,"automaticCompanyId");
        // The else belongs to the inner if. With no automatic id, "" is returned only if the
        // primary id is empty, the company count is not 1, and selectionRequired equals count>1.
        // For example, 0 companies with false gives "", 3 companies with true gives "", and 1
        // company throws.
        if(automatic.isEmpty())if(primary.isEmpty()&&companies.size()!=1&&
                ((Boolean)value.get("selectionRequired"))==(companies.size()>1))return "";
        else throw held();
        // With an automatic id, selection must not be required, the id must be a listed company,
        // and the primary must be empty or equal to it. An empty primary also needs exactly one
        // company, so a single listed company whose id is the automatic id is returned.
        if(((Boolean)value.get("selectionRequired"))||!observed.contains(automatic)
                ||!(primary.isEmpty()||primary.equals(automatic))||(primary.isEmpty()&&observed.size()!=1))
            throw held();
        return automatic;
    }

    /**
     * Runs once on the event thread, passes this object to the delivery consumer, and then posts a
     * MainReturnObserver. The observer is queued behind this body, so it can only run after the
     * body has returned.
     */
    private final class MainBody implements Runnable{
        private boolean entered;private volatile boolean normalBodyMarker,returnObserverPostReturned;
        private volatile Thread actualMainThread;
        private volatile MainReturnObserver returnObserver;
        @Override public void run(){
            // Checked under the monitor, so the entered flag and the supervisor's flags are read
            // consistently and a second run of the same body throws.
            try{synchronized(callbackReturn){if(!SwingUtilities.isEventDispatchThread()||callback!=this||entered
                    ||!postReturned||!wJoined||!wReturned)throw held();entered=true;actualMainThread=Thread.currentThread();}
                requireCurrent();delivery.accept(WindowsHostStartupStatus62.this);requireCurrent();
                normalBodyMarker=true;returnObserver=new MainReturnObserver(this);
                SwingUtilities.invokeLater(returnObserver);returnObserverPostReturned=true;
            }catch(Exception e){retain(e);}catch(Error e){retain(e);throw e;}finally{
                synchronized(callbackReturn){callbackReturn.notifyAll();}}}
    }
    /**
     * Confirms, on the same thread as the body, that the body finished normally; it is the only
     * place that sets callbackReturned.
     */
    private final class MainReturnObserver implements Runnable{
        private final MainBody original;private boolean entered;private volatile boolean priorBodyReturnObserved;
        private MainReturnObserver(MainBody original){this.original=original;}
        @Override public void run(){
            try{if(!SwingUtilities.isEventDispatchThread()||Thread.currentThread()!=original.actualMainThread||entered
                    ||callback!=original||original.returnObserver!=this||!original.normalBodyMarker
                    ||!original.returnObserverPostReturned||!postReturned)throw held();
                entered=true;requireCurrent();normalPhases();priorBodyReturnObserved=true;callbackReturned=true;
            }catch(Exception e){retain(e);}catch(Error e){retain(e);throw e;}finally{
                synchronized(callbackReturn){callbackReturn.notifyAll();}}}
    }
    /**
     * One HTTP exchange per instance, bound to the creating thread and to a 15-second lifetime
     * that activeSelf checks around every blocking call.
     */
    private final class Phase{
        private final Thread original=Thread.currentThread();private final long began=System.nanoTime();
        private HttpURLConnection connection;private OutputStream output;private InputStream input;
        private boolean outputClosed,eof,inputClosed,disconnectReturned,returned,acknowledged;private Throwable failure;
        Map<String,Object> request(String method,String path,Map<String,Object> body,boolean credentialHeader)throws Exception{
            try{activeSelf();connection=(HttpURLConnection)new URL(base+path).openConnection();activeSelf();
                // Redirects are not followed and caches are not used, so the reply always comes
                // from the base URL as given.
                connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);
                connection.setConnectTimeout(8000);connection.setReadTimeout(8000);connection.setRequestMethod(method);
                connection.setRequestProperty("Authorization","Bearer "+account);connection.setRequestProperty("Cookie","");
                connection.setRequestProperty("Accept","application/json");
                if(credentialHeader)connection.setRequestProperty("X-Front-Support-Host-Credential",credential);
                // The encoded body is zeroed in finally whether or not the write succeeds.
                if(body!=null){byte[] encoded=PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8);
                    try{connection.setDoOutput(true);connection.setFixedLengthStreamingMode(encoded.length);
                        connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
                        output=connection.getOutputStream();try(OutputStream out=output){activeSelf();out.write(encoded);
                            activeSelf();}outputClosed=true;}finally{Arrays.fill(encoded,(byte)0);}
                }else outputClosed=true;
                activeSelf();int status=connection.getResponseCode();activeSelf();String type=connection.getContentType();
                // A declared length over 65536 or a non-JSON content type is rejected before
                // reading; an unknown length (-1) passes here and the read loop enforces the cap.
                if(connection.getContentLengthLong()>65536||type==null||!type.toLowerCase(Locale.ROOT).matches(
                        "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?"))throw held();
                // Non-200 replies read the error stream so the body is drained, then throw a
                // PortalException whose code depends on the path.
                input=status==200?connection.getInputStream():connection.getErrorStream();if(input==null)throw held();
                byte[] raw;try(InputStream in=input;ByteArrayOutputStream stream=new ByteArrayOutputStream()){byte[] buffer=new byte[2048];
                    while(true){activeSelf();int read=in.read(buffer);activeSelf();if(read==-1){eof=true;raw=stream.toByteArray();break;}
                        // Keeps the total at or below 65536 bytes: with 65000 buffered and a
                        // 2048-byte read, 65000 > 63488 and it throws.
                        if(read<0||stream.size()>65536-read)throw held();stream.write(buffer,0,read);}
                }inputClosed=true;
                // Malformed or unmappable UTF-8 throws instead of being replaced.
                try{String text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString();
                    if(status!=200)throw new PortalClient.PortalException(status,"Original startup metadata request denied",
                            path.equals("/api/v1/companies/onboarding/profile")?"WINDOWS_STARTUP_PROFILE":"WINDOWS_STARTUP_STATUS");
                    Map<String,Object> response=WindowsHostMoveProtocol61.object(PortalClient.Json.parseStrict(text));
                    activeSelf();returned=true;return response;
                }finally{Arrays.fill(raw,(byte)0);}
            }catch(Exception|Error e){failure=e;retain(e);throw e;}
            finally{if(connection!=null){try{connection.disconnect();disconnectReturned=true;}catch(RuntimeException|Error e){
                        retain(e);if(failure==null){failure=e;throw e;}if(failure!=e)failure.addSuppressed(e);}}}}
        private void activeSelf()throws IOException{requireWorker();long age=System.nanoTime()-began;
            if(Thread.currentThread()!=original||failure!=null||age<0||age>=15_000_000_000L)throw held();}
        /**
         * A phase can be acknowledged only once, and only after normal shows that every step of
         * its exchange completed.
         */
        private void acknowledge()throws IOException{activeSelf();if(acknowledged)throw held();normal();acknowledged=true;}
        private void normal()throws IOException{if(failure!=null||!outputClosed||!eof||!inputClosed
                ||!disconnectReturned||!returned)throw held();}
    }
    private void normalPhases()throws IOException{for(Phase phase:phases){phase.normal();if(!phase.acknowledged)throw held();}}
    /**
     * Fails if any failure is recorded, the supplier reports stale, or the base URL, device,
     * authorization version or unreleased source reservation no longer matches construction.
     */
    private void requireCurrent()throws IOException{if(first.get()!=null||!current.getAsBoolean()||!base.equals(portal.baseUrl())
            ||!device.equals(host.deviceId())||portal.hostAuthorizationVersion()!=version||
            (!sourceReleased&&!source.currentOriginalMetadata59()))throw held();}
    /**
     * Adds the rule that the caller is the worker thread and has not been interrupted.
     */
    private void requireWorker()throws IOException{requireCurrent();if(Thread.currentThread()!=worker||Thread.currentThread().isInterrupted())throw held();}
    private static String digest(String credential)throws IOException{
        return WindowsHostIdentityInitializationProtocol62.digestBytes(credential.getBytes(StandardCharsets.UTF_8));}
    /**
     * The 120-second limit is measured from run's start; a negative age from nanoTime also fails.
     */
    private static void budget(long started)throws IOException{long age=System.nanoTime()-started;
        if(age<0||age>=120_000_000_000L)throw held();}
    private void retain(Throwable e){first.compareAndSet(null,e);}Throwable failure(){return first.get();}
    /**
     * True only when every step succeeded and the supervisor thread has fully terminated.
     */
    boolean originalReturned(){return sourceReleased&&sStarted&&wStarted&&wReturned&&wJoined
            &&postReturned&&callbackReturned&&sReturned&&first.get()==null
            &&supervisor!=null&&!supervisor.isAlive()&&supervisor.getState()==Thread.State.TERMINATED;}
    boolean negativeDeferOriginal(){return originalReturned()&&outcome==Outcome.NEEDS_EXPLICIT;}
    /**
     * Every check failure raises this same IOException, so callers tell causes apart only through
     * the retained failure.
     */
    private static IOException held(){return new IOException(
            "Original startup status observation held; identity and prior owners preserved");}
    /**
     * The text contains no field values.
     */
    @Override public String toString(){return "OriginalStartupStatus62[read-only-device-metadata,not-Ready,redacted]";}
}
