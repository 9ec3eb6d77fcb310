/*
 * Checks the log entries the tracking SDK hands to its tracking server while the app runs:
 * install, launch, view and purchase entries, the install check against a local TLS server, and
 * the uuid kept on external storage. The @Before hook turns the browser prompt off and records how
 * many entries the server already holds. newLogs then returns only entries added since the last
 * call and moves that mark forward, so each assertion block sees just the entries its own step
 * produced. The @After hook turns the prompt back on.
 */
package jp.co.obraria.conannara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welnofen.sdk.android.CM4TrackLog;
import com.welnofen.sdk.android.CM4TrackingServer;
import com.welnofen.sdk.android.Cosmic4;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Cosmic4Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private int seen;

	@Before
	public void noOutsideInstallCheck() {
		// The install check asks the tracking service's own host, which is not here.
		Cosmic4.getInstance().setShowBrowser(false);
		// Entries already on the server are counted as seen, so newLogs reports only what this
		// test adds.
		seen = CM4TrackingServer.getInstance().getLogs().size();
	}

	@After
	public void restore() {
		Cosmic4.getInstance().setShowBrowser(true);
	}

	/** The logs handed to the tracking server since the last call, as "TYPE url". */
	private List<String> newLogs() {
		List<CM4TrackLog> logs = CM4TrackingServer.getInstance().getLogs();
		List<String> out = new ArrayList<String>();
		// A sublist view from the mark to the end, empty when nothing is new; with 6 entries and
		// seen 2 it yields entries 2 to 5, and seen becomes 6.
		for (CM4TrackLog log : logs.subList(seen, logs.size())) {
			out.add(log.getType() + " " + log.getUrl());
		}
		seen = logs.size();
		return out;
	}

	@Test
	public void installOnFirstStartOnlyLaunchEachStartViewEachScreenAndPurchase() throws Exception {
		Activity menu = Launch.tapSplash(Launch.splash());
		List<String> logs = newLogs();
		// A first start through the splash and its tap gives exactly these four, in this order:
		// install, launch, a view of the splash, a view of the menu.
		assertEquals(4, logs.size());
		assertTrue(logs.get(0).startsWith("INSTALL https://"));
		assertTrue(logs.get(1).startsWith("LAUNCH "));
		assertTrue(logs.get(2).startsWith("VIEW ") && logs.get(2).endsWith("cm4pg=" + SplashActivity.class.getName()));
		assertTrue(logs.get(3).startsWith("VIEW ") && logs.get(3).endsWith("cm4pg=" + MainActivity3.class.getName()));

		// Started again from the tracking link: no second install, the link's cm4si is read.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cosmic://app.example?cm4si=campaign7"));
		// A new SplashActivity built with the link intent; waiting until its root view is visible
		// lets its start-up entries reach the server first.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		Launch.idleUntil(() -> Launch.splashRoot(again).getVisibility() == View.VISIBLE, 30000);
		logs = newLogs();
		assertEquals(2, logs.size());
		assertTrue(logs.get(0).startsWith("LAUNCH "));
		assertTrue(logs.get(1).startsWith("VIEW ") && logs.get(1).contains("cm4si=campaign7"));

		// Purchase from the menu activity for product story2 at price 300; the expected query
		// encodes the space in "Story 2" as "+".
		Cosmic4.getInstance().trackPurchase(menu, "2", "story2", "Story 2", 300);
		logs = newLogs();
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).startsWith("PURCHASE ") && logs.get(0).contains("cm4pc=story2&cm4pn=Story+2&cm4pr=300"));
	}

	/**
	 * A local HTTPS server answers "1" to every request under /ic/; with the browser prompt on,
	 * that answer makes the app show a dialog whose positive button opens a browser intent.
	 */
	@Test
	public void installCheckAnsweredOneAsksToOpenTheInstallPage() throws Exception {
		// The ad server on this machine (the hosts file) over TLS, with the key that surefire's trust store holds.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		// The trust store file is loaded as a PKCS12 key store with the same password, so its
		// entry becomes the server's own key.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the JDK defaults; only the key
		// managers matter on the server side.
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Backlog 0 lets the system choose the default queue length.
		HttpsServer adServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		adServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		List<String> asked = new CopyOnWriteArrayList<String>(); // written by the server's thread
		adServer.createContext("/ic/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// Content length 1 matches the single byte written next.
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write('1');
			exchange.close();
		});
		adServer.start();
		try {
			// Overrides the @Before setting so the install check runs in this test.
			Cosmic4.getInstance().setShowBrowser(true);
			SplashActivity splash = Launch.splash();
			assertTrue(Launch.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
			assertTrue(asked.get(0).startsWith("/ic/?cm4pi=YOUR_COSMIC4_APP_ID&"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("データの取得について", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the click handler's posted work, so the started intent is recorded before it is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent browser = shadowOf(splash).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString().startsWith("https://a.adtrack.example/i/?cm4pi=YOUR_COSMIC4_APP_ID&"));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			adServer.stop(0);
		}
	}

	/** Starts the tracking again with external storage in the given state; the uuid its launch log reports. */
	private String uuidOfAStartWithStorage(String storageState) {
		// The app is marked as installed, so init writes a launch entry first and the install
		// check never runs.
		ShadowEnvironment.setExternalStorageState(storageState);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("");
		// Started before, so no install log (and no install check) this time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CM4_INSTALLED", true).commit();
		Cosmic4.getInstance().init(app, "YOUR_COSMIC4_APP_ID", "1", 0);
		// Keeps only the cm4au value: "LAUNCH ...?a=1&cm4au=xyz&b=2" becomes "xyz". A line without
		// cm4au comes back whole.
		return newLogs().get(0).replaceAll(".*cm4au=([^&]*).*", "$1");
	}

	@Test
	public void uuidKeptEncryptedOnExternalStorageComesBackWhenThePreferenceIsGone() throws Exception {
		String uuid = uuidOfAStartWithStorage(Environment.MEDIA_MOUNTED);
		// 36 is the length of a UUID in its usual hyphenated text form.
		assertEquals(36, uuid.length());
		List<Path> kept;
		// Walks every regular file under external storage; at least one must exist, and none may
		// contain the uuid as plain UTF-8 text.
		try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			kept = files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertFalse(kept.isEmpty());
		for (Path file : kept) {
			assertFalse(new String(Files.readAllBytes(file), "UTF-8").contains(uuid));
		}

		// With the preference entry gone, init can only recover the uuid from storage, and the
		// next log must still carry the same value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("CM4_UUID").commit();
		Cosmic4.getInstance().init(app, "YOUR_COSMIC4_APP_ID", "1", 0);
		assertTrue(newLogs().get(0).contains("cm4au=" + uuid + "&"));
	}

	@Test
	public void uuidMadeWhileExternalStorageIsUnmountedIsStillItsOwn() throws Exception {
		// Even with storage unmounted, a start still produces a full 36-character uuid.
		assertEquals(36, uuidOfAStartWithStorage(Environment.MEDIA_UNMOUNTED).length());
	}
}
