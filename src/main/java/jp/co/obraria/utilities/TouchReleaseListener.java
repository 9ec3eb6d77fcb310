package jp.co.obraria.utilities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stops repeating on finger lift or a cancelled gesture but returns false, so long-click and
 * click detection still receive the events.
 */
class TouchReleaseListener implements View.OnTouchListener {
	private final RepeatState state;

	TouchReleaseListener(RepeatState state) {
		this.state = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			state.running = false;

		// イベントは消費しない
		return false;
	}
}
