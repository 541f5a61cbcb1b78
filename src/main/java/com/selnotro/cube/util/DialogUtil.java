/*
 * Null-safe helpers that set a progress dialog's message and show it, or dismiss it.
 */
package com.selnotro.cube.util;

import android.app.ProgressDialog;

public class DialogUtil {

	public static void showProgressDialog(ProgressDialog dialog, String text) {
		if (dialog != null) {
			dialog.setMessage(text);
			dialog.show();
		}
	}

	public static void dismissProgressDialog(ProgressDialog dialog) {
		// Dismisses only a dialog that is showing, so repeated calls do nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
