/*
 * Runs the menu screen as a five-page horizontal carousel of story pages. onCreate inflates the
 * pages, fits the story 1 buttons, orders the pages so the starting story sits in the centre,
 * attaches them to the scroll layout and scrolls to page 2. The parallel arrays menuViews and
 * storyNumbers hold the page order; whenever the user lands on page 1 or 3 they rotate one step,
 * the views are re-attached in the new order and the scroll snaps back to page 2. onResume
 * rebuilds pages 2 to 4 as playable or locked from the AddonCatalog purchase state. The story-page
 * buttons share onTouch, which on release acts on the story at index 2 and opens the story,
 * notebook, add-on, help or teaser screens. onDestroy detaches the pages and then frees their
 * backgrounds.
 */
package jp.co.obraria.conannara;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.conannara.view.DiamondButton;
import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.scenario2.ScenarioPrefs;
import jp.co.obraria.scenario2.TouchTracker;
import jp.co.obraria.utilities.DebugLog;
import jp.co.obraria.utilities.HorizontalPageScrollView;
import jp.co.obraria.utilities.ResourceActivity;
import jp.co.obraria.utilities.PageChangedListener;

/**
 * メニュー画面のアクティビティ。
 */
public class MainActivity3 extends ResourceActivity implements OnTouchListener, PageChangedListener {
	
	/**
	 * Static flag checked on each onResume: when it holds -500 an alert about the unreadable story
	 * is shown; any other value is ignored.
	 */
	public static int storyLoadError = 0;

	private final String logTag = "MainActivity3";

	/** シナリオ番号の保存先キー */
	private final String storyNumberKey = "storyNumber";

	/**
	 * Inflated root layout; every lookup of the scroll view and of its inner page layout goes
	 * through it.
	 */
	private ViewGroup rootView = null;
	/**
	 * getStoryView returns these fields directly, and releaseStoryViews sets each one back to
	 * null, so lookups after onDestroy get null.
	 */
	private View story1View = null; // 第1話の画面
	private View story2View = null; // 第2話の画面
	private View story3View = null; // 第3話の画面
	private View story4View = null; // 第4話の画面
	private View story5View = null; // Teaserの画面

	/**
	 * menuViews and storyNumbers are kept in step: index i is the page at scroll position i, and
	 * index 2 is the centre page whose story number the buttons act on.
	 */
	private View[] menuViews; // 各画面の配列
	private int[] storyNumbers; // 各画面のシナリオ番号
	/**
	 * Overwritten by each setupScrollButtons call, so these refer to the scroll buttons of the
	 * page set up last.
	 */
	private ImageButton leftScrollButton; // スクロール用左ボタン
	private ImageButton rightScrollButton; // スクロール用右ボタン

	/**
	 * Read from the storyNumber extra in onCreate; initMenuOrder rotates the pages so this story
	 * is centred, and values other than 1 to 4 leave story 1 in the centre.
	 */
	private int startStoryNumber = 1; // 起動時のシナリオ番号、デフォルトは1
	/**
	 * Created in onCreate; onResume asks it, story by story, whether pages 2 to 4 are unlocked.
	 */
	private AddonCatalog purchaseManager = null; // 課金管理オブジェクト
	/**
	 * Set by startEffectAnimation from ScenarioPrefs.getSuffixForRoute; it holds the value for the
	 * story animated last.
	 */
	private String currentStoryKey; // シナリオ進行状況のサフィックス

	/**
	 * Formatted with a story number and set as the tag of both effect buttons on that page, e.g.
	 * story 3 gives effect_continue_button_3.
	 */
	private String effectTagFormat = "effect_continue_button_%d"; // エフェクト表示の指定に使うタグのフォーマット
	/**
	 * Holds only the animator started most recently; stopEffectAnimation ends that one.
	 */
	private ObjectAnimator effectAnimator = null; // エフェクトの管理

	/** 左スクロールボタンのリスナ */
	OnClickListener leftScrollListener;

	/** 右スクロールボタンのリスナ */
	OnClickListener rightScrollListener;

	/**
	 * コンストラクタ
	 */
	public MainActivity3() {
		// Both listeners receive this activity and are created at construction, before onCreate,
		// so setupScrollButtons can attach them from the very first page setup.
		leftScrollListener = new LeftScrollListener(this);
		rightScrollListener = new RightScrollListener(this);
	}

	/**
	 * The calls must keep this order: the story views are inflated first because setupStoryPage,
	 * initMenuOrder and attachAllStories all read the story fields, and initMenuOrder must fill
	 * menuViews before attachAllStories adds them. Only story 1 gets its buttons here; stories 2
	 * to 4 are set up in onResume, and the scroll position is centred again in
	 * onWindowFocusChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全画面表示設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Requests a garbage collection before the layouts and background bitmaps below are
		// loaded.
		System.gc();

		// 画面構成のロード
		LayoutInflater mInflater = LayoutInflater.from(this.getApplicationContext());
		rootView = (ViewGroup) mInflater.inflate(R.layout.activity_main3, null);
		// Kept invisible until the window gains focus, by which time the pages have been centred.
		rootView.setVisibility(View.INVISIBLE);
		setContentView(rootView); // 画面構成を設定

		// スタートシナリオの設定（デフォルトはシナリオ１）
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 1 when the extra is absent.
			startStoryNumber = intent.getIntExtra(storyNumberKey, 1);
		}

		// 課金管理オブジェクト
		purchaseManager = new AddonCatalog(getApplicationContext());

		// 各シナリオのレイアウト配置
		this.initStoryViews();

		// 第1話の「続きから」、「最初から」ボタンの配置
		this.setupStoryPage(1);

		// 各シナリオが配置される順番
		// スタート画面になるシナリオページがセンターに来るようレイアウト済みパーツの順番を切り替え
		this.initMenuOrder();

		/** 画面構成を配置 */
		this.attachAllStories();

		// センター位置をセット（最初のレイアウトのスクロールもセンターへ向ける）
		this.scrollToCenterPage();
	}

	/**
	 * 戻るボタンで画面を閉じる
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * すべてのキー入力を無効化
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed here, so the default key handling in Activity.onKeyDown is
		// skipped. Back is tracked, so its release still reaches onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
		}
		return true;
	}

	/**
	 * Activityが再開されたとき
	 */
	@Override
	public void onResume() {
		super.onResume();

		// ストーリー読み込みエラーの場合にダイアログ
		if (MainActivity3.storyLoadError == -500) {
			// The flag is reset right after the alert, so it appears once rather than on every
			// later resume.
			DisplayUtil.showAlert(this, getString(R.string.error_title_can_not_read_the_story),
					getString(R.string.error_message_retry_and_reinstall));
			MainActivity3.storyLoadError = 0;
		}

		/** ２〜４話が購入されているか確認 */
		for (int index = 2; index < 5; index++) {
			DebugLog.d(logTag, "Addon("+index+") is "+purchaseManager.isAddonEnabled(index));
			// Addon index 0 unlocks every story; otherwise each of stories 2 to 4 checks its own
			// addon index. This runs on every resume, so a change in purchase state is picked up
			// the next time the menu resumes, and each call also rewires that page's scroll
			// buttons.
			if(purchaseManager.isAddonEnabled(index) || purchaseManager.isAddonEnabled(0)){
				setupPurchasedPage(index); // 購入済みシナリオの表示
			}else{
				setupLockedPage(index); // 未購入シナリオの表示
			}
		}

		// The loop above covers stories 2 to 4 only, so the teaser page, number 5, gets its scroll
		// buttons here; leftScrollButton and rightScrollButton then point at this page's buttons.
		setupScrollButtons(5); // スクロールボタン

		if (story5View != null) {
			ImageButton btnTeaser = (ImageButton) story5View.findViewById(R.id.btn_teaser);
			// The teaser button joins the shared onTouch handler, which opens the teaser link on
			// release.
			if (btnTeaser != null) btnTeaser.setOnTouchListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports this activity through the Cosmic4 SDK's trackView on each start.
		Cosmic4.getInstance().trackView(this);
	}

	/**
	 * Activityが破棄される直前
	 */
	@Override
	protected void onDestroy() {
		// Detaching must come before releaseStoryViews, because releasing sets the story fields to
		// null and detachAllStories uses those fields to find the views to remove.
		super.onDestroy();

		// ScrollViewにある全てのViewをスクロールビューから切り離す
		detachAllStories();

		// 各シナリオ画面のリソースを解放
		releaseStoryViews();

		DebugLog.d(logTag, "計測 onDestroy()");
	}

	/**
	 * フォーカスを得たときに、スクロール位置を合わせて各シナリオ画面を表示する
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Forwards the focus change to the root view before handling it here.
		rootView.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, not just the first: the carousel is recentred, the page
		// listener is registered again, and the pages and root are made visible.
		if (hasFocus) {

			// センター位置をセット
			this.scrollToCenterPage();

			// ページ切り替えのリスナを登録
			this.registerPageChangedListener();

			// 非表示で生成した各画面を表示する
			if (story1View != null) story1View.setVisibility(View.VISIBLE);
			if (story2View != null) story2View.setVisibility(View.VISIBLE);
			if (story3View != null) story3View.setVisibility(View.VISIBLE);
			if (story4View != null) story4View.setVisibility(View.VISIBLE);
			if (story5View != null) story5View.setVisibility(View.VISIBLE);

			if (rootView != null) {
				rootView.setVisibility(View.VISIBLE);
			}

		}
		return;
	}

	/**
	 * 横スクロールビューにページ切り替えのリスナを登録する
	 *
	 */
	private void registerPageChangedListener() {
		// Looks the scroll view up on each call; its page changes come back through onPageChanged.
		HorizontalPageScrollView scroller = (HorizontalPageScrollView)
				rootView.findViewById(R.id.main_scrollView);
		scroller.setOnPageChangedListener(this);
	}

	/**
	 * The visible story is kept at page 2. Landing on page 1 rotates right, moving the story at
	 * index 1 into index 2; landing on page 3 rotates left, moving index 3 into index 2. Example:
	 * order 4,5,1,2,3 and a swipe to page 1 (story 5) gives 3,4,5,1,2, with story 5 at the centre
	 * once the scroll is reset to page 2.
	 */
	@Override
	public void onPageChanged(int page, View view) {
		// Page 1 rotates right and page 3 rotates left. Any other page is ignored.
		if (page == 1) {
			shiftRightAndRefresh();

		} else if (page == 3) {
			shiftLeftAndRefresh();

		}

	}

	/**
	 * メニューを右へ回転させて再配置する
	 */
	final void shiftRightAndRefresh() {
		// Re-attaching adds the views in the rotated array order, so the child at position 2 of
		// the scroll layout becomes the new centre story before the scroll returns to page 2.
		shiftMenuRight();
		this.attachAllStories();

		// センター位置をセット
		this.scrollToCenterPage();
	}

	/**
	 * スクロールの位置を、横に並んだシナリオ画面のちょうど中心へ合わせる
	 *
	 */
	private void scrollToCenterPage() {
		// Page 2 is the middle of five pages (0 to 4), leaving one page on each side to swipe
		// onto.
		int page = 2;
		// The notifyListener argument is false for this programmatic jump; page 2 is not one of
		// the rotating pages in onPageChanged in any case.
		boolean notifyListener = false;
		HorizontalPageScrollView scroller = (HorizontalPageScrollView)
				rootView.findViewById(R.id.main_scrollView);
		scroller.scrollToPage(page, notifyListener);
	}

	/**
	 * メニュー登場順を右（インクリメント方向）へ１つ回転させる
	 *
	 */
	private void shiftMenuRight() {

		// Saves the last entry so it can wrap round to index 0. Example: 4,5,1,2,3 becomes
		// 3,4,5,1,2.
		View topView = menuViews[4];
		int topNumber = storyNumbers[4];

		// Walks from the top down so each slot is copied before it is overwritten; both arrays
		// move together to stay in step.
		for (int index = 4; index > 0; index--) {
			menuViews[index] = menuViews[index - 1];
			storyNumbers[index] = storyNumbers[index - 1];

		}
		menuViews[0] = topView;
		storyNumbers[0] = topNumber;

	}

	/**
	 * メニューを左へ回転させて再配置する
	 */
	final void shiftLeftAndRefresh() {

		// Same order as shiftRightAndRefresh: rotate, re-attach, then recentre.
		this.shiftMenuLeft();
		this.attachAllStories();

		// センター位置をセット
		this.scrollToCenterPage();

	}

	/**
	 * 各シナリオ画面のViewを用意
	 *
	 */
	private void initStoryViews() {

		// 各画面の画面データを読み込み
		story1View = this.getLayoutInflater().inflate(
				R.layout.main_menu_story1, null);
		// Starts INVISIBLE until onWindowFocusChanged shows it.
		story1View.setVisibility(View.INVISIBLE);

		ImageView bgImage1 = (ImageView) story1View.findViewById(R.id.main_menu_bg1);
		// Releases whatever the ImageView holds, using the inherited releaseImageView, before the
		// new background is set.
		this.releaseImageView(bgImage1);

		// An OutOfMemoryError while loading the bitmap is logged and the page stays without its
		// background, so the menu still opens.
		try {
			// 背景としてBitmapを設定する
			this.setResourceImage(bgImage1, R.drawable.title_01_m);

		} catch (OutOfMemoryError e) {
			DebugLog.d(logTag, "view_story1 設定中");
			e.printStackTrace();
		}

		story2View = this.getLayoutInflater().inflate(
				R.layout.main_menu_story2, null);
		
		story2View.setVisibility(View.INVISIBLE);

		ImageView bgImage2 = (ImageView) story2View.findViewById(R.id.main_menu_bg2);
		this.releaseImageView(bgImage2);

		try {
			// 背景としてBitmapを設定する
			this.setResourceImage(bgImage2, R.drawable.title_02_m);

		} catch (OutOfMemoryError e) {
			DebugLog.d(logTag, "view_story2 設定中");
			e.printStackTrace();
		}

		// The teaser page is inflated before stories 3 and 4; inflation order has no effect on
		// page order, which initMenuOrder sets.
		story5View = this.getLayoutInflater().inflate(
				R.layout.main_menu_story5, null);

		story5View.setVisibility(View.INVISIBLE);

		// Teaserの背景
		ImageView bgImage5 = (ImageView) story5View.findViewById(R.id.main_menu_bg5);

		this.releaseImageView(bgImage5);

		try {
			// 背景としてBitmapを設定する
			setResourceImage(bgImage5, R.drawable.title_cubicroom);

		} catch (OutOfMemoryError e) {
			DebugLog.d(logTag, "view_story5 設定中");
			e.printStackTrace();
		}

		story3View = this.getLayoutInflater().inflate(
				R.layout.main_menu_story3, null);

		story3View.setVisibility(View.INVISIBLE);

		ImageView bgImage3 = (ImageView) story3View.findViewById(R.id.main_menu_bg3);
		this.releaseImageView(bgImage3);

		try {
			// 背景としてBitmapを設定する
			this.setResourceImage(bgImage3, R.drawable.title_03_m);

		} catch (OutOfMemoryError e) {
			DebugLog.d(logTag, "view_story3 設定中");
			e.printStackTrace();
		}

		story4View = this.getLayoutInflater().inflate(
				R.layout.main_menu_story4, null);

		ImageView bgImage4 = (ImageView) story4View.findViewById(R.id.main_menu_bg4);
		this.releaseImageView(bgImage4);

		try {
			// 背景としてBitmapを設定する
			this.setResourceImage(bgImage4, R.drawable.title_04_m);

		} catch (OutOfMemoryError e) {
			DebugLog.d(logTag, "view_story4 設定中");
			e.printStackTrace();
		}

	}

	/**
	 * 指定シナリオのViewを取得する
	 *
	 * @param storyNumber シナリオ番号（１から５）
	 * @return 対象のシナリオ画面のView
	 */
	private View getStoryView(int storyNumber) {
		View storyView = null;

		// Maps 1 to 5 onto the story fields, with 5 being the teaser page. It returns null for a
		// valid number once releaseStoryViews has run, and throws IndexOutOfBoundsException for 0,
		// 6 or any other value.
		switch (storyNumber) {
		case 1:
			storyView = story1View;
			break;
		case 2:
			storyView = story2View;
			break;
		case 3:
			storyView = story3View;
			break;
		case 4:
			storyView = story4View;
			break;
		case 5:
			storyView = story5View;
			break;
		default:
			throw new IndexOutOfBoundsException(
					"指定範囲を超えています。画面番号[引数値=" + storyNumber + "]は" +
							"ティーザーを含め１から５までです。");
		}
		return storyView;
	}

	/**
	 * 指定シナリオ画面に「続きから」「最初から」などのボタンを配置
	 *
	 * @param storyNumber シナリオ番号
	 */
	private void setupStoryPage(int storyNumber) {
		// Called only for story 1, from onCreate; stories 2 to 4 get the same button layout from
		// setupPurchasedPage.
		View storyView = getStoryView(storyNumber);

		if (storyView == null) {
			DebugLog.d(logTag, "対象のViewが存在しない。シナリオ=" + storyNumber);
			return;
		}

		// ダイアモンドレイアウト
		FrameLayout diamondLayout = (FrameLayout) storyView.findViewById(R.id.diamond_layout);

		// ダイアモンドレイアウトの設定
		FrameLayout.LayoutParams diamondLayoutParams =
				(FrameLayout.LayoutParams)diamondLayout.getLayoutParams();
		// Every size and margin on this page goes through DisplayUtil.scaleForWidth with this
		// activity, replacing the values from the layout XML.
		diamondLayoutParams.width = DisplayUtil.scaleForWidth(this, 520);
		diamondLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		diamondLayoutParams.setMargins(0, 0, 0, DisplayUtil.scaleForWidth(this, 80));
		diamondLayout.setLayoutParams(diamondLayoutParams);

		// 続きからボタン
		DiamondButton tsuzukiButton = (DiamondButton) storyView.findViewById(R.id.diamond_tsuzuki);
		tsuzukiButton.setBackgroundResource(R.drawable.btn_top_tsuzuki);
		tsuzukiButton.setPressedBackgroundResource(R.drawable.btn_top_tsuzuki_on);
		// setId reassigns the id the button was found by, which is the id onMenuButtonClicked
		// switches on.
		tsuzukiButton.setId(R.id.diamond_tsuzuki);
		// Every button here shares this activity's onTouch; the action depends only on the view
		// id, while the story comes from the centre page.
		tsuzukiButton.setOnTouchListener(this);

		// 「続きから」ボタンの設定
		FrameLayout.LayoutParams tsuzukiParams =
				(FrameLayout.LayoutParams)tsuzukiButton.getLayoutParams();
		tsuzukiParams.width = DisplayUtil.scaleForWidth(this, 294);
		tsuzukiParams.height = DisplayUtil.scaleForWidth(this, 140);
		tsuzukiParams.setMargins(0, 0, 0, 0);
		tsuzukiButton.setLayoutParams(tsuzukiParams);

		// 最初からボタン
		DiamondButton startButton = (DiamondButton) storyView.findViewById(R.id.diamond_start);
		startButton.setBackgroundResource(R.drawable.btn_top_start);
		startButton.setPressedBackgroundResource(R.drawable.btn_top_start_on);
		startButton.setId(R.id.diamond_start);
		startButton.setOnTouchListener(this);

		// 「最初から」ボタンの設定
		FrameLayout.LayoutParams startParams =
				(FrameLayout.LayoutParams)startButton.getLayoutParams();
		startParams.width = DisplayUtil.scaleForWidth(this, 294);
		startParams.height = DisplayUtil.scaleForWidth(this, 140);
		// The 135 top margin places the start button below the continue button, whose margins are
		// zero, inside the same FrameLayout.
		startParams.setMargins(0, DisplayUtil.scaleForWidth(this, 135), 0, 0);
		startButton.setLayoutParams(startParams);

		// 手帳ボタン
		DiamondButton techoButton = (DiamondButton) storyView.findViewById(R.id.diamond_techo);
		techoButton.setBackgroundResource(R.drawable.btn_top_memo);
		techoButton.setPressedBackgroundResource(R.drawable.btn_top_memo_on);
		techoButton.setId(R.id.diamond_techo);
		techoButton.setOnTouchListener(this);

		// 「手帳」ボタンの設定
		FrameLayout.LayoutParams techoParams =
				(FrameLayout.LayoutParams)techoButton.getLayoutParams();
		techoParams.width = DisplayUtil.scaleForWidth(this, 252);
		techoParams.height = DisplayUtil.scaleForWidth(this, 120);
		techoParams.setMargins(0, DisplayUtil.scaleForWidth(this, 78), 0, 0);
		techoButton.setLayoutParams(techoParams);

		// シナリオボタン
		DiamondButton scenarioButton =
				(DiamondButton) storyView.findViewById(R.id.diamond_scenario);
		scenarioButton.setBackgroundResource(R.drawable.btn_top_scenario);
		scenarioButton.setPressedBackgroundResource(R.drawable.btn_top_scenario_on);
		scenarioButton.setId(R.id.diamond_scenario);
		scenarioButton.setOnTouchListener(this);

		// 「シナリオ」ボタンの設定
		FrameLayout.LayoutParams scenarioParams =
				(FrameLayout.LayoutParams)scenarioButton.getLayoutParams();
		scenarioParams.width = DisplayUtil.scaleForWidth(this, 252);
		scenarioParams.height = DisplayUtil.scaleForWidth(this, 120);
		scenarioParams.setMargins(0, DisplayUtil.scaleForWidth(this, 78), 0, 0);
		scenarioButton.setLayoutParams(scenarioParams);

		// 横スクロールボタンをセットアップ
		setupScrollButtons(storyNumber);

		// ヘルプボタン
		ImageButton howtoButton = (ImageButton)storyView.findViewById(R.id.btn_top_howto);
		
		// 「ヘルプ」ボタンの設定
		FrameLayout.LayoutParams howtoParams =
				(FrameLayout.LayoutParams)howtoButton.getLayoutParams();
		howtoParams.width = DisplayUtil.scaleForWidth(this, 80);
		howtoParams.height = DisplayUtil.scaleForWidth(this, 90);
		howtoButton.setLayoutParams(howtoParams);
		
		howtoButton.setOnTouchListener(this);
		// bringToFront moves the button to the end of its parent's child order, so it draws over
		// its sibling views and gets touches before them.
		howtoButton.bringToFront();

		// キャラクタボタン
		ImageButton characterButton = (ImageButton)storyView.findViewById(R.id.btn_top_character);
		
		// 「キャラクタ」ボタンの設定
		FrameLayout.LayoutParams characterParams =
				(FrameLayout.LayoutParams)characterButton.getLayoutParams();
		characterParams.width = DisplayUtil.scaleForWidth(this, 104);
		characterParams.height = DisplayUtil.scaleForWidth(this, 90);
		characterButton.setLayoutParams(characterParams);
		
		characterButton.setOnTouchListener(this);
		characterButton.bringToFront();

		// エフェクト表示
		String tagForStartButton = String.format(effectTagFormat, storyNumber);
		String tagForTsuzukiButton = String.format(effectTagFormat, storyNumber);
		
		// 最初からボタンエフェクト
		DiamondButton startButtonEffect = (DiamondButton) storyView.findViewById(R.id.diamond_start_effect);
		// The effect buttons reuse the pressed images of the plain buttons; startEffectAnimation
		// makes one of them visible and blinks it.
		startButtonEffect.setBackgroundResource(R.drawable.effect_image_top_start);
		startButtonEffect.setPressedBackgroundResource(R.drawable.btn_top_start_on);
		startButtonEffect.setId(R.id.diamond_start_effect);
		startButtonEffect.setOnTouchListener(this);

		// 「最初から」ボタンエフェクトの設定
		FrameLayout.LayoutParams startEffectParams =
				(FrameLayout.LayoutParams)startButtonEffect.getLayoutParams();
		startEffectParams.width = DisplayUtil.scaleForWidth(this, 310);
		startEffectParams.height = DisplayUtil.scaleForWidth(this, 150);
		startEffectParams.setMargins(0, DisplayUtil.scaleForWidth(this, 128), 0, 0);
		startButtonEffect.setLayoutParams(startEffectParams);

		// エフェクトボタンのタグを設定
		startButtonEffect.setTag(tagForStartButton);

		DiamondButton tsuzukiButtonEffect =
				(DiamondButton) storyView.findViewById(R.id.diamond_tsuzuki_effect);
		tsuzukiButtonEffect.setBackgroundResource(R.drawable.effect_image_top_tsuzuki);
		tsuzukiButtonEffect.setPressedBackgroundResource(R.drawable.btn_top_tsuzuki_on);
		tsuzukiButtonEffect.setId(R.id.diamond_tsuzuki_effect);
		tsuzukiButtonEffect.setOnTouchListener(this);

		// 「続きから」ボタンエフェクトの設定
		FrameLayout.LayoutParams tsuzukiEffectParams =
				(FrameLayout.LayoutParams)tsuzukiButtonEffect.getLayoutParams();
		tsuzukiEffectParams.width = DisplayUtil.scaleForWidth(this, 310);
		tsuzukiEffectParams.height = DisplayUtil.scaleForWidth(this, 150);
		// The negative top margin pulls the 310 by 150 continue effect up over the 294 by 140
		// continue button.
		tsuzukiEffectParams.setMargins(0, DisplayUtil.scaleForWidth(this, -7), 0, 0);
		tsuzukiButtonEffect.setLayoutParams(tsuzukiEffectParams);

		// エフェクトボタンのタグを設定
		tsuzukiButtonEffect.setTag(tagForTsuzukiButton);

		// エフェクトアニメーションの起動
		this.startEffectAnimation(storyView, storyNumber);

	}

	/**
	 * シナリオからどの話を最初に表示させるかによって
	 * メニュー登場順を調整（ページ番号は変える必要はない）
	 * 開始シナリオ番号をもとに必要な回数同じ方向へ回転（＜入れ替え＞）させる
	 *
	 */
	private void initMenuOrder() {

		// シナリオ（画面パーツ）の配置順
		menuViews = new View[5];
		// The initial order 4, 5, 1, 2, 3 puts story 1 at index 2, the centre page.
		menuViews[0] = story4View;
		menuViews[1] = story5View;
		menuViews[2] = story1View; // 第1話
		menuViews[3] = story2View; // 第2話
		menuViews[4] = story3View; // 第3話

		// シナリオ番号の配置
		storyNumbers = new int[5];
		storyNumbers[0] = 4;
		storyNumbers[1] = 5;
		storyNumbers[2] = 1;
		storyNumbers[3] = 2;
		storyNumbers[4] = 3;

		// 配列の値のローテーション：スタート画面になるシナリオがセンターに来るようにする
		switch (startStoryNumber) {
		case 1:
			break;
		// Story 2: one left rotation gives 5,1,2,3,4.
		case 2:
			shiftMenuLeft();
			break;
		// Story 3: two left rotations give 1,2,3,4,5.
		case 3:
			shiftMenuLeft();
			shiftMenuLeft();
			break;
		// Story 4: two right rotations give 2,3,4,5,1, the same result as three left rotations.
		case 4:
			shiftMenuRight();
			shiftMenuRight();
			break;
		// Any other value, including 5, keeps story 1 centred.
		default:
			break;
		}
	}

	/**
	 * あるシナリオが購入済みの場合に呼ばれるメソット
	 * onResumeの購入済みなどの確認後に呼ばれる
	 *
	 * @param storyNumber シナリオ番号
	 */
	private void setupPurchasedPage(int storyNumber) {
		// Reached from onResume for stories 2 to 4 when their own addon or addon 0 is enabled. It
		// repeats the setupStoryPage layout, and also hides the buy button and shows the diamond
		// layout that setupLockedPage may have hidden on an earlier resume.
		View storyView = getStoryView(storyNumber);

		// storyNumberが正しくセットされていれば発生しない
		if (storyView == null) {
			DebugLog.d(logTag, "対象のViewが存在しない。シナリオ=" + storyNumber);
			return;
		}

		// 購入ボタンを非表示にする
		ImageButton buyButton = (ImageButton) storyView.findViewById(R.id.diamond_buy);
		// The buy button is looked up by id and checked for null before it is hidden.
		if (buyButton != null) buyButton.setVisibility(View.INVISIBLE);

		// ダイアモンドレイアウトを表示
		FrameLayout diamondLayout = (FrameLayout) storyView.findViewById(R.id.diamond_layout);
		// Shown again because the page may have been locked on an earlier resume.
		diamondLayout.setVisibility(View.VISIBLE);

		// ダイアモンドレイアウトの設定
		FrameLayout.LayoutParams diamondLayoutParams =
				(FrameLayout.LayoutParams)diamondLayout.getLayoutParams();
		diamondLayoutParams.width = DisplayUtil.scaleForWidth(this, 520);
		diamondLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		diamondLayoutParams.setMargins(0, 0, 0, DisplayUtil.scaleForWidth(this, 80));
		diamondLayout.setLayoutParams(diamondLayoutParams);

		// 続きからボタン
		DiamondButton tsuzukiButton = (DiamondButton) storyView.findViewById(R.id.diamond_tsuzuki);
		tsuzukiButton.setBackgroundResource(R.drawable.btn_top_tsuzuki);
		tsuzukiButton.setPressedBackgroundResource(R.drawable.btn_top_tsuzuki_on);
		tsuzukiButton.setId(R.id.diamond_tsuzuki);
		tsuzukiButton.setOnTouchListener(this);

		// 「続きから」ボタンの設定
		FrameLayout.LayoutParams tsuzukiParams =
				(FrameLayout.LayoutParams)tsuzukiButton.getLayoutParams();
		tsuzukiParams.width = DisplayUtil.scaleForWidth(this, 294);
		tsuzukiParams.height = DisplayUtil.scaleForWidth(this, 140);
		tsuzukiParams.setMargins(0, 0, 0, 0);
		tsuzukiButton.setLayoutParams(tsuzukiParams);

		// 最初からボタン
		DiamondButton startButton =
				(DiamondButton) storyView.findViewById(R.id.diamond_start);
		startButton.setBackgroundResource(R.drawable.btn_top_start);
		startButton.setPressedBackgroundResource(R.drawable.btn_top_start_on);
		startButton.setId(R.id.diamond_start);
		startButton.setOnTouchListener(this);

		// 「最初から」ボタンの設定
		FrameLayout.LayoutParams startParams =
				(FrameLayout.LayoutParams)startButton.getLayoutParams();
		startParams.width = DisplayUtil.scaleForWidth(this, 294);
		startParams.height = DisplayUtil.scaleForWidth(this, 140);
		startParams.setMargins(0, DisplayUtil.scaleForWidth(this, 135), 0, 0);
		startButton.setLayoutParams(startParams);

		// 手帳ボタン
		DiamondButton techoButton =
				(DiamondButton) storyView.findViewById(R.id.diamond_techo);
		techoButton.setBackgroundResource(R.drawable.btn_top_memo);
		techoButton.setPressedBackgroundResource(R.drawable.btn_top_memo_on);
		techoButton.setId(R.id.diamond_techo);
		techoButton.setOnTouchListener(this);

		// 「手帳」ボタンの設定
		FrameLayout.LayoutParams techoParams =
				(FrameLayout.LayoutParams)techoButton.getLayoutParams();
		techoParams.width = DisplayUtil.scaleForWidth(this, 252);
		techoParams.height = DisplayUtil.scaleForWidth(this, 120);
		techoParams.setMargins(0, DisplayUtil.scaleForWidth(this, 78), 0, 0);
		techoButton.setLayoutParams(techoParams);

		// シナリオボタン
		DiamondButton scenarioButton =
				(DiamondButton) storyView.findViewById(R.id.diamond_scenario);
		scenarioButton.setBackgroundResource(R.drawable.btn_top_scenario);
		scenarioButton.setPressedBackgroundResource(R.drawable.btn_top_scenario_on);
		scenarioButton.setId(R.id.diamond_scenario);
		scenarioButton.setOnTouchListener(this);

		// 「シナリオ」ボタンの設定
		FrameLayout.LayoutParams scenarioParams =
				(FrameLayout.LayoutParams)scenarioButton.getLayoutParams();
		scenarioParams.width = DisplayUtil.scaleForWidth(this, 252);
		scenarioParams.height = DisplayUtil.scaleForWidth(this, 120);
		scenarioParams.setMargins(0, DisplayUtil.scaleForWidth(this, 78), 0, 0);
		scenarioButton.setLayoutParams(scenarioParams);

		// 横スクロールボタンをセットアップ
		setupScrollButtons(storyNumber);

		// ヘルプボタン
		ImageButton howtoButton = (ImageButton)
				storyView.findViewById(R.id.btn_top_howto);
		
		// 「ヘルプ」ボタンの設定
		FrameLayout.LayoutParams howtoParams =
				(FrameLayout.LayoutParams)howtoButton.getLayoutParams();
		howtoParams.width = DisplayUtil.scaleForWidth(this, 80);
		howtoParams.height = DisplayUtil.scaleForWidth(this, 90);
		howtoButton.setLayoutParams(howtoParams);
		
		if (howtoButton != null) howtoButton.setOnTouchListener(this);

		// キャラクタボタン
		ImageButton characterButton = (ImageButton)
				storyView.findViewById(R.id.btn_top_character);
		
		// 「キャラクタ」ボタンの設定
		FrameLayout.LayoutParams characterParams =
				(FrameLayout.LayoutParams)characterButton.getLayoutParams();
		characterParams.width = DisplayUtil.scaleForWidth(this, 104);
		characterParams.height = DisplayUtil.scaleForWidth(this, 90);
		characterButton.setLayoutParams(characterParams);
		
		if (characterButton != null) characterButton.setOnTouchListener(this);

		// エフェクト表示
		String tagForStartButton = String.format(effectTagFormat, storyNumber);
		String tagForTsuzukiButton = String.format(effectTagFormat, storyNumber);
		
		// 最初からボタンエフェクト
		DiamondButton startButtonEffect =
				(DiamondButton) storyView.findViewById(R.id.diamond_start_effect);
		startButtonEffect.setBackgroundResource(R.drawable.effect_image_top_start);
		startButtonEffect.setPressedBackgroundResource(R.drawable.btn_top_start_on);
		startButtonEffect.setId(R.id.diamond_start_effect);
		startButtonEffect.setOnTouchListener(this);

		// 「最初から」ボタンエフェクトの設定
		FrameLayout.LayoutParams startEffectParams =
				(FrameLayout.LayoutParams)startButtonEffect.getLayoutParams();
		startEffectParams.width = DisplayUtil.scaleForWidth(this, 310);
		startEffectParams.height = DisplayUtil.scaleForWidth(this, 150);
		startEffectParams.setMargins(0, DisplayUtil.scaleForWidth(this, 128), 0, 0);
		startButtonEffect.setLayoutParams(startEffectParams);

		// エフェクトボタンのタグを設定
		startButtonEffect.setTag(tagForStartButton);

		DiamondButton tsuzukiButtonEffect =
				(DiamondButton) storyView.findViewById(R.id.diamond_tsuzuki_effect);
		tsuzukiButtonEffect.setBackgroundResource(R.drawable.effect_image_top_tsuzuki);
		tsuzukiButtonEffect.setPressedBackgroundResource(R.drawable.btn_top_tsuzuki_on);
		tsuzukiButtonEffect.setId(R.id.diamond_tsuzuki_effect);
		tsuzukiButtonEffect.setOnTouchListener(this);

		// 「続きから」ボタンエフェクトの設定
		FrameLayout.LayoutParams tsuzukiEffectParams =
				(FrameLayout.LayoutParams)tsuzukiButtonEffect.getLayoutParams();
		tsuzukiEffectParams.width = DisplayUtil.scaleForWidth(this, 310);
		tsuzukiEffectParams.height = DisplayUtil.scaleForWidth(this, 150);
		tsuzukiEffectParams.setMargins(0, DisplayUtil.scaleForWidth(this, -7), 0, 0);
		tsuzukiButtonEffect.setLayoutParams(tsuzukiEffectParams);

		// エフェクトボタンのタグを設定
		tsuzukiButtonEffect.setTag(tagForTsuzukiButton);

		// エフェクトアニメーションの起動
		this.startEffectAnimation(storyView, storyNumber);

	}

	/**
	 * あるシナリオが未購入の場合に呼ばれるメソット
	 *
	 * @param storyNumber シナリオ番号
	 */
	private void setupLockedPage(int storyNumber) {
		// Reached from onResume for each of stories 2 to 4 that is not enabled.
		View storyView = getStoryView(storyNumber);

		if (storyView == null) {
			return;
		}

		// ダイアモンドレイアウトを非表示
		FrameLayout diamondLayout = (FrameLayout) storyView.findViewById(R.id.diamond_layout);
		// Hides the story buttons so only the buy button and the navigation buttons remain.
		diamondLayout.setVisibility(View.INVISIBLE);

		// 購入ボタンをセットアップ
		ImageButton buyButton = (ImageButton) storyView.findViewById(R.id.diamond_buy);
		buyButton.setVisibility(View.VISIBLE);
		// The tag holds the page's story number as an Integer; the click handler itself takes the
		// story from storyNumbers[2].
		if (storyNumber != 5) {
			buyButton.setTag(Integer.valueOf(storyNumber));
			buyButton.setOnTouchListener(this);
		}

		// 横スクロールボタンをセットアップ
		setupScrollButtons(storyNumber);

		// ヘルプボタン
		ImageButton howtoButton = (ImageButton) storyView.findViewById(R.id.btn_top_howto);
		
		// 「ヘルプ」ボタンの設定
		FrameLayout.LayoutParams howtoParams =
				(FrameLayout.LayoutParams)howtoButton.getLayoutParams();
		howtoParams.width = DisplayUtil.scaleForWidth(this, 80);
		howtoParams.height = DisplayUtil.scaleForWidth(this, 90);
		howtoButton.setLayoutParams(howtoParams);
		
		if (howtoButton != null) howtoButton.setOnTouchListener(this);
		howtoButton.bringToFront();

		// キャラクタボタン
		ImageButton characterButton = (ImageButton) storyView.findViewById(R.id.btn_top_character);
		
		// 「キャラクタ」ボタンの設定
		FrameLayout.LayoutParams characterParams =
				(FrameLayout.LayoutParams)characterButton.getLayoutParams();
		characterParams.width = DisplayUtil.scaleForWidth(this, 104);
		characterParams.height = DisplayUtil.scaleForWidth(this, 90);
		characterButton.setLayoutParams(characterParams);
		
		if (characterButton != null) characterButton.setOnTouchListener(this);
		characterButton.bringToFront();

	}

	/**
	 * 横にならぶメニュー画面pageのViewを現在の順番で追加[アタッチ]する
	 *
	 */
	private void attachAllStories() {
		// Each attachView removes the view first and then appends it, so calling this after a
		// rotation rebuilds the child order from menuViews[0] to menuViews[4], and scroll page i
		// is child i.
		LinearLayout scrollViewLayout =
				(LinearLayout) rootView.findViewById(R.id.scrollView_layout);

		this.attachView(scrollViewLayout, menuViews[0]);
		this.attachView(scrollViewLayout, menuViews[1]);
		this.attachView(scrollViewLayout, menuViews[2]);
		this.attachView(scrollViewLayout, menuViews[3]);
		this.attachView(scrollViewLayout, menuViews[4]);
	}

	/**
	 * 横に並ぶメニュー画面pageのViewを切り離す[デタッチ]する
	 *
	 */
	private void detachAllStories() {
		// Works from the story fields, not menuViews, and skips any field that is already null.
		LinearLayout scrollViewLayout =
				(LinearLayout) rootView.findViewById(R.id.scrollView_layout);

		if (story1View != null) this.detachView(scrollViewLayout, story1View);
		if (story2View != null) this.detachView(scrollViewLayout, story2View);
		if (story3View != null) this.detachView(scrollViewLayout, story3View);
		if (story4View != null) this.detachView(scrollViewLayout, story4View);
		if (story5View != null) this.detachView(scrollViewLayout, story5View);
	}

	/**
	 * 各シナリオ画面の背景画像を解放する
	 *
	 */
	private void releaseStoryViews() {
		// Hides the root first so no page is drawn while its images are cleared.
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}

		if (story1View != null) {
			ImageView bgImage1 = (ImageView)story1View.findViewById(R.id.main_menu_bg1);
			this.releaseImageView(bgImage1);

			// After releaseImageView, the bitmap, drawable and background are cleared as well, and
			// the field is then set to null so getStoryView returns null for this story.
			bgImage1.setImageBitmap(null);
			bgImage1.setImageDrawable(null);
			bgImage1.setBackgroundResource(0);

			story1View.destroyDrawingCache();
			story1View = null;
		}

		if (story2View != null) {
			ImageView bgImage2 =
					(ImageView) story2View.findViewById(R.id.main_menu_bg2);
			this.releaseImageView(bgImage2);
			bgImage2.setImageBitmap(null);
			bgImage2.setImageDrawable(null);
			bgImage2.setBackgroundResource(0);

			story2View.destroyDrawingCache();
			story2View = null;
		}

		if (story3View != null) {
			ImageView bgImage3 =
					(ImageView) story3View.findViewById(R.id.main_menu_bg3);
			this.releaseImageView(bgImage3);
			bgImage3.setImageBitmap(null);
			bgImage3.setImageDrawable(null);
			bgImage3.setBackgroundResource(0);

			story3View.destroyDrawingCache();
			story3View = null;
		}

		if (story4View != null) {
			ImageView bgImage4 =
					(ImageView) story4View.findViewById(R.id.main_menu_bg4);
			this.releaseImageView(bgImage4);
			bgImage4.setImageBitmap(null);
			bgImage4.setImageDrawable(null);
			bgImage4.setBackgroundResource(0);

			story4View.destroyDrawingCache();
			story4View = null;
		}

		if (story5View != null) {
			ImageView bgImage5 = (ImageView) story5View.findViewById(R.id.main_menu_bg5);
			this.releaseImageView(bgImage5);
			bgImage5.setImageBitmap(null);
			bgImage5.setImageDrawable(null);
			bgImage5.setBackgroundResource(0);

			story5View.destroyDrawingCache();
			story5View = null;
		}
	}

	/**
	 * 指定シナリオ画面の横スクロールボタンをセットアップ
	 *
	 * @param storyNumber シナリオ番号
	 */
	private void setupScrollButtons(int storyNumber) {

		// Does nothing when the story view is null.
		View storyView = getStoryView(storyNumber);

		if (storyView != null) {

			// 左へ回転ボタン
			leftScrollButton =
					(ImageButton) storyView.findViewById(R.id.scrollLeftButton);

			FrameLayout.LayoutParams leftParams =
					(FrameLayout.LayoutParams)leftScrollButton.getLayoutParams();
			// Only the width is set; the height stays as given in the layout XML.
			leftParams.width = DisplayUtil.scaleForWidth(this, 50);
			leftScrollButton.setLayoutParams(leftParams);

			leftScrollButton.setOnClickListener(leftScrollListener);

			// 右へ回転ボタン
			rightScrollButton =
					(ImageButton) storyView.findViewById(R.id.scrollRightButton);

			FrameLayout.LayoutParams rightParams =
					(FrameLayout.LayoutParams)rightScrollButton.getLayoutParams();
			rightParams.width = DisplayUtil.scaleForWidth(this, 50);
			rightScrollButton.setLayoutParams(rightParams);

			rightScrollButton.setOnClickListener(rightScrollListener);
		}
	}

	/**
	 * メニュー登場順を左（デクリメント方向）へ１つ回転させる
	 *
	 */
	private void shiftMenuLeft() {

		// Saves index 0 so it can wrap to index 4. Example: 4,5,1,2,3 becomes 5,1,2,3,4, moving
		// the story that was on page 3 to the centre.
		View topView = menuViews[0];
		int topNumber = storyNumbers[0];

		for (int i = 0; i < 4; i++) { // 順に詰める iは0,1,2,3
			menuViews[i] = menuViews[i + 1]; // 1→0 2→1 3→2 4→3
			storyNumbers[i] = storyNumbers[i + 1];
		}

		menuViews[4] = topView;
		storyNumbers[4] = topNumber;

	}

	/**
	 * 引数のシナリオを「続きから」スタート
	 *
	 * @param storyNumber シナリオ番号
	 */
	private void openContinueStory(int storyNumber) {
		// StorageFactory gives the scenario storage for this story; its player name decides
		// whether name entry comes first.
		ScenarioSource scenarioSource = StorageFactory.createStorage(
				getApplicationContext(), storyNumber);

		Intent intent;

		// If getPlayerName is null, the name entry screen is shown first, and returnToMenu is set.
		// A null scenarioSource skips name entry and opens the scenario directly.
		if (scenarioSource != null &&
				scenarioSource.getPlayerName() == null) {

			// 名前入力画面へ遷移
			intent = new Intent(this, NameEntryActivity.class);
			intent.putExtra("returnToMenu", true);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
		} else {

			// シナリオを開く
			intent = new Intent(this, ScenarioActivity.class);
			// continueModeEnabled true goes to ScenarioActivity here, while startNewStory sends
			// false to StoryActivity.
			intent.putExtra("continueModeEnabled", true);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
		}

	}

	/**
	 * 引数のシナリオを「最初から」スタート
	 *
	 * @param storyNumber シナリオ番号
	 */
	private void startNewStory(int storyNumber) {
		ScenarioSource scenarioSource = StorageFactory.createStorage(
				getApplicationContext(), storyNumber);

		Intent intent;

		// If getPlayerName is null, the name entry screen is shown first. A null scenarioSource
		// falls through to StoryActivity.
		if (scenarioSource != null &&
				scenarioSource.getPlayerName() == null) {
			// 名前入力画面へ遷移
			intent = new Intent(this, NameEntryActivity.class);
			intent.putExtra("returnToMenu", true);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
		} else {
			// ストーリー画面を CLEAR_TOP で起動
			intent = new Intent(this, StoryActivity.class);
			// With CLEAR_TOP, if a StoryActivity is already in the task, the activities above it
			// are cleared before the intent is delivered.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("continueModeEnabled", false);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
		}

	}

	/**
	 * 押されたボタンに応じて、中央に表示中のシナリオの処理を行う
	 *
	 */
	private void onMenuButtonClicked(View v) {
		// The story always comes from the centre slot, index 2, not from the page that owns the
		// touched button; since every swipe is recentred, this is the story on screen.
		int storyNumber = storyNumbers[2];
		DebugLog.d(logTag, "story_number is " + storyNumber);

		Intent intent = null;

		// The continue, start and add-on paths stop the blink and finish the menu after launching;
		// the notebook, help and teaser paths leave the menu in the back stack.
		switch (v.getId()) {

		case R.id.diamond_tsuzuki:
		case R.id.diamond_tsuzuki_effect:
			// 続きからボタンが押されたときの処理
			stopEffectAnimation();
			openContinueStory(storyNumber); // 続きのストーリーから開始
			finish();
			break;

		case R.id.diamond_start:
		case R.id.diamond_start_effect:
			// 最初からボタンが押されたときの処理
			stopEffectAnimation();
			startNewStory(storyNumber); // 最初のシーンから開始
			finish();
			break;

		case R.id.diamond_techo:
			// 手帳ボタンが押されたときの処理
			intent = new Intent(this, TechoActivity.class);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;

		case R.id.diamond_scenario:
		// The scenario button and the buy button on a locked page both open the add-on screen for
		// the centre story.
		case R.id.diamond_buy:
			// シナリオもしくは購入ボタンが押されたときの処理
			stopEffectAnimation();

			// 追加シナリオ画面を起動
			intent = new Intent(this, AddonActivity2.class);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			finish();
			break;

		case R.id.btn_top_howto:
			// ヘルプボタンの処理
			intent = new Intent(this, HowtoActivity.class);
			// Help and character both open HowtoActivity and differ only in the switchButton
			// extra, 0 here and 1 below.
			intent.putExtra("switchButton", 0);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;

		case R.id.btn_top_character:
			// キャラクタボタンの処理
			intent = new Intent(this, HowtoActivity.class);
			intent.putExtra("switchButton", 1);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;

		case R.id.btn_teaser:
			// Opens the teaser link with ACTION_VIEW; any exception, such as no app able to handle
			// the intent, is caught and shown as a toast.
			try {
				// ティーザーのリンクを開く
				String url = getResources().getString(R.string.link_teaser);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(browserIntent);

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "No application cah handle this request",
					Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 「続きから」または「最初から」のエフェクトボタンを表示し、点滅させる
	 * 利用アニメーションは、半透明 <-> 不透明の繰り返し
	 *
	 * @param view 現在表示対象になっているシナリオのView
	 * @param storyNumber 現在表示対象になっているシナリオ番号
	 */
	@SuppressWarnings("deprecation")
	private void startEffectAnimation(View view, int storyNumber) {
		// Nothing is animated unless both effect buttons exist in this page.
		DiamondButton continue_button = (DiamondButton) view.findViewById(R.id.diamond_tsuzuki_effect);
		DiamondButton start_button    = (DiamondButton) view.findViewById(R.id.diamond_start_effect);

		if (continue_button != null && start_button != null) {

			// ステータスを取得
			ScenarioPrefs prefs = new ScenarioPrefs(this);

			// ステータスを保存している設定値を指定するためのキーのサフィックス
			currentStoryKey = prefs.getSuffixForRoute(storyNumber);

			// シナリオが開始済みか否かで場合分け
			if (prefs.getStarted(currentStoryKey) == prefs.startedValue) {
				// A started story blinks the continue effect, otherwise the start effect blinks;
				// only the chosen one is made visible here.
				continue_button.setVisibility(View.VISIBLE);
				effectAnimator =
						ObjectAnimator.ofFloat(continue_button, "alpha", 0.4f, 1);
			}

			else {
				start_button.setVisibility(View.VISIBLE);
				effectAnimator =
						ObjectAnimator.ofFloat(start_button, "alpha", 0.4f, 1);
			}

			// Fades from 0.4 to full alpha over 1500 ms and back, repeating without end until
			// stopEffectAnimation ends it.
			effectAnimator.setRepeatMode(ValueAnimator.REVERSE);
			effectAnimator.setRepeatCount(ValueAnimator.INFINITE);
			effectAnimator.setDuration(1500);
			effectAnimator.start();
		}
	}

	/**
	 * The class names are compared exactly, so subclasses of ImageButton or DiamondButton do not
	 * match; on a match the event is passed to the parent's onTouch before this activity acts on
	 * it.
	 */
	private void forwardTouchToDiamond(View view, MotionEvent event) {
		// DiamondButton の子の ImageButton へのタッチを親の DiamondButton に中継する
		if (view.getClass().getName().equals("android.widget.ImageButton") &&
				view.getParent().getClass().getName().equals("jp.co.obraria.conannara.view.DiamondButton")) {
			DiamondButton parent = (DiamondButton) view.getParent();
			parent.onTouch(view, event);
		}
	}

	/**
	 * Every event goes to forwardTouchToDiamond first, and the menu action fires only when
	 * TouchTracker.isPrimaryPointerUp reports the release. Returning false leaves the event
	 * unconsumed, so the view's own touch handling still runs.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		forwardTouchToDiamond(view, event);

		if (TouchTracker.isPrimaryPointerUp(event)) {
			this.onMenuButtonClicked(view);
		}

		return false;
	}

	/**
	 * 対応するViewを外部と切り離す
	 */
	private void detachView(LinearLayout scrollViewLayout, View storyView) {
		// A null layout or view is ignored.
		if (scrollViewLayout == null || storyView == null) return;

		// After removal from the scroll layout, any other LinearLayout parent the view still has
		// also drops it, so the view is free to be added again.
		scrollViewLayout.removeView(storyView);

		if (storyView != null &&
				storyView.getParent() != null &&
				storyView.getParent() instanceof LinearLayout) {
			LinearLayout viewGroup = (LinearLayout) storyView.getParent();
			viewGroup.removeView(storyView);

		}
	}

	/**
	 * 対応するViewを切り離してからレイアウトに追加する
	 */
	private void attachView(LinearLayout scrollViewLayout, View storyView) {
		if (scrollViewLayout == null || storyView == null) {
			return;
		}

		// A view can have only one parent and addView throws IllegalStateException for a view that
		// still has one, so it is detached first.
		this.detachView(scrollViewLayout, storyView);
		scrollViewLayout.addView(storyView);
	}

	/**
	 * エフェクトアニメーションの停止
	 */
	private void stopEffectAnimation() {
		// Nothing happens if no animation has been started.
		if (effectAnimator != null) {
			effectAnimator.end();
		}
	}

}
