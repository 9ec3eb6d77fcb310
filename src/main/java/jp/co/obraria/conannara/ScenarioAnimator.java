/*
 * Plays scenario view animations chosen by a numeric type code. playAnimationType maps codes 1 to
 * 6 to fade in, fade out, screen flash, shake, nothing and blink, and ignores any other code.
 * Fades and the flash are AlphaAnimations built in code that share the 200 ms animationDuration,
 * while blink runs for 500 ms. Shake and startAnimationResource load XML animation resources
 * instead. Listeners carry on after an animation ends: blink jumps to the label stored on the
 * view, fade out may release the view, and the flash hides its overlay.
 */
package jp.co.obraria.conannara;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;

class ScenarioAnimator {
    /**
     * In milliseconds, for flashScreen, fadeIn and fadeOut.
     */
    private static int animationDuration = 200;

    /**
     * Each case returns right after starting its animation. For example, type 3 flashes the shared
     * flashView and leaves the passed view alone, and an unknown code such as 0 or 7 starts
     * nothing.
     */
    public static void playAnimationType(ScenarioActivity activity, int animationType, View view) {
        switch (animationType) {
            case 5:
                noAnimation(activity, view);
                return;
            case 6:
                blink(activity, view);
                return;
            case 1:
                fadeIn(activity, view);
                return;
            case 2:
                fadeOut(activity, view);
                return;
            case 3:
                flashScreen(activity, view);
                return;
            case 4:
                shakeAnimation(activity, view);
                return;
            default:
                return;
        }
    }

    /**
     * Detaches any animation set on the view by passing null; the activity argument is not used.
     */
    public static void clearAnimation(ScenarioActivity activity, View view) {
        view.setAnimation(null);
    }

    public static void startAnimationResource(ScenarioActivity activity, View view, int animationResource) {
        Animation animation = AnimationUtils.loadAnimation(activity, animationResource);
        // The listener is attached before startAnimation so that none of its callbacks are missed.
        animation.setAnimationListener(new ScenarioButtonAnimListener(view, activity));
        view.startAnimation(animation);
    }

    public static void blink(ScenarioActivity activity, View view) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.1f);
        animation.setDuration(500);
        // CycleInterpolator(3) makes alpha swing between the two ends three times within the 500
        // ms instead of fading once. When it ends, the listener passes the view's button label to
        // callGotoScenario.
        animation.setInterpolator(new CycleInterpolator(3.0f));
        animation.setAnimationListener(new ButtonLabelAnimationListener(activity, view));
        view.startAnimation(animation);
    }

    public static void flashScreen(ScenarioActivity activity, View view) {
        // The view argument is ignored. The activity's flashView is made visible and fully opaque
        // first, so it covers the screen as the fade starts; after 200 ms fill-after holds it at
        // zero alpha and the listener sets it GONE.
        View flashView = activity.findViewById(R.id.flashView);
        flashView.setVisibility(View.VISIBLE);
        flashView.setAlpha(1.0f);
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(animationDuration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new HideOnAnimationEndListener(flashView));
        flashView.startAnimation(animation);
    }

    public static void fadeIn(ScenarioActivity activity, View view) {
        // Fill-after keeps the view opaque at the end. No listener is attached, so nothing runs
        // after the fade.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(animationDuration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Fill-after keeps the view transparent after the fade. The end listener releases the
     * view for stories other than 1.
     */
    public static void fadeOut(ScenarioActivity activity, View view) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(animationDuration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new ScenarioAnimationEndListener(activity, view));
        view.startAnimation(animation);
    }

    public static void shakeAnimation(ScenarioActivity activity, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.guragura_anim));
    }

    public static void noAnimation(ScenarioActivity activity, View view) {
    }
}
