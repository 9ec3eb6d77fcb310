/*
 * End-to-end Robolectric play of story 1's first episode from its bundled 19-row scenario, plus
 * single scenes of the scenario screen. Helpers drive the real activities. touch() sends raw down
 * and up events for views that listen to touches. next() starts whatever activity the last one
 * asked for. tap() sleeps in real time, because the scenario screen debounces taps by the wall
 * clock. Progress is written and read through a ScenarioOne on the same application, so tests can
 * seed it before opening a screen and inspect it afterwards.
 */
package jp.co.obraria.conannara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.conannara.inapppurchase.AddonPrefs;
import jp.co.obraria.scenario2.ScenarioOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Story 1 played from its bundled scenario (assets/000100000000001.csv: 19 rows). */
@RunWith(RobolectricTestRunner.class)
public class StoryOnePlayTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shares the app's stored progress for story 1: player name, chapter, episode, scene count,
	 * answers and unlocked pictures.
	 */
	private final ScenarioOne saved = new ScenarioOne(app);

	/**
	 * A down and an up at (1, 1) with the same timestamp. Views that act in a touch listener need
	 * these, as performClick would bypass them.
	 */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The menu's centred page (story 1): its diamond button's inner button carries the touch listener. */
	private static void touchMenu(Activity menu, int id) {
		// Child 2 of the menu's row is the centred page for story 1; the diamond's child 1 is the
		// inner button holding the listener.
		View page = ((ViewGroup) menu.findViewById(R.id.scrollView_layout)).getChildAt(2);
		touch(((ViewGroup) page.findViewById(id)).getChildAt(1));
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Activity next(Activity from) {
		// Launch.startFocused builds and shows the intent's activity, so the chain of screens runs
		// as on a device.
		return Launch.startFocused(shadowOf(from).getNextStartedActivity());
	}

	private static String message(Activity play) {
		return ((TextView) play.findViewById(R.id.messageText)).getText().toString();
	}

	/** ScenarioActivity drops taps less than half a second (wall clock) apart. */
	private static void tap(Activity a, int id) throws InterruptedException {
		// The sleep advances the wall clock past the half-second debounce; idling the looper would
		// not move it.
		Thread.sleep(510);
		a.findViewById(id).performClick();
	}

	private static void step(Activity a, int id) throws InterruptedException {
		tap(a, id);
		// Two seconds of looper time let the typing and any timed move to a following row finish.
		idle(2000);
	}

	private static void step(Activity a) throws InterruptedException {
		step(a, R.id.btn_scene_step);
	}

	private ScenarioActivity scenario() {
		return (ScenarioActivity) Launch.startFocused(new Intent(app, ScenarioActivity.class).putExtra("storyNumber", 1));
	}

	@Test
	public void episodeOnePlaysToItsEndScreenAndIntoEpisodeTwo() throws Exception {
		Activity menu = Launch.startFocused(new Intent(app, MainActivity3.class));
		touchMenu(menu, R.id.diamond_start);
		// With no player name stored, the start diamond opens name entry before the story screen.
		Activity entry = next(menu); // no name stored yet
		assertEquals(NameEntryActivity.class, entry.getClass());
		((TextView) entry.findViewById(R.id.name_field)).setText("ハル");
		// The first touch submits the name; the second is the done action that opens the menu.
		touch(entry.findViewById(R.id.operation_button));
		touch(entry.findViewById(R.id.operation_button));
		menu = next(entry);
		touchMenu(menu, R.id.diamond_start);
		Activity story = next(menu);
		touch(story.findViewById(R.id.btn_story_scenario));
		Activity sections = next(story);
		((ViewGroup) sections.findViewById(R.id.layout_button_root)).getChildAt(0).performClick();
		ScenarioActivity play = (ScenarioActivity) next(sections);

		tap(play, R.id.btn_scene_step);
		// After 100 ms only part of the message is typed, so the check asks for a non-empty proper
		// prefix of the whole text.
		idle(100);
		String typed = message(play), whole = "「ハルさん、ようこそ！」\n　\n　\n";
		assertTrue(typed, typed.length() > 0 && typed.length() < whole.length() && whole.startsWith(typed));
		// A tap while the message is still typing completes it at once instead of moving to the
		// next row.
		tap(play, R.id.btn_scene_step);
		assertEquals(whole, message(play));
		assertEquals("コナン", ((TextView) play.findViewById(R.id.characterName)).getText().toString());
		step(play);

		// Rows as the player sees them: 5 waits and moves on to 6 (<noimage>, skipped) and 7; 8 and 15
		// ask (flagged choice taken) and jump; 13 (getimage) moves straight on; 19 is the last.
		List<Integer> rows = new ArrayList<>();
		// Stops at the end screen, whose next-story button appears, or after 20 rows so a stuck
		// scene can't loop forever.
		while (play.findViewById(R.id.btn_next_story).getVisibility() != View.VISIBLE && rows.size() < 20) {
			rows.add(play.scenarioData.getCurrentScene());
			boolean asks = play.findViewById(R.id.btn_choices).getVisibility() == View.VISIBLE;
			boolean three = play.findViewById(R.id.btn_choice3).getVisibility() == View.VISIBLE;
			// A plain scene takes a step. A question with three choices takes choice 2, one with
			// fewer takes choice 1, following the flagged answers the rows comment describes.
			step(play, !asks ? R.id.btn_scene_step : three ? R.id.btn_choice2 : R.id.btn_choice1);
		}
		assertEquals(Arrays.asList(3, 4, 7, 8, 9, 11, 12, 14, 15, 17, 19), rows);
		assertEquals("次は 第1章 第2話", ((TextView) play.findViewById(R.id.storyLabel)).getText().toString());
		// Finishing the episode resets the saved scene count to 0.
		assertEquals(0, saved.getSceneCount());
		assertEquals(2, saved.getSeikaiCount(1)); // correct answers in chapter 1
		assertTrue(saved.isEventImageAvailable("eve11"));
		assertTrue(saved.isItemImageAvailable("item01"));

		tap(play, R.id.btn_next_story);
		Activity episode2 = next(play);
		idle(2000);
		// Episode 2 opens and, after the typing time, shows its first message.
		assertEquals("　第1章第2話のはじまり。\n　\n　\n", message(episode2));
	}

	@Test
	public void anUnflaggedChoiceRecordsNoAnswerAndJumpsToItsOwnLabel() throws Exception {
		ScenarioActivity play = scenario();
		// Steps until the first question shows its choices.
		while (play.findViewById(R.id.btn_choices).getVisibility() != View.VISIBLE) {
			step(play);
		}
		// Choice 2 here is not the flagged answer: play jumps to scene 10 and no correct answer is
		// counted for chapter 1.
		step(play, R.id.btn_choice2);
		assertEquals(10, play.scenarioData.getCurrentScene());
		assertEquals("「外にはなにもないみたい。」\n　\n　\n", message(play));
		assertEquals(0, saved.getSeikaiCount(1));
	}

	@Test
	public void continueResumesTheSavedSceneAndBackRestoresTheOneBefore() throws Exception {
		saved.setPlayerName("ハル");
		ScenarioActivity play = scenario();
		// Three steps from the start leave scene 4 current, a row that waits.
		step(play);
		step(play);
		step(play);
		assertEquals(4, play.scenarioData.getCurrentScene()); // row 5 waits
		tap(play, R.id.btn_back_title);
		Activity menu = next(play);
		View page = ((ViewGroup) menu.findViewById(R.id.scrollView_layout)).getChildAt(2);
		// The continue diamond's effect is visible because a scene was saved on leaving.
		assertEquals(View.VISIBLE, page.findViewById(R.id.diamond_tsuzuki_effect).getVisibility());

		touchMenu(menu, R.id.diamond_tsuzuki);
		ScenarioActivity resumed = (ScenarioActivity) next(menu);
		assertEquals("　机の上に手紙がある。\n　\n　\n", message(resumed));
		// Previous brings back the scene before the resumed one, with its text and speaker, and
		// stores 3 as the scene count.
		tap(resumed, R.id.btn_scenario_prev);
		assertEquals("「事件のことを聞かせて。」\n　「ゆっくりでいいよ。」\n　\n", message(resumed));
		assertEquals("蘭", ((TextView) resumed.findViewById(R.id.characterName)).getText().toString());
		assertEquals(3, saved.getSceneCount());
	}

	/** One character each 50 ms: the scene after a <noimage> one is typed once, not twice as fast. */
	@Test
	public void theSceneAfterANoImageOneIsTypedOnce() throws Exception {
		ScenarioActivity play = scenario();
		while (play.scenarioData.getCurrentScene() != 4) {
			step(play);
		}
		tap(play, R.id.btn_scene_step);
		idle(300); // 5 waits 200 ms, 6 is <noimage>; 5's own typing, cut short, runs on into 7
		assertEquals(7, play.scenarioData.getCurrentScene());
		// At one character per 50 ms, the 100 ms left after the 200 ms wait type only the first
		// characters of row 7.
		assertEquals("「よし、", message(play));
	}

	@Test
	public void aHeldStepStopsRepeatingWhenTheGestureIsCancelled() {
		View step = scenario().findViewById(R.id.btn_scene_step);
		int[] clicks = { 0 };
		// The click listener is replaced with a counter, so only the repeat timing is measured and
		// no scene moves.
		step.setOnClickListener(v -> clicks[0]++);
		step.performLongClick();
		idle(1500);
		// The long click starts repeating clicks; two arrive within 1.5 seconds.
		assertEquals(2, clicks[0]);
		long t = SystemClock.uptimeMillis();
		// A cancelled gesture must stop the repeats, so five more seconds add no clicks.
		step.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		idle(5000);
		assertEquals(2, clicks[0]);
	}

	@Test
	@Config(qualifiers = "fa")
	public void aNameWithADollarSignShowsAsEnteredUnderALocaleWithOtherDigits() throws Exception {
		// Under the fa qualifier, which uses other digits, the name with a dollar sign must not
		// close the screen and must appear exactly as stored.
		saved.setPlayerName("ハル$");
		ScenarioActivity play = scenario();
		assertFalse(play.isFinishing());
		step(play);
		assertEquals("「ハル$さん、ようこそ！」\n　\n　\n", message(play));
	}

	@Test
	public void chaptersThreeOnOpenThePurchaseUntilTheStoryIsBought() {
		// Chapter 3 is past the free chapters, so without a purchase the scenario finishes at once
		// and opens the purchase screen.
		saved.setChapter(3);
		ScenarioActivity locked = scenario();
		assertTrue(locked.isFinishing());
		assertEquals(AddonActivity2.class.getName(),
				shadowOf(locked).getNextStartedActivity().getComponent().getClassName());

		// Enabling story 1's SKU makes the same chapter open normally, with nothing else started.
		AddonPrefs.enableAddon(app, new AddonCatalog(app).getSku(1));
		ScenarioActivity bought = scenario();
		assertFalse(bought.isFinishing());
		assertEquals(null, shadowOf(bought).getNextStartedActivity());
	}

	@Test
	public void anUnreadableScenarioClosesAndTheMenuSaysSo() {
		saved.setEpisode(16); // no 000100000000016.csv
		// finish() in onCreate: Android then skips onStart/onResume, so only create() runs here.
		Activity play = Robolectric.buildActivity(ScenarioActivity.class,
				new Intent(app, ScenarioActivity.class).putExtra("storyNumber", 1)).create().get();
		assertTrue(play.isFinishing());

		// The menu opened after the failed scenario reports it with the retry-and-reinstall alert.
		Launch.startFocused(new Intent(app, MainActivity3.class));
		assertEquals(app.getString(R.string.error_message_retry_and_reinstall),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
