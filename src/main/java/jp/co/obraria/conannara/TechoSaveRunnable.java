/*
 * Saves the held bitmap through TechoContentActivity.savePicture and shows the same retry alert
 * whether storage is not mounted or the save returns false.
 */
package jp.co.obraria.conannara;

import android.graphics.Bitmap;

import jp.co.obraria.scenario2.DisplayUtil;

/**
 * TechoContentActivityにおける画像の保存処理を行うRunnable
 * 
 */
class TechoSaveRunnable implements Runnable {
	final TechoSaveConfirmListener owner;
	private final Bitmap bitmap;
	
	TechoSaveRunnable(TechoSaveConfirmListener confirmListener, Bitmap bitmap) {
		this.owner = confirmListener;
		this.bitmap = bitmap;
	}

	public void run() {
		// With no mounted storage the alert is shown.
		if( !owner.activity.isExternalStorageMounted() ){
			DisplayUtil.showAlert(
					owner.activity, 
					owner.activity.getString(R.string.error_title_can_not_save_the_picture), 
					owner.activity.getString(R.string.error_message_retry));
		} else {
			// A false result from savePicture gets the same alert as unmounted storage; a true
			// result shows nothing.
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
