/*
 * Runs the add-on story flow under Robolectric. Purchases are recorded into the billing helper,
 * the add-on screen asks DownloadManager for each owned story's archive, and deliver plays the
 * system's part by writing an encrypted zip and broadcasting completion. The app then extracts the
 * archive under the downloads folder and unlocks the story, which later tests open in
 * ScenarioActivity and the notebook screen. A local HttpServer takes the verify requests, and
 * endProcess undoes what a test leaves in statics so that each test starts as a fresh install.
 */
package jp.co.obraria.conannara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.billing.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.conannara.inapppurchase.AddonPurchaseVerifier;
import jp.co.obraria.scenario2.ScenarioOne;
import jp.co.obraria.utilities.ConanDownloader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddonStoriesTest {
	/**
	 * Story n's SKU is this plus n, such as "jp.co.obraria.conannara.story02" for story 2; the set
	 * has its own SKU.
	 */
	private static final String SKU = "jp.co.obraria.conannara.story0";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every purchase made by own is kept here so endProcess can consume it again.
	 */
	private final List<Purchase> recorded = new ArrayList<>();
	/**
	 * Set by openAddon; endProcess consumes through it, so a test that owns anything must open the
	 * screen.
	 */
	private AddonActivity2 addon;

	@After
	public void endProcess() throws Exception {
		// The stand-in keeps owned purchases statically: the app's own consume takes them back.
		for (Purchase p : recorded) {
			addon.consume(p);
		}
		// The add-on screen keeps its restore state in statics, which a new process starts without.
		for (String name : new String[] { "restoreRequested", "historyCheckPending", "pendingInventory" }) {
			Field f = AddonActivity2.class.getDeclaredField(name);
			f.setAccessible(true);
			// Boolean fields go back to false and the others to null.
			f.set(null, f.getType() == boolean.class ? (Object) false : null);
		}
	}

	private void own(String sku) throws Exception {
		// A purchase whose JSON carries only an order ID built from the SKU, the product ID and a
		// purchase state of 0.
		Purchase p = new Purchase("inapp", "{\"orderId\":\"t-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}", "sig");
		com.billing.BillingHelper.recordOwnedPurchaseForTest(p);
		recorded.add(p);
	}

	private AddonActivity2 openAddon() {
		addon = Robolectric.buildActivity(AddonActivity2.class,
				new Intent(app, AddonActivity2.class).putExtra("storyNumber", 2)).setup().get();
		return addon;
	}

	private ImageButton button(int id) {
		return (ImageButton) addon.findViewById(id);
	}

	private static boolean done(ImageButton b) {
		// A button counts as done only when its picture was made from addon_icon_done.
		return b.getDrawable() != null && shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.addon_icon_done;
	}

	private File downloads() {
		// Archives land here, and the app extracts them into its conan subfolder.
		return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/** One Shift-JIS CSV row: pairs of column number and text. */
	private static String row(Object... cols) {
		// Column 0 is always "0" and 28 columns give 27 commas, so row(2, "x") is "0,,x" followed
		// by 25 empty columns.
		String[] r = new String[28];
		Arrays.fill(r, "");
		r[0] = "0";
		for (int i = 0; i < cols.length; i += 2) {
			// Arguments come in pairs; an odd count reads past the end and throws.
			r[(Integer) cols[i]] = (String) cols[i + 1];
		}
		return String.join(",", r);
	}

	/** Plays the system's part: writes the encrypted zip where the newest request points, then broadcasts completion. */
	private void deliver(String... entries) throws Exception {
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		// The newest request is the one filled, and its ID is taken as the request count minus
		// one.
		long id = shadowOf(dm).getRequestCount() - 1;
		File dest = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
		// The password is read from the app's downloader so the archive opens under the same key
		// the app uses.
		Field f = ConanDownloader.class.getDeclaredField("zipPassword");
		f.setAccessible(true);
		ZipFile zip = new ZipFile(dest);
		for (int i = 0; i < entries.length; i += 2) {
			ZipParameters p = new ZipParameters();
			p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			p.setEncryptFiles(true);
			p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			p.setPassword((String) f.get(new ConanDownloader(app)));
			p.setFileNameInZip(entries[i]);
			p.setSourceExternalStream(true);
			// A picture entry copies the drawable from the source tree that its pair names; any
			// other entry is its pair's text encoded in Shift_JIS.
			byte[] data = entries[i].endsWith(".png")
					? Files.readAllBytes(Paths.get("src/main/res/drawable", entries[i + 1]))
					: entries[i + 1].getBytes(Charset.forName("Shift_JIS"));
			zip.addStream(new ByteArrayInputStream(data), p);
		}
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The completion broadcast runs on the main looper, so idling hands it to the app's
		// receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void restoreDownloadsExtractsAndUnlocksTheOwnedStory() throws Exception {
		own(SKU + "2");
		openAddon();
		button(R.id.btn_addon_restore).performClick();
		DownloadManager.Request req = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
		// The archive comes from the same local server address used for verifying, with a
		// two-digit story number.
		assertEquals("http://127.0.0.1:8089/conan/story02.zip", shadowOf(req).getUri().toString());
		assertEquals(new File(downloads(), "story02.zip").getPath(), shadowOf(req).getDestination().getPath());

		// One CSV row and one room picture, copied from _room.png.
		deliver("02/csv/001100000000001.csv", row(2, "はじまり"), "02/img/room.png", "_room.png");
		// Polled with a 10000 limit until story 2's button turns done.
		assertTrue(Launch.idleUntil(() -> done(button(R.id.btn_addon_story2)), 10000));

		assertTrue(new AddonCatalog(app).isAddonEnabled(2));
		assertTrue(new File(downloads(), "conan/02/csv/001100000000001.csv").isFile());
		assertTrue(new File(downloads(), "conan/02/img/room.png").isFile());
		// Only the owned story unlocks.
		assertFalse(done(button(R.id.btn_addon_story3)));
	}

	@Test
	public void buyingNeedsNetworkAndHistoryAndAnUnpaidPurchaseStaysLocked() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Kept so the test can go back online later.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		openAddon();
		button(R.id.btn_addon_story3).performClick();
		assertEquals("ネットワークが利用できません。ネットワークの利用できる環境で購入してください", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(online);
		openAddon();
		// Online, the tap first checks purchase history and shows that toast; it opens no dialog,
		// unlocks nothing and starts no download.
		button(R.id.btn_addon_story3).performClick();
		assertEquals("購入履歴を確認しています", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new AddonCatalog(app).isAddonEnabled(3));
		assertFalse(done(button(R.id.btn_addon_story3)));
		assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());

		own(SKU + "2");
		// With story 2 owned, the set is refused because part of it is already bought, and story 2
		// itself because it is bought.
		button(R.id.btn_addon_story_set).performClick();
		assertEquals(app.getString(R.string.error_message_already_bought_others), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		button(R.id.btn_addon_story2).performClick();
		assertEquals(app.getString(R.string.error_message_already_bought), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Owning alone unlocks nothing; only a delivered archive does, as the restore test shows.
		assertFalse(new AddonCatalog(app).isAddonEnabled(2));

		button(R.id.btn_addon_back).performClick();
		Intent menu = shadowOf(addon).getNextStartedActivity();
		// Back returns to the menu for the story the screen was opened with.
		assertEquals(MainActivity3.class.getName(), menu.getComponent().getClassName());
		assertEquals(2, menu.getIntExtra("storyNumber", 0));
		assertTrue(addon.isFinishing());
	}

	/** Asks the verify server about a purchase of story 3 and waits for the not-verified toast. */
	private boolean verifyRefused() throws Exception {
		// Cleared so an earlier toast cannot end the wait.
		ShadowToast.reset();
		Purchase p = new Purchase("inapp", "{\"productId\":\"" + SKU + "3\"}", "sig");
		AddonPurchaseVerifier verifier = new AddonPurchaseVerifier(app);
		// The add-on screen takes the verifier's result and shows the refusal toast.
		verifier.setCallback(addon);
		verifier.verifyPurchase(p, p.toString(), "sig==");
		return Launch.idleUntil(() -> "サーバにて購入確認ができませんでした。".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void aVerifyServerThatRefusesOrDoesNotAnswerKeepsThePurchaseLocked() throws Exception {
		final List<String> asked = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext(app.getString(R.string.webapi_verify), ex -> {
			asked.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// Answers every request with a refusal, in the JSON the app reads.
			byte[] no = "{\"CODE\":1,\"STATUS\":\"NG\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, no.length);
			ex.getResponseBody().write(no);
			ex.close();
		});
		server.start();
		try {
			openAddon();
			assertTrue(verifyRefused());
		} finally {
			server.stop(0);
		}
		// Each "=" in "sig==" is sent form-encoded as %3D.
		assertTrue(asked.get(0).contains("signature=sig%3D%3D"));
		// No server: the request fails and the callback gets null.
		assertTrue(verifyRefused());
		assertFalse(new AddonCatalog(app).isAddonEnabled(3));
		// Neither refusal unlocks story 3 or starts a download.
		assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
	}

	@Test
	public void anEntryOutsideTheFolderCancelsTheWholeArchive() throws Exception {
		own(SKU + "3");
		openAddon();
		button(R.id.btn_addon_restore).performClick();
		// "../evil.csv" names a path one folder above the target.
		deliver("03/csv/002100000000001.csv", row(2, "x"), "../evil.csv", "x");
		assertTrue(Launch.idleUntil(() -> "追加シナリオ処理が失敗しました".equals(ShadowToast.getTextOfLatestToast()), 10000));

		assertFalse(new File(downloads(), "evil.csv").exists());
		// The valid CSV is missing too, so one bad entry rejects the whole archive.
		assertFalse(new File(downloads(), "conan/03/csv/002100000000001.csv").exists());
		assertFalse(new AddonCatalog(app).isAddonEnabled(3));
		assertFalse(done(button(R.id.btn_addon_story3)));
	}

	/** Episode 1 of chapter 1 for story n: a picture, the player's name, an item, an event picture. */
	private String[] story(int n, String item, String event) {
		// For n = 3 the CSV is "03/csv/002100000000001.csv", as in the path test. Row 1 holds the
		// %NAME% line, a background, an item and an X of 20 in column 13; row 2 collects the event
		// picture; row 3 ends the episode.
		String nn = "0" + n;
		return new String[] {
				nn + "/csv/00" + (n - 1) + "100000000001.csv",
				row(2, "「%NAME%、見て」", 4, "room", 12, item, 13, "20", 25, "1") + "\r\n"
						+ row(2, "getimage", 3, event) + "\r\n"
						+ row(1, "end", 2, "おわり"),
				nn + "/img/room.png", "_room.png",
				nn + "/img/" + item + ".png", "_item01.png",
				nn + "/img/_" + event + "_m.png", "_eve11_m.png" };
	}

	@Test
	public void theStorySetUnlocksStories2To4AndEachPlaysFromItsArchive() throws Exception {
		own("jp.co.obraria.conannara.story_set");
		openAddon();
		button(R.id.btn_addon_restore).performClick();
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		deliver(story(2, "letter", "eve36"));
		// Each finished archive starts the next story's request, so the request count shows when
		// to deliver again.
		assertTrue(Launch.idleUntil(() -> shadowOf(dm).getRequestCount() == 2, 10000));
		deliver(story(3, "dango", "eve39"));
		assertTrue(Launch.idleUntil(() -> shadowOf(dm).getRequestCount() == 3, 10000));
		deliver(story(4, "item_pass", "eve57"));
		// Story 4 is last, and its extracted picture shows the whole set is in place.
		assertTrue(Launch.idleUntil(() -> new File(downloads(), "conan/04/img/room.png").isFile(), 10000));
		assertTrue(done(button(R.id.btn_addon_story_set)));

		// The name is set once through story 1, and every story's first line shows it.
		new ScenarioOne(app).setPlayerName("平次");
		// Per story: the item, the event and the speaker name shown on the first line.
		String[][] expect = { { "letter", "eve36", "コナン" }, { "dango", "eve39", "コナン" }, { "item_pass", "eve57", "コナン" } };
		for (int n = 2; n <= 4; n++) {
			ScenarioActivity play = play(n);
			assertEquals("「平次、見て」", firstLine(play));
			assertEquals(expect[n - 2][2], ((TextView) play.findViewById(R.id.characterName)).getText().toString());
			assertNotNull(((BitmapDrawable) ((ImageView) play.findViewById(R.id.background1Image)).getDrawable()).getBitmap());
			// 20 is the X written in column 13 of the first row.
			assertEquals(20, play.scenarioData.getCharacter1PosX());

			step(play);
			// The end row's text is shown after an ideographic space, U+3000.
			assertEquals("\u3000おわり", firstLine(play));
			// Story 4's player resets a missing X where column 1 is set; the others keep it.
			assertEquals(n == 4 ? 0 : 20, play.scenarioData.getCharacter1PosX());
			step(play);
			assertEquals(View.VISIBLE, play.findViewById(R.id.finishView).getVisibility());
			// Ending episode 1 leads on to episode 2 of chapter 1.
			assertEquals("次は 第1章 第2話", ((TextView) play.findViewById(R.id.storyLabel)).getText().toString());

			jp.co.obraria.scenario.ScenarioSource store = jp.co.obraria.scenario.StorageFactory.createStorage(app, n);
			// The unpacked item and event pictures are found through story n's storage.
			assertTrue(store.isItemImageAvailable(expect[n - 2][0]));
			assertTrue(store.isEventImageAvailable(expect[n - 2][1]));
			assertNotNull(firstEventPicture(n));
		}
	}

	@Test
	@Config(qualifiers = "fa")
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a picture that is not found decodes to null
	public void storiesFromTheirArchivesPlayUnderALocaleWithOtherDigitsAndShowADollarSignName() throws Exception {
		// Stories 3 and 4 are bought one by one, so the restore makes two requests.
		own(SKU + "3");
		own(SKU + "4");
		openAddon();
		button(R.id.btn_addon_restore).performClick();
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		deliver(story(3, "dango", "eve39"));
		assertTrue(Launch.idleUntil(() -> shadowOf(dm).getRequestCount() == 2, 10000));
		deliver(story(4, "item_pass", "eve57"));
		assertTrue(Launch.idleUntil(() -> done(button(R.id.btn_addon_story4)), 10000));

		// "$" is special in Java regex replacement text, so this checks that the name is inserted
		// as it is.
		new ScenarioOne(app).setPlayerName("平次$");
		for (int n = 3; n <= 4; n++) {
			ScenarioActivity play = play(n);
			assertEquals("「平次$、見て」", firstLine(play));
			assertNotNull(((BitmapDrawable) ((ImageView) play.findViewById(R.id.background1Image)).getDrawable()).getBitmap());
			step(play); // collects the event picture
			assertNotNull(firstEventPicture(n));
		}
	}

	/** Story n's scenario, opened where it was left. */
	private ScenarioActivity play(int n) {
		// Opens in continue mode and runs 10 s of main-looper time; the screen must still be open
		// after that.
		ScenarioActivity play = Robolectric.buildActivity(ScenarioActivity.class,
				new Intent(app, ScenarioActivity.class).putExtra("continueModeEnabled", true).putExtra("storyNumber", n)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertFalse(play.isFinishing());
		return play;
	}

	private static String firstLine(ScenarioActivity play) {
		// Only the text before the first newline.
		return ((TextView) play.findViewById(R.id.messageText)).getText().toString().split("\n")[0];
	}

	/** The first picture on story n's notebook events page. */
	private android.graphics.Bitmap firstEventPicture(int n) {
		// contentType 1 selects the events page.
		android.app.Activity techo = Robolectric.buildActivity(TechoContentActivity.class,
				new Intent(app, TechoContentActivity.class).putExtra("storyNumber", n).putExtra("contentType", 1)).setup().get();
		ImageButton first = (ImageButton) ((android.view.ViewGroup) techo.findViewById(R.id.list_items)).getChildAt(0);
		return ((BitmapDrawable) first.getDrawable()).getBitmap();
	}

	private static void step(ScenarioActivity play) throws InterruptedException {
		Thread.sleep(520); // taps closer than 500 ms are dropped
		play.findViewById(R.id.btn_scene_step).performClick();
		// Ten seconds of looper time lets the next line's text settle before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
	}
}
