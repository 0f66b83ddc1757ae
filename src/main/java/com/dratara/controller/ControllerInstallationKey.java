/*
 * Wraps an EC key pair as the controller's installation identity. The constructor proves that the
 * private key matches the public key by signing a fixed string and verifying the result. sign then
 * returns SHA256withECDSA signatures as base64url without padding.
 */
package com.dratara.controller;

import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.ControllerInstallationProof;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

final class ControllerInstallationKey implements ControllerInstallationClient.Identity {
    private final KeyPair pair;

    /**
     * The public key first goes through ControllerInstallationProof.fingerprint, whose result is
     * not kept. Then a self-made signature must verify, or an IOException is thrown before the
     * object exists.
     */
    ControllerInstallationKey(KeyPair pair) throws Exception {
        ControllerInstallationProof.fingerprint(pair.getPublic());
        this.pair = pair;
        // Verify that the private key actually belongs to the public key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        var checkPurpose = "Front Support installation key check v1";
        verifier.update(checkPurpose.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signature(checkPurpose))) {
            throw new IOException("Controller installation key does not match");
        }
    }

    KeyPair pair() {
        return pair;
    }

    @Override public PublicKey publicKey() {
        return pair.getPublic();
    }

    @Override public String sign(String purpose) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature(purpose));
    }

    /**
     * Builds a new Signature for each call, so no signer state is shared between calls. Output
     * shorter than 8 or longer than 80 bytes is refused with an IOException.
     */
    private byte[] signature(String purpose) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(purpose.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        if (signature.length < 8 || signature.length > 80) {
            throw new IOException("Invalid installation signature");
        }
        return signature;
    }
}
