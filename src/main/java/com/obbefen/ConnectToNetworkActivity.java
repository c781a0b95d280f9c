/*
 * Lists the phone's saved Wi-Fi networks and tries to connect to the one tapped. connect runs a
 * ConnectToNetworkTask in the background, and the task reports back through a Handler made on the
 * UI thread. On CONNECTED the activity sets RESULT_OK and closes. On CONNECT_FAILED it shows a
 * toast and stays open, so another network can be picked.
 */
package com.obbefen;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalbebex.petcam.R;
import com.jalbebex.registration.tasks.ConnectToNetworkTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick, from the phone's saved Wi-Fi networks, the one to reconnect to when the
 * automatic reconnection failed. Finishes with RESULT_OK once connected.
 */
public class ConnectToNetworkActivity extends ActionBarActivity {

    /**
     * Message codes the callback in connect tells apart; other codes are ignored.
     */
    private static final int CONNECTED = 256;
    private static final int CONNECT_FAILED = 257;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_to_network);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // names is built in this list's order, so a tapped position indexes both the same way.
        final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        List<String> names = new ArrayList<String>();
        for (WifiConfiguration network : networks) {
            // The surrounding quotes are removed for display. A null SSID still adds an entry, so
            // positions stay aligned with networks.
            names.add(network.SSID == null ? "" : network.SSID.replaceAll("\"", ""));
        }
        ListView list = (ListView) findViewById(R.id.connect_to_network_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the shown name, so the failure toast uses the same text as the list.
                connect(networks.get(position), (String) parent.getItemAtPosition(position));
            }
        });
    }

    private void connect(WifiConfiguration network, final String name) {
        Handler.Callback h = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == CONNECTED) {
                    setResult(RESULT_OK);
                    finish();
                } else if (msg.what == CONNECT_FAILED) {
                    Toast.makeText(ConnectToNetworkActivity.this,
                            getString(R.string.connect_to_network_failed, name), Toast.LENGTH_LONG).show();
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        };
        // The Handler is made here, on the UI thread, so finish and Toast run on the main thread.
        ConnectToNetworkTask connectTask = new ConnectToNetworkTask(this, new Handler(h));
        connectTask.setIgnoreBSSID(true);
        // The pool executor keeps the task from waiting behind other AsyncTasks on the default
        // serial executor.
        connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, network);
    }
}
