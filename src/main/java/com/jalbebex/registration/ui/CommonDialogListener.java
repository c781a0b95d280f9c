/*
 * Callbacks through which a dialog reports its positive, negative and neutral outcomes, passing
 * itself along.
 */
package com.jalbebex.registration.ui;

import android.support.v4.app.DialogFragment;

public interface CommonDialogListener {
    public abstract void onDialogPositiveClick(DialogFragment dialog);

    public abstract void onDialogNegativeClick(DialogFragment dialog);

    public abstract void onDialogNeutral(DialogFragment dialog);
}
