/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : preferences(context).getStringSet("vpnlist", new HashSet<>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.addProfile((VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    VpnStatus.logException(e);
                }
            }
        }
        return instance;
    }

    /**
     * This stub looks in the loaded map once and gives null for an unknown UUID, while ics-openvpn
     * reloads the profile list and retries a few times before giving up.
     */
    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name))
                return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        context.deleteFile(profile.getUUID() + ".vp");
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    public void saveProfileList(Context context) {
        preferences(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        preferences(context).edit().remove("lastConnectedProfile").apply();
    }
}
