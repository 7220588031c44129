/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the service directly. The library's LaunchVPN first asks for VPN consent.
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (ProfileManager.get(this, uuid) != null)
            startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, uuid));
        finish();
    }
}
