/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED
}
