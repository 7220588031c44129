/*
 * Asks for VPN consent when the system needs it, then starts OpenVpnService with the profile UUID
 * it was launched with, and closes itself.
 */
package com.talsavan.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.talsavan.service.OpenVpnService;

public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare gives null when consent is already held, and the result handler is then called
        // directly with RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // OpenVpnService reads this same packageName + ".UUID" extra.
            String key = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(key, getIntent().getStringExtra(key)));
        }
        // Also finishes on denial, with nothing started.
        finish();
    }
}
