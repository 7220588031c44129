/*
 * Shows the saved server list and returns the user's choice: a tapped row's position is saved and
 * the screen ends with RESULT_OK, while disconnect ends it with result code 1.
 */
package com.talsavan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.utils.UserDefaults;

import com.talsavan.pro.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VPNListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_list);
        UserDefaults userDefaults = new UserDefaults(this);
        String bundle = userDefaults.getServerList();
        ArrayList<String> names = new ArrayList<>();
        try {
            // The saved list is normally a JSON array whose entries give the row text through
            // "ipName".
            JSONArray servers = new JSONArray(bundle);
            for (int i = 0; i < servers.length(); i++)
                names.add(servers.getJSONObject(i).getString("ipName"));
        } catch (JSONException e) {
            // When the list isn't JSON, rows are numbered per comma-separated piece instead: "a,b"
            // gives "Server 0" and "Server 1", and an empty list gives a single "Server 0" row.
            for (String ip : bundle.split(","))
                names.add("Server " + names.size());
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Committed before finishing, so the caller reads the new position as soon as the
            // result arrives.
            userDefaults.setSelectedServerPosition(position);
            userDefaults.save();
            setResult(RESULT_OK);
            finish();
        });
    }

    public void disconnect(View view) {
        // 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
        // disconnect request from a choice or a back press.
        setResult(1);
        finish();
    }
}
