/*
 * Forwards a click on the left scroll button to the activity, which shifts its content right and
 * then refreshes.
 */
package jp.co.obraria.conannara;

import android.view.View;

/**
 * Click handler of the left scroll button; calls MainActivity3.shiftRightAndRefresh.
 */
class LeftScrollListener implements View.OnClickListener {
	final MainActivity3 activity;

	LeftScrollListener(MainActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.shiftRightAndRefresh();
		return;
	}
}
