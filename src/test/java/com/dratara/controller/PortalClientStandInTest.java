/*
 * Runs PortalClient and P2pSignalingHttpClient against a PortalStandIn on a loopback port. The
 * account is registered, a wrong password is refused, and the right one yields a session. A device
 * is then enrolled for that session and reported offline until a heartbeat makes it online. The
 * steps depend on each other: the session token enrolls the device, and the device token sends the
 * heartbeat.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.stubs.portal.PortalStandIn;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import org.junit.jupiter.api.Test;

class PortalClientStandInTest {
    @Test
    void registeredAccountSignsInAndSeesItsHostOnlineAfterAHeartbeat() throws Exception {
        // A P-256 key pair backs the controller installation key that the client obtains from its
        // supplier.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ControllerInstallationKey key = new ControllerInstallationKey(generator.generateKeyPair());
        try (PortalStandIn standIn = PortalStandIn.start(0)) {
            String base = "http://127.0.0.1:" + standIn.port();
            PortalClient portal = new PortalClient(base, () -> key);
            portal.register("ann@example.com", "correct horse".toCharArray());
            PortalClient.PortalException refused = assertThrows(PortalClient.PortalException.class,
                    () -> portal.login("ann@example.com", "wrong horse".toCharArray()));
            // A wrong password is refused with HTTP 401, carried on the exception's status field.
            assertEquals(401, refused.status);
            PortalClient.Session session = portal.login("ann@example.com", "correct horse".toCharArray());
            // Here the display name is the address's part before the at sign.
            assertEquals("ann", session.displayName());
            assertTrue(portal.devices(session.token()).isEmpty());

            P2pSignalingHttpClient signaling = new P2pSignalingHttpClient(base);
            String deviceToken = signaling.enroll(session.token(), "123456789", "Desk", "1.0").deviceToken();
            // An enrolled device that has not yet sent a heartbeat is listed as offline.
            assertFalse(portal.devices(session.token()).get(0).online());
            // The heartbeat reports one host candidate and an IDLE state.
            signaling.heartbeat(deviceToken, "123456789", "instance-1", "1.0",
                    List.of(new P2pCandidate("h1", P2pCandidate.Type.HOST, "192.168.1.20", 40000, 100)), false, "IDLE");
            PortalClient.DeviceInfo device = portal.devices(session.token()).get(0);
            assertEquals("Desk", device.alias());
            assertTrue(device.online());
            // The enrolling account owns the device and may control it remotely.
            assertTrue(device.owned() && device.can("REMOTE_CONTROL"));
        }
    }
}
