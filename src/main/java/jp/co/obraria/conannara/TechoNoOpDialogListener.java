/*
 * Dialog button listener that keeps a TechoContentActivity reference and does nothing when
 * clicked.
 */
package jp.co.obraria.conannara;

import android.content.DialogInterface;

class TechoNoOpDialogListener implements DialogInterface.OnClickListener {
	final TechoContentActivity activity;

	TechoNoOpDialogListener(final TechoContentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		/* 何もしない */
	}
}
