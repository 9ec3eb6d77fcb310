/*
 * Starts repeated clicking on a long press by setting the shared flag and posting the repeat
 * runnable to the handler.
 */
package jp.co.obraria.utilities;

import android.os.Handler;
import android.view.View;

/**
 * Longタップ時のイベントを処理する
 */
class LongClickStarter implements View.OnLongClickListener {
	/**
	 * The same instance is shared with the repeat runnable and the touch listener that clears it.
	 */
	private final RepeatState state;
    
	private final Handler handler;
	private final Runnable repeatRunnable;

	LongClickStarter(RepeatState state, Handler handler, Runnable repeatRunnable) {
		this.state = state;

		this.handler = handler;
		this.repeatRunnable = repeatRunnable;
	}

	@Override
	public boolean onLongClick(View v) {
		// 状態を変更してからRunnableを処理スレッドを発射させる
		this.state.running = true;
		this.handler.post(this.repeatRunnable);

		// true（イベントを消費し終わった）を返す
		return true;
	}
}
