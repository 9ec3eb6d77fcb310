package jp.co.obraria.utilities;

import android.os.Handler;
import android.view.View;

/**
 * Makes a held view call performClick repeatedly once a long press starts, and stops when the
 * finger lifts or the gesture is cancelled.
 */
public class RepeatClickHelper {
	// 連打セットアップメソッド
	public static void attachRepeatClick(int intervalMillis, final View view){
		// A no-argument Handler binds to the calling thread's Looper, so call this from the UI
		// thread.
		final Handler handler = new Handler();

		// 各リスナーで共有する状態をRepeatStateへ収容する
		final RepeatState state = new RepeatState(false);

		final Runnable runnable = new RepeatClickRunnable(state, view, handler, intervalMillis);

		// ロングタップ時のイベントを設定する
		view.setOnLongClickListener(new LongClickStarter(state, handler, runnable));

		// TOUCHイベント（長押し解除）で連打を止める
		view.setOnTouchListener(new TouchReleaseListener(state));
	}

	public static void attachRepeatClick(final View view){
		// デフォルトは1.0秒タイマー
		attachRepeatClick(1000, view);
	}
}
