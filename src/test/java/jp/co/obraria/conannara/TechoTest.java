/*
 * Robolectric tests of the notebook for a story and its content pages: events, items and medals.
 * They also cover saving a big event picture to the shared Pictures folder. Tests seed progress
 * through the scenario storage and scene factory, then open the notebook as the menu does and
 * follow the intents it starts. Two test doubles are used. One is an asset manager shadow that
 * hides the synopsis files. The other is a content provider standing in for the media store, which
 * records what the save inserts. Pictures of downloaded stories are written as PNG files under the
 * app's external downloads folder.
 */
package jp.co.obraria.conannara;

import static jp.co.obraria.conannara.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.co.obraria.scenario.SceneFactory;
import jp.co.obraria.scenario.SceneImages;
import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario2.ScenarioBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@RunWith(RobolectricTestRunner.class)
public class TechoTest {
	private Context app;

	@Before
	public void setUp() {
		// A new application is used per test, so each test starts from empty stored progress.
		app = RuntimeEnvironment.getApplication();
	}

	/** The notebook of a story, started as the menu starts it. */
	private Activity notebook(int story) {
		return Launch.startFocused(new Intent(app, TechoActivity.class).putExtra("storyNumber", story));
	}

	/** Taps a notebook button and starts the page it asks for. */
	private Activity page(int story, int button) {
		Activity techo = notebook(story);
		tap(techo.findViewById(button));
		// The page button only asks for an activity; it is then started so its views can be
		// inspected.
		return Launch.startFocused(shadowOf(techo).getNextStartedActivity());
	}

	private static View tile(Activity content, int index) {
		// Tiles are the children of list_items in display order, so index 0 is the first entry.
		return ((ViewGroup) content.findViewById(R.id.list_items)).getChildAt(index);
	}

	private void assertShows(int drawable, View view) {
		// Drawables loaded from one resource share a constant state, so this checks which resource
		// a view shows, not the object.
		assertSame(app.getDrawable(drawable).getConstantState(),
				((ImageView) view).getDrawable().getConstantState());
	}

	/** A picture as a story's downloaded add-on holds it. */
	private void downloadedImage(int story, String name, int width) throws Exception {
		// Story 2 maps to conan/02/img under the downloads folder, as the "0" + story prefix
		// builds it.
		File img = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "conan/0" + story + "/img");
		img.mkdirs();
		File png = new File(img, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Only the width varies, 3 pixels high, so a test can tell from the width which file a
			// view decoded.
			Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void menuNotebookShowsStoredEpisodeSynopsisAndOpensItsPages() throws Exception {
		ScenarioBase progress = (ScenarioBase) StorageFactory.createStorage(app, 1);
		// Chapter 2, episode 3 must appear in the synopsis the notebook loads into its WebView.
		progress.setChapter(2);
		progress.setEpisode(3);
		Activity menu = Launch.tapSplash(Launch.splash());
		View centre = ((ViewGroup) menu.findViewById(R.id.scrollView_layout)).getChildAt(2);
		tap(centre.findViewById(R.id.diamond_techo));
		Activity techo = Launch.startFocused(shadowOf(menu).getNextStartedActivity());

		// A WebView engine reads loadData's text as a URL, which ends at the first '#'.
		ShadowWebView web = shadowOf((WebView) techo.findViewById(R.id.text_view));
		// Reads whichever of the two load calls was made, trimming loadData text at '#' as
		// described above.
		String html = web.getLastLoadData() != null ? web.getLastLoadData().data.split("#")[0] : web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains(app.getString(R.string.scenario_title1)));
		assertTrue(html, html.contains("第2章 第3話"));
		assertTrue(html, html.contains("Chapter 2 episode 3 synopsis of story 1"));
		// Buttons are listed in the order of the contentType values 1, 2 and 3 they must pass.
		int[] buttons = { R.id.btn_techo_event, R.id.btn_techo_item, R.id.btn_techo_medal };
		for (int type = 1; type <= 3; type++) {
			tap(techo.findViewById(buttons[type - 1]));
			Intent content = shadowOf(techo).getNextStartedActivity();
			assertEquals(TechoContentActivity.class.getName(), content.getComponent().getClassName());
			assertEquals(type, content.getIntExtra("contentType", 0));
		}
		tap(techo.findViewById(R.id.btn_name_change));
		assertEquals(NameEntryActivity.class.getName(),
				shadowOf(techo).getNextStartedActivity().getComponent().getClassName());
		tap(techo.findViewById(R.id.btn_techo_start));
		assertEquals(StoryActivity.class.getName(),
				shadowOf(techo).getNextStartedActivity().getComponent().getClassName());
		// Starting the story from the notebook finishes the notebook.
		assertTrue(techo.isFinishing());

		Activity again = notebook(1);
		// Back only finishes: no activity is started and no alert is shown.
		tap(again.findViewById(R.id.btn_techo_back));
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** An install whose synopsis files are missing. */
	@Implements(android.content.res.AssetManager.class)
	public static class NoSynopsisAssets extends ShadowArscAssetManager14 {
		@Implementation
		protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
			// Any asset whose name starts with "arasuji" fails to open. All others are opened by
			// ShadowArscAssetManager10's native open.
			if (name.startsWith("arasuji")) {
				throw new FileNotFoundException(name);
			}
			return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
		}
	}

	@Test
	@Config(shadows = NoSynopsisAssets.class)
	public void unreadableSynopsisShowsTheErrorAlert() {
		// Story 3's notebook reads a synopsis asset, which now fails, so it shows the can't-read
		// alert.
		notebook(3);

		assertEquals(app.getString(R.string.error_title_can_not_read_the_story),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void eventsGridShowsUnlockedThumbnailOpensBigPictureAndBackClosesItFirst() {
		// The call records eve11 as seen, so the first tile is expected to show its thumbnail.
		SceneFactory.create(app, 1).getEventImage("eve11");
		Activity events = page(1, R.id.btn_techo_event);

		// All 18 event tiles are shown; tiles not yet seen show the notcompleted picture.
		assertEquals(18, ((ViewGroup) events.findViewById(R.id.list_items)).getChildCount());
		assertShows(R.drawable._eve11_m, tile(events, 0));
		assertShows(R.drawable.notcompleted, tile(events, 1));
		assertShows(R.drawable.notcompleted, tile(events, 17));
		FrameLayout big = (FrameLayout) events.findViewById(R.id.big_image_layout);
		// A locked tile does nothing; the unlocked one opens the big picture layout.
		tap(tile(events, 1));
		assertEquals(View.GONE, big.getVisibility());
		tap(tile(events, 0));
		assertEquals(View.VISIBLE, big.getVisibility());
		assertShows(R.drawable._eve11, big.getChildAt(0));

		// Back first closes an open big picture and keeps the page; only a second back finishes.
		tap(events.findViewById(R.id.btn_back_circle));
		assertEquals(View.GONE, big.getVisibility());
		assertFalse(events.isFinishing());
		tap(events.findViewById(R.id.btn_back_circle));
		assertTrue(events.isFinishing());
	}

	@Test
	@Config(qualifiers = "fa") // a locale whose digits are not ASCII
	public void itemsGridShowsCollectedItemsFromDrawablesOrTheDownloadedFolder() throws Exception {
		SceneFactory.create(app, 1).getItemImage("item01");
		Activity items = page(1, R.id.btn_techo_item);
		assertShows(R.drawable._item01, tile(items, 0));
		// The second item has not been collected, so it shows the blank item background.
		assertShows(R.drawable.bg_item_blank, tile(items, 1));

		((ScenarioBase) StorageFactory.createStorage(app, 2)).saveItemImage("fliers");
		// Story 2's fliers item is saved and its picture exists only in the downloads folder, 7
		// pixels wide.
		downloadedImage(2, "fliers", 7);
		Activity story2 = page(2, R.id.btn_techo_item);
		assertShows(R.drawable.bg_item_blank, tile(story2, 0));
		// The width of 7 shows the tile decoded the downloaded file rather than a drawable.
		assertEquals(7, ((BitmapDrawable) ((ImageView) tile(story2, 1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void medalsPageShowsSixChaptersBronzeUpToTwoSilverUpToFourThenGold() {
		SceneImages player = SceneFactory.create(app, 1);
		ScenarioBase progress = (ScenarioBase) StorageFactory.createStorage(app, 1);
		// Correct answers for chapters 1 to 6. With bronze up to 2, silver up to 4 and gold above,
		// 2, 3, 4, 5, 0, 0 give bronze, silver, silver, gold, bronze, bronze.
		int[] answers = { 2, 3, 4, 5, 0, 0 };
		for (int chapter = 1; chapter <= 4; chapter++) {
			progress.setChapter(chapter);
			for (int scene = 1; scene <= answers[chapter - 1]; scene++) {
				// Each answer is recorded at its own scene number within the chapter.
				progress.setSceneCount(scene);
				player.saveSeikai();
			}
		}
		Activity medals = page(1, R.id.btn_techo_medal);

		assertEquals(6, ((ViewGroup) medals.findViewById(R.id.list_items)).getChildCount());
		int[] medal = { R.drawable.medal_bronze, R.drawable.medal_silver, R.drawable.medal_silver,
				R.drawable.medal_gold, R.drawable.medal_bronze, R.drawable.medal_bronze };
		for (int i = 0; i < 6; i++) {
			assertShows(medal[i], tile(medals, i).findViewById(R.id.medal_image));
			// Header pictures are looked up by name, medal_header_1 to medal_header_6.
			assertShows(app.getResources().getIdentifier("medal_header_" + (i + 1), "drawable", app.getPackageName()),
					tile(medals, i).findViewById(R.id.medal_title_image));
			assertEquals("正解数 " + answers[i],
					((TextView) tile(medals, i).findViewById(R.id.text_label)).getText().toString());
		}
	}

	/** Opens the unlocked picture and answers its save dialog with "save". */
	private static void save(Activity events) {
		tap(tile(events, 0));
		// The positive button is "save".
		answer(events, AlertDialog.BUTTON_POSITIVE);
	}

	/** Taps the open big picture and answers its save dialog. */
	private static void answer(Activity events, int button) {
		tap(((ViewGroup) events.findViewById(R.id.big_image_layout)).getChildAt(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the work the dialog's button posted, so its result alert exists before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSaved() {
		assertEquals(app.getString(R.string.message_techo_content_saved_the_picture),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Clears the recorded dialogs so the next check can't see this alert again.
		ShadowAlertDialog.reset();
	}

	private static File pictures() {
		// The shared Pictures folder the save writes into.
		return new File(Environment.getExternalStorageDirectory(), "Pictures");
	}

	/** Host quirk: Robolectric's media store refuses the _data column that a device takes from an app of target SDK 22. */
	public static class MediaStoreOfTargetSdk22 extends ContentProvider {
		/**
		 * The values of the last insert, checked for the saved file's path.
		 */
		ContentValues inserted;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Any insert succeeds and gets id 1, enough for the save to treat the picture as
			// registered.
			return ContentUris.withAppendedId(uri, 1);
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a recycled bitmap can't be compressed, as on a device
	public void savingABigPictureWritesAPngToPicturesAndRegistersIt() throws Exception {
		MediaStoreOfTargetSdk22 media = new MediaStoreOfTargetSdk22();
		// Installed under the media store authority, so the save's insert reaches this provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Must exist beforehand; the last test shows that without it the write fails.
		pictures().mkdirs(); // a device has it
		SceneFactory.create(app, 1).getEventImage("eve11");
		Activity events = page(1, R.id.btn_techo_event);
		save(events);

		File[] saved = pictures().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		// The saved PNG has the full picture's width, not the thumbnail's.
		assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable._eve11).getWidth(),
				BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		// The media store entry is registered with the saved file's path in the _data column.
		assertEquals(saved[0].getPath(), media.inserted.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertSaved();

		// A downloaded story's picture is saved through its own dialog (names are by the second).
		assertTrue(saved[0].delete());
		((ScenarioBase) StorageFactory.createStorage(app, 2)).saveEventImage("eve36");
		downloadedImage(2, "_eve36_m", 5);
		// The story 2 event needs both the thumbnail (_m suffix) for its tile and the full picture
		// for the big view.
		downloadedImage(2, "_eve36", 9);
		Activity story2 = page(2, R.id.btn_techo_event);
		save(story2);
		// The first file was deleted, so one file means this save wrote one new PNG.
		assertEquals(1, pictures().listFiles().length);
		assertSaved();

		// The open picture can be saved again, after a save or a cancel.
		answer(story2, AlertDialog.BUTTON_POSITIVE);
		assertSaved();
		// A cancelled dialog leaves the picture open, so saving it again still works.
		answer(events, AlertDialog.BUTTON_NEGATIVE);
		answer(events, AlertDialog.BUTTON_POSITIVE);
		assertSaved();
	}

	@Test
	public void saveShowsTheErrorAlertWhenStorageIsUnmountedOrTheWriteFails() {
		SceneFactory.create(app, 1).getEventImage("eve11");
		Activity events = page(1, R.id.btn_techo_event);
		String cannotSave = app.getString(R.string.error_title_can_not_save_the_picture);

		// With storage unmounted, save shows the can't-save alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		save(events);
		assertEquals(cannotSave, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlertDialog.reset();
		// Storage is mounted, but Pictures has never been created, so the write fails and the same
		// alert appears.
		assertFalse(pictures().exists());
		save(events);
		assertEquals(cannotSave, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
