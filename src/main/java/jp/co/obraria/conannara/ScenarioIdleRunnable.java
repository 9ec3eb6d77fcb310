/*
 * Calls the activity's advanceScene unless checkedActivity is loading; the flag is read from one
 * reference and the call made on the other.
 */
package jp.co.obraria.conannara;

class ScenarioIdleRunnable implements Runnable {
	final ScenarioActivity checkedActivity;

	private final ScenarioActivity activity;

	ScenarioIdleRunnable(ScenarioActivity checkedActivity, ScenarioActivity activity) {
		this.checkedActivity = checkedActivity;
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!this.checkedActivity.loading) {
			activity.advanceScene();
		}
	}
}
