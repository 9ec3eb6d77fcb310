/*
 * Shows the opening splash and waits for a tap to open MainActivity3. onCreate inflates the splash
 * layout hidden, stores the common user id and initialises Cosmic4 with the launch intent; onStart
 * sends an ApiRequester whose completion calls returnToMain. Only then is the layout shown, the
 * images loaded and the four slide-in animations and a blinking enter button started. A tap on the
 * root or the button hides everything, releases the images and finishes.
 */
package jp.co.obraria.conannara;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;
import jp.co.obraria.utilities.ApiCompletionListener;
import jp.co.obraria.utilities.ApiRequester;
import jp.co.obraria.utilities.LogUtil;
import jp.co.obraria.utilities.ResourceActivity;
import jp.co.obraria.utilities.UserIdentityStore;

/**
 * スプラッシュ画面のアクティビティです。
 */
public class SplashActivity extends ResourceActivity implements View.OnClickListener, ApiCompletionListener {

	private final String logTag = SplashActivity.class.getName();
	private ViewGroup splashRoot = null;
	private ImageView bgSplash = null;
	private ImageView storyImage1 = null;
	private ImageView storyImage2 = null;
	private ImageView storyImage3 = null;
	private ImageView storyImage4 = null;
	private ImageView enterCenterButton = null;
	private ImageView enterBottomButton = null;

	 /**
	  * Created anew by each startBlink call.
	  */
	 AlphaAnimation blinkAnimation = null;

	/**
	 * Created in each onStart, so every return to the foreground sends a new request.
	 */
	private ApiRequester startupHelper = null;

	@Override
	public void returnToMain() {
		splashRoot.setVisibility(View.VISIBLE);
		LogUtil.debug(logTag, "アニメーション開始");
		playOpeningAnimations();
	}

	/**
	 * アニメーションの開始
	 * @param targetButton 表示待ちにするボタン
	 */
	private void startBlink(View targetButton, int screenWidth, int screenHeight, int startOffset) {
		// Fades the button from transparent to opaque over 500 ms after startOffset, then reverses
		// and repeats indefinitely, so it keeps blinking; fill-after holds the last frame.
		blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		SplashAnimListener listener = new SplashAnimListener(this);
		blinkAnimation.setAnimationListener(listener);
		targetButton.setVisibility(View.VISIBLE);
		blinkAnimation.setStartOffset(startOffset);
		blinkAnimation.setDuration(500);
		blinkAnimation.setFillEnabled(true);
		blinkAnimation.setFillAfter(true);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		targetButton.startAnimation(blinkAnimation);
	}

	/**
	 * Loads all bitmaps and leaves the four story images and both enter buttons invisible; each
	 * view is skipped when the layout lacks it.
	 */
	private void bindViews() {
		bgSplash = (ImageView) splashRoot.findViewById(R.id.bg_splash);
		if (bgSplash != null) {
			setBitmapFromResource(bgSplash, R.drawable.bg_opening);
			bgSplash.setVisibility(View.VISIBLE);
		}

		storyImage1 = (ImageView) splashRoot.findViewById(R.id.img_story1);
		if (storyImage1 != null) {
			storyImage1.setVisibility(View.INVISIBLE);
			setBitmapFromResource(storyImage1, R.drawable.opening_bg1);

		}

		storyImage2 = (ImageView) splashRoot.findViewById(R.id.img_story2);
		if (storyImage2 != null) {
			storyImage2.setVisibility(View.INVISIBLE);
			setBitmapFromResource(storyImage2, R.drawable.opening_bg2);
		}

		storyImage3 = (ImageView) splashRoot.findViewById(R.id.img_story3);
		if (storyImage3 != null) {
			storyImage3.setVisibility(View.INVISIBLE);
			setBitmapFromResource(storyImage3, R.drawable.opening_bg3);
		}

		storyImage4 = (ImageView) splashRoot.findViewById(R.id.img_story4);
		if (storyImage4 != null) {
			storyImage4.setVisibility(View.INVISIBLE);
			setBitmapFromResource(storyImage4, R.drawable.opening_bg4);
		}

		enterCenterButton = (ImageView) splashRoot.findViewById(R.id.btn_enter_center);
		if (enterCenterButton != null) {
			enterCenterButton.setVisibility(View.INVISIBLE);
		}

		enterBottomButton = (ImageView) splashRoot.findViewById(R.id.btn_enter_bottom);
		if (enterBottomButton != null) {
			enterBottomButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * スプラッシュ画面キャッシュの解放
	 */
	private void recycleStoryImages() {
		// Only the four story images are freed here; onClick releases the background separately
		// after starting MainActivity3.
		releaseImageView(storyImage1);
		releaseImageView(storyImage2);
		releaseImageView(storyImage3);
		releaseImageView(storyImage4);
	}

	private void playOpeningAnimations() {
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

		bindViews();

		// Images 1 and 3 start one own width to the left and images 2 and 4 a screen width to the
		// right; each then fades in and slides to translation 0 in 500 ms, and steps without a
		// duration use the animator default.
		ObjectAnimator fairyIn = ObjectAnimator.ofFloat(storyImage1, "translationX", storyImage1.getWidth() * -1);
		ObjectAnimator fairyFade = ObjectAnimator.ofFloat(storyImage1, "alpha", 1);
		ObjectAnimator fairyWalk = ObjectAnimator.ofFloat(storyImage1, "translationX", storyImage1.getWidth() * -1, 0);
		fairyWalk.setDuration(500);

		ObjectAnimator righteousIn = ObjectAnimator.ofFloat(storyImage4, "translationX", screenWidth);
		ObjectAnimator righteousFade = ObjectAnimator.ofFloat(storyImage4, "alpha", 1);
		ObjectAnimator righteousWalk = ObjectAnimator.ofFloat(storyImage4, "translationX", screenWidth, 0);
		righteousWalk.setDuration(500);

		ObjectAnimator policemanIn = ObjectAnimator.ofFloat(storyImage2, "translationX", screenWidth);
		// An alpha hold from 0 to 0 for 600 ms delays images 2 and 3 relative to images 1 and 4.
		ObjectAnimator policemanTime = ObjectAnimator.ofFloat(storyImage2, "alpha", 0, 0);
		policemanTime.setDuration(600);
		ObjectAnimator policemanFade = ObjectAnimator.ofFloat(storyImage2, "alpha", 1);
		ObjectAnimator policemanWalk = ObjectAnimator.ofFloat(storyImage2, "translationX", screenWidth, 0);
		policemanWalk.setDuration(500);

		ObjectAnimator thiefIn = ObjectAnimator.ofFloat(storyImage3, "translationX", storyImage3.getWidth() * -1);
		ObjectAnimator thiefTime = ObjectAnimator.ofFloat(storyImage3, "alpha", 0, 0);
		thiefTime.setDuration(600);
		ObjectAnimator thiefFade = ObjectAnimator.ofFloat(storyImage3, "alpha", 1);
		ObjectAnimator thiefWalk = ObjectAnimator.ofFloat(storyImage3, "translationX", storyImage3.getWidth() * -1, 0);
		thiefWalk.setDuration(500);

		AnimatorSet char1 = new AnimatorSet();
		char1.playSequentially(fairyIn, fairyFade, fairyWalk);
		AnimatorSet char4 = new AnimatorSet();
		char4.playSequentially(righteousIn, righteousFade, righteousWalk);
		AnimatorSet char2 = new AnimatorSet();
		char2.playSequentially(policemanIn, policemanTime, policemanFade, policemanWalk);
		AnimatorSet char3 = new AnimatorSet();
		char3.playSequentially(thiefIn, thiefTime, thiefFade, thiefWalk);

		AnimatorSet charSet = new AnimatorSet();
		charSet.playTogether(char1, char4, char2, char3);
		charSet.start();

		// Alpha is zeroed right after start; the fade steps come later in each sequence, so they
		// animate from 0 to 1.
		storyImage1.setAlpha(0f);
		storyImage4.setAlpha(0f);
		storyImage2.setAlpha(0f);
		storyImage3.setAlpha(0f);

		storyImage1.setVisibility(View.VISIBLE);
		storyImage4.setVisibility(View.VISIBLE);
		storyImage2.setVisibility(View.VISIBLE);
		storyImage3.setVisibility(View.VISIBLE);

		// Chooses the centre button when two image heights plus 10 leave at most 20 pixels of
		// screen height. Example: height 1920 with 950-pixel images gives 10, so centre; 800-pixel
		// images give 310, so bottom.
		boolean imagesFillScreen = ((screenHeight - storyImage1.getHeight() * 2 - 10) <= 20);

		// With default 300 ms steps the longest sequence takes 1700 ms, so the blink starts after
		// all images have arrived.
		int initialBlinkOffset = 2100;
		if (imagesFillScreen) {
			startBlink(enterCenterButton, screenWidth, screenHeight, initialBlinkOffset);
			enterCenterButton.setOnClickListener(this);
		} else {
			startBlink(enterBottomButton, screenWidth, screenHeight, initialBlinkOffset);
			enterBottomButton.setOnClickListener(this);
		}

		// The root also takes clicks, so a tap anywhere leaves the splash.
		splashRoot.setOnClickListener(this);
	}

	@Override
	public void onClick(View touched) {
		// Views are hidden before their bitmaps are released.
		splashRoot.setVisibility(View.INVISIBLE);
		storyImage1.setVisibility(View.INVISIBLE);
		storyImage2.setVisibility(View.INVISIBLE);
		storyImage3.setVisibility(View.INVISIBLE);
		storyImage4.setVisibility(View.INVISIBLE);
		enterCenterButton.setVisibility(View.INVISIBLE);
		enterBottomButton.setVisibility(View.INVISIBLE);
		recycleStoryImages();
		System.gc();
		Intent intent = new Intent(SplashActivity.this, MainActivity3.class);
		startActivity(intent);
		releaseImageView(bgSplash);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.debug(logTag, "Splaaaaaaaaaaaash");
		System.gc();

		splashRoot = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_splash, null);
		// Stays invisible until returnToMain runs after the startup request.
		splashRoot.setVisibility(View.INVISIBLE);
		setContentView(splashRoot);

		// 共通ユーザID取得
		String userId = ObrariaCommonUserId.get(this);
		//ユーザー情報を保存
		new UserIdentityStore(this).setIdentifier(userId);
		// Set up here with the launch intent; onNewIntent passes later intents too, and onStart
		// tracks each view.
		Cosmic4 cosmic = Cosmic4.getInstance();
		cosmic.init(this, "YOUR_COSMIC4_APP_ID", "1", 0);
		cosmic.setUrlScheme("cosmic://app.example");
		cosmic.receiveUrlScheme(getIntent());

	}

	@Override
    public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Cosmic4.getInstance().receiveUrlScheme(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		Cosmic4.getInstance().trackView(this);
		startupHelper = new ApiRequester(this);
		startupHelper.setCompletionListener(this);
		startupHelper.send();
	}

}
