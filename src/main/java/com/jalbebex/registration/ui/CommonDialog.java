/*
 * A DialogFragment base that keeps a content view, a listener and positive and negative text
 * resource IDs for subclasses to fill in.
 */
package com.jalbebex.registration.ui;

import android.support.v4.app.DialogFragment;
import android.view.View;

public class CommonDialog extends DialogFragment {
	protected View contentView = null;

	protected CommonDialogListener commonDialogListener;

    /**
     * Looks the ID up inside contentView, which starts null, so a subclass must assign it before
     * any call.
     */
    public View findViewById(int id) {
    	return this.contentView.findViewById(id);
    }

    protected int positiveTextID;

	protected int nagetiveTextID;

    public void setCommonDialogListener(
	    CommonDialogListener commonDialogListener) {
	this.commonDialogListener = commonDialogListener;
    }

}
