/*
 * Each of the four buttons gets a touch listener that sends through the PanTiltActor made in
 * setDevice. Pressing sends SendPanTilt for the button's direction; releasing or cancelling sends
 * SendLRStop, but only for left and right. The listener reads the actor when a touch happens, so
 * setDevice can come before or after the view is created. Until it is called, touches are not
 * consumed and nothing is sent.
 */
package com.jalbebex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.PanTiltActor;
import com.jalbebex.devicecommunication.SendLRStop;
import com.jalbebex.devicecommunication.SendPanTilt;
import com.jalbebex.petcam.R;

/**
 * The live view's direction pad. Left and right turn the camera while held and stop it when let
 * go; up and down tilt it one step per press.
 */
public class PanTiltFragment extends Fragment {

    /**
     * Null until setDevice; each call replaces it with a new actor for the given device.
     */
    private PanTiltActor panTiltActor;

    public void setDevice(Device device) {
        panTiltActor = new PanTiltActor(device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pan_tilt_fragment, container, false);
        setupButton(view.findViewById(R.id.panTilt_left), PanTiltActor.Direction.LEFT);
        setupButton(view.findViewById(R.id.panTilt_right), PanTiltActor.Direction.RIGHT);
        // The up button maps to FORWARD and the down button to BACKWARD.
        setupButton(view.findViewById(R.id.panTilt_up), PanTiltActor.Direction.FORWARD);
        setupButton(view.findViewById(R.id.panTilt_down), PanTiltActor.Direction.BACKWARD);
        return view;
    }

    private void setupButton(View button, final PanTiltActor.Direction direction) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (panTiltActor == null) {
                    return false;
                }
                // Masking removes the pointer index bits; pointer-down and other actions fall
                // through to default.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    panTiltActor.send(new SendPanTilt(direction));
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture, e.g. one taken over by a parent view, is treated like a
                // release, so a pan is still stopped.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    if (direction == PanTiltActor.Direction.LEFT || direction == PanTiltActor.Direction.RIGHT) {
                        panTiltActor.send(new SendLRStop());
                    }
                    break;
                default:
                    break;
                }
                // Consuming the press keeps the remaining events of the gesture coming to this
                // button, so its release or cancel is received.
                return true;
            }
        });
    }
}
