/*
 * Forwards a click on the right scroll button to the activity, which shifts its content left and
 * then refreshes.
 */
package jp.co.obraria.conannara;

import android.view.View;

/**
 * Click handler of the right scroll button; calls MainActivity3.shiftLeftAndRefresh.
 */
class RightScrollListener implements View.OnClickListener {
	final MainActivity3 activity;

	RightScrollListener(MainActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.shiftLeftAndRefresh();
		return;
	}
}
