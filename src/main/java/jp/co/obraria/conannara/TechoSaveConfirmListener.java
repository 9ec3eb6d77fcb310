/*
 * Dialog button listener that, on click, posts a TechoSaveRunnable carrying the held bitmap to a
 * new Handler.
 */
package jp.co.obraria.conannara;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;

class TechoSaveConfirmListener implements DialogInterface.OnClickListener {
	final TechoContentActivity activity;
	private final Bitmap bitmap;

	TechoSaveConfirmListener(final TechoContentActivity activity, final Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handler() binds to the calling thread's Looper, so the save runs later on that same
		// thread, after onClick returns.
		Handler saveHandler = new Handler();
		saveHandler.post(new TechoSaveRunnable(this, bitmap));
	}
}
