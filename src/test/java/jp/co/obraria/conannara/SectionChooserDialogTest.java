/*
 * Robolectric tests of the section chooser, which lists the sections of one chapter and, on a
 * click, stores where play should start and opens the scenario. chooser() first writes known
 * progress for story 1: episode, scene count, a saved string and a last index under the route key.
 * After a section click the tests see which of these are reset. After the close button they see
 * which are left untouched. A last test opens the chooser for a story whose scenario can't be
 * read.
 */
package jp.co.obraria.conannara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.obraria.scenario2.ScenarioBase;
import jp.co.obraria.scenario2.ScenarioPrefs;
import jp.co.obraria.scenario.StorageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionChooserDialogTest {
	private final Application app = RuntimeEnvironment.getApplication();
	// Held for the whole test (see MainActivity3Test).
	private final ScenarioBase story = (ScenarioBase) StorageFactory.createStorage(app, 1);
	private final ScenarioPrefs prefs = new ScenarioPrefs(app);
	/**
	 * Key suffix for story 1's route; the saved scene string and the last index are both stored
	 * under it.
	 */
	private final String route = prefs.getSuffixForRoute(1);

	/**
	 * Seeds episode 7, scene count 9, a saved string and last index 4 before each build, so every
	 * chooser starts from the same known progress.
	 */
	private Activity chooser(int chapter) {
		story.setEpisode(7);
		story.setSceneCount(9);
		prefs.saveString(route, "saved scene");
		prefs.saveLastIndex(route, 4);
		Intent intent = new Intent(app, SectionChooserDialog.class).putExtra("storyNumber", 1)
				.putExtra("chapterNumber", chapter);
		return Robolectric.buildActivity(SectionChooserDialog.class, intent).setup().get();
	}

	private static Button section(Activity chooser, int n) {
		// Section buttons are the children of the root layout in order, so section n is child n -
		// 1.
		return (Button) ((LinearLayout) chooser.findViewById(R.id.layout_button_root)).getChildAt(n - 1);
	}

	@Test
	public void sectionStoresThePlaceAndOpensTheScenario() {
		Activity chooser = chooser(3);
		assertEquals(String.format(app.getString(R.string.lebel_chapter_header), 3),
				((TextView) chooser.findViewById(R.id.textView1)).getText().toString());
		// Chapter 3 is expected to list 15 section buttons.
		assertEquals(15, ((LinearLayout) chooser.findViewById(R.id.layout_button_root)).getChildCount());
		assertEquals(String.format(app.getString(R.string.lebel_chapter_button_title), 5),
				section(chooser, 5).getText().toString());

		// Choosing section 5 sets chapter 3 and episode 5 and clears the scene count, saved string
		// and last index, so play starts at that section's beginning.
		section(chooser, 5).performClick();
		assertEquals(3, story.getChapter());
		assertEquals(5, story.getEpisode());
		assertEquals(0, story.getSceneCount());
		assertNull(prefs.getStringValue(route));
		assertEquals(0, prefs.getLastIndex(route));
		Intent next = shadowOf(chooser).getNextStartedActivity();
		assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("storyNumber", 0));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void firstSectionStartsAtEpisodeOneAndCloseReturnsToTheChapters() {
		Activity chooser = chooser(2);
		section(chooser, 1).performClick();
		assertEquals(2, story.getChapter());
		assertEquals(1, story.getEpisode());

		// A fresh chooser re-seeds episode 7, so the close assertions below see untouched
		// progress.
		chooser = chooser(2);
		chooser.findViewById(R.id.chooser_btn_close).performClick();
		Intent next = shadowOf(chooser).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("storyNumber", 0));
		// Closing returns to StoryActivity without changing the stored episode.
		assertEquals(7, story.getEpisode());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void sectionOfAStoryWhoseScenarioCannotBeReadStillOpensTheScenario() {
		// Story 2's files are not downloaded: its scenario can't be read.
		Intent intent = new Intent(app, SectionChooserDialog.class).putExtra("storyNumber", 2);
		// No chapterNumber extra is given, and the unreadable scenario must not stop the section
		// click from opening ScenarioActivity.
		Activity chooser = Robolectric.buildActivity(SectionChooserDialog.class, intent).setup().get();
		section(chooser, 3).performClick();

		Intent next = shadowOf(chooser).getNextStartedActivity();
		assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("storyNumber", 0));
	}
}
