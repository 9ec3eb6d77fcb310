package jp.co.obraria.conannara;

import android.view.View;

/**
 * Click handler that calls MainActivity3.shiftRightAndRefresh.
 */
class MainActivity3ButtonOneListener implements View.OnClickListener {
	final MainActivity3 activity;

	MainActivity3ButtonOneListener(MainActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.shiftRightAndRefresh();
		return;
	}
}
