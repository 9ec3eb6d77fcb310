package jp.co.obraria.conannara;

import android.view.View;

/**
 * Click handler that calls MainActivity3.shiftLeftAndRefresh.
 */
class MainActivity3ButtonTwoListener implements View.OnClickListener {
	final MainActivity3 activity;

	MainActivity3ButtonTwoListener(MainActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.shiftLeftAndRefresh();
		return;
	}
}
