/*
 * Shows the notebook screen for one story: a background, the current episode's synopsis in a
 * WebView, a bookmark image and six buttons. onCreate sets the layout, loads the story chosen by
 * the Intent's storyNumber, then calls initViews, which reads the synopsis row for the story's
 * chapter and episode from a CSV asset, builds the HTML, lays out the buttons and shows an alert
 * if the text could not be read. Touches go through onTouch to pressedButton. That method starts
 * StoryActivity in continue mode, opens TechoContentActivity with content type 1, 2 or 3, opens
 * NameEntryActivity, or finishes this screen.
 */
package jp.co.obraria.conannara;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnofen.sdk.android.Cosmic4;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.scenario2.TouchTracker;
import jp.co.obraria.utilities.ResourceActivity;

public class TechoActivity extends ResourceActivity implements OnTouchListener {

	private final String storyNumberKey = "storyNumber";
	/**
	 * The window's content view, set in onCreate before the bookmark image is looked up.
	 */
	private ViewGroup contentRoot = null;
	/**
	 * Defaults to 1 when the Intent has no storyNumber extra; every screen started from here
	 * receives it.
	 */
	private int storyNumber = 1;
	/**
	 * Supplies the synopsis file name, chapter, episode and title; it must be set before initViews
	 * or readSynopsisText runs.
	 */
	private ScenarioSource story = null;

	/**
	 * Reads the asset named by story.getSynopsisFile() as Shift-JIS CSV and returns the third column of
	 * one row, or null on read failure or a short row. Rows are 15 per chapter, e.g. chapter 2,
	 * episode 3 gives row (2-1)*15+3-1 = 17, 0-based. An index past the last row throws
	 * IndexOutOfBoundsException.
	 */
	private String readSynopsisText(int chapterIndex, int episodeIndex) {
		final AssetManager assetManager = getResources().getAssets();
		final ArrayList<String[]> stringArrayList = new ArrayList<String[]>();
		String line;

		try {
			InputStream inputStream;
			// The whole file is read into memory before the row is picked, one String[] per line.
			inputStream = assetManager.open(story.getSynopsisFile());
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "Shift-JIS"));
			while (true) {
				String l = reader.readLine();
				if (l == null) {
					reader.close();
					break;
				}
				// A plain split on commas, so a field containing a comma becomes extra columns and
				// moves the text column.
				stringArrayList.add(l.split(","));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		/* 1章あたり15行、3列目が本文 */
		String[] row = stringArrayList.get((chapterIndex - 1) * 15 + episodeIndex - 1);
		// A row with fewer than three fields yields null, and the caller treats that the same as a
		// read failure.
		if (row != null && 3 <= row.length) {
			line = row[2];
		} else {
			line = null;
		}
		return line;
	}

	/* 背景・本文・ボタンを設定する */
	private void initViews() {

		String storyTitle;
		int errorCode = 0;
		int id;
		int chapterIndex;
		int errorId;

		/* 背景画像設定 */
		id = getResources().getIdentifier("bg_techo", "drawable", getPackageName());

		// getIdentifier returns 0 when no drawable has that name, so the background is only set
		// when bg_techo exists.
		if (id != 0) {
			FrameLayout body = (FrameLayout) findViewById(R.id.layout_body);
			if (body != null) {
				body.setBackgroundDrawable(loadDrawable(id));
			}
		}
		
		WebView webview = (WebView) findViewById(R.id.text_view);
		chapterIndex = story.getChapter();
		// id holds the episode number here. Later it is reused for view ids.
		id = story.getEpisode();

		//シナリオのあらすじを表示
		String recordText = readSynopsisText(chapterIndex, id);
		// The title goes into the HTML as it is, with no escaping.
		storyTitle = story.getScenarioTitle();
		// The empty branch means a readable synopsis needs no further handling.
		if (recordText != null) {
			;
		} else {
			// テキスト読み失敗時
			if (errorCode == 0) {
				errorCode = -500;
			}
			// An empty string stands in for the text so the page still builds; the -500 code
			// triggers the alert at the end.
			recordText = "";
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.recordTextParent);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
		// Left and right margins are 35 and the top is 150, each scaled by
		// DisplayUtil.scaleForWidth.
		layoutParams.setMargins(DisplayUtil.scaleForWidth(this, 35), DisplayUtil.scaleForWidth(this, 150), DisplayUtil.scaleForWidth(this, 35), 0);
		layout.setLayoutParams(layoutParams);

		// Font sizes and line height are scaled with scaleForDensity and then written into the
		// HTML as px values.
		int titleFontSize = DisplayUtil.scaleForDensity(this, 16);
		int chapterFontSize = DisplayUtil.scaleForDensity(this, 15);
		int textFontSize = DisplayUtil.scaleForDensity(this, 13);
		int lineHeight = DisplayUtil.scaleForDensity(this, 14);

		String html = "<body style='background:transparent;'>"
				+ "<div style='text-align:center;font-size:"+titleFontSize+"px;font-weight:bold;margin-bottom:1px;'><br>"
				+ storyTitle
				+ "</div>"
				+ "<div style='text-align:center;color:#c00;font-weight:bold;font-size:"+chapterFontSize+"px;margin-bottom:3px;'>"
				+ getString(R.string.message_techo_chapter)
				+ "</div>"
				+ "<div style='font-size:"+textFontSize+"px;line-height:"+ lineHeight +"px'>" + "%s" + "</div>"
				+ "</body>";

		// Loaded with no base URL, so the '#' of the colour is not read as the end of a URL.
		webview.loadDataWithBaseURL(null, String.format(Locale.JAPAN, html,
				chapterIndex, id, recordText),
				"text/html; charset=UTF-8", "UTF-8", null);
		// Together with the body's transparent background, this lets the notebook background show
		// through the text.
		webview.setBackgroundColor(Color.TRANSPARENT);

		// 開始ボタン設定
		id = R.id.btn_techo_start;
		// Each button block below repeats the same steps: look up the view, set its scaled size
		// and margins, and register this activity as its touch listener.
		ImageButton startButton = (ImageButton) findViewById(id);
		LinearLayout.LayoutParams startParams = (LinearLayout.LayoutParams) startButton.getLayoutParams();
		startParams.width = DisplayUtil.scaleForWidth(this, 287);
		startParams.height = DisplayUtil.scaleForWidth(this, 150);
		startButton.setLayoutParams(startParams);
		startButton.setOnTouchListener(this);

		// "EVENTS"ボタン設定
		id = R.id.btn_techo_event;
		ImageButton eventButton = (ImageButton) findViewById(id);
		FrameLayout.LayoutParams eventParams = (FrameLayout.LayoutParams) eventButton.getLayoutParams();
		eventParams.width = DisplayUtil.scaleForWidth(this, 247);
		eventParams.height = DisplayUtil.scaleForWidth(this, 60);
		eventParams.setMargins(0, 0, DisplayUtil.scaleForWidth(this, 100), DisplayUtil.scaleForWidth(this, 205));
		eventButton.setLayoutParams(eventParams);
		eventButton.setOnTouchListener(this);

		// "ITEMS"ボタン設定
		id = R.id.btn_techo_item;
		ImageButton itemButton = (ImageButton) findViewById(id);
		FrameLayout.LayoutParams itemParams = (FrameLayout.LayoutParams) itemButton.getLayoutParams();
		itemParams.width = DisplayUtil.scaleForWidth(this, 233);
		itemParams.height = DisplayUtil.scaleForWidth(this, 58);
		itemParams.setMargins(0, 0, DisplayUtil.scaleForWidth(this, 100), DisplayUtil.scaleForWidth(this, 130));
		itemButton.setLayoutParams(itemParams);
		itemButton.setOnTouchListener(this);

		// "MEDALS"ボタン設定
		id = R.id.btn_techo_medal;
		ImageButton medalButton = (ImageButton) findViewById(id);
		FrameLayout.LayoutParams medalParams = (FrameLayout.LayoutParams) medalButton.getLayoutParams();
		medalParams.width = DisplayUtil.scaleForWidth(this, 133);
		medalParams.height = DisplayUtil.scaleForWidth(this, 130);
		medalParams.setMargins(DisplayUtil.scaleForWidth(this, 120), 0, 0, DisplayUtil.scaleForWidth(this, 130));
		medalButton.setLayoutParams(medalParams);
		medalButton.setOnTouchListener(this);

		// "名前を変える"ボタン設定
		id = R.id.btn_name_change;
		ImageButton nameChangeButton = (ImageButton) findViewById(id);
		FrameLayout.LayoutParams nameChangeParams = (FrameLayout.LayoutParams) nameChangeButton.getLayoutParams();
		nameChangeParams.width = DisplayUtil.scaleForWidth(this, 196);
		nameChangeParams.height = DisplayUtil.scaleForWidth(this, 52);
		nameChangeParams.setMargins(0, 0, 0, DisplayUtil.scaleForWidth(this, 70));
		nameChangeButton.setLayoutParams(nameChangeParams);
		nameChangeButton.setOnTouchListener(this);

		// "戻る"ボタン設定
		id = R.id.btn_techo_back;
		ImageButton backButton = (ImageButton) findViewById(id);
		FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
		backParams.width = DisplayUtil.scaleForWidth(this, 76);
		backParams.height = DisplayUtil.scaleForWidth(this, 40);
		backParams.setMargins(DisplayUtil.scaleForWidth(this, 20), 0, 0, DisplayUtil.scaleForWidth(this, 70));
		backButton.setLayoutParams(backParams);
		backButton.setOnTouchListener(this);

		// エラーがあれば警告を表示
		if (errorCode != 0) {
			// The alert uses the unreadable-story title; it is shown only after the whole layout
			// is set up, so the screen behind it is complete.
			errorId = R.string.error_message_retry_and_reinstall;
			if (errorCode == -500) {
				errorId = R.string.error_message_retry_and_reinstall;
			}
			DisplayUtil.showAlert(
					this,
					getString(R.string.error_title_can_not_read_the_story),
					getString(errorId));
		}
	}

	/* 押したボタンの絵柄を変更する */
	@SuppressLint("ClickableViewAccessibility")
	public void updatePressFeedback(View view, MotionEvent e) {
		// Matches only the exact ImageButton class; while the finger is down the button gets a
		// half-transparent grey tint, which a release or secondary pointer up clears.
		if (view.getClass().getName().equals("android.widget.ImageButton")) {
			ImageButton btn = (ImageButton) view;
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				btn.setColorFilter(Color.argb(128, 128, 128, 128));
			} else if (e.getAction() == MotionEvent.ACTION_UP
					|| e.getAction() == MotionEvent.ACTION_POINTER_UP) {
				btn.setColorFilter(null);
			}
		}
	}

	/*
	 * ******************************************************************
	 * * OnCreate Overrides
	 * ******************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout must be set before initViews, and story must exist before it, since it
		// reads chapter, episode and title.
		setContentView(R.layout.activity_techo);
		
		Intent intent = getIntent();
		if (intent != null) {
			storyNumber = intent.getIntExtra(storyNumberKey, 1);
		}
		story = StorageFactory.createStorage(getApplicationContext(), storyNumber);

		// Bookmark lookup uses this content root rather than the activity's findViewById.
		contentRoot = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

		/* 画面部品を設定する */
		initViews();
		
		// The bookmark drawable name depends on the story, e.g. story 3 gives
		// "bg_techo_shiori_03".
		final int bookMarkImageId = getResources().getIdentifier(
				"bg_techo_shiori_0" + Integer.toString(storyNumber), "drawable", getPackageName());
		setBitmapFromResource((ImageView) contentRoot.findViewById(R.id.image_techo_shiori), bookMarkImageId);
	}

	@Override
	public void onStart() {
		super.onStart();
		Cosmic4.getInstance().trackView(this);
	}

	/* そのボタンが何を押されたかに応じて処理を分ける。 */
	public void pressedButton(View view) {
		Intent intent;
		switch (view.getId()) {
		// The start button reopens StoryActivity with continueModeEnabled and finishes this
		// screen; the three content buttons leave it on the back stack.
		case R.id.btn_techo_start:
			intent = new Intent(this, StoryActivity.class);
			intent.putExtra("continueModeEnabled", true);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			finish();
			break;

		case R.id.btn_techo_event:
			// The contentType extra picks the page: 1 for events, 2 for items, 3 for medals.
			intent = new Intent(this, TechoContentActivity.class);
			intent.putExtra("contentType", 1);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;
			
		case R.id.btn_techo_item:
			intent = new Intent(this, TechoContentActivity.class);
			intent.putExtra("contentType", 2);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;
			
		case R.id.btn_techo_medal:
			intent = new Intent(this, TechoContentActivity.class);
			intent.putExtra("contentType", 3);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;
			
		case R.id.btn_name_change:
			intent = new Intent(this, NameEntryActivity.class);
			// This instance is handed over through a static field before the name entry screen
			// starts.
			NameEntryActivity.currentActivity = TechoActivity.this;
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			break;
			
		default:
			// The back button and any other view id close this screen.
			finish();
			break;
		}
	}

	/* 画面上でApp利用者がイベントを引き起こせるイベントに対する処理 */
	/* 物語選択画面でのタッチイベントに関する処理 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every event updates the tint; only a pointer-up accepted by TouchTracker runs the button
		// action.
		updatePressFeedback(view, event);
		if (TouchTracker.isPrimaryPointerUp(event)) {
			pressedButton(view);
		}
		// Not consuming the event lets the button's own touch handling continue.
		return false;
	}
}
