/*
 * Handles the dialog button that confirms saving a picture by posting a runnable that saves the
 * held bitmap through the activity.
 */
package jp.co.obraria.conannara;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;

/**
 * 画像の保存処理を実行するListener
 * 
 */
class TechoSaveDialogListener implements DialogInterface.OnClickListener {
	final TechoContentActivity activity;
	/**
	 * The bitmap is captured when the dialog is built and handed unchanged to the runnable; the
	 * clicked button index is not examined.
	 */
	private final Bitmap bitmap;

	TechoSaveDialogListener(final TechoContentActivity activity, final Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Like the save of TechoSaveConfirmListener, this save is posted to the current thread's
		// queue and runs after the click returns.
		Handler handler = new Handler();
		handler.post(new TechoSaveDialogRunnable(this, bitmap));
	}
}
