/*
 * Runs one story as a sequence of scenes: it reads a story number, builds a scene source and
 * scenario cursor for it, and lays out every view in design units scaled to the screen width.
 * showScene is the hub: it plays or reloads the current scene, types out the message through a
 * handler, shows choice buttons, swaps background and character bitmaps, and saves the scene.
 * Clicks pass a 500 ms gate shared by all instances, then step forward (advanceScene), step back
 * (rewindScene) or open other screens. The rewinding flag is set just before showScene and cleared
 * inside it, so it shapes only one pass.
 */
package jp.co.obraria.conannara;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnofen.sdk.android.Cosmic4;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.scenario.Scenario;
import jp.co.obraria.scenario.SceneFactory;
import jp.co.obraria.scenario.SceneImages;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.utilities.DebugLog;
import jp.co.obraria.utilities.RepeatClickHelper;
import jp.co.obraria.utilities.ResourceActivity;

public class ScenarioActivity extends ResourceActivity implements
		View.OnClickListener {

	private final String logTag = "ScenarioActivity";
	/**
	 * Intent extra key: read here for the story number and attached to every screen this activity
	 * starts, so the story number travels with the user.
	 */
	private final String storyNumberKey = "storyNumber";
	/**
	 * Height of the scene area in design units; DisplayUtil.scaleForWidth turns it into pixels for
	 * both scene frames and for screenHeight.
	 */
	private final int designHeight = 640;
	/**
	 * Typing state, reset by showScene for each new message and by skipTyping; package-visible
	 * like typingHandler, which is built with this activity.
	 */
	int messageIndex = 0;
	String typedChar = "";
	String typedSoFar = "";
	boolean typing = false;
	/**
	 * Message id sent to typingHandler to start typing a message.
	 */
	static int typingMessageId = 1;
	/**
	 * Set true only by rewindScene and cleared inside showScene right after the reload, so it
	 * affects a single showScene pass.
	 */
	private boolean rewinding = false;
	/**
	 * Taken from a debug resource flag in onCreate and passed to every playScene call.
	 */
	private boolean saveAllSceneData = true;
	/**
	 * Both sizes are in pixels: screenWidth comes from DisplayUtil after fitViewToScreen,
	 * screenHeight is the scaled design height; character images are placed against them.
	 */
	private int screenWidth;
	private int screenHeight;
	public int storyNumber = 1;
	private FrameLayout characterView;
	private FrameLayout finishView;
	/**
	 * Scratch reference reused by each character slot in showScene while it edits that view's
	 * layout params.
	 */
	private FrameLayout.LayoutParams imageLayoutParams;
	private FrameLayout characterNameWindow;
	private FrameLayout messageWindow;
	private TextView storyLabel;
	/**
	 * Scene source from SceneFactory; stays null when creation throws, which makes onCreate finish
	 * the activity.
	 */
	private SceneImages scenarioRunner = null;
	Scenario scenarioData = null;
	/**
	 * Jump label captured by each showScene pass; advanceScene jumps to it when the scenario
	 * reports a pending jump.
	 */
	private String gotoLabel;
	private AddonCatalog purchaseChecker = null;
	private ImageButton sceneStepButton;
	private ImageButton prevButton;
	private ImageButton nextStoryButton;
	private ImageView background1Image;
	private ImageView background2Image;
	private ImageView character1Image;
	private ImageView character2Image;
	private ImageView character3Image;
	private FrameLayout choicesLayout;
	private Button choice1Button;
	private Button choice2Button;
	private Button choice3Button;
	/**
	 * One-based position of the choice whose entry has a third "::" field, or 0 when none does;
	 * resetChoices compares the tapped button against it.
	 */
	private int choiceIndex;
	private DisplayMetrics displayMetrics = null;
	private List story2Items;
	private List story3Items;
	private List story4Items;
	/**
	 * Static, so the 500 ms click gate spans every instance of this activity, including the one
	 * started by goToNextStory.
	 */
	private static long lastClickTime=0L;

	/**
	 * Records an item image for the current story. Story 1 accepts any id starting with "item";
	 * stories 2 to 4 accept only ids in their list; a null id or any other story number does
	 * nothing. Called only when a character slot image changes.
	 */
	private void collectItem(int storyNumber, String itemId) {
		if (itemId == null) {
			return;
		}
		switch (storyNumber) {
		case 1:
			if (itemId.startsWith("item")) {
				scenarioRunner.getItemImage(itemId);
			}
			break;
		case 2:
			if (story2Items.contains(itemId)) {
				scenarioRunner.getItemImage(itemId);
			}
			break;
		case 3:
			if (story3Items.contains(itemId)) {
				scenarioRunner.getItemImage(itemId);
			}
			break;
		case 4:
			if (story4Items.contains(itemId)) {
				scenarioRunner.getItemImage(itemId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Views that are not ImageViews are ignored; others go through releaseImageView and then lose
	 * their bitmap.
	 */
	private void releaseView(View view) {
		if (!(view instanceof ImageView)) {
			return;
		}
		ImageView imageView = (ImageView) view;
		releaseImageView(imageView);
		imageView.setImageBitmap(null);
	}

	/**
	 * Seeks to the label and steps back one before showScene, which calls playScene; the order of
	 * these three calls decides which scene ends up on screen.
	 */
	private void gotoScenario(String scenarioLabel) {
		scenarioData.seekToLabel(scenarioLabel);
		scenarioData.stepBack();

		showScene();
	}

	// Static accessors for helper classes in this package.
	static void callReleaseView(ScenarioActivity activity, View view) {
		activity.releaseView(view);
	}

	static void callGotoScenario(ScenarioActivity activity, String scenarioLabel) {
		activity.gotoScenario(scenarioLabel);
	}

	/**
	 * Each choice is "target::label" with an optional third field: field 0 becomes the button tag,
	 * field 1 its text, and any third field marks that button as the one choiceIndex points to. An
	 * entry without "::" makes actions[1] throw ArrayIndexOutOfBoundsException.
	 */
	private void showChoices(String[] choices) {
		choicesLayout.setVisibility(View.VISIBLE);
		choice1Button.setVisibility(View.VISIBLE);
		choice2Button.setVisibility(View.VISIBLE);
		choice3Button.setVisibility(View.GONE);

		FrameLayout.LayoutParams choicesParams = (FrameLayout.LayoutParams) choicesLayout
				.getLayoutParams();
		// Two choices put the block 40 units down with the second button at 100; three put it at
		// 10 with buttons at 75 and 150. Any other count keeps the margins left by bindViews or an
		// earlier call.
		if (choices.length == 2) {
			choicesParams.setMargins(0, DisplayUtil
					.scaleForWidth(ScenarioActivity.this, 40), 0, 0);
			choicesLayout.setLayoutParams(choicesParams);
			FrameLayout.LayoutParams choice2Params = (FrameLayout.LayoutParams) choice2Button
					.getLayoutParams();
			choice2Params.setMargins(0, DisplayUtil.scaleForWidth(
					ScenarioActivity.this, 100), 0, 0);
			choice2Button.setLayoutParams(choice2Params);
		} else if (choices.length == 3) {
			choicesParams.setMargins(0, DisplayUtil
					.scaleForWidth(ScenarioActivity.this, 10), 0, 0);
			choicesLayout.setLayoutParams(choicesParams);
			FrameLayout.LayoutParams choice2Params = (FrameLayout.LayoutParams) choice2Button
					.getLayoutParams();
			choice2Params.setMargins(0, DisplayUtil.scaleForWidth(
					ScenarioActivity.this, 75), 0, 0);
			choice2Button.setLayoutParams(choice2Params);
			FrameLayout.LayoutParams choice3Params = (FrameLayout.LayoutParams) choice3Button
					.getLayoutParams();
			choice3Params.setMargins(0, DisplayUtil.scaleForWidth(
					ScenarioActivity.this, 150), 0, 0);
			choice3Button.setLayoutParams(choice3Params);
			choice3Button.setVisibility(View.VISIBLE);
		}

		choice1Button.setEnabled(false);
		choice2Button.setEnabled(false);
		choice3Button.setEnabled(false);

		// Entries beyond the third set no button but can still move choiceIndex. Example:
		// {"L1::Go", "L2::Stay::x"} fills two buttons and sets choiceIndex to 2.
		int i = 0, length = choices.length;
		for (i = 0; i < length; i++) {
			String[] actions = choices[i].split("::");
			if (i == 0) {
				choice1Button.setText(actions[1]);
				choice1Button.setTag(R.string.button_label, actions[0]);
			} else if (i == 1) {
				choice2Button.setText(actions[1]);
				choice2Button.setTag(R.string.button_label, actions[0]);
			} else if (i == 2) {
				choice3Button.setText(actions[1]);
				choice3Button.setTag(R.string.button_label, actions[0]);
			}
			if (actions.length > 2) {
				choiceIndex = i + 1;
			}
		}

		// The first two buttons always animate; the third animates only when three choices exist.
		ScenarioAnimator.startAnimationResource(this, choice1Button,
				R.anim.button_anim1);
		ScenarioAnimator.startAnimationResource(this, choice2Button,
				R.anim.button_anim2);
		if (choices.length == 3) {
			ScenarioAnimator.startAnimationResource(this, choice3Button,
					R.anim.button_anim1);
		}
	}

	/**
	 * One handler per activity instance, created with this activity.
	 */
	@SuppressLint("HandlerLeak")
	Handler typingHandler = new ScenarioTypingHandler(this);

	/**
	 * True only for stories 2 to 4 when the name is in that story's list, so story 1 never counts
	 * as collectible here even though collectItem accepts its "item" names. Collectibles are
	 * centred vertically and ignore position offsets.
	 */
	private boolean hasCollectible(int storyNumber, String imageFileName) {
		if (imageFileName == null) {
			return false;
		}
		switch (storyNumber) {
		case 2:
			if (story2Items.contains(imageFileName)) {
				return true;
			}
			break;
		case 3:
			if (story3Items.contains(imageFileName)) {
				return true;
			}
			break;
		case 4:
			if (story4Items.contains(imageFileName)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Must run after setContentView and after storyNumber and purchaseChecker are set, since it
	 * reads both. Every size is a design value passed through DisplayUtil.scaleForWidth, and text
	 * sizes go through scaleForDensity.
	 */
	private void bindViews() {
		characterView = (FrameLayout) findViewById(R.id.characterView);
		LinearLayout.LayoutParams characterViewParams = (LinearLayout.LayoutParams) characterView
				.getLayoutParams();
		characterViewParams.height = DisplayUtil.scaleForWidth(this, designHeight);
		characterView.setLayoutParams(characterViewParams);

		finishView = (FrameLayout) findViewById(R.id.finishView);
		LinearLayout.LayoutParams finishViewParams = (LinearLayout.LayoutParams) finishView
				.getLayoutParams();
		finishViewParams.height = DisplayUtil.scaleForWidth(this, designHeight);
		finishView.setLayoutParams(finishViewParams);

		characterNameWindow = (FrameLayout) findViewById(R.id.characterNameWindow);
		FrameLayout.LayoutParams nameWindowParams = (FrameLayout.LayoutParams) characterNameWindow
				.getLayoutParams();
		nameWindowParams.width = DisplayUtil.scaleForWidth(this, 180);
		nameWindowParams.height = DisplayUtil.scaleForWidth(this, 35);
		nameWindowParams.setMargins(0, DisplayUtil.scaleForWidth(
				ScenarioActivity.this, 5), 0, 0);
		characterNameWindow.setLayoutParams(nameWindowParams);

		messageWindow = (FrameLayout) findViewById(R.id.messageWindow);
		FrameLayout.LayoutParams messageWindowParams = (FrameLayout.LayoutParams) messageWindow
				.getLayoutParams();
		messageWindowParams.height = DisplayUtil.scaleForWidth(this, 131);
		messageWindowParams.setMargins(0, DisplayUtil.scaleForWidth(
				ScenarioActivity.this, 40), 0, 0);
		messageWindow.setLayoutParams(messageWindowParams);

		TextView characterName = (TextView) findViewById(R.id.characterName);
		FrameLayout.LayoutParams characterNameParams = (FrameLayout.LayoutParams) characterName
				.getLayoutParams();
		characterNameParams.setMargins(0, DisplayUtil
				.scaleForWidth(ScenarioActivity.this, 2), 0, 0);
		characterName.setLayoutParams(characterNameParams);
		characterName.setTextSize(DisplayUtil.scaleForDensity(ScenarioActivity.this,10));

		messageText = (TextView) findViewById(R.id.messageText);
		FrameLayout.LayoutParams messageTextParams = (FrameLayout.LayoutParams) messageText
				.getLayoutParams();
		messageTextParams.setMargins(
				DisplayUtil.scaleForWidth(ScenarioActivity.this, 11),
				DisplayUtil.scaleForWidth(ScenarioActivity.this, 10),
				DisplayUtil.scaleForWidth(ScenarioActivity.this, 11),
				DisplayUtil.scaleForWidth(ScenarioActivity.this, 11));
		messageText.setLayoutParams(messageTextParams);
		messageText.setTextSize(DisplayUtil.scaleForDensity(ScenarioActivity.this,11));

		storyLabel = (TextView) findViewById(R.id.storyLabel);
		FrameLayout.LayoutParams storyLabelParams = (FrameLayout.LayoutParams) storyLabel
				.getLayoutParams();
		storyLabelParams.setMargins(0, 0, 0, DisplayUtil.scaleForWidth(
				ScenarioActivity.this, 145));
		storyLabel.setLayoutParams(storyLabelParams);
		storyLabel.setTextSize(DisplayUtil.scaleForDensity(ScenarioActivity.this,22));

		choicesLayout = (FrameLayout) findViewById(R.id.btn_choices);
		FrameLayout.LayoutParams choicesParams = (FrameLayout.LayoutParams) choicesLayout
				.getLayoutParams();
		choicesParams.setMargins(0, DisplayUtil.scaleForWidth(ScenarioActivity.this, 20),
				0, 0);
		choicesLayout.setLayoutParams(choicesParams);

		choice1Button = (Button) findViewById(R.id.btn_choice1);
		FrameLayout.LayoutParams choice1Params = (FrameLayout.LayoutParams) choice1Button
				.getLayoutParams();
		choice1Params.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 500);
		choice1Params.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 70);
		choice1Button.setLayoutParams(choice1Params);
		choice1Button.setOnClickListener(this);
		choice1Button.setTextSize(DisplayUtil.scaleForDensity(ScenarioActivity.this,10));

		choice2Button = (Button) findViewById(R.id.btn_choice2);
		FrameLayout.LayoutParams choice2Params = (FrameLayout.LayoutParams) choice2Button
				.getLayoutParams();
		choice2Params.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 500);
		choice2Params.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 70);
		choice2Params.setMargins(0, DisplayUtil.scaleForWidth(ScenarioActivity.this, 75),
				0, 0);
		choice2Button.setLayoutParams(choice2Params);
		choice2Button.setOnClickListener(this);
		choice2Button.setTextSize(DisplayUtil.scaleForDensity(ScenarioActivity.this,10));

		choice3Button = (Button) findViewById(R.id.btn_choice3);
		FrameLayout.LayoutParams choice3Params = (FrameLayout.LayoutParams) choice3Button
				.getLayoutParams();
		choice3Params.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 500);
		choice3Params.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 70);
		choice3Params.setMargins(0, DisplayUtil.scaleForWidth(ScenarioActivity.this, 150),
				0, 0);
		choice3Button.setLayoutParams(choice3Params);
		choice3Button.setOnClickListener(this);
		choice3Button.setTextSize(DisplayUtil.scaleForDensity(ScenarioActivity.this,10));

		background1Image = (ImageView) findViewById(R.id.background1Image);
		background2Image = (ImageView) findViewById(R.id.background2Image);
		character1Image = (ImageView) findViewById(R.id.character1Image);
		character2Image = (ImageView) findViewById(R.id.character2Image);
		character3Image = (ImageView) findViewById(R.id.character3Image);

		// Only stories up to the product count get a custom panel background. Story 3 looks up
		// "bg_scenario_sousa_03"; a missing drawable makes getIdentifier return 0 and the default
		// stays.
		if (storyNumber <= purchaseChecker.getProductCount()) {
			final String key = "bg_scenario_sousa_0" + storyNumber;
			int drawId = getResources().getIdentifier(key, "drawable",
					getPackageName());
			if (drawId != 0) {
				FrameLayout sousa = (FrameLayout) findViewById(R.id.frame_scenario_sousa);
				if (sousa != null) {
					Drawable d = loadDrawable(drawId);
					sousa.setBackgroundDrawable(d);
				}
			}
		}

		// bind button functions and set size!!
		// Back to title button
		ImageButton backToTitleButton = (ImageButton) findViewById(R.id.btn_back_title);
		FrameLayout.LayoutParams backToTitleParams = (FrameLayout.LayoutParams) backToTitleButton
				.getLayoutParams();
		backToTitleParams.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 176);
		backToTitleParams.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 60);
		backToTitleButton.setLayoutParams(backToTitleParams);
		backToTitleButton.setOnClickListener(this);

		// Techo button
		ImageButton techoButton = (ImageButton) findViewById(R.id.btn_techo);
		FrameLayout.LayoutParams techoParams = (FrameLayout.LayoutParams) techoButton
				.getLayoutParams();
		techoParams.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 176);
		techoParams.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 60);
		techoButton.setLayoutParams(techoParams);
		techoButton.setOnClickListener(this);

		// go to how to page button
		ImageButton howToButton = (ImageButton) findViewById(R.id.btn_yogisha);
		FrameLayout.LayoutParams howToParams = (FrameLayout.LayoutParams) howToButton
				.getLayoutParams();
		howToParams.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 176);
		howToParams.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 60);
		howToButton.setLayoutParams(howToParams);
		howToButton.setOnClickListener(this);

		// continue scenario button
		sceneStepButton = (ImageButton) findViewById(R.id.btn_scene_step);
		FrameLayout.LayoutParams sceneStepParams = (FrameLayout.LayoutParams) sceneStepButton
				.getLayoutParams();
		sceneStepParams.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 213);
		sceneStepParams.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 120);
		sceneStepButton.setLayoutParams(sceneStepParams);
		sceneStepButton.setOnClickListener(this);

		// Button to go to the previous scene in the scenario
		prevButton = (ImageButton) findViewById(R.id.btn_scenario_prev);
		FrameLayout.LayoutParams prevParams = (FrameLayout.LayoutParams) prevButton
				.getLayoutParams();
		prevParams.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 100);
		prevParams.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 100);
		prevButton.setLayoutParams(prevParams);
		prevButton.setOnClickListener(this);
		// Repeat-on-hold is attached to the step button only when the debug resource flag is on.
		boolean longPressEnabled = getResources().getBoolean(
				R.bool.debug_enable_longpress);
		if (longPressEnabled) {
			RepeatClickHelper.attachRepeatClick(sceneStepButton);
		}

		nextStoryButton = (ImageButton) findViewById(R.id.btn_next_story);
		FrameLayout.LayoutParams nextStoryParams = (FrameLayout.LayoutParams) nextStoryButton
				.getLayoutParams();
		nextStoryParams.width = DisplayUtil.scaleForWidth(ScenarioActivity.this, 232);
		nextStoryParams.height = DisplayUtil.scaleForWidth(ScenarioActivity.this, 120);
		nextStoryButton.setLayoutParams(nextStoryParams);
		nextStoryButton.setOnClickListener(this);
	}

	/**
	 * buttonId is 1 to 3 for the tapped button; only a match with choiceIndex calls saveSeikai.
	 * Example: with choiceIndex 2, tapping choice 2 saves and tapping choice 1 does not. All three
	 * buttons are then disabled so a second tap can't count again.
	 */
	private void resetChoices(int buttonId) {
		if (choiceIndex == buttonId) {
			scenarioRunner.saveSeikai();
		}
		choiceIndex = 0;
		choice1Button.setEnabled(false);
		choice2Button.setEnabled(false);
		choice3Button.setEnabled(false);
		choice1Button.setClickable(false);
		choice2Button.setClickable(false);
		choice3Button.setClickable(false);
	}

	private void showScene() {
		boolean allowTypingMessage = true;
		// Rewinding redraws the current scene: every effect is zeroed, the scene is reloaded
		// instead of played, and the message appears in full without typing.
		if (rewinding) {
			allowTypingMessage = false;
			scenarioData.setBackground1Effect(0);
			scenarioData.setBackground2Effect(0);
			scenarioData.setCharacter1Effect(0);
			scenarioData.setCharacter2Effect(0);
			scenarioData.setCharacter3Effect(0);
			scenarioData.reload();
			setRewinding(false);
		} else {
			scenarioData.playScene(saveAllSceneData);
		}
		// A negative scene index marks the end of the chapter; the scene is reset and the next one
		// saved before the finish view appears.
		if (scenarioData.getSceneIndex() < 0) {
			// Show ending scene.
			scenarioRunner.resetScene();
			scenarioRunner.saveNextHanashi();
			showEndOfChapter();
		} else {
			// a scenario is running
			gotoLabel = scenarioData.getJumpLabel();

			int shou = scenarioData.getCurrentShou();
			int hanashi = scenarioData.getCurrentHanashi();
			int scene = scenarioData.getCurrentScene();
			DebugLog.log(logTag,
					String.format(Locale.JAPAN, "弾:%d,章:%d,話:%d,SC:%d goto %s",
							storyNumber, shou, hanashi, scene,
							gotoLabel));

			// Will continue with a delay
			if (scenarioData.getWait() > 0) {
				setLoading(false);
				new Handler().postDelayed(new ScenarioIdleRunnable(
						ScenarioActivity.this, ScenarioActivity.this),
						scenarioData.getWait() * 100);
				setLoading(false);
			}

			// Update the message window text
			if (scenarioData.getCharacterName().length() > 0) {
				((TextView) findViewById(R.id.characterName))
						.setText(scenarioData.getCharacterName());
				characterNameWindow.setVisibility(View.VISIBLE);
			} else {
				characterNameWindow.setVisibility(View.GONE);
			}
			if (scenarioData.getMessageText().length() > 0) {
				// advanceScene re-enters showScene for the next scene, which draws and saves it,
				// so this pass ends there.
				if (scenarioData.getMessageText().startsWith("<noimage")) {
					// Move to the next line immediately in the case of empty
					// scenes
					advanceScene();
					return;
				}

				// Typing state is cleared before the handler starts, so no text from the previous
				// message carries over.
				messageIndex = 0;
				typedChar = "";
				typedSoFar = "";
				typing = true;
				messageText.setText(null);

				if (allowTypingMessage) {
					typingHandler.sendEmptyMessage(typingMessageId);
				} else {
					typing = false;
					messageText.setText(scenarioData.getMessageText());
				}

				messageWindow.setVisibility(View.VISIBLE);
			} else {
				messageWindow.setVisibility(View.GONE);
			}

			sceneStepButton.setOnClickListener(this);
			nextStoryButton.setOnClickListener(this);
			// Going back is offered only from scene 3 on: the listener is attached and the button
			// is fully opaque; otherwise the listener is removed and the button is dimmed to alpha
			// 140.
			Drawable prevButtonDrawable = prevButton.getBackground();
			if (prevButtonDrawable != null && scenarioData.getCurrentScene() > 2) {
				prevButton.setOnClickListener(this);
				prevButtonDrawable.setAlpha(255);

			} else {
				prevButton.setOnClickListener(null);
				prevButtonDrawable.setAlpha(140);
			}
			prevButton.invalidate();

			// Draw a choice buttons
			hideChoiceButtons();
			// A "select" or "suiri" message shows the choices and hides stepping, rewinding and
			// the message window. With any other message the first choice goes to getEventImage
			// and the scene is skipped at once, so this pass draws and saves nothing.
			if (scenarioData.getChoices() != null) {
				if (scenarioData.getMessageText().equals("select")) {
					showChoices(scenarioData.getChoices());

					sceneStepButton.setVisibility(View.GONE);
					prevButton.setVisibility(View.GONE);
					messageWindow.setVisibility(View.GONE);
				} else if (scenarioData.getMessageText().equals("suiri")) {
					showChoices(scenarioData.getChoices());

					sceneStepButton.setVisibility(View.GONE);
					prevButton.setVisibility(View.GONE);
					messageWindow.setVisibility(View.GONE);
				} else {
					scenarioRunner.getEventImage(scenarioData.getChoice(0));
					advanceScene();
					return;
				}
			} else {
				sceneStepButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.VISIBLE);
			}

			// Draw background 1
			ScenarioAnimator.clearAnimation(this, background1Image);
			// A background bitmap is replaced only when the scenario flags a change; otherwise the
			// current image stays.
			if (scenarioData.getBackground1NeedToChange()) {
				releaseImageView(background1Image);
				Bitmap b1Bitmap = scenarioRunner.getBackground1Image();
				background1Image.setImageBitmap(b1Bitmap);
			}
			if (!rewinding) {
				ScenarioAnimator.playAnimationType(this,
						scenarioData.getBackground1Effect(), background1Image);
			}

			// Draw background 2
			ScenarioAnimator.clearAnimation(this, background2Image);
			if (scenarioData.getBackground2NeedToChange()) {
				releaseImageView(background2Image);
				Bitmap b2Bitmap = scenarioRunner.getBackground2Image();
				background2Image.setImageBitmap(b2Bitmap);
			}
			ScenarioAnimator.playAnimationType(this,
					scenarioData.getBackground2Effect(), background2Image);

			// Draw character 1
			ScenarioAnimator.clearAnimation(this, character1Image);
			// On a flagged change, the bitmap is decoded with inScaled off so outWidth and
			// outHeight are the file's own pixel size, then scaled like other design values. The
			// image is centred horizontally and sits on the scene bottom; collectibles halve the
			// top margin to sit mid-height. Example: screen 1080x1280 and a scaled image 600x800
			// give margins 240 and 480, or 240 for a collectible. The change flag is cleared only
			// when decoding succeeds.
			if (scenarioData.getCharacter1NeedToChange()) {
				collectItem(storyNumber, scenarioData.getCharacter1Image());
				BitmapFactory.Options bopts = new BitmapFactory.Options();
				bopts.inJustDecodeBounds = false;
				bopts.inScaled = false;
				Bitmap c1Bitmap = scenarioRunner.getCharacter1Image(bopts);
				if (c1Bitmap == null || bopts == null) {
					this.releaseImageView(character1Image);
					character1Image.setImageBitmap(null);
				} else {
					releaseImageView(character1Image);
					character1Image.setImageBitmap(c1Bitmap);
					imageLayoutParams = (FrameLayout.LayoutParams) character1Image
							.getLayoutParams();
					imageLayoutParams.width = DisplayUtil.scaleForWidth(this,
							bopts.outWidth);
					imageLayoutParams.height = DisplayUtil.scaleForWidth(this,
							bopts.outHeight);
					int margin_left = (screenWidth - imageLayoutParams.width) / 2;
					int margin_top = (screenHeight - imageLayoutParams.height);
					if (hasCollectible(storyNumber,
							scenarioData.getCharacter1Image())) {
						margin_top /= 2;
						DebugLog.log(logTag, String.format(Locale.JAPAN,
								"item1: %s, witdh=%d, height=%d",
								scenarioData.getCharacter1Image(),
								bopts.outWidth, bopts.outHeight));
					}
					imageLayoutParams.setMargins(margin_left, margin_top, 0, 0);
					character1Image.setLayoutParams(imageLayoutParams);
					scenarioData.setCharacter1NeedToChange(false);
				}
			}
			// Scene position offsets are scaled, doubled and added to the base margins, e.g. an x
			// of 10 that scales to 15 moves the image 30 pixels right. Zero offsets keep the
			// margins from above, and collectibles ignore offsets.
			int c1px = DisplayUtil.scaleForWidth(this,
					scenarioData.getCharacter1PosX());
			int c1py = DisplayUtil.scaleForWidth(this,
					scenarioData.getCharacter1PosY());
			if (c1px != 0 || c1py != 0) {
				if (!hasCollectible(storyNumber,
						scenarioData.getCharacter1Image())) {
					imageLayoutParams = (FrameLayout.LayoutParams) character1Image
							.getLayoutParams();
					int margin_left = (screenWidth - imageLayoutParams.width) / 2;
					int margin_top = (screenHeight - imageLayoutParams.height);
					imageLayoutParams.setMargins(margin_left + c1px * 2, margin_top
							+ c1py * 2, 0, 0);
					character1Image.setLayoutParams(imageLayoutParams);
				}
			}
			ScenarioAnimator.playAnimationType(this,
					scenarioData.getCharacter1Effect(), character1Image);

			// Draw character 2
			ScenarioAnimator.clearAnimation(this, character2Image);
			// Same decode, centring and offset steps as slot 1, for the second character.
			if (scenarioData.getCharacter2NeedToChange()) {
				collectItem(storyNumber, scenarioData.getCharacter2Image());	
				BitmapFactory.Options bopts = new BitmapFactory.Options();
				bopts.inScaled = false;
				bopts.inJustDecodeBounds = false;
				Bitmap c2Bitmap = scenarioRunner.getCharacter2Image(bopts);
				if (c2Bitmap == null || bopts == null) {
					this.releaseImageView(character2Image);
					character2Image.setImageBitmap(null);
				} else {
					releaseImageView(character2Image);
					character2Image.setImageBitmap(c2Bitmap);
					imageLayoutParams = (FrameLayout.LayoutParams) character2Image
							.getLayoutParams();
					imageLayoutParams.width = DisplayUtil.scaleForWidth(this,
							bopts.outWidth);
					imageLayoutParams.height = DisplayUtil.scaleForWidth(this,
							bopts.outHeight);
					int margin_left = (screenWidth - imageLayoutParams.width) / 2;
					int margin_top = (screenHeight - imageLayoutParams.height);
					if (hasCollectible(storyNumber,
							scenarioData.getCharacter2Image())) {
						margin_top /= 2;
						DebugLog.log(logTag, String.format(Locale.JAPAN,
								"item2: %s, witdh=%d, height=%d",
								scenarioData.getCharacter2Image(),
								bopts.outWidth, bopts.outHeight));
					}
					imageLayoutParams.setMargins(margin_left, margin_top, 0, 0);
					character2Image.setLayoutParams(imageLayoutParams);
					scenarioData.setCharacter2NeedToChange(false);
				}
			}
			int c2px = DisplayUtil.scaleForWidth(this,
					scenarioData.getCharacter2PosX());
			int c2py = DisplayUtil.scaleForWidth(this,
					scenarioData.getCharacter2PosY());
			if (c2px != 0 || c2py != 0) {
				if (!hasCollectible(storyNumber,
						scenarioData.getCharacter2Image())) {
					imageLayoutParams = (FrameLayout.LayoutParams) character2Image
							.getLayoutParams();
					int margin_left = (screenWidth - imageLayoutParams.width) / 2;
					int margin_top = (screenHeight - imageLayoutParams.height);
					imageLayoutParams.setMargins(margin_left + c2px * 2, margin_top
							+ c2py * 2, 0, 0);
					character2Image.setLayoutParams(imageLayoutParams);
				}
			}
			ScenarioAnimator.playAnimationType(this,
					scenarioData.getCharacter2Effect(), character2Image);

			// Draw character 3
			ScenarioAnimator.clearAnimation(this, character3Image);
			// Same decode, centring and offset steps as slot 1, for the third character.
			if (scenarioData.getCharacter3NeedToChange()) {
				collectItem(storyNumber, scenarioData.getCharacter3Image());
				BitmapFactory.Options bopts = new BitmapFactory.Options();
				bopts.inScaled = false;
				bopts.inJustDecodeBounds = false;
				Bitmap c3Bitmap = scenarioRunner.getCharacter3Image(bopts);
				if (c3Bitmap == null || bopts == null) {
					this.releaseImageView(character3Image);
					character3Image.setImageBitmap(null);
				} else {
					releaseImageView(character3Image);
					character3Image.setImageBitmap(c3Bitmap);
					imageLayoutParams = (FrameLayout.LayoutParams) character3Image
							.getLayoutParams();
					imageLayoutParams.width = DisplayUtil.scaleForWidth(this,
							bopts.outWidth);
					imageLayoutParams.height = DisplayUtil.scaleForWidth(this,
							bopts.outHeight);
					int margin_left = (screenWidth - imageLayoutParams.width) / 2;
					int margin_top = (screenHeight - imageLayoutParams.height);
					if (hasCollectible(storyNumber,
							scenarioData.getCharacter3Image())) {
						margin_top /= 2;
						DebugLog.log(logTag, String.format(Locale.JAPAN,
								"item3: %s, witdh=%d, height=%d",
								scenarioData.getCharacter3Image(),
								bopts.outWidth, bopts.outHeight));
					}
					imageLayoutParams.setMargins(margin_left, margin_top, 0, 0);
					character3Image.setLayoutParams(imageLayoutParams);
					scenarioData.setCharacter3NeedToChange(false);
				}
			}
			int c3px = DisplayUtil.scaleForWidth(this,
					scenarioData.getCharacter3PosX());
			int c3py = DisplayUtil.scaleForWidth(this,
					scenarioData.getCharacter3PosY());
			if (c3px != 0 || c3py != 0) {
				if (!hasCollectible(storyNumber,
						scenarioData.getCharacter3Image())) {
					imageLayoutParams = (FrameLayout.LayoutParams) character3Image
							.getLayoutParams();
					int margin_left = (screenWidth - imageLayoutParams.width) / 2;
					int margin_top = (screenHeight - imageLayoutParams.height);
					imageLayoutParams.setMargins(margin_left + c3px * 2, margin_top
							+ c3py * 2, 0, 0);
					character3Image.setLayoutParams(imageLayoutParams);
				}
			}
			ScenarioAnimator.playAnimationType(this,
					scenarioData.getCharacter3Effect(), character3Image);
			// Saved only after the scene is fully drawn; the early returns for "<noimage" and
			// auto-advancing choices skip this save.
			scenarioData.saveCurrentScene();
			System.gc();
		}
	}

	/**
	 * When the chapter ends at shou 1 and hanashi 1, the final message appears and the next button
	 * gets the return-to-top image; otherwise the chapter format string gets shou and hanashi.
	 * goToNextStory applies the same test to pick where the button leads.
	 */
	private void showEndOfChapter() {
		int shou = scenarioData.getCurrentShou();
		int hanashi = scenarioData.getCurrentHanashi();
		if (shou == 1 && hanashi == 1) {
			nextStoryButton.setImageResource(R.drawable.btn_topnimodoru);
			scenarioRunner.resetScene();
			storyLabel.setText(getString(R.string.message_scene_finished_the_story));
		} else {
			String format = getString(R.string.message_scene_chapter);
			storyLabel.setText(String.format(Locale.getDefault(), format, shou, hanashi));
		}
		characterView.setVisibility(View.GONE);
		finishView.setVisibility(View.VISIBLE);
		sceneStepButton.setVisibility(View.GONE);
		prevButton.setVisibility(View.GONE);
		nextStoryButton.setVisibility(View.VISIBLE);
		System.gc();
	}

	/**
	 * Resets pressed state and hides all three buttons and their container; showScene calls this
	 * before deciding whether the scene shows choices.
	 */
	private void hideChoiceButtons() {
		choice1Button.setPressed(false);
		choice2Button.setPressed(false);
		choice3Button.setPressed(false);

		choice1Button.setVisibility(View.GONE);
		choice2Button.setVisibility(View.GONE);
		choice3Button.setVisibility(View.GONE);

		choice1Button.setClickable(false);
		choice2Button.setClickable(false);
		choice3Button.setClickable(false);

		choicesLayout.setVisibility(View.GONE);
	}

	/**
	 * Clears rewinding so showScene plays forward; a pending jump goes to the label saved by the
	 * previous showScene pass instead.
	 */
	final void advanceScene() {
		setLoading(true);
		setRewinding(false);
		if (scenarioData.getPending()) {
			gotoScenario(gotoLabel);
		} else {
			showScene();
		}
	}

	/**
	 * Moves the cursor back, then redraws through showScene's reload path because rewinding is
	 * true.
	 */
	private void rewindScene() {
		setLoading(true);
		setRewinding(true);
		scenarioData.goBack();
		showScene();
	}

	/**
	 * shou 1 with hanashi 1 returns to MainActivity3; any other end opens a fresh ScenarioActivity
	 * for the same story, which loads its scenario again through SceneFactory. finish keeps the
	 * old instance off the back stack.
	 */
	private void goToNextStory() {
		int shou = scenarioData.getCurrentShou();
		int hanashi = scenarioData.getCurrentHanashi();
		if (shou == 1 && hanashi == 1) {
			Intent intent = new Intent(ScenarioActivity.this,
					MainActivity3.class);
			intent.putExtra(storyNumberKey, this.storyNumber);
			startActivity(intent);
		} else {
			Intent intent = new Intent(ScenarioActivity.this,
					ScenarioActivity.class);
			intent.putExtra(storyNumberKey, this.storyNumber);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Only accepted taps move lastClickTime. Example: taps at 1000 ms, 1300 ms and 1600 ms; the
	 * second is dropped (300 ms) and the third passes because it is 600 ms after the last accepted
	 * tap.
	 */
	private boolean isClickAllowed(){
		long t = System.currentTimeMillis();
		long elapsed = t - lastClickTime;
		if(elapsed < 500){
			return false;
		}
		lastClickTime = t;
		return true;
	}
	
	/**
	 * Finishes the current message at once: typing stops, messageIndex is pushed to 999 and the
	 * full text is written.
	 */
	private void skipTyping() {
		typing = false;
		messageIndex = 999;
		typedChar = "";
		typedSoFar = "";
		messageText.setText(null);
		messageText.setText(scenarioData.getMessageText());
	}

	/**
	 * Synchronized so the flag can be set from handler and runnable paths as well as click
	 * handling.
	 */
	public synchronized void setLoading(boolean b) {
		this.loading = b;
	}

	public synchronized void setRewinding(boolean b) {
		this.rewinding = b;
	}

	@Override
	public void onClick(View v) {
		// Taps inside the shared 500 ms window are dropped before reaching pressedButton.
		if(isClickAllowed() ){
			pressedButton(v);
		}
	}

	/**
	 * Order matters: the layout is fitted before screenWidth is read, and the story number and
	 * purchaseChecker are set before bindViews uses them. If the scene source or its data can't be
	 * built, MainActivity3.storyLoadError is set to -500 and the activity finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log(logTag, "計測3 onCreate()");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		displayMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		setContentView(R.layout.activity_scenario);
		DisplayUtil.fitViewToScreen(this, findViewById(R.id.layout_body));
		screenWidth = DisplayUtil.screenWidth;
		screenHeight = DisplayUtil.scaleForWidth(this, designHeight);
		saveAllSceneData = this.getResources().getBoolean(
				R.bool.debug_enable_save_all_scene_data);

		// Load user demands via the intent. In this case, correct the story
		// number.
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extra means story 1.
			storyNumber = intent.getIntExtra(storyNumberKey, 1);
		}

		// Item purchase checks
		purchaseChecker = new AddonCatalog(getApplicationContext());

		bindViews();

		// Make a scenario runner
		DebugLog.log(logTag, "計測4 Make a scenario runner");
		// Any exception is printed and leaves scenarioRunner null, which leads to the load-error
		// branch below.
		try {
			scenarioRunner = SceneFactory.create(getApplicationContext(),
					storyNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (scenarioRunner != null) {
			DebugLog.log(logTag, "計測5 Retreave a scenario data");
			scenarioData = scenarioRunner.getScenarioData();
			if (scenarioData != null) {
				// Finish-view background for the story, e.g. "bg_view_02" for story 2; skipped
				// when absent.
				final String key = "bg_view_0" + storyNumber;
				final int resId = getResources().getIdentifier(key, "drawable",
						getPackageName());
				if (resId != 0) {
					final ImageView storyView = (ImageView) findViewById(R.id.finishBackground);
					if (storyView != null) {
						setBitmapFromResource(storyView,  resId);
					}
				}
				int shou = scenarioData.getCurrentShou();
				int hanashi = scenarioData.getCurrentHanashi();
				int scene = scenarioData.getCurrentScene();
				DebugLog.log(logTag, "計測6 Making a current view");
				// A saved position past scene 1 is played once and then rewound, so the saved
				// scene shows through the reload path with full text and no effects.
				if (scene > 1) {
					// Advance to the scene. Rewind the scene immediately.
					showScene();
					rewindScene();
				} else {
					// show the scene
					showScene();
				}

				DebugLog.log(logTag, String.format(Locale.JAPANESE,
						"計測7 章: %d, 話: %d, シーン:%d", shou, hanashi, scene));
			} else {
				MainActivity3.storyLoadError = -500;
				finish();
			}
		} else {
			MainActivity3.storyLoadError = -500;
			finish();
		}
	}

	/**
	 * Checks access on every resume once hanashi is at least 1: story 1 is free up to shou 2, and
	 * anything else needs the add-on for this story or add-on 0. Example: story 1 shou 3 without
	 * either add-on opens AddonActivity2 and finishes this activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (scenarioData.getCurrentHanashi() >= 1) {
			int shou = scenarioData.getCurrentShou();
			if (storyNumber != 1 || shou > 2) {
				if (!purchaseChecker.isAddonEnabled(storyNumber)
						&& !purchaseChecker.isAddonEnabled(0)) {
					Intent intent = new Intent(ScenarioActivity.this,
							AddonActivity2.class);
					intent.putExtra(storyNumberKey, this.storyNumber);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/**
	 * Passes this activity to the SDK singleton's trackView on each start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Cosmic4.getInstance().trackView(this);
	}

	/**
	 * While text is still typing, the step and back buttons only finish the message, so the first
	 * tap never skips content. Hidden buttons are ignored, and any unmatched id, like the title
	 * button, returns to MainActivity3 and finishes.
	 */
	public void pressedButton(View v) {
		switch (v.getId()) {
		case R.id.btn_scene_step:
			if (typing) {
				skipTyping();
				break;
			}
			if (v.getVisibility() == View.VISIBLE) {
				advanceScene();
			}
			break;
		case R.id.btn_scenario_prev:
			if (typing) {
				skipTyping();
				break;
			}
			if (v.getVisibility() == View.VISIBLE) {
				rewindScene();
			}
			break;
		case R.id.btn_next_story:
			if (v.getVisibility() == View.VISIBLE) {
				goToNextStory();
			}
			break;
		case R.id.btn_choice1:
			// Each choice button sends its position to resetChoices and plays animation type 6 on
			// itself.
			resetChoices(1);
			ScenarioAnimator.playAnimationType(this, 6,
					findViewById(v.getId()));
			break;
		case R.id.btn_choice2:
			resetChoices(2);
			ScenarioAnimator.playAnimationType(this, 6,
					findViewById(v.getId()));
			break;
		case R.id.btn_choice3:
			resetChoices(3);
			ScenarioAnimator.playAnimationType(this, 6,
					findViewById(v.getId()));
			break;
		case R.id.btn_techo: {
			Intent techoPage = new Intent(ScenarioActivity.this,
					TechoActivity.class);
			techoPage.putExtra(storyNumberKey, this.storyNumber);
			ScenarioActivity.this.startActivity(techoPage);
			break;
		}
		case R.id.btn_yogisha: {
			Intent howToPage = new Intent(this, HowtoActivity.class);
			howToPage.putExtra("switchButton", 2);
			howToPage.putExtra(storyNumberKey, this.storyNumber);
			this.startActivity(howToPage);
			break;
		}
		case R.id.btn_back_title:
		default: {
			Intent mainPage = new Intent(ScenarioActivity.this,
					MainActivity3.class);
			mainPage.putExtra(storyNumberKey, this.storyNumber);
			ScenarioActivity.this.startActivity(mainPage);
			ScenarioActivity.this.finish();
			break;
		}
		}
		// Runs after every branch, including those that finish the activity.
		v.setClickable(true);
	}

	{
		// Item names that count as collectible for stories 2 to 4, read by collectItem and
		// hasCollectible; Arrays.asList gives fixed-size lists.
		story2Items = Arrays.asList("letter_envelope", "fliers", "letter",
				"table", "jammer", "alarm_clock", "security_card", "bookstand",
				"recorder", "bracelet", "note", "public_phone", "map", "doll",
				"blue_gem", "mobile_phone", "old_letter");
		story3Items = Arrays.asList("dango", "tire", "cellphone",
				"number_plate", "dress", "autograph", "blackmail", "tea_cup",
				"doorlock", "applepie", "script", "broken_necklace",
				"burned_torch", "ring", "switch", "book");
		story4Items = Arrays.asList("item_kamonabe", "item_pass",
				"item_envelope", "item_certificate", "item_towel",
				"item_letter", "item_memo", "item_newspaper", "item_shirt",
				"item_picture", "item_bullet", "item_notebook",
				"item_team_picture", "item_formation", "item_stadium",
				"item_parfait", "item_cap", "item_mini_lights");
	}
	
	/**
	 * Set true when a forward or backward step starts and back to false in showScene only when a
	 * delayed continuation is scheduled.
	 */
	boolean loading;
	/**
	 * Bound in bindViews; written by showScene and skipTyping.
	 */
	TextView messageText;
	static int typingDelayFactor = 1;
}
