/*
 * A repeating timer queries the camera off the UI thread while the fragment is started. A good
 * reading goes into a volatile field, and a redraw is posted to the UI thread, which formats it in
 * the unit read from preferences each time.
 */
package com.syvalia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.hubble.PublicDefineGlob;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Pair;

/**
 * The live view's temperature panel: the camera's room temperature (value_temperature), asked
 * every 10 seconds while the panel shows, in the unit chosen in the settings.
 */
public class TemperatureFragment extends Fragment {

    private static final long QUERY_INTERVAL_MS = 10 * 1000;

    private Device device;
    /**
     * Written by the timer thread and read on the UI thread.
     */
    private volatile float currentTemperature;
    private Timer queryTimer;
    private TextView temperatureView;

    public void setDevice(Device device) {
        this.device = device;
    }

    public float getCurrentTemperature() {
        return currentTemperature;
    }

    /**
     * Shown until the camera answers.
     */
    public void setCurrentTemperature(float temperature) {
        currentTemperature = temperature;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.temperature_fragment, container, false);
        temperatureView = (TextView) view.findViewById(R.id.temperature_value);
        showTemperature();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new timer is made on each start, since onStop cancels it and a cancelled Timer cannot
        // schedule again; the first query runs at once, then every 10 seconds.
        queryTimer = new Timer("temperature");
        queryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryTemperature();
            }
        }, 0, QUERY_INTERVAL_MS);
    }

    @Override
    public void onStop() {
        queryTimer.cancel();
        super.onStop();
    }

    private void queryTemperature() {
        if (device == null) {
            return;
        }
        Pair<String, Object> reply = device.sendCommandGetValue("value_temperature", null, null);
        // Replies for another command leave the last value shown.
        if (reply == null || !"value_temperature".equals(reply.getFirst())) {
            return;
        }
        try {
            // A null value becomes "null", fails to parse and is ignored like any other bad reply.
            float temperature = Float.parseFloat(String.valueOf(reply.getSecond()));
            // A reading of exactly -1 is dropped too, keeping the previous value.
            if (temperature == -1) {
                return;
            }
            currentTemperature = temperature;
        } catch (NumberFormatException e) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTemperature();
                }
            });
        }
    }

    private void showTemperature() {
        if (temperatureView == null || getActivity() == null) {
            return;
        }
        // Read each time, so a changed unit shows at the next reply; Celsius is used when none is
        // saved.
        int unit = getActivity().getSharedPreferences(PublicDefineGlob.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(PublicDefineGlob.PREFS_TEMPERATURE_UNIT, PublicDefineGlob.TEMPERATURE_UNIT_DEG_C);
        if (unit == PublicDefineGlob.TEMPERATURE_UNIT_DEG_F) {
            // A reading of 20.0 shows as 20 * 9 / 5 + 32 = "68.0 °F"; Locale.US keeps a decimal
            // point.
            temperatureView.setText(String.format(Locale.US, "%.1f \u00b0F", currentTemperature * 9 / 5 + 32));
        } else {
            temperatureView.setText(String.format(Locale.US, "%.1f \u00b0C", currentTemperature));
        }
    }
}
