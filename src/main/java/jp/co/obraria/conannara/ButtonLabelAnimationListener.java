/*
 * Moves the scenario on after a button blinks. When the animation ends, the label stored on the
 * view under the R.string.button_label tag goes to ScenarioActivity.callGotoScenario.
 */
package jp.co.obraria.conannara;

import android.view.View;
import android.view.animation.Animation;

class ButtonLabelAnimationListener implements Animation.AnimationListener {

    private final ScenarioActivity activity;
    private final View view;

    /**
     * The label tag is read only when the animation ends. It must be set by then, since toString()
     * on a null tag throws.
     */
    ButtonLabelAnimationListener(ScenarioActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // 点滅の後、ボタンに割り当てられたラベルを渡す
        ScenarioActivity.callGotoScenario(activity, view.getTag(R.string.button_label).toString());
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
