package com.jalbebex.ui.patrol;

import android.support.v4.app.Fragment;

/**
 * The patrol view (cameras shown in turn). Its live fragments show no action menu; it is the
 * LiveCameraActionButtonListener they are given.
 */
public abstract class PatrolVideoFragment extends Fragment implements com.calrizo.syvalia.ui.LiveCameraActionButtonListener {
}
