/*
 * Sets its view to View.GONE when the animation ends, so the flashScreen overlay stops covering
 * the screen; start and repeat events do nothing.
 */
package jp.co.obraria.conannara;

import android.view.View;
import android.view.animation.Animation;

 class HideOnAnimationEndListener implements Animation.AnimationListener {

	private final View view;

	HideOnAnimationEndListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
