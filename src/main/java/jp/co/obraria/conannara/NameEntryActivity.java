/*
 * Runs a two-screen flow for entering the player name of one story. onCreate reads the story
 * number and a returnToMenu flag from the intent, opens that story's storage and builds the entry
 * screen. Touches on the registered views go through onTouch, which hands button presses to
 * pressedButton, where each view's numeric tag picks the action. Confirming shortens the name,
 * saves it and swaps in the done screen, whose operation button is retagged to open MainActivity3.
 * rootView and freshEntry describe the screen being shown, so the recycle helpers and
 * onBackPressed act on the current layout.
 */
package jp.co.obraria.conannara;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.scenario2.TouchTracker;
import jp.co.obraria.utilities.ResourceActivity;

public class NameEntryActivity extends ResourceActivity implements TextView.OnEditorActionListener, View.OnTouchListener {

	/**
	 * Root of whichever layout is current; replaced by showEntryScreen and showDoneScreen and
	 * searched by the recycle helpers and onBackPressed.
	 */
	private ViewGroup rootView = null;
	private ImageButton operationButton = null;
	private ImageButton backCircleButton = null;
	private EditText nameField = null;
	private TextView nameLabel = null;
	private FrameLayout nameBackground = null;

	/**
	 * Intent extra key used both to read the story number here and to pass it on to MainActivity3.
	 */
	private final String storyNumberKey = "storyNumber";
	/**
	 * Story whose storage and drawables are used; stays 1 when the intent has no such extra.
	 */
	private int storyNumber = 1;
	private ScenarioSource nameStore = null;
	/**
	 * True while the entry screen is showing and false on the done screen.
	 * recycleCurrentScreenImages and the tag -100 back branch both depend on it.
	 */
	private boolean freshEntry = true;
	/**
	 * Set from the returnToMenu extra; decides whether back on the entry screen opens
	 * MainActivity3 or finishes with a result.
	 */
	private boolean returnToMenu = false;

	public static Activity currentActivity = null;

	@Override
	public void onStart() {
		super.onStart();
		Cosmic4.getInstance().trackView(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only a key event carrying Enter hides the keyboard and moves focus off the field;
		// actions that arrive without a key event are consumed without doing anything.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			DisplayUtil.hideKeyboard(this);
			nameBackground.requestFocus();
			return true;
		} else
			return true;
	}

	public void applyPressFilter(View view, MotionEvent event) {
		// The exact class-name test means only plain ImageButton instances get tinted; subclasses
		// and other views pass through unchanged.
		if(view.getClass().getName().equals("android.widget.ImageButton")){
			ImageButton imageButton = (ImageButton)view;
			// Pressing darkens the button with a half-transparent grey filter; a lifted pointer or
			// a cancelled gesture clears it.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				imageButton.setColorFilter(Color.argb(128,128,128,128));
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
				imageButton.setColorFilter(null);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every touch on a registered view closes the keyboard and takes focus from the name
		// field, so tapping the background area ends typing.
		DisplayUtil.hideKeyboard(this);
		nameBackground.requestFocus();
		// The background serves only that purpose; buttons also get press tinting and fire their
		// action once, when the primary pointer lifts.
		if (view.getId() != R.id.name_background) {
			applyPressFilter(view, event);
			if (TouchTracker.isPrimaryPointerUp(event)) {
				pressedButton(view);
			}
		}
		// Returning true consumes every event, so these views' own click handling does not see the
		// gesture.
		return true;
	}

	public void pressedButton(View view) {
		// The tag is parsed as an int, so every view passed here needs a numeric tag; 50 confirms
		// the name, 20 opens the main screen and -100 goes back.
		int viewType = Integer.valueOf(view.getTag().toString());
		switch (viewType) {
		case 50:
			// Runs while freshEntry is still true, so the entry screen's images are the ones
			// released.
			recycleCurrentScreenImages();
			DisplayUtil.hideKeyboard(this);
			// Example: typing "abcdef" stores and shows "abcd"; an empty field stores the
			// default_name string.
			String enteredName = sanitizeName(nameField.getText().toString());
			nameStore.setPlayerName(enteredName);
			showDoneScreen(enteredName);
			break;
		case 20:
			openMainScreen();
			break;
		case -100:
			// On the done screen back rebuilds the entry screen instead of leaving the activity.
			if (!freshEntry) {
				recycleCurrentScreenImages();
				showEntryScreen();
			} else {
				if (returnToMenu) {
					openMainScreen();
				} else {
					// Leaving without the main screen hides the layout, reports RESULT_OK with
					// flagTop false to the caller, then frees images and finishes.
					if (rootView != null) {
						rootView.setVisibility(ViewGroup.INVISIBLE);
					}
					Intent intent = new Intent();
					intent.putExtra("flagTop", false);
					setResult(Activity.RESULT_OK, intent);
					recycleCurrentScreenImages();
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the release helper from freshEntry, so it must run before freshEntry is changed for
	 * the next screen.
	 */
	private void recycleCurrentScreenImages() {
		if (freshEntry) {
			recycleEntryImages();
		} else {
			recycleDoneImages();
		}
	}

	private void openMainScreen() {
		// Hides the layout, starts MainActivity3 with the same story number, then frees the
		// current screen's images before finishing.
		if (rootView != null) {
			rootView.setVisibility(ViewGroup.INVISIBLE);
		}
		Intent intent = new Intent(this, MainActivity3.class);
		intent.putExtra(storyNumberKey, storyNumber);
		startActivity(intent);
		recycleCurrentScreenImages();
		finish();
	}

	/**
	 * 名前の検証
	 */
	private String sanitizeName(String entry) {
		// Length counts Java chars, so input longer than four is cut to its first four and an
		// empty entry falls back to the default_name string.
		if (entry.length() > 4) {
			entry = entry.substring(0, 4);
		} else if (entry.length() <= 0) {
			entry = getString(R.string.default_name);
		}
		return entry;
	}

	/**
	 * ユーザ名入力画面のキャッシュ解放
	 */
	private void recycleEntryImages() {
		// Each lookup goes through rootView, so this must run while rootView still holds the entry
		// layout.
		releaseImageView((ImageView) rootView.findViewById(R.id.bg_header));
		releaseImageView((ImageView) rootView.findViewById(R.id.bg_name_entry));
		releaseImageView((ImageView) rootView.findViewById(R.id.text_image));
		releaseImageView((ImageView) rootView.findViewById(R.id.titleImage));
		releaseButton((ImageButton) rootView.findViewById(R.id.operation_button));
	}

	/**
	 * 設定終了画面のキャッシュ解放
	 */
	private void recycleDoneImages() {
		// The done layout carries the same five ids, so the same set of views is released from it.
		releaseImageView((ImageView) rootView.findViewById(R.id.bg_header));
		releaseImageView((ImageView) rootView.findViewById(R.id.bg_name_entry));
		releaseImageView((ImageView) rootView.findViewById(R.id.text_image));
		releaseImageView((ImageView) rootView.findViewById(R.id.titleImage));
		releaseButton((ImageButton) rootView.findViewById(R.id.operation_button));
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the on-screen back button, so back follows the same
		// tag-driven branch as tapping it; nothing happens if the current layout lacks that
		// button.
		ImageButton button = (ImageButton) rootView.findViewById(R.id.btn_back_circle);
		if (button != null) {
			pressedButton(button);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras leave story 1 and returnToMenu false.
			storyNumber = intent.getIntExtra(storyNumberKey, 1);
			returnToMenu = intent.getBooleanExtra("returnToMenu", false);
		}

		// ユーザ情報ストアの読み出し
		nameStore = StorageFactory.createStorage(getApplicationContext(), storyNumber);

		System.gc();

		// nameStore has to exist before this call, because the entry screen reads the saved player
		// name from it.
		showEntryScreen();
	}

	private void showEntryScreen() {
		// ユーザ名入力画面の作成
		freshEntry = true;
		// A new layout is inflated on each call, so returning from the done screen rebuilds views
		// and listeners from scratch; freshEntry is set first so later recycling targets entry
		// images.
		rootView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_name_entry, null);
		setContentView(rootView);

		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		FrameLayout.LayoutParams titleLp = (FrameLayout.LayoutParams) titleImage.getLayoutParams();
		// The 269 by 49 size is a reference value converted by DisplayUtil.scaleForWidth for this
		// display, like every size and margin below.
		titleLp.width = DisplayUtil.scaleForWidth(this, 269);
		titleLp.height = DisplayUtil.scaleForWidth(this, 49);
		titleImage.setLayoutParams(titleLp);

		String nameExisting = nameStore.getPlayerName();
		// With no saved name the default_name string is shown, and the cursor is placed after its
		// last character.
		if (nameExisting == null) {
			nameExisting = getString(R.string.default_name);
		}
		nameField = (EditText) rootView.findViewById(R.id.name_field);
		nameField.setText(nameExisting);
		nameField.setSelection(nameExisting.length());
		nameField.setOnEditorActionListener(this);
		nameField.requestFocus();
		nameField.setTextSize(DisplayUtil.scaleForDensity(this, 10));

		FrameLayout nameLayout = (FrameLayout) findViewById(R.id.name_layout);
		RelativeLayout.LayoutParams nameLayoutLp = (RelativeLayout.LayoutParams) nameLayout.getLayoutParams();
		nameLayoutLp.width = DisplayUtil.scaleForWidth(this, 380);
		nameLayoutLp.height = DisplayUtil.scaleForWidth(this, 70);
		// Margins of 40 and 375 place the name box with the same scaling as its 380 by 70 size.
		nameLayoutLp.setMargins(DisplayUtil.scaleForWidth(this, 40), DisplayUtil.scaleForWidth(this, 375), 0, 0);
		nameLayout.setLayoutParams(nameLayoutLp);

		nameLabel = (TextView) rootView.findViewById(R.id.name_label);
		operationButton = (ImageButton) rootView.findViewById(R.id.operation_button);
		operationButton = (ImageButton) findViewById(R.id.operation_button);
		RelativeLayout.LayoutParams operationLp = (RelativeLayout.LayoutParams) operationButton.getLayoutParams();
		operationLp.width = DisplayUtil.scaleForWidth(this, 328);
		operationLp.height = DisplayUtil.scaleForWidth(this, 93);
		operationLp.setMargins(0, DisplayUtil.scaleForWidth(this, 250), 0, 0);
		operationButton.setLayoutParams(operationLp);
		operationButton.setOnTouchListener(this);

		nameBackground = (FrameLayout) rootView.findViewById(R.id.name_background);
		nameBackground.setOnTouchListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.btn_back_circle);
		button.setOnTouchListener(this);

		// getIdentifier builds the drawable name from the story number, e.g. story 2 gives
		// "bg_header_02"; a name with no matching drawable yields id 0.
		int bgResId = this.getApplicationContext().getResources()
				.getIdentifier("bg_header_0" + storyNumber, "drawable", getPackageName());
		ImageView imageView = (ImageView) rootView.findViewById(R.id.bg_header);
		setBitmapFromResource(imageView, bgResId);


		// Same naming rule for the story's main background, e.g. story 2 gives "bg_view_02".
		bgResId = this.getApplicationContext().getResources()
				.getIdentifier("bg_view_0" + storyNumber, "drawable", getPackageName());
		imageView = (ImageView) rootView.findViewById(R.id.bg_name_entry);
		setBitmapFromResource(imageView, bgResId);

		int imageResId = R.drawable.name_text;
		imageView = (ImageView) rootView.findViewById(R.id.text_image);
		setBitmapFromResource(imageView, imageResId);

		imageResId = R.drawable.label_name_entry;
		imageView = (ImageView) rootView.findViewById(R.id.titleImage);
		setBitmapFromResource(imageView, imageResId);

		operationButton = (ImageButton) rootView.findViewById(R.id.operation_button);
		operationButton.setImageBitmap(loadBitmap(R.drawable.btn_name_entry));
	}

	/**
	 * 設定終了画面の作成
	 */
	private void showDoneScreen(String enteredName) {
		// The flag flips first so back and recycling treat the done layout as current.
		freshEntry = false;

		// Must run before rootView is reassigned below, because it looks the entry views up
		// through rootView.
		recycleEntryImages();

		View doneView = View.inflate(getApplicationContext(), R.layout.activity_name_entry_done, null);
		// From here on onBackPressed and the recycle helpers search the done layout.
		rootView = (ViewGroup) doneView;

		int bgResId = getApplicationContext().getResources().getIdentifier("bg_header_0" + storyNumber,
				"drawable", getPackageName());
		ImageView imageView = (ImageView) doneView.findViewById(R.id.bg_header);
		setBitmapFromResource(imageView, bgResId);

		bgResId = getApplicationContext().getResources().getIdentifier("bg_view_0" + storyNumber,
				"drawable", getPackageName());
		imageView = (ImageView) doneView.findViewById(R.id.bg_name_entry);
		setBitmapFromResource(imageView, bgResId);

		int imageResId = R.drawable.name_text_finish;
		imageView = (ImageView) doneView.findViewById(R.id.text_image);
		setBitmapFromResource(imageView, imageResId);

		ImageView titleImage = (ImageView) doneView.findViewById(R.id.titleImage);
		FrameLayout.LayoutParams titleLp = (FrameLayout.LayoutParams) titleImage.getLayoutParams();
		titleLp.width = DisplayUtil.scaleForWidth(this, 269);
		titleLp.height = DisplayUtil.scaleForWidth(this, 49);
		titleImage.setLayoutParams(titleLp);

		imageResId = R.drawable.label_name_entry;
		imageView = (ImageView) doneView.findViewById(R.id.titleImage);
		setBitmapFromResource(imageView, imageResId);

		operationButton = (ImageButton) doneView.findViewById(R.id.operation_button);
		// Retagging to 20 makes the next press open MainActivity3 through pressedButton instead of
		// saving the name again.
		operationButton.setTag(20);
		RelativeLayout.LayoutParams operationLp = (RelativeLayout.LayoutParams) operationButton.getLayoutParams();
		operationLp.width = DisplayUtil.scaleForWidth(this, 328);
		operationLp.height = DisplayUtil.scaleForWidth(this, 93);
		operationLp.setMargins(0, DisplayUtil.scaleForWidth(this, 250), 0, 0);
		operationButton.setLayoutParams(operationLp);
		operationButton.setOnTouchListener(this);

		imageResId = R.drawable.btn_name_entry;
		imageView = (ImageView) doneView.findViewById(R.id.operation_button);
		setBitmapFromResource(imageView, imageResId);

		nameLabel = (TextView) doneView.findViewById(R.id.name_label);
		// Shows the shortened name that was saved, not the raw field text.
		nameLabel.setText(enteredName);
		// Only the done screen keeps a field reference to its back button and resizes it to 120 by
		// 68 scaled units.
		backCircleButton = (ImageButton) doneView.findViewById(R.id.btn_back_circle);
		FrameLayout.LayoutParams backCircleLp = (FrameLayout.LayoutParams) backCircleButton.getLayoutParams();
		backCircleLp.width = DisplayUtil.scaleForWidth(this, 120);
		backCircleLp.height = DisplayUtil.scaleForWidth(this, 68);
		backCircleButton.setLayoutParams(backCircleLp);
		backCircleButton.setOnTouchListener(this);

		// The layout is attached only after every view in it is configured.
		setContentView(doneView);
	}

}
