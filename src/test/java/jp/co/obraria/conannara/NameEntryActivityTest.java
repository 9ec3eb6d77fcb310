/*
 * Robolectric tests of the name entry screen for story 2. Each test builds the activity from an
 * intent with storyNumber 2 and, if asked, returnToMenu, types a name and taps the operation
 * button. It then checks the player name through a storage object for the same story, the labels
 * and picture layout, and what the screen starts or returns. The operation button first submits
 * the name; on the done screen that follows, the same button acts as done. Back behaves
 * differently on the two screens.
 */
package jp.co.obraria.conannara;

import static jp.co.obraria.conannara.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NameEntryActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	// Held for the whole test (see MainActivity3Test).
	private final ScenarioSource store = StorageFactory.createStorage(app, 2);

	/**
	 * setup() runs create, start and resume, so the views exist on return. The returnToMenu extra
	 * is added only when true, so the false case tests an intent without it.
	 */
	private Activity entry(boolean returnToMenu) {
		Intent intent = new Intent(app, NameEntryActivity.class).putExtra("storyNumber", 2);
		if (returnToMenu) {
			intent.putExtra("returnToMenu", true);
		}
		return Robolectric.buildActivity(NameEntryActivity.class, intent).setup().get();
	}

	/**
	 * On the entry screen this tap submits the typed name and switches to the done screen.
	 */
	private static void enter(Activity entry, String name) {
		((EditText) entry.findViewById(R.id.name_field)).setText(name);
		tap(entry.findViewById(R.id.operation_button));
	}

	@Test
	public void enteredNameIsStoredShownAndDoneOpensTheMenu() {
		Activity entry = entry(true);
		enter(entry, "Shinichi");

		// The eight-letter entry is expected back as its first four characters, both in storage
		// and on the done screen's label.
		assertEquals("Shin", store.getPlayerName());
		assertEquals("Shin", ((TextView) entry.findViewById(R.id.name_label)).getText().toString());
		// The second tap on the same button is the done action. With returnToMenu it starts
		// MainActivity3 for story 2 and finishes.
		tap(entry.findViewById(R.id.operation_button));
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(MainActivity3.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("storyNumber", 0));
		assertTrue(entry.isFinishing());
		assertNull(((ImageView) entry.findViewById(R.id.text_image)).getDrawable()); // the done screen's pictures are released
	}

	/** The instruction picture lies below the header and just above the name. */
	private static void assertPictureAbove(Activity screen, int name) {
		// Runs pending layout work first, so that heights and positions are real values rather
		// than zero.
		shadowOf(Looper.getMainLooper()).idle();
		View picture = screen.findViewById(R.id.text_image);
		// The picture must have been laid out with a height and must not start above the screen's
		// top. Its bottom must not pass the top of the given view.
		assertTrue(picture.getHeight() > 0 && picture.getTop() >= 0);
		assertTrue(picture.getBottom() <= screen.findViewById(name).getTop());
	}

	@Test
	public void instructionPictureShowsAboveTheNameOnBothScreens() {
		Activity entry = entry(false);
		// On the entry screen the reference is the name input layout; after submitting, it is the
		// label of the done screen.
		assertPictureAbove(entry, R.id.name_layout);
		enter(entry, "Ran");
		assertPictureAbove(entry, R.id.name_label);
	}

	@Test
	public void emptyNameGivesTheDefaultAndBackOnDoneReturnsToEntry() {
		Activity entry = entry(false);
		// An empty name is replaced by the default_name string, both in storage and later in the
		// field.
		enter(entry, "");
		String defaultName = app.getString(R.string.default_name);
		assertEquals(defaultName, store.getPlayerName());

		// Back on the done screen returns to the entry screen, with the stored name in the field,
		// instead of closing the activity.
		entry.onBackPressed();
		EditText field = (EditText) entry.findViewById(R.id.name_field);
		assertEquals(defaultName, field.getText().toString());
		assertFalse(entry.isFinishing());
	}

	@Test
	public void backOnEntryOpensTheMenuOrReturnsOk() {
		Activity entry = entry(true);
		// With returnToMenu, back starts the menu and finishes.
		entry.onBackPressed();
		assertEquals(MainActivity3.class.getName(),
				shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());

		entry = entry(false);
		entry.onBackPressed();
		// Without returnToMenu, back finishes with RESULT_OK. flagTop is read with a default of
		// true, so false proves the extra was set to false.
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
		assertFalse(shadowOf(entry).getResultIntent().getBooleanExtra("flagTop", true));
		assertTrue(entry.isFinishing());
	}
}
