/*
 * Builds the chapter picker for one story: reads the story number from the launching Intent, loads
 * its scenario data, lays out a ViewPager with a back button and a swipe hint arrow, and shows a
 * chapter preview image. Page-change callbacks record the current page and hide the arrow; when a
 * swipe settles, the preview switches to that page's chapter. Every touch goes through onTouch,
 * which tints ImageButtons while pressed and calls pressedButton when isPrimaryPointerUp accepts
 * the event. pressedButton goes back to MainActivity3, opens the add-on screen for a dimmed
 * chapter button, or opens SectionChooserDialog for a chapter.
 */
package jp.co.obraria.conannara;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.scenario2.TouchTracker;
import jp.co.obraria.utilities.ResourceActivity;

public class StoryActivity extends ResourceActivity implements OnPageChangeListener, OnTouchListener {

	private final String logTag = "StoryActivity";
	private final String storyNumberKey = "storyNumber";
	private final String chapterNumberKey = "chapterNumber";
	/**
	 * Page index from the latest onPageScrolled call; onPageScrollStateChanged reads it when the
	 * pager goes idle, so it holds the page that was settled on.
	 */
	private int currentPage;

	/**
	 * Defaults to 1 when the Intent has no storyNumber extra; it is passed on to every screen this
	 * one starts.
	 */
	int storyNumber = 1;
	ScenarioSource story = null;
	ImageView previewView = null;
	AddonCatalog inAppPurchaseHelper;
	private ImageView swipeArrow;

	/* ページャー・戻るボタン・スワイプ矢印を配置する */
	private void bindViews() {
		// The pager reports its page changes to this activity, which drives the preview image and
		// hides the swipe arrow.
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setAdapter(new StoryPagerAdapter(this));
		pager.setOnPageChangeListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.btn_back_title);
		RelativeLayout.LayoutParams backButtonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
		// Each size and margin passes through DisplayUtil.scaleForWidth before it is set, so these
		// numbers are layout units rather than pixels.
		backButtonParams.width = DisplayUtil.scaleForWidth(this, 176);
		backButtonParams.height = DisplayUtil.scaleForWidth(this, 60);
		backButtonParams.setMargins(0, 0, 0, DisplayUtil.scaleForWidth(this, 50));
		button.setLayoutParams(backButtonParams);
		button.setOnTouchListener(this);

		FrameLayout.LayoutParams pagerParams = (FrameLayout.LayoutParams) pager
				.getLayoutParams();
		pagerParams.height = DisplayUtil.scaleForWidth(this, 160);
		pagerParams.setMargins(0, DisplayUtil.scaleForWidth(this, 30), 0,
				DisplayUtil.scaleForWidth(this, 30));
		pager.setLayoutParams(pagerParams);

		// The arrow is placed with the same top margin and size as the pager height, so it sits
		// over the pager.
		swipeArrow = (ImageView) findViewById(R.id.swipe_arrow);
		FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) swipeArrow
				.getLayoutParams();
		arrowParams.width = DisplayUtil.scaleForWidth(this, 160);
		arrowParams.height = DisplayUtil.scaleForWidth(this, 160);
		arrowParams.setMargins(0, DisplayUtil.scaleForWidth(this, 30), -DisplayUtil.scaleForWidth(this, 15),
				0);
		swipeArrow.setLayoutParams(arrowParams);
	}

	/* 章のプレビュー画像を表示する */
	private void showChapterPreview(int storyNumber, int chapterIndex) {
		// The name is built from zero-padded parts, e.g. story 2, chapter 3 gives
		// "scenario_02_03".
		int resourceId = getResources().getIdentifier(
				"scenario_0" + Integer.toString(storyNumber) + "_0" + Integer.toString(chapterIndex),
				"drawable", getPackageName());
		previewView = (ImageView) findViewById(R.id.previewView);
		setBitmapFromResource(previewView, resourceId);
	}

	/* 押したボタンの絵柄を変更する */
	@SuppressLint("ClickableViewAccessibility")
	public void updatePressFeedback(View view, MotionEvent e) {
		// Compares the exact class name, so only views whose runtime class is ImageButton itself
		// get the press tint.
		if (view.getClass().getName().equals("android.widget.ImageButton")) {
			ImageButton btn = (ImageButton) view;
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// Half-transparent grey overlay while the finger is down.
				btn.setColorFilter(Color.argb(128, 128, 128, 128));
			} else if (e.getAction() == MotionEvent.ACTION_UP
					|| e.getAction() == MotionEvent.ACTION_POINTER_UP
					|| e.getAction() == MotionEvent.ACTION_CANCEL) {
				// Release, secondary pointer up or cancel removes the tint, so the button is not
				// left darkened.
				btn.setColorFilter(null);
			}
		}
	}

	/*
	 * ******************************************************************
	 * * OnCreate Overrides
	 * ******************************************************************
	 */
	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/* 選択された story を取得する */
		Intent intent = getIntent();
		if (intent != null) {
			storyNumber = intent.getIntExtra(storyNumberKey, 1);
		}

		/* story を変数 story に取り込む。 */
		story = StorageFactory.createStorage(getApplicationContext(), storyNumber);

		/* 強制的にガベージコレクションを呼ぶ */
		System.gc();

		// If the layout cannot be inflated, a "please wait" toast is shown and setup then carries
		// on.
		try {
			/* 選択画面を表示する */
			setContentView(R.layout.activity_story);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "しばらくお待ちください", Toast.LENGTH_LONG).show();
		}

		/* 画面部品を設定する */
		bindViews();

		/* 第1章のプレビュー画像を表示する */
		showChapterPreview(storyNumber, 1);

		/* アプリ内課金 */
		inAppPurchaseHelper = new AddonCatalog(getApplicationContext());
	}

	
	/**
	 * Fires for state changes 0 to 2; only SCROLL_STATE_IDLE refreshes the image, so the preview
	 * changes once per swipe instead of on every frame.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		/* 左右スワイプを感知する（0:静止, 1:ドラッグ中, 2:移動中） */
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			/**
			 * currentPageは0始まりのため+1して章番号にする
			 * 止まった時点で画像を変更する
			 */
			showChapterPreview(storyNumber, currentPage+1);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Called repeatedly while dragging; the last value before the pager goes idle is the page
		// that was landed on.
		currentPage = position;
		// The arrow is only a hint, so the first scroll hides it for good.
		if(swipeArrow.getVisibility() == View.VISIBLE) {
			swipeArrow.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		
	}
	

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this screen calls trackView again.
		Cosmic4.getInstance().trackView(this);
	}

	/* そのボタンが何を押されたかに応じて処理を分ける。 */
	public void pressedButton(View view) {
		// Only two ids are handled; a touch on any other view does nothing.
		switch (view.getId()) {
		case R.id.btn_back_title:
			// Returns to MainActivity3 with the story number and finishes this activity, so it is
			// not left on the back stack.
			Intent intent = new Intent(this, MainActivity3.class);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_story_scenario:
			// A dimmed button means the chapter is locked; the add-on purchase screen is opened
			// and this activity finishes.
			if(((ImageButton)view).getAlpha() <= .4f){
				/* alpha<=.4fの時点で購入促しとなっている */
				Intent iapIntent = new Intent(this, AddonActivity2.class);
				startActivity(iapIntent);
				finish();
				break;
			}
			// The chapter number comes from the view's tag; a tag that is not an integer string
			// makes Integer.valueOf throw NumberFormatException.
			final int chapterIndex = Integer.valueOf(view.getTag().toString());
			/**
			 * 章番号が1以上の場合にSectionChooserDialogへ遷移
			 */
			if (chapterIndex > 0) {
				Intent scenarioIntent = new Intent(this, SectionChooserDialog.class);
				// CLEAR_TOP reuses an existing SectionChooserDialog in the task, dropping the
				// activities above it.
				scenarioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				scenarioIntent.putExtra(storyNumberKey, storyNumber);
				scenarioIntent.putExtra(chapterNumberKey, chapterIndex);
				startActivity(scenarioIntent);
			}
			break;
		}
	}

	/* 画面上でApp利用者がイベントを引き起こせるイベントに対する処理 */
	/* 物語選択画面でのタッチイベントに関する処理 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		// Feedback runs for every event, but navigation only runs on the pointer-up that
		// TouchTracker accepts.
		updatePressFeedback(view, event);
		if (TouchTracker.isPrimaryPointerUp(event)) {
			pressedButton(view);
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
	
}
