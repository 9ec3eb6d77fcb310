/*
 * Animation listener for the splash screen: it cancels the animation when it ends and sets the
 * activity's blink animation to start 10 ms late on each repeat.
 */
package jp.co.obraria.conannara;

import android.view.animation.Animation;

class SplashAnimListener implements Animation.AnimationListener {
	final SplashActivity activity;

	SplashAnimListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		animation.cancel();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		activity.blinkAnimation.setStartOffset(10);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
