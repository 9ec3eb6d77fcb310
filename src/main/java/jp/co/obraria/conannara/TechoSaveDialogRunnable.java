/*
 * Saves a bitmap to external storage for the dialog listener. It shows the same retry alert when
 * storage is not mounted or when the save reports failure.
 */
package jp.co.obraria.conannara;

import android.graphics.Bitmap;

import jp.co.obraria.scenario2.DisplayUtil;

/**
 * 画像の保存処理を実行するRunnable
 * 
 */
class TechoSaveDialogRunnable implements Runnable {
	final TechoSaveDialogListener owner;
	private final Bitmap bitmap;

	TechoSaveDialogRunnable(TechoSaveDialogListener listener, final Bitmap bitmap) {
		this.owner = listener;
		this.bitmap = bitmap;
	}

	public void run() {
		if( !owner.activity.isExternalStorageMounted() ){
			DisplayUtil.showAlert(
					owner.activity, 
					owner.activity.getString(R.string.error_title_can_not_save_the_picture), 
					owner.activity.getString(R.string.error_message_retry));
		} else { 
			// The activity is reached through the owning listener. A true result means success,
			// and then nothing is shown.
			boolean result = TechoContentActivity.savePicture(owner.activity, bitmap);
			if( !result ){
				DisplayUtil.showAlert(
						owner.activity, 
						owner.activity.getString(R.string.error_title_can_not_save_the_picture), 
						owner.activity.getString(R.string.error_message_retry));
			}
		}
	}
}
