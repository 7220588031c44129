/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public String mName, mUsername, mPassword, mServerName, mServerPort;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
