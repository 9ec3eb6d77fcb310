/*
 * Dialog button listener for a TechoContentActivity whose click handler is empty; the handler does
 * not use the held activity reference.
 */
package jp.co.obraria.conannara;

import android.content.DialogInterface;

class TechoDismissDialogListener implements DialogInterface.OnClickListener {
	final TechoContentActivity activity;

	TechoDismissDialogListener(final TechoContentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ボタンタッチにより自動的にDialogが非表示にされるため、何もしない。
	}
}
