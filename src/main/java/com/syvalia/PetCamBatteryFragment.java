/*
 * Fragment that adds nothing to the support library's base class.
 */
package com.syvalia;

import android.support.v4.app.Fragment;

public class PetCamBatteryFragment extends Fragment{
}
