/*
 * Shows a camera device's free SD card space as text and as a two-slice Free/Used pie chart.
 * onCreateView builds the views and an initial all-used chart. onStart then starts a timer that
 * every ten seconds runs querySDFreeSpace on a new worker thread. The worker asks the device
 * directly or through the relay, parses the reply and posts text and chart updates back through
 * the attached activity's UI thread. setDevice must be called first, or each tick does nothing.
 * The sdCardFree field is written by the worker and read by the UI runnable, and onStop cancels
 * the timer.
 */
package com.syvalia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Legend;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;
import com.jalbebex.ui.PetcamPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PetCamSDcardFragment extends Fragment {

    private TextView freeSpaceView;
    private Device selectedChannel = null;
    private String http_pass = String.format("%s:%s", "camera", "000000");
    /**
     * Last parsed reply text after the prefix; stays "0" until a reply with the expected prefix
     * arrives.
     */
    private String sdCardFree = "0";
    /**
     * Set in onAttach and cleared in onDetach; workers post UI updates only while it is non-null,
     * so replies arriving after detach are dropped.
     */
    private Activity activity = null;
    private Timer querySDFreeSpaceTimer = null;
    private TextView labeltxtView;
    private PieChart mChart;
    private FrameLayout xChart;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    private ImageView battImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.battery_fragment, container, false);
        freeSpaceView = (TextView) v.findViewById(R.id.petcamBatteryFragment_batteryView1);
        labeltxtView = (TextView) v.findViewById(R.id.petcamBatteryFragment_batteryView2);
        labeltxtView.setText("SD Free Space");
        mChart = (PieChart) v.findViewById(R.id.piechart1);
        xChart = (FrameLayout) v.findViewById(R.id.frameLayout1);
        battImage = (ImageView) v.findViewById(R.id.imageView3);
        // The inflated layout is shared with the battery screen, so its frame and battery image
        // are hidden here.
        xChart.setVisibility(View.INVISIBLE);
        battImage.setVisibility(View.INVISIBLE);

        int orientation = getResources().getConfiguration().orientation;
        // Landscape gets small white text; any other orientation gets 133 sp text in main_blue.
        if ((orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE) {
            freeSpaceView.setTextSize(30);
            freeSpaceView.setTextColor(getResources().getColor(R.color.white));
        } else {
            freeSpaceView.setTextSize(133);
            freeSpaceView.setTextColor(getResources().getColor(R.color.main_blue));
        }

        // Stays hidden until onStart shows the "Updating..." text.
        freeSpaceView.setVisibility(View.INVISIBLE);
        freeSpaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity != null) {
                }
            }
        });
        // Must run after mChart is looked up above, because drawChart and setData both use it.
        drawChart();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Until this is called, selectedChannel is null and every timer tick returns without a
     * request, leaving "Updating..." on screen.
     */
    public void setDevice(Device s_channel) {
        this.selectedChannel = s_channel;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Overrides the orientation-based size from onCreateView until the next configuration
        // change.
        freeSpaceView.setTextSize(30);
        freeSpaceView.setText("Updating...");

        freeSpaceView.setVisibility(View.VISIBLE);

        // A cancelled Timer cannot be rescheduled, so each start creates a fresh one; onStop
        // cancels it.
        querySDFreeSpaceTimer = new Timer();
        // First run happens at once, then every 10,000 ms, on the Timer's own thread.
        querySDFreeSpaceTimer.schedule(new QueryTemperatureTask(), 0, 1000 * 10);
    }

    /**
     * Returns the raw text after the reply prefix, not a number.
     */
    public String getSDFreeSpace() {
        return sdCardFree;
    }

    public void setSDFreeSpace(String sdFreeSpace) {
        this.sdCardFree = sdFreeSpace;
    }

    /**
     * Runs on the Timer thread and only delegates; the real work happens on a further thread.
     */
    private class QueryTemperatureTask extends TimerTask {

        @Override
        public void run() {
            querySDFreeSpace();
        }

    }

    // Queries the device's free SD card space on a background thread, locally or via the relay
    private void querySDFreeSpace() {

        Runnable runn = new Runnable() {

            @Override
            public void run() {
                if (selectedChannel != null) {
                    String res = null;
                    String cmd = "sd_card_free";

                    PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                    // A device on the local network is queried directly over HTTP on its local port
                    // (8080 if none); any other device goes through the relay using the registration ID.
                    if (PetcamPlayer.isInLocal(selectedChannel)) {
                        String device_address_port = selectedChannel.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                        if (selectedChannel.getProfile().getDeviceLocation().getLocalPort1() != null) {
                            Log.v("PORTTEST", selectedChannel.getProfile().getDeviceLocation().getLocalPort1());
                            device_address_port = selectedChannel.getProfile().getDeviceLocation().getLocalIp() + ":" + selectedChannel.getProfile().getDeviceLocation().getLocalPort1();
                        }
                        res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port, "/?action=command&command=", cmd));
                    } else {
                        // The relay takes the same command in its query-string form.
                        cmd = "action=command&command=" + cmd;
                        // The view's context stays, where getActivity() is null after detach.
                        SharedPreferences setting = freeSpaceView.getContext().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                        String saved_token = setting.getString("string_PortalToken", null);
                        // Without a saved portal token, no relay request is sent and res stays
                        // null, which leads to the "No response" branch below.
                        if (saved_token != null) {
                            res = UDTRequestSendRecvTask.sendRequest_via_stun2(saved_token, selectedChannel.getProfile().getRegistrationId(), cmd);
                        }
                    }
                    Log.d("SDCardFragment", "querying sdcard result: " + res);
                    // Both a failed request (null) and any reply lacking the expected prefix count
                    // as no response.
                    if (res == null || !res.startsWith("sd_card_free")) {
                        if (activity != null) {
                            // freeSpaceView may only be changed on the UI thread, not on the worker.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    freeSpaceView.setTextSize(20);
                                    freeSpaceView.setText("No response from device");
                                }
                            });
                        }
                    } else {
                        // Drops the 12-character "sd_card_free" prefix plus the two characters
                        // after it, keeping the text from index 14 on.
                        res = res.substring("sd_card_free".length() + 2);
                        Log.i("Regin", res);
                        sdCardFree = res;
                        if (sdCardFree != "-1") {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A device value of "-1" means no card data, so no chart
                                        // update is made.
                                        if (sdCardFree.equalsIgnoreCase("-1")) {
                                            freeSpaceView.setTextSize(30);
                                            freeSpaceView.setText("Not available");
                                        } else {
                                            // The kept text needs at least three space-separated
                                            // words, the third an integer percentage; for "x y 37"
                                            // the chart gets 37 free and 63 used.
                                            int sdfree = Integer.parseInt(sdCardFree.split(" ")[2]);
                                            setData(1, sdfree, 100 - sdfree);
                                            // Shows the whole kept text with "%" appended, not
                                            // only the parsed number.
                                            freeSpaceView.setText(sdCardFree + "%");
                                            mChart.setVisibility(View.VISIBLE);
                                        }

                                    }
                                });
                            }
                        }
                    }
                }

            }
        };

        // Each timer tick starts its own thread, so a slow reply can overlap the next tick's
        // request.
        Thread worker = new Thread(runn);
        worker.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if ((orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE) {
            // Uses 50 sp here, unlike the 30 sp set for landscape in onCreateView.
            freeSpaceView.setTextSize(50);
            freeSpaceView.setTextColor(getResources().getColor(R.color.white));
        } else {
            freeSpaceView.setTextSize(133);
            freeSpaceView.setTextColor(getResources().getColor(R.color.main_blue));
        }
    }

    /**
     * Slice labels by entry index: index 0 is "Free" and index 1 is "Used".
     */
    protected String[] mParties = new String[]{
        "Free", "Used"
    };

    /**
     * Sets up chart appearance once per view; later updates only replace the data through setData.
     */
    private void drawChart() {

        mChart.setHoleColorTransparent(true);

        mChart.setHoleRadius(30f);
        mChart.setDescription("");

        mChart.setDrawYValues(true);
        mChart.setDrawCenterText(false);

        mChart.setDrawHoleEnabled(true);

        mChart.setRotationAngle(0);
        // draws the corresponding description value into the slice
        mChart.setDrawXValues(true);

        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        // Slices are shown as percentages of the total, so free and used only need to sum to 100
        // to read correctly.
        mChart.setUsePercentValues(true);
        mChart.setCenterText("MPAndroidChart\nLibrary");

        // Starts with 0 free and 100 used until the first valid reply.
        setData(1, 0, 100);

        // Animates both axes over 1500 ms each.
        mChart.animateXY(1500, 1500);

        mChart.setValueTextColor(getResources().getColor(android.R.color.black));

        // Legend is showing color and value at the right side
        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);
    }

    /**
     * Builds two entries, free at index 0 and used at index 1; count sets how many labels are
     * made.
     */
    private void setData(int count, int free, int used) {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        yVals1.add(new Entry(free, 0));
        yVals1.add(new Entry(used, 1));

        ArrayList<String> xVals = new ArrayList<String>();

        // Makes count + 1 labels, so count 1 gives two labels, one per entry; the modulo wraps
        // back to "Free" if count is larger.
        for (int i = 0; i < count + 1; i++) {
            xVals.add(mParties[i % mParties.length]);
        }


        PieDataSet set1 = new PieDataSet(yVals1, "SD Card Storage");
        set1.setSliceSpace(3f);
        // Collects several palettes plus holo blue into one colour list; with two slices, only the
        // first colours in the list are used.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.PASTEL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        colors.add(ColorTemplate.getHoloBlue());

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        // Replaces any earlier chart data rather than adding to it.
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);


        // Forces a redraw so the new slices appear at once.
        mChart.invalidate();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling stops future ticks only; a worker thread already started still finishes and
        // may post its result while the activity is attached.
        if (querySDFreeSpaceTimer != null) {
            querySDFreeSpaceTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
