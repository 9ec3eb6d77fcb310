package jp.co.obraria.conannara;

import android.view.View;
import android.view.animation.Animation;

/**
 * When a fade-out ends, releases the view only for stories other than 1. Story 1 does nothing
 * here.
 */
class ScenarioAnimationEndListener implements Animation.AnimationListener {
    private final ScenarioActivity activity;
    private final View view;

    ScenarioAnimationEndListener(ScenarioActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (activity.storyNumber != 1) {
            ScenarioActivity.callReleaseView(activity, view);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
