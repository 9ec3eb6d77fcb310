/*
 * Re-enables a scenario view once its animation ends, if the view was disabled, first clearing the
 * animation through ScenarioAnimator.
 */
package jp.co.obraria.conannara;

import android.view.View;
import android.view.animation.Animation;

class ScenarioButtonAnimListener implements Animation.AnimationListener {
	private final ScenarioActivity activity;
	private final View view;
	
	ScenarioButtonAnimListener(View view, ScenarioActivity activity){
		this.view = view;
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// An already-enabled view is left untouched, so ending an animation on it never clears
		// anything.
		if( !view.isEnabled() ){
			ScenarioAnimator.clearAnimation(activity, view);
			view.setClickable(true);
			view.setEnabled(true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
