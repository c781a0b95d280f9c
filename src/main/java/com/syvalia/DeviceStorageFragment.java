/*
 * Fetches a camera's card status and recording list in the background and shows them once the
 * fragment is visible. setDevice must come before onStart. onStart shows the updating text, asks
 * the camera twice through ask off the main thread, then passes both answers to show on the UI
 * thread. show turns the free-space answer into one text line and the list answer into the list
 * view's rows.
 */
package com.syvalia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.petcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The live view's storage panel, for a camera with a memory card on the local network: the card's
 * size and free space (sd_card_free answers "SIZE MB FREE%") and the recordings on it
 * (get_sd_recording_list answers the file names alone, comma separated).
 */
public class DeviceStorageFragment extends Fragment {

    /**
     * With no device set, both requests return null, so the panel shows the card as not available
     * and an empty list.
     */
    private Device device;
    private TextView freeView;
    private ListView filesView;

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_storage_fragment, container, false);
        freeView = (TextView) view.findViewById(R.id.deviceStorage_free);
        filesView = (ListView) view.findViewById(R.id.deviceStorage_files);
        filesView.setEmptyView(view.findViewById(R.id.deviceStorage_empty));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        freeView.setText(R.string.updating);
        // The camera requests block, so they run off the main thread.
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final String free = ask("sd_card_free");
                // No command requests the recording list, which ask returns unparsed.
                final String list = ask(null);
                // The fragment may be detached by the time the replies arrive; the results are
                // then dropped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(free, list);
                        }
                    });
                }
            }
        });
    }

    /**
     * The value of the camera's "command: value" answer, or null; with no command, the recording
     * list, which is answered whole.
     */
    private String ask(String command) {
        if (device == null) {
            return null;
        }
        // Port 80 is used when the profile has no local port.
        String port = device.getProfile().getDeviceLocation().getLocalPort1();
        String reply = PetCamDeviceCommunicator.webrequest("http://" + device.getProfile().getDeviceLocation().getLocalIp()
                + ":" + (port != null ? port : "80") + "/?action=command&command="
                + (command != null ? command : "get_sd_recording_list"));
        // The list answer is returned whole; a missing reply is null in both cases.
        if (command == null || reply == null) {
            return reply;
        }
        // An answer "sd_card_free: 7580 MB 43%" yields "7580 MB 43%"; an answer with any other
        // prefix yields null.
        return reply.startsWith(command + ": ") ? reply.substring(command.length() + 2).trim() : null;
    }

    private void show(String free, String list) {
        // The view may have been destroyed while the requests ran.
        if (getView() == null) {
            return;
        }
        // "7580 MB 43%" splits into three parts, giving size 7580 and free 43%. A null answer
        // gives no parts, and an empty one gives a single empty part, so both show the card as not
        // available.
        String[] space = free == null ? new String[0] : free.trim().split("\\s+");
        if (space.length < 3) {
            freeView.setText(R.string.sd_card_not_available);
        } else {
            freeView.setText(getString(R.string.sd_card_free_space, space[0], space[2]));
        }
        List<String> files = new ArrayList<String>();
        // "-1" is taken as no recordings.
        if (list != null && !list.equals("-1")) {
            // Names are trimmed and blank entries dropped, so "a.mp4, ,b.mp4" lists two files.
            for (String name : list.split(",")) {
                if (!name.trim().isEmpty()) {
                    files.add(name.trim());
                }
            }
        }
        // With no files, the empty view set in onCreateView is shown instead.
        filesView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, files));
    }
}
