/*
 * Dialog button listener holding a TechoContentActivity and a bitmap; its click handler has an
 * empty body, so clicking runs no code here.
 */
package jp.co.obraria.conannara;

import android.content.DialogInterface;
import android.graphics.Bitmap;

class TechoDiscardListener implements DialogInterface.OnClickListener {
	final TechoContentActivity activity;
	private final Bitmap bitmap;

	TechoDiscardListener(final TechoContentActivity activity, final Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
