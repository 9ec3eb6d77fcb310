/*
 * Tests MainActivity3's row of story pages. Child 2 of scrollView_layout is the centre page, and
 * the helpers find which story a page shows by its main_menu_bgN view. press taps a button on the
 * centre page and returns the intent it started, so each check goes through the menu's own
 * handlers. The tests cover navigation targets, rotation by buttons and flings, purchase state
 * from AddonCatalog, and the one-time load error alert.
 */
package jp.co.obraria.conannara;

import static jp.co.obraria.conannara.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AddonCatalog catalog = new AddonCatalog(app);
	private final ScenarioSource store = StorageFactory.createStorage(app, 1);
	/**
	 * Index n holds story n's background id, and index 0 is unused so story numbers index the
	 * array directly.
	 */
	private static final int[] BG = { 0, R.id.main_menu_bg1, R.id.main_menu_bg2, R.id.main_menu_bg3,
			R.id.main_menu_bg4, R.id.main_menu_bg5 };

	/** A finger drag of dx pixels across the view, fast enough to fling. */
	static void swipe(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves, 10 ms apart, spread dx evenly; with dx = -540 each step moves 108 pixels
			// left, and the up comes at 60 ms.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	private Intent menuIntent(int story) {
		return new Intent(app, MainActivity3.class).putExtra("storyNumber", story);
	}

	private static View page(Activity menu, int index) {
		return ((ViewGroup) menu.findViewById(R.id.scrollView_layout)).getChildAt(index);
	}

	private static int storyAt(Activity menu, int index) {
		for (int n = 1; n <= 5; n++) {
			if (page(menu, index).findViewById(BG[n]) != null) {
				return n;
			}
		}
		// 0 means the page shows none of the five story markers.
		return 0;
	}

	private static View pageOf(Activity menu, int story) {
		for (int i = 0; i < 5; i++) {
			if (storyAt(menu, i) == story) {
				return page(menu, i);
			}
		}
		// Null when no page shows that story, so callers would then fail on findViewById.
		return null;
	}

	private static Intent press(Activity menu, int id) {
		tap(page(menu, 2).findViewById(id));
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void menuShowsTheCentreStoryAndItsStartButtonAsksForTheNameFirst() throws Exception {
		// A device has been up for long: the first layout's smooth scroll then takes its animated path.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity menu = Launch.startFocused(new Intent(app, MainActivity3.class));
		Launch.frame(menu);

		View scroller = menu.findViewById(R.id.main_scrollView);
		// Scroll offset of two page widths means the centre page, child 2, is in view.
		assertEquals(2 * scroller.getWidth(), scroller.getScrollX());
		assertEquals(1, storyAt(menu, 2));
		Intent next = press(menu, R.id.diamond_start);
		assertEquals(NameEntryActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("returnToMenu", false));
		assertEquals(1, next.getIntExtra("storyNumber", 0));
		// The menu finishes itself once it has started name entry.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void buttonsGoWhereTheMenuSendsThem() throws Exception {
		// With a player name stored, diamond_start below goes to StoryActivity instead of name
		// entry.
		store.setPlayerName("Ran");
		Activity menu = Robolectric.buildActivity(MainActivity3.class, menuIntent(3)).setup().get();
		assertEquals(3, storyAt(menu, 2));

		Intent next = press(menu, R.id.diamond_buy);
		assertEquals(AddonActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("storyNumber", 0));
		next = press(menu, R.id.btn_top_howto);
		assertEquals(HowtoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("switchButton", -1));
		assertEquals(3, next.getIntExtra("storyNumber", 0));
		next = press(menu, R.id.btn_top_character);
		assertEquals(1, next.getIntExtra("switchButton", -1));

		menu = Robolectric.buildActivity(MainActivity3.class, menuIntent(1)).setup().get();
		next = press(menu, R.id.diamond_tsuzuki);
		assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("continueModeEnabled", false));
		next = press(menu, R.id.diamond_start);
		assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		next = press(menu, R.id.diamond_techo);
		assertEquals(TechoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("storyNumber", 0));
		next = press(menu, R.id.diamond_scenario);
		assertEquals(AddonActivity2.class.getName(), next.getComponent().getClassName());
		// The teaser button lives on story 5's page, which is not in the centre.
		tap(pageOf(menu, 5).findViewById(R.id.btn_teaser));
		next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(app.getString(R.string.link_teaser), next.getDataString());

		menu = Robolectric.buildActivity(MainActivity3.class, menuIntent(1)).setup().get();
		// Back needs both key down and up to reach the activity's handling, which finishes it.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void pagesRotateBothWaysWithButtonsAndFlingsAndWrapAround() throws Exception {
		Activity menu = Launch.startFocused(new Intent(app, MainActivity3.class));
		View scroller = menu.findViewById(R.id.main_scrollView);
		// Five right presses walk the stories 2, 3, 4, 5 and wrap round to 1; the left loop walks
		// the same way backwards.
		for (int story : new int[] { 2, 3, 4, 5, 1 }) {
			page(menu, 2).findViewById(R.id.scrollRightButton).performClick();
			assertEquals(story, storyAt(menu, 2));
		}
		for (int story : new int[] { 5, 4, 3, 2, 1 }) {
			page(menu, 2).findViewById(R.id.scrollLeftButton).performClick();
			assertEquals(story, storyAt(menu, 2));
		}
		// Dragging left by half a page brings story 2 to the centre; each right drag then steps
		// back to 1, wraps to 5, then 4.
		swipe(scroller, -scroller.getWidth() / 2);
		assertEquals(2, storyAt(menu, 2));
		for (int story : new int[] { 1, 5, 4 }) {
			swipe(scroller, scroller.getWidth() / 2);
			assertEquals(story, storyAt(menu, 2));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Launch.frame(menu);
		// After the flings settle, the row is scrolled back so the centre page sits at two widths.
		assertEquals(2 * scroller.getWidth(), scroller.getScrollX());
		// The buttons act on the story shown in the centre.
		assertEquals(4, press(menu, R.id.btn_top_howto).getIntExtra("storyNumber", 0));
	}

	@Test
	public void lockedStoriesShowBuyAndBoughtOnesTheirButtons() {
		// Enabling addon 3 unlocks story 3 only: its buy button is hidden, its story buttons
		// shown, and stories 2 and 4 stay locked.
		catalog.setAddonEnabled(3, true);
		ActivityController<MainActivity3> controller =
				Robolectric.buildActivity(MainActivity3.class, menuIntent(1)).setup();
		Activity menu = controller.get();
		for (int story = 2; story <= 4; story++) {
			boolean bought = story == 3;
			assertEquals(bought ? View.INVISIBLE : View.VISIBLE,
					pageOf(menu, story).findViewById(R.id.diamond_buy).getVisibility());
			assertEquals(bought ? View.VISIBLE : View.INVISIBLE,
					pageOf(menu, story).findViewById(R.id.diamond_layout).getVisibility());
		}
		// The story set (addon 0) opens every story.
		catalog.setAddonEnabled(0, true);
		// Pause and resume make the menu read the catalog again.
		controller.pause().resume();
		for (int story = 2; story <= 4; story++) {
			assertEquals(View.VISIBLE, pageOf(menu, story).findViewById(R.id.diamond_layout).getVisibility());
		}
	}

	@Test
	public void storyLoadErrorShowsItsAlertOnce() {
		// A non-zero static error set before start makes onCreate show the alert and clear the
		// value to 0, so the resume below shows no second dialog.
		MainActivity3.storyLoadError = -500;
		ActivityController<MainActivity3> controller =
				Robolectric.buildActivity(MainActivity3.class, menuIntent(1)).setup();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(0, MainActivity3.storyLoadError);
		alert.dismiss();
		ShadowDialog.reset();
		controller.pause().resume();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
