/*
 * Handles the dialog's positive button by opening the URL in a browser through a VIEW intent
 * started from the Cosmic4 context; the URL is fixed when the dialog is built.
 */
package com.welnofen.sdk.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenBrowserListener implements DialogInterface.OnClickListener {
	final Cosmic4 cosmic4;
	private final String url;

	OpenBrowserListener(Cosmic4 cosmic4, String url) {
		this.cosmic4 = cosmic4;
		this.url = url;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		cosmic4.context.startActivity(intent);
	}
}
