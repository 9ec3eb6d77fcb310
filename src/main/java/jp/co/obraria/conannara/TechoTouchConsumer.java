/*
 * Touch listener that swallows every touch: returning true marks each event as handled, so the
 * view's own touch handling never runs.
 */
package jp.co.obraria.conannara;

import android.view.MotionEvent;
import android.view.View;

/**
 * タッチイベントを消費するリスナ
 * 
 */
class TechoTouchConsumer implements View.OnTouchListener {
	final TechoContentActivity activity;

	TechoTouchConsumer(final TechoContentActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
