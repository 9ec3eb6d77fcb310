/*
 * Dismisses the dialog that Cosmic4.launchBrowser shows when its negative button is pressed, so no
 * browser is opened.
 */
package com.welnofen.sdk.android;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final Cosmic4 cosmic4;

	CancelListener(Cosmic4 cosmic4) {
		this.cosmic4 = cosmic4;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
