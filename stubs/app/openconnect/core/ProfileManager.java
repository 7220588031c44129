/* Stand-in for the openconnect library (app.openconnect), which no registry here serves: only the members this app calls. */
package app.openconnect.core;

import java.util.Collection;
import java.util.LinkedHashMap;

import app.openconnect.VpnProfile;

public class ProfileManager {

    private static final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    /**
     * Profiles live only in memory here, while the library's ProfileManager also saves them to
     * preferences.
     */
    public static VpnProfile create(String host) {
        VpnProfile profile = new VpnProfile(host);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
