/*
 * Keeps one device identity for the Guest Host, a P-256 EC key pair plus a 32-byte random
 * credential token, as a protector-encrypted JSON image at one file path, and hands out narrowly
 * scoped wrappers that sign with its private key. restoreOriginalStartup63 loads that file, or
 * generates and writes a new identity when the file is absent, and the returned StartupIdentity63
 * records which of the two happened. For a loaded identity, observeExistingGuest63 rereads the
 * file into an ExistingGuestObservation63 and pins the SHA-256 of the encrypted bytes inside an
 * ExistingOriginalSigningIdentity59. transferExistingGuestIdentity63 moves that same signer into a
 * GuestTransferIdentity63 bound to one transfer and then one setup. The observation and transfer
 * wrappers reread the file and compare it with the pin around each signature. Writes go through a
 * temporary file and a move, and plaintext and ciphertext buffers are zeroed after use.
 */
package com.dratara.controller;

import com.dratara.p2p.ControllerInstallationProof;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Separate protected Guest key custody. */
final class WindowsGuestHostStore {
    /**
     * Upper bound for the encrypted file image: 16 * 1024 = 16384 bytes. Reads below request one
     * byte more (16385). A file that is too large, or that grew after its size was checked,
     * therefore shows up as a length above the bound instead of being silently truncated to a
     * valid-looking prefix.
     */
    private static final int MAX_BLOB_BYTES = 16 * 1024;
    /**
     * Shared generator for the 32 raw token bytes used by restoreOriginalStartup63 and
     * rotateBootstrapToken.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Path path;
    private final WindowsSessionStore.Protector protector;
    /**
     * The path is made absolute and normalized once, so every read, write, delete and later
     * comparison uses one resolved location. The protector encrypts and decrypts the whole file
     * image and is kept as given.
     */
    WindowsGuestHostStore(Path path, WindowsSessionStore.Protector protector) {
        this.path = path.toAbsolutePath().normalize();
        this.protector = protector;
    }

    /**
     * Uses the LOCALAPPDATA environment variable as the root. When the variable is missing or
     * blank, the root is built as AppData/Local under the user.home system property. Either way
     * the file sits in a fixed subfolder chain and is paired with a protector created from a fixed
     * description string.
     */
    static WindowsGuestHostStore defaultStore() {
        String local = System.getenv("LOCALAPPDATA");
        Path root = local == null || local.isBlank() ? Path.of(System.getProperty("user.home"), "AppData", "Local")
                : Path.of(local);
        return new WindowsGuestHostStore(
                root.resolve("Front Support").resolve("Host").resolve("guest-host.dpapi"),
                WindowsSessionStore.dpapiProtector("Front Support guest Host identity v1")
        );
    }

    /** Performs one no-create read of the original image and never follows a link. */
    synchronized ExistingOriginalSigningIdentity59 loadExistingOriginalSigningIdentity59() throws IOException {
        // The attributes are read without following links before anything is opened. A missing
        // file therefore throws NoSuchFileException straight out of this method. A directory, a
        // link, an empty file or a file over 16384 bytes is refused with the recovery message
        // before any byte is read.
        BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
        );
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()
                || attributes.size() < 1 || attributes.size() > MAX_BLOB_BYTES) {
            throw new IOException("Existing Host identity recovery is required");
        }
        // Declared outside the try so the finally block can zero it whether or not decoding was
        // reached.
        byte[] encrypted = null;
        try (InputStream input = Files.newInputStream(
                path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS
        )) {
            encrypted = input.readNBytes(MAX_BLOB_BYTES + 1);
            // Hashes the ciphertext before decoding, because decodeOriginalImage59 zeroes the
            // array it is given; hashing afterwards would only hash zeros. This digest becomes the
            // pin that requireOriginalEncryptedImage61 compares against every later reread of the
            // file.
            byte[] encryptedHash = MessageDigest.getInstance("SHA-256").digest(encrypted);
            // Strict mode requires the decrypted JSON to carry exactly the four expected keys and
            // a version equal to 1, so an image with extra or missing fields is refused here
            // rather than partly used.
            GuestIdentity identity = decodeOriginalImage59(encrypted, true);
            String publicKey = ControllerInstallationProof.publicKey(identity.keyPair().getPublic());
            String keyHash = ControllerInstallationProof.fingerprint(identity.keyPair().getPublic());
            // The credential hash is the SHA-256 of the token's UTF-8 bytes in unpadded base64url.
            // A 32-byte digest always gives 43 characters. requireOriginalFreshCredential63
            // recomputes the same value from a bearer string and compares it with this one.
            String credentialHash = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256")
                            .digest(identity.deviceToken().getBytes(StandardCharsets.UTF_8))
            );
            return new ExistingOriginalSigningIdentity59(
                    this, identity.keyPair(), publicKey, keyHash, encryptedHash, credentialHash
            );
        } catch (IOException exception) {
            // IOExceptions, including the size refusal and decode failures, pass through
            // unchanged. Any other exception, such as a missing digest algorithm or a runtime
            // failure while computing the public key text or fingerprint, is wrapped with the
            // recovery message.
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Existing Host identity recovery is required", exception);
        } finally {
            // Decoding already zeroes this array. This line covers the paths where an exception
            // was thrown before decoding ran.
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
        }
    }

    /**
     * Accepts only an identity that restoreOriginalStartup63 loaded from an existing file, not one
     * it just created, and only the very object that startup recorded. The observation is passed
     * to the owner's retain call before observe() runs, so the owner receives it even when the
     * read later throws. Runs under the store monitor, so on this instance it cannot interleave
     * with save, clear or another observation.
     */
    synchronized ExistingGuestObservation63
    observeExistingGuest63(
            WindowsExistingGuestBootstrap63 owner,
            StartupIdentity63 startup,
            GuestIdentity exact
    ) throws IOException {
        if (owner == null || startup == null || exact == null
                || !startup.confirmedExistingBy63(this, exact))
            throw new IOException("Original confirmed existing Host identity required");
        ExistingGuestObservation63 observation =
                new ExistingGuestObservation63(this, owner, startup, exact);
        owner.retainOriginalStoreObservation63(observation);
        observation.observe();
        return observation;
    }

    /** One no-create file observation of the existing identity and its authentication result. */
    static final class ExistingGuestObservation63 {
        private final WindowsGuestHostStore store;
        private final WindowsExistingGuestBootstrap63 owner;
        private final StartupIdentity63 startup;
        private final GuestIdentity captured;
        /**
         * Opened in the first phase of observe() and closed in that phase's finally block; it is
         * never handed out.
         */
        private InputStream input;
        /**
         * Ciphertext read from the file. The second phase of observe() zeroes it after hashing and
         * decoding.
         */
        private byte[] encrypted;
        /**
         * SHA-256 of the ciphertext read in observe(); it becomes the signer's pin.
         */
        private byte[] encryptedHash;
        /**
         * Created only once the reread image matches the captured identity. Every accessor and
         * sign call below goes through it.
         */
        private ExistingOriginalSigningIdentity59 signer;
        /**
         * Device token taken from the reread image. It is returned only after the owner checks
         * pass.
         */
        private String bearer;
        /**
         * Stage flags set in order as the read proceeds. The second phase refuses to decode unless
         * open, read and close all returned, so a read that stopped partway, or a close that
         * failed, leaves the observation unusable.
         */
        private boolean openEntered;
        private boolean openReturned;
        private boolean readReturned;
        private boolean closeEntered;
        private boolean closeReturned;
        /**
         * Set only as the very last step of a fully successful observe(). requireOwner and the
         * after-original checks refuse while it is false.
         */
        private boolean complete;
        /**
         * The first throwable from any stage, kept so later failures do not hide it. The first
         * Error is kept separately so it takes priority over an earlier exception when rethrown.
         */
        private Throwable first;
        private Error fatal;

        private ExistingGuestObservation63(
                WindowsGuestHostStore store,
                WindowsExistingGuestBootstrap63 owner,
                StartupIdentity63 startup,
                GuestIdentity captured
        ) {
            this.store = store; this.owner = owner; this.startup = startup; this.captured = captured;
        }
        /**
         * Only the first throwable is kept, except that the first Error is also kept. Example: an
         * IOException from the read followed by an OutOfMemoryError on close leaves first set to
         * the IOException and fatal set to the Error; selected() then throws the Error.
         */
        private void retain(Throwable throwable) {
            if (first == null) first = throwable;
            if (throwable instanceof Error error && fatal == null) fatal = error;
        }
        /**
         * Rethrows what retain() stored, in priority order: an Error, then an IOException or
         * RuntimeException as they are, then any other checked throwable wrapped in an
         * IOException. It does nothing when nothing was retained.
         */
        private void selected() throws IOException {
            if (fatal != null) throw fatal;
            if (first instanceof IOException error) throw error;
            if (first instanceof RuntimeException error) throw error;
            if (first != null) throw new IOException("Original existing identity observation held", first);
        }
        private void observe() throws IOException {
            // The owner check runs before the file is touched and again after decoding, so a
            // change on the owner's side between the two points is caught.
            owner.requireOriginalWorker63();
            try {
                BasicFileAttributes metadata = Files.readAttributes(
                        store.path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
                );
                if (!metadata.isRegularFile() || metadata.isSymbolicLink()
                        || metadata.size() < 1 || metadata.size() > MAX_BLOB_BYTES)
                    throw new IOException("Original existing identity image required");
                // Marked before the open call, so a failure inside newInputStream leaves
                // openEntered true and openReturned false.
                openEntered = true;
                input = Files.newInputStream(store.path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
                openReturned = true;
                // Asks for 16385 bytes. A file that grew past the bound after the attribute check
                // comes back one byte too long and is refused on the next line.
                encrypted = input.readNBytes(MAX_BLOB_BYTES + 1);
                readReturned = true;
                // Repeats the size rule on the bytes actually read, because the file can change
                // between the attribute read and the open.
                if (encrypted.length < 1 || encrypted.length > MAX_BLOB_BYTES)
                    throw new IOException("Original identity image bound exceeded");
            } catch (Throwable throwable) {
                retain(throwable);
            } finally {
                // The stream is closed only if the open returned. A failure while closing is
                // retained rather than thrown, so an earlier read error stays the one reported.
                if (openReturned) {
                    closeEntered = true;
                    try { input.close(); closeReturned = true; }
                    catch (Throwable throwable) { retain(throwable); }
                }
            }
            try {
                // Any failure from the read phase is rethrown here, before any decoding of
                // possibly partial bytes.
                selected();
                owner.requireOriginalWorker63();
                if (!openEntered || !openReturned || !readReturned || !closeEntered || !closeReturned)
                    throw new IOException("Original identity read remains held");
                // Hashed before decoding for the same reason as in
                // loadExistingOriginalSigningIdentity59: the decode zeroes the array.
                encryptedHash = MessageDigest.getInstance("SHA-256").digest(encrypted);
                GuestIdentity identity = store.decodeOriginalImage59(encrypted, true);
                // The reread image must decode to the same token and the same public key as the
                // identity captured at startup, and startup must still vouch for that captured
                // object. Because decoding runs verifyPair, a matching public key also means the
                // file's private key belongs to it.
                if (!startup.confirmedExistingBy63(store, captured)
                        || !captured.deviceToken.equals(identity.deviceToken)
                        || !captured.publicKey().equals(identity.publicKey()))
                    throw new IOException("Original existing Host identity changed");
                String publicKey = ControllerInstallationProof.publicKey(identity.keyPair.getPublic());
                String keyHash = ControllerInstallationProof.fingerprint(identity.keyPair.getPublic());
                String credentialHash = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256")
                                .digest(identity.deviceToken.getBytes(StandardCharsets.UTF_8))
                );
                // The signer is pinned to this read's ciphertext hash. Its first freshness check
                // on the next lines rereads the file yet again, so a file replaced since this read
                // fails immediately.
                signer = new ExistingOriginalSigningIdentity59(
                        store, identity.keyPair(), publicKey, keyHash, encryptedHash, credentialHash
                );
                bearer = identity.deviceToken;
                signer.requireOriginalFreshCredential63(bearer);
                owner.requireOriginalWorker63();
                complete = true;
            } catch (Throwable throwable) {
                retain(throwable);
            } finally {
                // Zeroes the ciphertext on every path, including failures before decoding ran.
                if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            }
            // If anything was retained in either phase it is thrown here. The completeness check
            // keeps the rule explicit that a returned observation is always complete.
            selected();
            if (!complete) throw new IOException("Original existing Host authentication material absent");
        }
        /**
         * Owner equality is by reference. The startup confirmation is checked again on each call,
         * so every accessor stops working once startup no longer vouches for the captured
         * identity.
         */
        private void requireOwner(WindowsExistingGuestBootstrap63 owner) throws IOException {
            if (owner != this.owner || !complete || first != null || fatal != null
                    || !startup.confirmedExistingBy63(store, captured))
                throw new IOException("Original existing identity owner differs");
            owner.requireOriginalWorker63();
        }
        /**
         * Owner checks sit on both sides of the credential check, which itself rereads the file
         * and compares it with the pin. A change on either side during the reread is therefore
         * caught.
         */
        void requireUnchanged63(WindowsExistingGuestBootstrap63 owner) throws IOException {
            requireOwner(owner); signer.requireOriginalFreshCredential63(bearer); requireOwner(owner);
        }
        /**
         * Hands out the bearer only to the exact owning bootstrap, after the owner checks pass.
         */
        String bearerForOriginal63(WindowsExistingGuestBootstrap63 owner) throws IOException {
            requireOwner(owner); return bearer;
        }
        String keyHash63(WindowsExistingGuestBootstrap63 owner) throws IOException {
            // Returns the key fingerprint computed when the observation was built, not one read
            // from disk again.
            requireOwner(owner); return signer.keyHash();
        }
        boolean ownsSigner63(
                WindowsExistingGuestBootstrap63 owner,
                ExistingOriginalSigningIdentity59 requested
        ) throws IOException {
            // Reports whether the requested signer is this observation's own signer object, by
            // reference, after the owner checks.
            requireOwner(owner); return signer == requested;
        }
        /**
         * The full unchanged check runs before and after signing. A signature is returned only if
         * the owner and the file still pass after it was computed, and is dropped otherwise.
         */
        String signOriginal63(
                WindowsExistingGuestBootstrap63 owner,
                WindowsExistingGuestBootstrap63.SignatureInput input
        ) throws IOException {
            requireUnchanged63(owner); String result = signer.signOriginalExistingGuest63(input);
            requireUnchanged63(owner); return result;
        }
        /**
         * Used for steps after the original authentication. It differs from requireOwner by
         * rethrowing any retained failure through selected() and by calling the owner's
         * after-original check, on both sides of the file and credential recheck.
         */
        void requireAfterOriginal63(WindowsExistingGuestBootstrap63 requestedOwner) throws IOException {
            selected();
            if (requestedOwner != owner || !complete
                    || !startup.confirmedExistingBy63(store, captured))
                throw new IOException("Original Guest metadata source changed");
            owner.requireAfterOriginalWorker63();
            signer.requireOriginalFreshCredential63(bearer);
            owner.requireAfterOriginalWorker63();
        }
        /**
         * Same shape as requireAfterOriginal63, but the owner must be in its rejected context, as
         * used by the normal-rejection release path.
         */
        void requireNormalRejectionImage63(WindowsExistingGuestBootstrap63 requestedOwner)
                throws IOException {
            selected();
            if (requestedOwner != owner || !complete
                    || !startup.confirmedExistingBy63(store, captured))
                throw new IOException("Original denied metadata image changed");
            owner.requireRejectedContextOnly63();
            signer.requireOriginalFreshCredential63(bearer);
            owner.requireRejectedContextOnly63();
        }
        /**
         * The bearer for discovery is released only after the after-original checks pass.
         */
        String discoveryBearer63(WindowsExistingGuestBootstrap63 requestedOwner)
                throws IOException {
            requireAfterOriginal63(requestedOwner);
            return bearer;
        }
        String discoveryKeyHash63(WindowsExistingGuestBootstrap63 requestedOwner)
                throws IOException {
            requireAfterOriginal63(requestedOwner);
            return signer.keyHash();
        }
        /**
         * Compares the requested signer with this observation's signer by reference, under the
         * after-original checks.
         */
        boolean discoverySignerMatches63(
                WindowsExistingGuestBootstrap63 requestedOwner,
                ExistingOriginalSigningIdentity59 requested
        ) throws IOException {
            requireAfterOriginal63(requestedOwner);
            return signer == requested;
        }
        /**
         * Discovery signatures are wrapped in the after-original checks on both sides, matching
         * the pattern of signOriginal63.
         */
        String signDiscovery63(
                WindowsExistingGuestBootstrap63 requestedOwner,
                WindowsExistingGuestDiscovery63.SignatureInput input
        ) throws IOException {
            requireAfterOriginal63(requestedOwner);
            String result = signer.signExistingGuestDiscovery63(input);
            requireAfterOriginal63(requestedOwner);
            return result;
        }
        @Override
        public String toString() { return "OriginalExistingGuestObservation63[REDACTED_NOT_PERMISSION]"; }
    }

    /**
     * Releases the metadata reservation once the authentication is proven unused (no end given)
     * or ended by the given end.
     */
    synchronized void releaseNormallyAuthenticatedMetadata63(
            WindowsExistingGuestBootstrap63 owner,
            WindowsExistingGuestBootstrap63.Material authentication,
            WindowsExistingGuestDiscovery63.NormalEnd63 ownedEnd,
            WindowsHostService.OwnedMetadataReservation59 metadataReservation
    ) throws IOException {
        // A null end selects the check that the authentication was never used. A non-null end
        // selects the check that it ended through that exact end. Either way the reservation must
        // still report the original metadata before it is released.
        if (ownedEnd == null) owner.requireUnusedAuthentication63(authentication);
        else owner.requireEndedAuthentication63(authentication, ownedEnd);
        if (!metadataReservation.currentOriginalMetadata59())
            throw new IOException("Original authentication retirement changed");
        metadataReservation.releaseAfterOriginalMetadata59();
    }

    /** Releases the metadata reservation after a normal rejection. */
    synchronized void releaseNormallyRejectedMetadata63(
            WindowsExistingGuestBootstrap63 owner,
            WindowsExistingGuestBootstrap63.NormalRejection63 rejection,
            WindowsHostService.OwnedMetadataReservation59 metadataReservation
    ) throws IOException {
        // The owner must confirm the given rejection before the metadata reservation is checked
        // and released; the order matches the authenticated release above.
        owner.requireNormalRejectionImage63(rejection);
        if (!metadataReservation.currentOriginalMetadata59())
            throw new IOException("Original rejected metadata reservation changed");
        metadataReservation.releaseAfterOriginalMetadata59();
    }

    synchronized GuestTransferIdentity63
    transferExistingGuestIdentity63(
            WindowsExistingGuestBootstrap63.Material authentication,
            WindowsExistingGuestBootstrap63 owner,
            WindowsGuestTransfer63 transfer,
            WindowsHostService.OwnedMetadataReservation59 metadataReservation,
            long authorizationVersion,
            String deviceId
    ) throws IOException {
        // The transfer must accept this authentication as an atomic handoff before the owner is
        // asked for the observation to move.
        transfer.requireAtomicHandoff63(authentication);
        owner.requireAfterOriginalWorker63();
        ExistingGuestObservation63 observation =
                owner.observationForTransfer63(authentication, transfer);
        // The observation must come from this store instance. The authorization version must be at
        // least 1. The device id must be exactly nine ASCII digits: "000123456" passes, while
        // "12345678" and "1234567890" fail.
        if (observation.store != this || authorizationVersion < 1
                || !deviceId.matches("[0-9]{9}"))
            throw new IOException("Original Guest identity handoff differs");
        // Rechecks the file and credential under the after-original rules just before the signer
        // changes hands.
        observation.requireAfterOriginal63(owner);
        // The same signer object moves over, so its file pin and credential hash carry into the
        // transfer unchanged.
        GuestTransferIdentity63 transferIdentity = new GuestTransferIdentity63(
                this, transfer, observation.startup, observation.captured, observation.signer,
                observation.bearer, authorizationVersion, deviceId
        );
        // The reservation is assigned after construction because the reservation call receives the
        // identity itself. Until this assignment returns, requireFreshForTransfer63 refuses
        // because the reservation is null.
        transferIdentity.reservation = metadataReservation.transferOriginalGuest63(
                transfer, transferIdentity
        );
        return transferIdentity;
    }

    /** Guest identity handed over to one transfer; signs only for its bound setup. */
    static final class GuestTransferIdentity63 {
        private final WindowsGuestHostStore store;
        private final WindowsGuestTransfer63 transfer;
        private final StartupIdentity63 startup;
        private final GuestIdentity captured;
        private final ExistingOriginalSigningIdentity59 signer;
        private final String bearer;
        private final long version;
        private final String device;
        /**
         * Assigned once by transferExistingGuestIdentity63. A null value makes every freshness
         * check fail.
         */
        private WindowsHostService.GuestTransferReservation63 reservation;
        /**
         * Bound once by bindOriginalSetup63 and then read by the setup checks without taking a
         * lock, which is why it is volatile.
         */
        private volatile WindowsGuestCaptureSetup63 setupOwner;
        private GuestTransferIdentity63(
                WindowsGuestHostStore store,
                WindowsGuestTransfer63 transfer,
                StartupIdentity63 startup,
                GuestIdentity captured,
                ExistingOriginalSigningIdentity59 signer,
                String bearer,
                long version,
                String device
        ) {
            this.store = store; this.transfer = transfer; this.startup = startup; this.captured = captured;
            this.signer = signer; this.bearer = bearer; this.version = version; this.device = device;
        }
        /**
         * Reference comparison: only the exact transfer object counts, not an equal one.
         */
        boolean belongsToTransfer63(WindowsGuestTransfer63 requested) { return requested == transfer; }
        /**
         * Reports whether the calling thread holds the owning store's monitor, for example while
         * running inside one of the store's synchronized methods.
         */
        boolean originalStoreMonitorHeld63() { return Thread.holdsLock(store); }
        /**
         * The reservation and startup are checked before the credential recheck and again after
         * it. That recheck reads the file, so the second check catches a reservation or startup
         * change during the read.
         */
        void requireFreshForTransfer63(WindowsGuestTransfer63 requested) throws IOException {
            if (requested != transfer || reservation == null
                    || !reservation.currentOriginal63(requested, this)
                    || !startup.confirmedExistingBy63(store, captured))
                throw new IOException("Original transferred Guest identity changed");
            signer.requireOriginalFreshCredential63(bearer);
            if (!reservation.currentOriginal63(requested, this)
                    || !startup.confirmedExistingBy63(store, captured))
                throw new IOException("Original transferred Guest identity changed");
        }
        /**
         * Runs under the store monitor. It is refused once a setup has been bound, and the permit
         * must describe exactly an unstarted retirement for this transfer and identity before the
         * reservation performs the retirement.
         */
        void retireUnusedSetup63(
                WindowsGuestTransfer63 requested,
                WindowsGuestTransfer63.SetupPermit63 permit
        ) throws IOException {
            synchronized (store) {
                if (requested != transfer || setupOwner != null
                        || !permit.exactUnstartedRetirement63(requested, this))
                    throw new IOException("Original unused setup retirement differs");
                requireFreshForTransfer63(requested);
                reservation.retireUnusedSetup63(requested, this, permit);
            }
        }
        /**
         * Synchronized on this identity, so only one bind can win. A second call fails because
         * setupOwner is already set, and binding also needs a live reservation for this transfer.
         */
        synchronized void bindOriginalSetup63(
                WindowsGuestTransfer63 requested,
                WindowsGuestCaptureSetup63 setup
        ) throws IOException {
            if (requested != transfer || setup == null || setupOwner != null
                    || reservation == null || !reservation.currentOriginal63(requested, this))
                throw new IOException("Original Guest setup binding changed");
            setupOwner = setup;
        }
        /**
         * Reference equality. A null request never matches, and nothing matches before a setup is
         * bound.
         */
        boolean originalSetupIdentity63(WindowsGuestCaptureSetup63 requested) {
            return requested != null && setupOwner == requested;
        }
        /**
         * Setup-level checks reduce to the bound-setup test plus the full transfer freshness
         * check.
         */
        void requireFreshForSetup63(WindowsGuestCaptureSetup63 requested) throws IOException {
            if (!originalSetupIdentity63(requested))
                throw new IOException("Original Guest setup differs");
            requireFreshForTransfer63(transfer);
        }
        /**
         * Starting the host is wrapped in freshness checks on both sides, so a file or reservation
         * change while the host starts is reported to the caller.
         */
        void startOriginalHostForSetup63(
                WindowsGuestCaptureSetup63 requestedSetup,
                WindowsHostService service
        ) throws IOException {
            requireFreshForSetup63(requestedSetup);
            reservation.startOriginalHostForSetup63(requestedSetup, this, service);
            requireFreshForSetup63(requestedSetup);
        }
        String bearerForSetup63(WindowsGuestCaptureSetup63 requested) throws IOException {
            requireFreshForSetup63(requested); return bearer;
        }
        String keyHashForSetup63(WindowsGuestCaptureSetup63 requested) throws IOException {
            requireFreshForSetup63(requested); return signer.keyHash();
        }
        /**
         * Map.of gives an immutable map and rejects null values. The device id is non-null because
         * it passed the digit check. The company and head fields are fixed constants here rather
         * than values taken from the identity. The credential hash is the pinned SHA-256 of the
         * bearer, and the version is boxed as a Long.
         */
        java.util.Map<String, Object> scopeForSetup63(WindowsGuestCaptureSetup63 requested)
                throws IOException {
            requireFreshForSetup63(requested);
            return java.util.Map.of(
                    "deviceId", device, "identityKeyHash", signer.keyHash(),
                    "credentialHash", signer.originalCredentialHash63,
                    "authorizationVersion", version, "companyId", "",
                    "headRevision", "", "headSequence", "0"
            );
        }
        /**
         * Reference comparison of the signer, made only after the setup freshness check.
         */
        boolean signerMatchesSetup63(
                WindowsGuestCaptureSetup63 requested,
                ExistingOriginalSigningIdentity59 requestedSigner
        ) throws IOException {
            requireFreshForSetup63(requested); return signer == requestedSigner;
        }
        /**
         * Each setup signing method below follows the same shape: full freshness check, sign
         * through the shared signer, full freshness check again, then return.
         */
        String signSetupPreauth63(
                WindowsGuestCaptureSetup63 requested,
                WindowsManualPreauth63.SignatureInput input
        ) throws IOException {
            requireFreshForSetup63(requested);
            String result = signer.signManualPreauth63(input);
            requireFreshForSetup63(requested);
            return result;
        }
        String signSetupApproval63(
                WindowsGuestCaptureSetup63 requested,
                WindowsManualApproval63.SignatureInput input
        ) throws IOException {
            requireFreshForSetup63(requested);
            String result = signer.signManualApproval63(input);
            requireFreshForSetup63(requested);
            return result;
        }
        String signSetupGuard63(
                WindowsGuestCaptureSetup63 requested,
                WindowsManualApproval63.GuardSignatureInput63 input
        ) throws IOException {
            requireFreshForSetup63(requested);
            String result = signer.signManualActiveGuard63(input);
            requireFreshForSetup63(requested);
            return result;
        }
        @Override
        public String toString() { return "TransferredGuestIdentity63[private-one-original-not-capture,redacted]"; }
    }

    /** Startup result: the identity and whether this store created it or loaded an existing one. */
    static final class StartupIdentity63 {
        /**
         * The store that produced this result. confirmedExistingBy63 and createdBy compare it by
         * reference.
         */
        private final WindowsGuestHostStore source;
        private final GuestIdentity identity;
        private final boolean createdOriginal;
        /**
         * Lets the first local id be reserved once per created identity, even across threads.
         */
        private final AtomicBoolean localIdReserved = new AtomicBoolean();
        private StartupIdentity63(
                WindowsGuestHostStore source,
                GuestIdentity identity,
                boolean createdOriginal
        ) {
            this.source = source; this.identity = identity; this.createdOriginal = createdOriginal;
        }
        GuestIdentity identity() { return identity; }
        /** True only for this store's loaded (not newly created) identity, compared by reference. */
        boolean confirmedExistingBy63(WindowsGuestHostStore store, GuestIdentity exact) {
            return source == store && !createdOriginal && identity == exact;
        }
        boolean createdBy(WindowsGuestHostStore store) {
            return source == store && createdOriginal;
        }
        /**
         * Succeeds once at most: the first call for a created identity returns true and every
         * later call returns false. For a loaded identity it always returns false.
         */
        boolean reserveFirstLocalId(WindowsGuestHostStore store) {
            return createdBy(store) && localIdReserved.compareAndSet(false, true);
        }
        @Override public String toString() {
            return "OriginalGuestStartupIdentity63[redacted]";
        }
    }

    /**
     * Drops the created-or-loaded flag and returns only the identity.
     */
    synchronized GuestIdentity loadOrCreate() throws IOException {
        return restoreOriginalStartup63().identity();
    }

    /** Loads the existing identity, or creates one only when the file is absent. */
    synchronized StartupIdentity63 restoreOriginalStartup63() throws IOException {
        // Only NoSuchFileException leads to creating a new identity. Any other failure reading the
        // attributes, such as denied access, propagates, so an unreadable file is never treated as
        // absent.
        BasicFileAttributes metadata = null;
        try {
            metadata = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
            );
        } catch (NoSuchFileException ignored) {
            // Absent file: a new identity is created below.
        }
        if (metadata != null) {
            // The shared helper applies the regular-file, no-link and size rules to an existing
            // file before it is loaded.
            WindowsHostStartupRead63.requireExistingMetadata(
                    metadata.isRegularFile(), metadata.isSymbolicLink(),
                    metadata.size(), MAX_BLOB_BYTES
            );
            // The startup load uses the lenient decode, unlike the strict schema used by the later
            // existing-identity reads.
            return new StartupIdentity63(this, load(), false);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            // 32 random bytes encode to 43 unpadded base64url characters, the only token length
            // validateToken accepts.
            byte[] token = new byte[32];
            RANDOM.nextBytes(token);
            GuestIdentity created = new GuestIdentity(
                    generator.generateKeyPair(), encode(token)
            );
            // The raw bytes are zeroed once encoded. The encoded string stays in the identity.
            Arrays.fill(token, (byte) 0);
            // The create-only save moves the temporary file without replacement. If a file
            // appeared at the path in the meantime, the move fails with FileAlreadyExistsException
            // instead of overwriting it, and that failure is wrapped below.
            save(created, true);
            return new StartupIdentity63(this, created, true);
        } catch (Exception exception) {
            // This catch also wraps IOExceptions thrown by save, so every creation failure is
            // reported with this message.
            throw new IOException("Could not create the attended Host identity", exception);
        }
    }

    /** Replaces the credential while leaving the device key pair unchanged. */
    synchronized GuestIdentity saveToken(GuestIdentity identity, String replacement) throws IOException {
        // The replacement token is validated before anything is written, so an invalid token never
        // reaches disk. The key pair carries over from the given identity.
        validateToken(replacement, false);
        GuestIdentity updated = new GuestIdentity(identity.keyPair(), replacement);
        save(updated);
        return updated;
    }

    /**
     * Replaces the credential with fresh random bytes. The raw bytes are zeroed whether or not the
     * save succeeds.
     */
    synchronized GuestIdentity rotateBootstrapToken(GuestIdentity identity) throws IOException {
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        try { return saveToken(identity, encode(token)); }
        finally { Arrays.fill(token, (byte) 0); }
    }

    /**
     * Deleting a missing file is not an error. After this, restoreOriginalStartup63 creates a new
     * identity, and pinned signers fail their image checks because the file is gone.
     */
    synchronized void clear() throws IOException {
        Files.deleteIfExists(path);
    }
    /**
     * No attribute check happens here; restoreOriginalStartup63 performs it first. The 16385-byte
     * read lets the decode refuse a file that grew since then.
     */
    private GuestIdentity load() throws IOException {
        try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            byte[] encrypted = input.readNBytes(MAX_BLOB_BYTES + 1);
            return decodeOriginalImage59(encrypted, false);
        }
    }

    /** Decodes but does not replace exactly one already-read protected image. */
    private GuestIdentity decodeOriginalImage59(byte[] encrypted, boolean strictExternalSchema)
            throws IOException {
        // Zero-length and oversized images are refused before the protector is asked to decrypt
        // them.
        if (encrypted.length == 0 || encrypted.length > MAX_BLOB_BYTES) {
            throw new IOException("The attended Host identity is invalid");
        }
        byte[] clear = null;
        try {
            clear = protector.unprotect(encrypted);
            // Strict mode uses the strict JSON parser and the exact schema check below. Lenient
            // mode accepts whatever the general parser yields, provided it is an object and the
            // field checks pass.
            Object decoded = strictExternalSchema
                    ? PortalClient.Json.parseStrict(new String(clear, StandardCharsets.UTF_8))
                    : PortalClient.Json.parse(new String(clear, StandardCharsets.UTF_8));
            if (!(decoded instanceof Map<?, ?> value)) {
                throw new IOException("The attended Host identity is invalid");
            }
            // Exactly four keys are allowed, and the version must decode as a Long equal to 1. A
            // mismatch gets the recovery message rather than the invalid-image message.
            if (strictExternalSchema && (!value.keySet().equals(
                    Set.of("version", "privateKey", "publicKey", "deviceToken"))
                    || !(value.get("version") instanceof Long version) || version != 1)) {
                throw new IOException("Existing Host identity recovery is required");
            }
            // Length bounds in characters, inclusive: private key 80 to 8000, public key 80 to
            // 2048. The token may be empty here, but validateToken on the next lines still demands
            // exactly 43 characters.
            String encodedPrivate = string(value, "privateKey", 80, 8_000, false);
            String encodedPublic = string(value, "publicKey", 80, 2_048, false);
            String token = string(value, "deviceToken", 0, 2_048, true);
            KeyFactory factory = KeyFactory.getInstance("EC");
            // Bad base64url throws IllegalArgumentException and an unparsable key throws a
            // key-spec exception; the catch below wraps both as an invalid identity.
            PrivateKey privateKey = factory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(encodedPrivate))
            );
            PublicKey publicKey = factory.generatePublic(
                    new X509EncodedKeySpec(Base64.getUrlDecoder().decode(encodedPublic))
            );
            requireP256(privateKey); requireP256(publicKey);
            KeyPair pair = new KeyPair(publicKey, privateKey);
            // Each key must be on a 256-bit curve, and verifyPair signs and verifies to prove the
            // private key belongs to the public key before the identity is returned.
            verifyPair(pair); validateToken(token, false);
            return new GuestIdentity(pair, token);
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("The attended Host identity is invalid", exception);
        } finally {
            // The caller's ciphertext array is zeroed here on every path, so a caller that needs
            // its hash must compute it before calling.
            Arrays.fill(encrypted, (byte) 0);
            if (clear != null) Arrays.fill(clear, (byte) 0);
        }
    }

    private void save(GuestIdentity identity) throws IOException {
        save(identity, false);
    }

    private void save(GuestIdentity identity, boolean createOnly) throws IOException {
        try {
            // The pair and token are checked before encryption, so a mismatched pair or bad token
            // is never written.
            verifyPair(identity.keyPair()); validateToken(identity.deviceToken(), false);
            // Insertion order fixes the JSON field order: version, private key, public key, token.
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("version", 1);
            value.put("privateKey", encode(identity.keyPair().getPrivate().getEncoded()));
            value.put("publicKey", encode(identity.keyPair().getPublic().getEncoded()));
            value.put("deviceToken", identity.deviceToken());
            byte[] clear = PortalClient.Json.write(value).getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = null;
            Path temporary = null;
            try {
                encrypted = protector.protect(clear);
                // The ciphertext must fit the same bound the readers enforce, so a written file
                // can always be read back by decode.
                if (encrypted.length == 0 || encrypted.length > MAX_BLOB_BYTES) {
                    throw new IOException("DPAPI returned an invalid attended Host identity");
                }
                Files.createDirectories(path.getParent());
                // The temporary file is created in the target directory so the move stays within
                // one file system, which an atomic move needs.
                temporary = Files.createTempFile(path.getParent(), "guest-host-", ".tmp");
                Files.write(temporary, encrypted);
                if (createOnly) {
                    Files.move(temporary, path);
                } else try {
                    Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Arrays.fill(clear, (byte) 0);
                if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
                // After a successful move the temporary file no longer exists and this call does
                // nothing. After a failure it removes the leftover encrypted copy.
                if (temporary != null) Files.deleteIfExists(temporary);
            }
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Could not protect the attended Host identity", exception);
        }
    }

    /**
     * Signs a fixed ASCII payload with the private key and verifies it with the public key. A
     * private key from another pair fails verification and throws.
     */
    private static void verifyPair(KeyPair pair) throws Exception {
        requireP256(pair.getPrivate()); requireP256(pair.getPublic());
        byte[] payload = "front-support-guest-host-pair-check".getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate()); signer.update(payload);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic()); verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("The attended Host key pair does not match");
    }

    /**
     * Accepts any EC key whose curve field is 256 bits wide. Keys that are not EC keys, and keys
     * without parameters, are refused.
     */
    private static void requireP256(Object key) throws IOException {
        if (!(key instanceof ECKey ecKey) || ecKey.getParams() == null
                || ecKey.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IOException("The attended Host identity is not P-256");
        }
    }

    /**
     * Bounds are inclusive. A value that is missing or not a string, is out of range, is blank
     * when blank is not allowed, or contains a NUL character is refused.
     */
    private static String string(Map<?, ?> value, String name, int min, int max, boolean blankAllowed)
            throws IOException {
        if (!(value.get(name) instanceof String text) || text.length() < min || text.length() > max
                || (!blankAllowed && text.isBlank()) || text.indexOf(0) >= 0) {
            throw new IOException("The attended Host identity is invalid");
        }
        return text;
    }

    /**
     * The token must be exactly 43 characters from the base64url alphabet, and it must decode to
     * 32 bytes. A non-string or null token fails the first check.
     */
    private static void validateToken(String token, boolean ignored) throws IOException {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("The attended Host credential is invalid");
        }
        try {
            if (Base64.getUrlDecoder().decode(token).length != 32)
                throw new IOException("The attended Host credential is invalid");
        }
        catch (IllegalArgumentException exception) {
            throw new IOException("The attended Host credential is invalid", exception);
        }
    }

    /**
     * Unpadded base64url is used for keys, tokens, hashes and signatures throughout this file.
     */
    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Signing key custody; never exposes the private key or encrypted image. */
    static final class ExistingOriginalSigningIdentity59 {
        /**
         * The store whose file is rechecked, and the key pair that signs. The private key never
         * leaves this class.
         */
        private final WindowsGuestHostStore originalStore; private final KeyPair originalPair;
        private final String publicKey; private final String keyHash; private final byte[]
                originalEncryptedHash61; private final String originalCredentialHash63;
        private ExistingOriginalSigningIdentity59(
                WindowsGuestHostStore originalStore, KeyPair originalPair, String publicKey, String keyHash,
                byte[] encryptedHash, String originalCredentialHash63
        ) {
            this.originalStore = originalStore; this.originalPair = originalPair;
            this.publicKey = publicKey; this.keyHash = keyHash;
            // Cloned, so later changes to the caller's array cannot alter the pin.
            this.originalEncryptedHash61 = encryptedHash.clone();
            this.originalCredentialHash63 = originalCredentialHash63;
        }
        String publicKey() { return publicKey; }
        String keyHash() { return keyHash; }
        /**
         * First confirms the file still hashes to the pin. It then recomputes the credential hash
         * from the bearer and compares it with MessageDigest.isEqual, which checks the full
         * contents of both byte arrays. Example: a bearer whose SHA-256 encodes to a different
         * 43-character string fails, even when the file is unchanged.
         */
        void requireOriginalFreshCredential63(String bearer) throws IOException {
            try {
                requireOriginalEncryptedImage61();
                String fresh = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(bearer.getBytes(StandardCharsets.UTF_8))
                );
                if (!MessageDigest.isEqual(fresh.getBytes(StandardCharsets.US_ASCII),
                        originalCredentialHash63.getBytes(StandardCharsets.US_ASCII)))
                    throw new IOException("Original local Host candidate differs");
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Original local Host candidate unavailable", exception);
            }
        }
        /**
         * Every sign method below uses this shape. It checks the image, builds the canonical text
         * from the input, signs the UTF-8 bytes with SHA256withECDSA, builds the canonical text
         * again and requires it to be identical, then checks the image again. The signature is
         * returned only if the input and the file held steady for the whole operation.
         */
        String signOriginalExistingGuest63(WindowsExistingGuestBootstrap63.SignatureInput input)
                throws IOException {
            if (input == null) throw new IOException("Original existing Host identity signature required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = input.canonicalForOriginal63(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(input.canonicalForOriginal63(this)))
                    throw new IOException("Original bootstrap challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Original existing Host signature unavailable", exception);
            }
        }
        /**
         * Same shape as signOriginalExistingGuest63, applied to a new-enrollment preparation.
         */
        String signOriginalFreshEnrollment63(WindowsFreshOwnedHost63.Preparation challenge)
                throws IOException {
            if (challenge == null) throw new IOException("Original NEW enrollment preparation required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner(this)))
                    throw new IOException("Original NEW enrollment challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original NEW enrollment", exception);
            }
        }
        /**
         * Same shape, applied to a new-initialization challenge.
         */
        String signOriginalFreshInitialize63(WindowsFreshOwnedHost63.Initialize challenge)
                throws IOException {
            if (challenge == null)
                throw new IOException("Original NEW initialization preparation required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner(this)))
                    throw new IOException("Original NEW initialization challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original NEW initialization", exception);
            }
        }
        /**
         * Rereads the whole file without following links and compares its SHA-256 with the pin
         * using MessageDigest.isEqual. A missing file throws NoSuchFileException, which passes
         * through as an IOException, so deleting or replacing the file makes every pinned check
         * fail. The bytes read are zeroed afterwards.
         */
        private void requireOriginalEncryptedImage61() throws IOException {
            byte[] encrypted = null;
            try {
                BasicFileAttributes metadata = Files.readAttributes(
                        originalStore.path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
                );
                if (!metadata.isRegularFile() || metadata.isSymbolicLink()
                        || metadata.size() < 1 || metadata.size() > MAX_BLOB_BYTES)
                    throw new IOException("Original Host key image changed");
                try (InputStream input = Files.newInputStream(
                        originalStore.path, StandardOpenOption.READ,
                        LinkOption.NOFOLLOW_LINKS
                )) {
                    encrypted = input.readNBytes(MAX_BLOB_BYTES + 1);
                }
                // A file over the bound is refused before its hash is even considered. A file of
                // the right size with different content fails the hash comparison.
                if (encrypted.length > MAX_BLOB_BYTES || !MessageDigest.isEqual(
                        originalEncryptedHash61,
                        MessageDigest.getInstance("SHA-256").digest(encrypted)))
                    throw new IOException("Original Host key image changed");
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Original Host key image unavailable", exception);
            } finally { if (encrypted != null) Arrays.fill(encrypted, (byte) 0); }
        }
        /**
         * Same shape, used for discovery signatures through the observation.
         */
        String signExistingGuestDiscovery63(
                WindowsExistingGuestDiscovery63.SignatureInput input
        ) throws IOException {
            if (input == null)
                throw new IOException("Original Guest notification input required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = input.canonicalForOriginal63(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(input.canonicalForOriginal63(this)))
                    throw new IOException("Original Guest notification challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Original Guest notification signature unavailable", exception
                );
            }
        }
        /**
         * Same shape, with the canonical text taken from the manual-notification input.
         */
        String signManualNotification63(
                WindowsManualNotification63.SignatureInput input
        ) throws IOException {
            if (input == null)
                throw new IOException("Original manual notification input required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = input.canonicalForOriginalIdentity63(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(input.canonicalForOriginalIdentity63(this)))
                    throw new IOException("Original manual notification input changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original manual notification", exception);
            }
        }
        /**
         * Same shape, used by the transfer identity for manual active guards.
         */
        String signManualActiveGuard63(
                WindowsManualApproval63.GuardSignatureInput63 input
        ) throws IOException {
            if (input == null)
                throw new IOException("Original manual active guard input required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = input.canonicalForOriginalIdentity63(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(input.canonicalForOriginalIdentity63(this)))
                    throw new IOException("Original manual active guard input changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original manual active guard", exception);
            }
        }
        /**
         * Same shape, used by the transfer identity for manual approvals.
         */
        String signManualApproval63(
                WindowsManualApproval63.SignatureInput input
        ) throws IOException {
            if (input == null)
                throw new IOException("Original manual approval input required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = input.canonicalForOriginalIdentity63(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(input.canonicalForOriginalIdentity63(this)))
                    throw new IOException("Original manual approval input changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original manual approval", exception);
            }
        }
        /**
         * Same shape, used by the transfer identity for manual preauthorizations.
         */
        String signManualPreauth63(
                WindowsManualPreauth63.SignatureInput input
        ) throws IOException {
            if (input == null)
                throw new IOException("Original manual preauthorization input required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = input.canonicalForOriginalIdentity63(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(input.canonicalForOriginalIdentity63(this)))
                    throw new IOException("Original manual preauthorization input changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original manual preauthorization", exception
                );
            }
        }
        /**
         * Same shape, applied to an identity-only initialization challenge.
         */
        String signOriginalIdentityInitialization62(
                WindowsHostIdentityInitialization62.Challenge preparation
        ) throws IOException {
            if (preparation == null)
                throw new IOException("Original actual identity-only preparation required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = preparation.canonicalForOriginalSigner62(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(preparation.canonicalForOriginalSigner62(this)))
                    throw new IOException("Original identity-only challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original identity-only initialization", exception);
            }
        }
        /**
         * Same shape, applied to a first company-binding challenge.
         */
        String signOriginalFirstCompanyBinding61(
                WindowsFirstCompanyBinding61.Challenge challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException(
                        "Original actual first company binding preparation required"
                );
            try {
                requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner61(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner61(this)))
                    throw new IOException("Original first company binding changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original first company binding", exception
                );
            }
        }
        /**
         * Same shape, applied to a host-move challenge.
         */
        String signOriginalCompanyMove61(
                WindowsHostMoveApproval61.Challenge challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException("Original actual Host move preparation required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner61(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner61(this)))
                    throw new IOException("Original Host move challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original Host company move", exception
                );
            }
        }
        /**
         * Same shape, applied to a registered-host cold challenge.
         */
        String signOriginalRegisteredCold61(
                WindowsRegisteredHostCold61.Challenge challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException(
                        "Original actual registered Host cold challenge required"
                );
            try {
                requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner61(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner61(this)))
                    throw new IOException("Original registered Host cold changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original registered Host cold", exception
                );
            }
        }
        /**
         * Builds the canonical text twice around the signature and refuses if it changed in
         * between.
         */
        String signOriginalUpgrade59(
                PortalClient.OwnedHostIdentityUpgradeChallenge59 challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException(
                        "Original explicit Host upgrade preparation required"
                );
            try {
                String canonical = challenge.canonicalForOriginalSigner59(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner59(this)))
                    throw new IOException("Original explicit Host upgrade changed");
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign the original explicit Host upgrade", exception
                );
            }
        }
        /**
         * The canonical text is built twice around the signature and must match, as for the
         * upgrade signature.
         */
        String signOriginalAssignment59(
                WindowsOwnedHostUpgrade59.SigningChallenge59 challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException("Original assignment challenge required");
            try {
                String canonical = challenge.canonicalForOriginalSigner59(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner59(this)))
                    throw new IOException("Original challenge changed");
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException("Could not sign original assigned metadata", exception);
            }
        }
        /**
         * Same shape, with file checks on both sides of the signature.
         */
        String signOriginalBrowserActivation59(
                PortalClient.BrowserActivationChallenge59 challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException("Original browser READY challenge required");
            try {
                requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner59(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner59(this)))
                    throw new IOException("Original browser READY challenge changed");
                requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original browser READY activation", exception
                );
            }
        }
        String signOriginalBrowserListenerEnd59(
                PortalClient.BrowserListenerEndRequest59 request
        ) throws IOException {
            if (request == null)
                throw new IOException("Original Host End signing request required");
            try {
                // The file is rechecked before and after signing only when the request reports a
                // registered scope. Otherwise only the canonical-text comparison guards the
                // signature.
                if (request.registeredScope61()) requireOriginalEncryptedImage61();
                String canonical = request.canonicalForOriginalSigner59(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(request.canonicalForOriginalSigner59(this)))
                    throw new IOException("Original Host End signing request changed");
                if (request.registeredScope61()) requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original Host lifecycle End", exception
                );
            }
        }
        /**
         * Like the End request above, the file checks here depend on whether the challenge reports
         * a registered scope.
         */
        String signOriginalBrowserListener59(
                PortalClient.BrowserListenerChallenge59 challenge
        ) throws IOException {
            if (challenge == null)
                throw new IOException("Original browser listener challenge required");
            try {
                if (challenge.registeredScope61()) requireOriginalEncryptedImage61();
                String canonical = challenge.canonicalForOriginalSigner59(this);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(originalPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                String signature = encode(signer.sign());
                if (!canonical.equals(challenge.canonicalForOriginalSigner59(this)))
                    throw new IOException("Original browser listener challenge changed");
                if (challenge.registeredScope61()) requireOriginalEncryptedImage61();
                return signature;
            } catch (IOException exception) { throw exception; }
            catch (Exception exception) {
                throw new IOException(
                        "Could not sign original browser listener proof", exception
                );
            }
        }
        /**
         * Fixed text, so logging the object reveals no key material.
         */
        @Override public String toString() { return "ExistingOriginalSigningIdentity59[redacted]"; }
    }

    /**
     * In-memory identity: the key pair plus the token in unpadded base64url form.
     */
    record GuestIdentity(KeyPair keyPair, String deviceToken) {
        /**
         * Both parts are required. The token format itself is checked by validateToken on load and
         * save, not here.
         */
        GuestIdentity {
            if (keyPair == null || deviceToken == null) throw new IllegalArgumentException("Guest Host identity is required");
        }
        /**
         * Unpadded base64url of the public key's X.509 encoding, the same text save writes and
         * decode checks.
         */
        String publicKey() { return encode(keyPair.getPublic().getEncoded()); }
        /**
         * The signed text is a fixed header followed by the newline-joined device id, metadata
         * signature, nonce, expiry and company id, then the SHA-256 of the public key bytes and of
         * the decoded token bytes. The token itself therefore never appears in the signed text.
         * The decoded token bytes are zeroed once hashed, and any failure is wrapped in an
         * IOException.
         */
        String enrollmentProof(
                String deviceId,
                String metadataSignature,
                String nonce,
                long expiresAt,
                String companyId
        ) throws java.io.IOException {
            try {
                byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
                byte[] tokenBytes = Base64.getUrlDecoder().decode(deviceToken);
                String canonical = "FRONT-SUPPORT-GUEST-HOST/2\nENROLL\n"
                        + deviceId + "\n" + metadataSignature + "\n"
                        + nonce + "\n" + expiresAt + "\n" + companyId + "\n"
                        + sha256(publicKeyBytes) + "\n" + sha256(tokenBytes);
                Arrays.fill(tokenBytes, (byte) 0);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(keyPair.getPrivate());
                signer.update(canonical.getBytes(StandardCharsets.UTF_8));
                return encode(signer.sign());
            } catch (Exception exception) {
                throw new java.io.IOException("Could not authorize attended Host enrollment", exception);
            }
        }
        /**
         * Unpadded base64url of a SHA-256 digest, always 43 characters.
         */
        private static String sha256(byte[] value) throws Exception {
            return encode(MessageDigest.getInstance("SHA-256").digest(value));
        }
    }
}
