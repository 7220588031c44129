/* Stand-in for the openconnect library (app.openconnect), which no registry here serves: only the members this app calls. */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {

    public final String mHost;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String host) {
        mHost = host;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
