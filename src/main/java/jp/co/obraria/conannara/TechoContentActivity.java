/*
 * Shows one of three notebook pages for a story: a grid of event pictures, a grid of collected
 * items, or a set of chapter medals. The page is picked by the intent's contentType extra (1, 2 or
 * 3), and the storyNumber extra selects the ScenarioSource that all pages read from. onCreate
 * creates that storage, sets the layout, sizes the shared views in initViews and then fills
 * list_items. Touches go through onTouch to pressedButton, which tells the back button, picture
 * tiles and the enlarged picture apart by tag and view id. Tapping an unlocked picture opens an
 * overlay with a save dialog, and saving writes a PNG to external storage and registers it with
 * MediaStore.
 */
package jp.co.obraria.conannara;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welnofen.sdk.android.Cosmic4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.scenario2.TouchTracker;
import jp.co.obraria.utilities.LogUtil;
import jp.co.obraria.utilities.ResourceActivity;

public class TechoContentActivity extends ResourceActivity implements View.OnTouchListener {
	/**
	 * Set once in onCreate before any page is filled. It is read for medal counts, event names and
	 * availability, and for bitmaps in stories other than 1.
	 */
	private ScenarioSource saveData = null;

	private final String storyNumberKey = "storyNumber";

	/**
	 * Selects the name table in getItemName. It also decides whether pictures come from drawable
	 * resources (story 1) or from saveData bitmaps (any other story).
	 */
	private int storyNumber = 1;

	private ImageView headerImage;
	private ImageView bgBlockImage;
	private ImageButton bigImageButton;
	/**
	 * Rebuilt in showBigImage for the picture last opened, and shown by pressedButton when the
	 * enlarged picture is tapped. It stays null until a tile has been opened.
	 */
	private AlertDialog bigImageDialog;
	private TextView operationView;

	/**
	 * Looked up with a 1-based number, so number 1 gives letter_envelope. It has 17 entries, so
	 * the 18th tile of the item grid gets no name in story 2.
	 */
	private List<String> story2ItemNames = Arrays.asList(new String[] {
			"letter_envelope", "fliers", "letter", "table", "jammer",
			"alarm_clock", "security_card", "bookstand", "recorder",
			"bracelet", "note", "public_phone", "map", "doll", "blue_gem",
			"mobile_phone", "old_letter" });

	/**
	 * Story 3 item names, indexed the same way as story2ItemNames.
	 */
	private List<String> story3ItemNames = Arrays.asList(new String[] {
			"dango", "tire", "cellphone", "number_plate", "dress", "autograph",
			"blackmail", "tea_cup", "doorlock", "applepie", "script",
			"broken_necklace", "burned_torch", "ring", "switch", "book" });

	/**
	 * Story 4 item names, indexed the same way as story2ItemNames.
	 */
	private List<String> story4ItemNames = Arrays.asList(new String[] {
			"item_kamonabe", "item_pass", "item_envelope",
			"item_certificate", "item_towel", "item_letter", "item_memo",
			"item_newspaper", "item_shirt", "item_picture", "item_bullet",
			"item_notebook", "item_team_picture", "item_formation",
			"item_stadium", "item_parfait", "item_cap", "item_mini_lights" });

	// タイルの本棚ID
	private final int imageButtonId = 70;

	// タイルの本棚ID(大きい画像)
	private final int bigImageButtonId = 90;

	/**
	 * 戻るボタンのID
	 */
	private final int backActionId = -100;

	/**
	 * 画像保存ダイアログを組み立てる。
	 * 
	 * @param image
	 *            保存する画像
	 * @return 画像保存ダイアログ(AlertDialog)
	 */
	private AlertDialog createSaveDialog(Bitmap image) {
		// Used for stories other than 1, where the picture is already a bitmap in memory. The
		// positive button hands that bitmap to TechoSaveDialogListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.message_techo_content_save_the_picture));
		builder.setPositiveButton(
				getString(R.string.message_techo_content_save),
				new TechoSaveDialogListener(this, image));
		builder.setNegativeButton(
				getString(R.string.message_techo_content_cancel),
				new TechoNoOpDialogListener(this));
		// Lets the back key cancel the dialog without running either button listener.
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Maps a story and a 1-based item number to an image base name. Story 1 pads the number to at
	 * least two digits, so 5 gives item05 and 123 gives item123. Stories 2 to 4 give null when the
	 * number is out of range, e.g. 17 in story 3, whose list has 16 entries, and any other story
	 * gives null.
	 */
	private String getItemName(int story, int number) {
		String itemName = null;

		// number は 1 始まり
		switch (story) {
		case 1:
			itemName = String.format(Locale.US, "item%02d", number);
			break;
		case 2:
			if (number >= 1 && number <= story2ItemNames.size()) {
				itemName = story2ItemNames.get(number - 1);
			}
			break;
		case 3:
			if (number >= 1 && number <= story3ItemNames.size()) {
				itemName = story3ItemNames.get(number - 1);
			}
			break;
		case 4:
			if (number >= 1 && number <= story4ItemNames.size()) {
				itemName = story4ItemNames.get(number - 1);
			}
			break;
		}

		return itemName;
	}

	/**
	 * View オブジェクトの初期化を行う
	 */
	private void initViews() {

		// ヘッダーラベル
		headerImage = (ImageView) findViewById(R.id.header_image);
		LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerImage.getLayoutParams();
		// Header size and margins are set from design values here, and each page later swaps only
		// the header's bitmap.
		headerParams.width = DisplayUtil.scaleForWidth(this, 327);
		headerParams.height = DisplayUtil.scaleForWidth(this, 48);
		headerParams.setMargins(0, DisplayUtil.scaleForWidth(this, 20), 0,
				DisplayUtil.scaleForWidth(this, 20));
		headerImage.setLayoutParams(headerParams);

		// 背景
		bgBlockImage = (ImageView) findViewById(R.id.bg_block);
		// Skipped when the layout has no bg_block view.
		if (bgBlockImage != null) {
			setBitmapFromResource(bgBlockImage, R.drawable.bg_block);
		}

		// 戻るボタン
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back_circle);
		// pressedButton treats a view as the back button when its tag equals -100. Tile tags are 0
		// or more and the big image's tag is 90, so neither matches.
		btnBack.setTag(R.string.button_action, backActionId);
		FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) btnBack.getLayoutParams();
		backParams.width = DisplayUtil.scaleForWidth(this, 120);
		backParams.height = DisplayUtil.scaleForWidth(this, 68);
		btnBack.setLayoutParams(backParams);
		btnBack.setOnTouchListener(this);

		// コンテンツ
		FrameLayout list = (FrameLayout) findViewById(R.id.list_items);
		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) list.getLayoutParams();
		listParams.setMargins(0, DisplayUtil.scaleForWidth(this, 20), 0,
				DisplayUtil.scaleForWidth(this, 20));
		list.setLayoutParams(listParams);

		// 操作説明
		operationView = (TextView) findViewById(R.id.operation_view);
		FrameLayout.LayoutParams operationParams = (FrameLayout.LayoutParams) operationView.getLayoutParams();
		operationParams.setMargins(0, DisplayUtil.scaleForWidth(this, 43), DisplayUtil.scaleForWidth(this, 15), 0);
		operationView.setLayoutParams(operationParams);
		operationView.setTextSize(DisplayUtil.scaleForDensity(this, 10));

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setVerticalFadingEdgeEnabled(true);
		// A scaled fading edge is drawn at the scroll ends, and overscroll effects are turned off.
		scrollView.setFadingEdgeLength(DisplayUtil.scaleForWidth(this, 20));
		scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
	}

	/**
	 * 他のクラスから画像の保存を呼び出すためのメソッド
	 */
	static boolean savePicture(TechoContentActivity activity, Bitmap bitmap) {
		// Returns false when the PNG could not be written. A true result means the file was
		// registered and a confirmation dialog was shown.
		return activity.saveBitmapToGallery(bitmap);
	}

	/**
	 * 獲得したメダルを表示する。
	 */
	private void populateMedals() {

		if (headerImage != null) {
			setBitmapFromResource(headerImage, R.drawable.label_medal);
		}

		// フレームボックス
		FrameLayout list = (FrameLayout) findViewById(R.id.list_items);

		// Medal tiles are placed by absolute margins inside the FrameLayout. The tile at row i,
		// column j sits at left j×(tileWidth+marginHorizontal) and top
		// i×(tileHeight+marginVertical), so row 1, column 2 is two tile-plus-gap widths right and
		// one down.
		int tileWidth = DisplayUtil.scaleForWidth(this, 160);
		int tileHeight = DisplayUtil.scaleForWidth(this, 259);
		int marginHorizontal = DisplayUtil.scaleForWidth(this, 15);
		int marginVertical = DisplayUtil.scaleForWidth(this, 30);

		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 3; ++j) {
				FrameLayout medalItem = (FrameLayout) getLayoutInflater()
						.inflate(R.layout.medal_view, null);

				// 位置を指定する。
				FrameLayout.LayoutParams clip = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				clip.setMargins(j * tileWidth + j * marginHorizontal, i
						* tileHeight + i * marginVertical, 0, 0);
				medalItem.setLayoutParams(clip);

				// 章のヘッダーを設定する。
				ImageView title = (ImageView) medalItem
						.findViewById(R.id.medal_title_image);

				// Chapters run from 1 to 6 in reading order, so i=1, j=2 gives chapter 6 and the
				// resource medal_header_6. getIdentifier returns 0 when no such drawable exists.
				String medalHeaderResName = "medal_header_" + ((i * 3 + j) + 1);
				int medalHeaderResId = getResources().getIdentifier(
						medalHeaderResName, "drawable", getPackageName());
				title.setImageResource(medalHeaderResId);

				// 章の獲得情報を取得して設定する。
				ImageView medal = (ImageView) medalItem
						.findViewById(R.id.medal_image);
				int achievementCount = 0;

				// Without save data the count stays 0, which still shows bronze. A count of 3
				// gives silver and 5 gives gold.
				if (saveData != null) {
					achievementCount = saveData.getSeikaiCount((i * 3 + j) + 1);
				}

				// 2以下は銅、4以下は銀、それ以上は金
				if (achievementCount <= 2) {
					medal.setImageResource(R.drawable.medal_bronze);
				} else if (achievementCount <= 4) {
					medal.setImageResource(R.drawable.medal_silver);
				} else {
					medal.setImageResource(R.drawable.medal_gold);
				}

				FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title.getLayoutParams();
				titleParams.width = DisplayUtil.scaleForWidth(this, 130);
				titleParams.height = DisplayUtil.scaleForWidth(this, 48);
				title.setLayoutParams(titleParams);

				FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) medalItem
						.findViewById(R.id.medal_frame).getLayoutParams();
				frameParams.width = tileWidth;
				frameParams.height = tileHeight;
				medalItem.findViewById(R.id.medal_frame).setLayoutParams(frameParams);

				FrameLayout.LayoutParams medalParams = (FrameLayout.LayoutParams) medal.getLayoutParams();
				medalParams.width = DisplayUtil.scaleForWidth(this, 120);
				medalParams.height = DisplayUtil.scaleForWidth(this, 120);
				medalParams.setMargins(0, DisplayUtil.scaleForWidth(this, 65), 0, 0);
				medal.setLayoutParams(medalParams);

				// 章を獲得した場合の表示される獲得問題カウントと文字。
				TextView comment = (TextView) medalItem
						.findViewById(R.id.text_label);
				comment.setText(String.format(
						getString(R.string.message_techo_content_count_answer),
						achievementCount));

				FrameLayout.LayoutParams commentParams = (FrameLayout.LayoutParams) comment.getLayoutParams();
				commentParams.setMargins(0, 0, 0, DisplayUtil.scaleForWidth(this, 13));
				comment.setLayoutParams(commentParams);
				comment.setTextSize(DisplayUtil.scaleForDensity(this, 6));

				// フレームレイアウトに章を追加する。
				list.addView(medalItem);

			}

		}

	}

	private boolean saveBitmapToGallery(Bitmap bitmap) {

		// The file goes to the Pictures folder under the external storage root and is named from
		// the current local time as yyyyMMdd_HHmmss.png. Two saves within the same second reuse
		// one name, and the second overwrites the file.
		File pictures = new File(Environment.getExternalStorageDirectory()
				.getPath());
		final String filenameFormat = "yyyyMMdd_HHmmss";

		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(filenameFormat,
				Locale.getDefault());

		String datename = dateFormat.format(date).toString();
		String filename = datename + ".png";
		String fullpath = pictures.getAbsolutePath() + "/Pictures/" + filename;
		FileOutputStream fos;
		try {
			// Opening the stream throws an IOException when the path cannot be written. That
			// returns false before MediaStore or any dialog is touched.
			fos = new FileOutputStream(fullpath);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				// The finally block closes the stream even when compress or flush throws. An
				// exception from close also ends in the catch below.
				fos.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The image is registered with MediaStore by its absolute path only after a successful
		// write, so the media provider can list it.
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = this.getContentResolver();

		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.ImageColumns.DATA, fullpath);
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		// The confirmation has just one button, labelled OK, whose listener is
		// TechoDismissDialogListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.message_techo_content_saved_the_picture));
		builder.setNegativeButton(
				getString(R.string.message_techo_content_ok),
				new TechoDismissDialogListener(this));
		builder.setCancelable(true);
		builder.create().show();

		return true;

	}

	/**
	 * 与えられたResource IDの大きい絵を保存するダイアログを作成する。
	 * 
	 * @param resourceId
	 *            表示する大きい絵 Resource ID
	 * @return 作成したダイアログを返します。
	 */
	private AlertDialog createBigImageDialog(int resourceId) {
		// Used for story 1, where pictures are drawable resources. The resource is decoded into a
		// bitmap here, and the same bitmap goes to both the save and the cancel listener.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.message_techo_content_save_the_picture));

		builder.setPositiveButton(
				getString(R.string.message_techo_content_save),
				new TechoSaveConfirmListener(this, bitmap));

		builder.setNegativeButton(
				getString(R.string.message_techo_content_cancel),
				new TechoDiscardListener(this, bitmap));

		builder.setCancelable(true);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * タイルの本棚をグリッドに表示する
	 */
	private void populateIllustrationGrid() {

		if (headerImage != null) {
			setBitmapFromResource(headerImage, R.drawable.label_event);
		}

		// フレームボックス
		FrameLayout list = (FrameLayout) findViewById(R.id.list_items);

		// 大きい絵
		bigImageButton = (ImageButton) findViewById(R.id.big_image);
		// The enlarged picture is resized and given view id and tag 90, so pressedButton
		// recognises it by id. Its image is set later by showBigImage.
		FrameLayout.LayoutParams bigImageParams = (FrameLayout.LayoutParams) bigImageButton
				.getLayoutParams();
		bigImageParams.width = DisplayUtil.scaleForWidth(this, 480);
		bigImageParams.height = DisplayUtil.scaleForWidth(this, 720);
		bigImageButton.setLayoutParams(bigImageParams);
		bigImageButton.setId(bigImageButtonId);
		bigImageButton.setTag(bigImageButtonId);
		bigImageButton.setOnTouchListener(this);

		int tileWidth = DisplayUtil.scaleForWidth(this, 160);
		int tileHeight = DisplayUtil.scaleForWidth(this, 240);

		int marginHorizontal = DisplayUtil.scaleForWidth(this, 15);
		int marginVertical = DisplayUtil.scaleForWidth(this, 15);

		// Becomes 1 once any tile is unlocked, and only then is the zoom hint shown in
		// operationView.
		int anyUnlocked = 0;
		final int ownTilesInTheRow = 3;
		// There are always 18 tiles (6 rows × 3), whatever the size of the event table. The index
		// h×3+w runs from 0 to 17, so row 2, column 1 is index 7.
		final int numberOfRows = 6;

		for (int h = 0; h < numberOfRows; h++) {
			for (int w = 0; w < ownTilesInTheRow; w++) {
				ImageButton imageButton = new ImageButton(this);

				FrameLayout.LayoutParams clip = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				clip.setMargins(w * tileWidth + w * marginHorizontal, h
						* tileHeight + h * marginVertical, 0, 0);

				clip.width = tileWidth;
				clip.height = tileHeight;

				imageButton.setLayoutParams(clip);
				imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
				imageButton.setPadding(0, 0, 0, 0);

				// サムネイル名
				final int index = h * ownTilesInTheRow + w;
				// The name comes from saveData events; an index at or beyond getEventTableSize() gives
				// null.
				final String imageName = getPictureName(index);
				// saveData decides availability from the event name. A locked tile gets the
				// placeholder image and no touch listener, so it cannot be opened.
				if (saveData.isEventImageAvailable(imageName)) {

					// The thumbnail name wraps the event name, so abc gives _abc_m. Story 1 looks
					// it up as a drawable, and other stories load it from saveData.
					String thumbnailName = String.format(Locale.getDefault(),
							"_%s_m", imageName);
					if (storyNumber == 1) {
						int drawableId = getResources().getIdentifier(
								thumbnailName, "drawable", getPackageName());
						imageButton.setImageResource(drawableId);
					} else {
						if (saveData != null) {
							Bitmap bitmap = saveData.loadBitmap(thumbnailName);
							imageButton.setImageBitmap(bitmap);
						}
					}

					// All unlocked tiles share view id 70, which pressedButton uses to recognise a
					// tile. The tag keeps the index that showBigImage turns back into the event
					// name.
					imageButton.setId(imageButtonId);
					imageButton.setTag(index);
					imageButton.setOnTouchListener(this);
					anyUnlocked = 1;

				} else {
					// 未取得の絵
					imageButton.setImageResource(R.drawable.notcompleted);
				}

				list.addView(imageButton);

			}

		}

		if (anyUnlocked != 0) {
			operationView
					.setText(getString(R.string.message_techo_content_operation_zoom_picture));
			operationView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns null for a negative index or one at or beyond saveData.getEventTableSize().
	 */
	private String getPictureName(int index) {
		String pictureName = null;
		if (index >= 0 && index < saveData.getEventTableSize()) {
			pictureName = saveData.getEvent(index);
		}
		return pictureName;
	}

	final boolean isExternalStorageMounted() {
		LogUtil.debug("TechoContentActivity", Environment.getExternalStorageState() + ", "
				+ Environment.MEDIA_MOUNTED);
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount gives false.
		return (Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * アイテムをグリッドに表示する
	 */
	private void populateItemGrid() {
		if (headerImage != null) {
			setBitmapFromResource(headerImage, R.drawable.label_item);
		}

		FrameLayout list = (FrameLayout) findViewById(R.id.list_items);

		// Item tiles are square and use marginHorizontal for both gaps. The tile at row h, column
		// w sits at left w×(tileWidth+gap) and top h×(tileHeight+gap).
		int tileWidth = DisplayUtil.scaleForWidth(this, 160);
		int tileHeight = DisplayUtil.scaleForWidth(this, 160);
		int marginHorizontal = DisplayUtil.scaleForWidth(this, 15);

		for (int h = 0; h < 6 /* tilesInTheColumn */; h++) {
			for (int w = 0; w < 3 /* ownTilesInTheRow */; w++) {
				ImageView imageView = new ImageView(this);

				FrameLayout.LayoutParams clip = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				clip.setMargins(w * tileWidth + w * marginHorizontal, h
						* tileHeight + h * marginHorizontal, 0, 0);

				clip.width = tileWidth;
				clip.height = tileHeight;

				imageView.setLayoutParams(clip);

				// The tile index is 0-based but item numbers are 1-based, so the first tile asks
				// getItemName for number 1.
				final int index = h * 3 /* ownTilesInTheRow */+ w;
				final String imageName = getItemName(storyNumber, index + 1);
				if (saveData.isItemImageAvailable(imageName)) {

					// Story 1 items use drawables named with a leading underscore, such as
					// _item01, on a white background, with their number as tag. Other stories load
					// a thumbnail bitmap from saveData and set no tag. Item views get no touch
					// listener.
					if (storyNumber == 1) {
						int drawableId = getResources().getIdentifier(
								"_" + imageName, "drawable", getPackageName());
						imageView.setImageResource(drawableId);
						imageView.setTag(index + 1);
						imageView.setBackgroundColor(imageView.getResources()
								.getColor(android.R.color.white));
					} else {
						if (saveData != null) {
							Bitmap bitmap = saveData.loadThumbnail(imageName);
							imageView.setImageBitmap(bitmap);
						}
					}

				} else {
					imageView.setImageResource(R.drawable.bg_item_blank);
				}

				list.addView(imageView);
			}

		}
	}

	/**
	 * リソースを開放する。
	 */
	private void releaseImages() {

		releaseImageView(headerImage);
		releaseImageView(bgBlockImage);

		// Requests a garbage collection after the header and background views are passed to
		// releaseImageView.
		System.gc();
	}

	public void applyPressedColorFilter(View view, MotionEvent event) {
		// ImageButtonの場合のみ、タッチイベントを処理するように
		if (view.getClass().getName().equals("android.widget.ImageButton")) {
			ImageButton imageButton = (ImageButton) view;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// DOWN applies a half-transparent grey tint as pressed feedback. UP, POINTER_UP
				// and CANCEL clear it, so a cancelled press does not leave the tint behind.
				imageButton.setColorFilter(Color.argb(0x80, 0x80, 0x80, 0x80));
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_POINTER_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				imageButton.setColorFilter(null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ストーリー番号
		Intent intent = getIntent();
		if (intent != null) {
			// Stays 1 when the extra is missing.
			storyNumber = intent.getIntExtra(storyNumberKey, 1);
		}

		// The storage must exist before any page is filled, since the illustration, item and medal
		// pages all read saveData.
		saveData = StorageFactory.createStorage(getApplicationContext(),
				storyNumber);

		System.gc();
		setContentView(R.layout.activity_techo_content);
		// The content view is kept so pressedButton can hide it before finishing.
		contentView = (ViewGroup) getWindow().getDecorView().findViewById(
				android.R.id.content);

		// initViews runs first because the populate methods use the headerImage and operationView
		// it looks up.
		initViews();

		// A contentType other than 1, 2 or 3 leaves list_items empty.
		int contentType = getIntent().getIntExtra("contentType", 1);
		switch (contentType) {
		case 1:
			populateIllustrationGrid();
			break;
		case 2:
			populateItemGrid();
			break;
		case 3:
			populateMedals();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Cosmic4.getInstance().trackView(this);
	}

	@Override
	/** タッチ処理を記述しています */
	public boolean onTouch(View view, MotionEvent event) {
		applyPressedColorFilter(view, event);

		// pressedButton runs only when TouchTracker reports the primary pointer going up.
		// Returning false does not consume the event.
		if (TouchTracker.isPrimaryPointerUp(event)) {
			this.pressedButton(view);
		}
		return false;
	}

	/**
	 * ボタンを押下した場合、呼び出されるメソッド
	 * 
	 * @param view
	 */
	public void pressedButton(View view) {
		// The tag is parsed as an integer before any other check, so every view routed here needs
		// a numeric tag; tiles and the big image are then told apart by view id.
		if (Integer.valueOf(view.getTag().toString()) == backActionId) {

			final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.big_image_layout);
			int bigImageVisibility = frameLayout.getVisibility();
			// Back first closes the enlarged picture overlay and restores the zoom hint. Only a
			// back press with no overlay showing hides the content, releases images and finishes.
			if (bigImageVisibility == View.VISIBLE) {
				frameLayout.setVisibility(View.GONE);
				operationView.setText(getString(R.string.message_techo_content_operation_zoom_picture));
			} else {

				// メインページに戻ります
				if (contentView != null) {
					contentView.setVisibility(View.INVISIBLE);
				}

				releaseImages();

				finish();
			}

		} else if (view.getId() == imageButtonId) {
			this.showBigImage(view);
		} else if (view.getId() == bigImageButtonId) {
			// The dialog is null until showBigImage has run, so a tap before that does nothing.
			if (bigImageDialog != null) {
				bigImageDialog.show();
			}
		}

	}

	public void showBigImage(View view) {
		// 大きい絵を表示し、保存ダイアログを用意する。

		final int index = Integer.valueOf(view.getTag().toString());
		String imageName = String.format(Locale.getDefault(), "_%s",
				getPictureName(index));

		if (storyNumber == 1) {
			int drawableId = getResources().getIdentifier(imageName,
					"drawable", getPackageName());
			bigImageButton.setImageResource(drawableId);
			bigImageDialog = createBigImageDialog(drawableId);

		} else {
			Bitmap bitmap = null;
			if (saveData != null) {
				bitmap = saveData.loadBitmap(imageName);
				bigImageButton.setImageBitmap(bitmap);
			}

			// For stories other than 1, the dialog gets the loaded bitmap, which stays null when
			// there is no save data.
			bigImageDialog = createSaveDialog(bitmap);
		}

		final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.big_image_layout);
		frameLayout.setVisibility(View.VISIBLE);
		// The overlay gets its own touch listener while shown, and the hint text switches to the
		// save instruction.
		frameLayout.setOnTouchListener(new TechoTouchConsumer(this));
		operationView
				.setText(getString(R.string.message_techo_content_operation_save_the_picture));
	}

}
