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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obraria.conannara.inapppurchase.AddonActivity2;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.scenario2.ScenarioChapter1;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddonStoriesTest {
	private static final String SKU = "jp.co.obraria.conannara.story0";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Purchase> recorded = new ArrayList<>();
	private AddonActivity2 addon;

	@After
	public void consumeRecorded() {
		// The stand-in keeps owned purchases statically: the app's own consume takes them back.
		for (Purchase p : recorded) {
			addon.consume(p);
		}
	}

	private void own(String sku) throws Exception {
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
		return b.getDrawable() != null && shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.addon_icon_done;
	}

	private File downloads() {
		return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/** One Shift-JIS CSV row: pairs of column number and text. */
	private static String row(Object... cols) {
		String[] r = new String[28];
		Arrays.fill(r, "");
		r[0] = "0";
		for (int i = 0; i < cols.length; i += 2) {
			r[(Integer) cols[i]] = (String) cols[i + 1];
		}
		return String.join(",", r);
	}

	/** Plays the system's part: writes the encrypted zip where the newest request points, then broadcasts completion. */
	private void deliver(String... entries) throws Exception {
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		long id = shadowOf(dm).getRequestCount() - 1;
		File dest = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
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
			byte[] data = entries[i].endsWith(".png")
					? Files.readAllBytes(Paths.get("src/main/res/drawable", entries[i + 1]))
					: entries[i + 1].getBytes(Charset.forName("Shift_JIS"));
			zip.addStream(new ByteArrayInputStream(data), p);
		}
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void restoreDownloadsExtractsAndUnlocksTheOwnedStory() throws Exception {
		own(SKU + "2");
		openAddon();
		button(R.id.btn_addon_restore).performClick();
		DownloadManager.Request req = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
		assertEquals("http://127.0.0.1:8089/conan/story02.zip", shadowOf(req).getUri().toString());
		assertEquals(new File(downloads(), "story02.zip").getPath(), shadowOf(req).getDestination().getPath());

		deliver("02/csv/001100000000001.csv", row(2, "はじまり"), "02/img/room.png", "_room.png");
		assertTrue(Launch.idleUntil(() -> done(button(R.id.btn_addon_story2)), 10000));

		assertTrue(new AddonCatalog(app).isAddonEnabled(2));
		assertTrue(new File(downloads(), "conan/02/csv/001100000000001.csv").isFile());
		assertTrue(new File(downloads(), "conan/02/img/room.png").isFile());
		assertFalse(done(button(R.id.btn_addon_story3)));
	}
}
