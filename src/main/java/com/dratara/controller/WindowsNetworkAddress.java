package com.dratara.controller;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Ranks local network interfaces and fingerprints a Host's published direct endpoints. */
final class WindowsNetworkAddress {
    /**
     * Adapter names of hypervisors, containers, VPNs and tunnels. Windows reports such adapters as
     * up and non-virtual, so their names are the only sign.
     */
    private static final Pattern VIRTUAL_NAME = Pattern.compile(
            "virtual|vmware|virtualbox|vbox|hyper-v|vethernet|docker|wsl|vpn|tunnel|teredo|isatap"
                    + "|bluetooth|wireguard|tailscale|zerotier|\\bveth|\\b(tun|tap|br|virbr)[0-9-]");

    private WindowsNetworkAddress() {}

    /**
     * Lower values are tried first. A private (site-local) address ranks 0, any other routable
     * address 1 and a link-local (169.254/16) address 2; an adapter that is point-to-point,
     * virtual, or named like a hypervisor, container, VPN or tunnel adapter adds 4. For example a
     * Wi-Fi adapter at 192.168.1.20 gives 0 and "vEthernet (WSL)" at 172.24.0.1 gives 4.
     */
    static int candidatePreference(InetAddress address, boolean pointToPoint, boolean virtual,
            String name, String displayName) {
        int rank = address.isLinkLocalAddress() ? 2 : address.isSiteLocalAddress() ? 0 : 1;
        String names = (name + " " + displayName).toLowerCase(Locale.ROOT);
        return pointToPoint || virtual || VIRTUAL_NAME.matcher(names).find() ? rank + 4 : rank;
    }

    /**
     * The same set of endpoints always gives the same text, whatever their order or repeats; a
     * different set gives a different text. An empty list gives "".
     */
    static String fingerprint(List<DirectEndpointPolicy.Endpoint> endpoints) {
        return endpoints.stream().map(endpoint -> endpoint.host() + ":" + endpoint.port())
                .distinct().sorted().collect(Collectors.joining(","));
    }
}
