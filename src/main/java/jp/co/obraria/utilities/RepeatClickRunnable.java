/*
 * Clicks the view, then re-posts itself every intervalMillis, for as long as the shared flag stays
 * set.
 */
package jp.co.obraria.utilities;

import android.os.Handler;
import android.view.View;

class RepeatClickRunnable implements Runnable {
	private final RepeatState state;
	private final View view;
	private final Handler handler;
	private final int intervalMillis;

	RepeatClickRunnable(RepeatState state, View view, Handler handler, int intervalMillis) { 
		this.state = state;
		this.view = view;
		this.handler = handler;
		this.intervalMillis = intervalMillis;
	}
	
	// 指定間隔で繰り返し処理
	@Override public void run() {
		// After the flag clears, the pending post runs once more and stops without clicking. With
		// 1000 ms, clicks come at 0, 1000 and 2000 ms after the long press until the finger lifts.
		if (state.running) {
			this.view.performClick();
			this.handler.postDelayed(this, this.intervalMillis);
		}
	}
};
