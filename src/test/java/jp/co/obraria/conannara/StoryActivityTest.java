/*
 * Robolectric tests of the chapter screen of story 1, a pager of chapter pages. Each page shows a
 * header, a subtitle and a button that opens the section chooser, or the purchase screen while the
 * chapter is locked. chapter() scrolls the pager to a page and searches the pager's current
 * children for it by the button's tag. The pager only holds nearby pages, in no fixed order. The
 * last test swipes the pager and checks that the preview picture follows the page it settles on.
 */
package jp.co.obraria.conannara;

import static jp.co.obraria.conannara.MainActivity3Test.swipe;
import static jp.co.obraria.conannara.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	// Held for the whole test (see MainActivity3Test).
	private final AddonCatalog catalog = new AddonCatalog(app);
	/**
	 * Storage for story 1; it supplies the subtitles the pages are expected to show.
	 */
	private final ScenarioSource story = StorageFactory.createStorage(app, 1);

	private Activity open() {
		Activity activity = Robolectric.buildActivity(StoryActivity.class,
				new Intent(app, StoryActivity.class).putExtra("storyNumber", 1)).setup().get();
		// Idles the main looper so pages posted after setup are created and laid out before
		// lookups.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The chapter page, brought into the pager first. */
	private static View chapter(Activity activity, int n) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// Jumps without smooth scrolling, so the idle below is enough to make page n a child.
		pager.setCurrentItem(n - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btn_story_scenario);
			// The scenario button's tag holds its chapter number. Integer equals gives false for a
			// null or other tag instead of throwing.
			if (Integer.valueOf(n).equals(button.getTag())) {
				return pager.getChildAt(i);
			}
		}
		// Reached when no child page has the tag; callers then fail with a NullPointerException on
		// findViewById.
		return null;
	}

	private static View button(Activity activity, int n) {
		return chapter(activity, n).findViewById(R.id.btn_story_scenario);
	}

	@Test
	public void sixChaptersWithHeaderAndTitleAndTheFirstOpensItsSections() {
		Activity activity = open();
		assertEquals(6, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
		for (int n = 1; n <= 6; n++) {
			View page = chapter(activity, n);
			assertEquals(String.format(app.getString(R.string.lebel_chapter_header), n),
					((TextView) page.findViewById(R.id.label_chapter)).getText().toString());
			// getSubtitle is indexed from 0, so chapter n uses n - 1.
			assertEquals(story.getSubtitle(n - 1),
					((TextView) page.findViewById(R.id.label_story_subtitle)).getText().toString());
		}
		tap(button(activity, 1));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SectionChooserDialog.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("storyNumber", 0));
		assertEquals(1, next.getIntExtra("chapterNumber", 0));

		tap(activity.findViewById(R.id.btn_back_title));
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity3.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockedChaptersAreDimmedAndOpenThePurchase() {
		Activity activity = open();
		for (int n = 1; n <= 6; n++) {
			// Chapters 1 and 2 are open at full alpha; chapters 3 to 6 are dimmed to 0.4 until
			// story 1 is bought.
			assertEquals(n > 2 ? 0.4f : 1f, button(activity, n).getAlpha(), 0.001f);
		}
		tap(button(activity, 3));
		assertEquals(AddonActivity2.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// Alpha is set when the screen is built, so a new activity is opened after enabling the
		// add-on.
		catalog.setAddonEnabled(1, true);
		activity = open();
		assertEquals(1f, button(activity, 6).getAlpha(), 0.001f);
		tap(button(activity, 3));
		// Once bought, chapter 3 opens the section chooser with chapterNumber 3 instead of the
		// purchase screen.
		assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("chapterNumber", 0));
	}

	@Test
	public void previewFollowsThePageThePagerSettlesOn() {
		Activity activity = open();
		View pager = activity.findViewById(R.id.viewPager);
		// A drag of half the pager's width to the left, enough for the pager to settle on the next
		// page.
		swipe(pager, -pager.getWidth() / 2);
		for (int i = 0; i < 60; i++) {
			// 60 frames of 16 ms, about a second, let the settle animation finish and the preview
			// update on the drawn frames.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Launch.frame(activity);
		}
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.previewView)).getDrawable()).getBitmap();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// sameAs compares only bitmaps of equal config and size, so the expected picture is
		// decoded in the shown one's config.
		options.inPreferredConfig = shown.getConfig();
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		// Page index 1, chapter 2, must show the scenario_01_02 picture.
		assertTrue(shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.scenario_01_02, options)));
	}
}
