/*
 * Collects app and device attributes once in init, then turns each tracked event into a GET URL
 * that is queued on CM4TrackingServer. init must run first: it fills the shared fields that
 * queryString reads, and it queues the one-time install event followed by a launch event. After
 * the first install it starts a background check whose positive answer opens the install page,
 * either at once or after a dialog. A per-app identifier is kept in default SharedPreferences and
 * also written encrypted to external storage files, so a later install can restore it. Every event
 * method writes its arguments into fields on the single shared instance before the query is built.
 */
package com.welnofen.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton: the constructor is private and getInstance returns the one instance created
 * when the class loads.
 */
@SuppressLint("DefaultLocale")
public class Cosmic4 {
	private static final String CM4_TEST_INSTALL_CHECK_URL = "https://atest.adtrack.example/ic/?";
	private static final String CM4_TEST_INSTALL_URL = "https://atest.adtrack.example/i/?";
	private static final String CM4_TEST_TRACKING_URL = "https://ttest.adtrack.example/at/?";
	private static final String CM4_DEVELOPMENT_INSTALL_CHECK_URL = "https://devtool.example/ic/?";
	private static final String CM4_DEVELOPMENT_INSTALL_URL = "https://devtool.example/i/?";
	private static final String CM4_DEVELOPMENT_TRACKING_URL = "https://devtool.example/at/?";
	private static final String CM4_INSTALL_CHECK_URL = "https://a.adtrack.example/ic/?";
	private static final String CM4_INSTALL_URL = "https://a.adtrack.example/i/?";
	private static final String CM4_TRACKING_URL = "https://t.adtrack.example/at/?";

	private static final String SDK_VERSION = "1.4";
	private static final String SDK_NAME = Cosmic4.class.getSimpleName();
	/**
	 * Chooses which of the three host sets url, installCheck and installUrl use; being a final
	 * constant, every request goes to the production hosts.
	 */
	private static final RunMode runMode = RunMode.PRODUCTION;
	private static final String SDK_USER_AGENT = SDK_NAME + "/" + SDK_VERSION;
	private static Cosmic4 instance = new Cosmic4();
	public static final String TAG = Cosmic4.class.getSimpleName();
	Context context;
	private CM4TrackingServer server = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it; trackInstall
	 * replaces it so the install check posts back to the thread that ran init.
	 */
	Handler handler = new Handler();
	private Runnable installCheckTask = null;
	private SharedPreferences pref = null;
	private ConnectivityManager cm = null;
	private TelephonyManager tm = null;
	private PackageManager pm = null;
	/**
	 * These event fields are read by queryString: each track method stores its arguments here
	 * first, and a value stays until the next call of the same kind overwrites it.
	 */
	private String poid = "";
	private String mbid = "";
	private String mbaf = "";
	private String app_uid = "";
	private String device = "";
	private String os = "";
	private String country = "";
	private String carrier = "";
	private Integer price = 0;
	private String app_ver = "";
	private String class_name = "";
	private String ext_mbaf = "";
	private String product_mbid = "";
	private String product_code = "";
	private String product_name = "";
	private Integer product_price = 0;
	private String usr_data_id = "";
	private String usr_data_sex = "";
	private String usr_data_birth_m = "";
	private String usr_data_area = "";
	private String usr_data_married = "";
	private String usr_data_children = "";
	private String usr_data_option1 = "";
	private String usr_data_option2 = "";
	private String usr_data_option3 = "";
	/**
	 * Package-visible because InstallCheckRunnable reads it; when false, the install check request
	 * is never sent.
	 */
	Boolean show_browser = true;
	private Boolean show_alert = true;
	/**
	 * Default dialog title and message used by launchBrowser while show_alert is true; setTitle
	 * and setMessage replace them.
	 */
	private String title = "データの取得について";
	private String message = "本サービスでは、個人を特定できない範囲でデータを取得し、サービスの向上に活用します。";
	private String url_scheme = "";
	private String app_launch = "";
	/**
	 * Passed as the first argument to CM4Encryptor in both storeUuid and restoreUuid, so files are
	 * written and read with the same value.
	 */
	private static String ENCRYPT_SEED = "ENCRYPT_SEED_PLACEHOLDER";

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public static Cosmic4 getInstance() {
		return instance;
	}

	private Cosmic4() {
	}

	/**
	 * Builds the query without a leading question mark, since every base URL already ends with
	 * one. Seven common parameters come first, then per-type extras. app_uid, country and carrier
	 * are appended as they are, so they must already be query-safe. Example: a LAUNCH with mbid "m
	 * 1" adds "&cm4ci=m+1&cm4tt=1".
	 */
	private String queryString(TrackType track) {
		String query = "";
		query += "cm4pi=" + URLEncoder.encode(poid);
		query += "&cm4au=" + app_uid;
		query += "&cm4dv=" + URLEncoder.encode(device);
		query += "&cm4os=" + URLEncoder.encode(os);
		query += "&cm4ct=" + country;
		query += "&cm4cr=" + carrier;
		query += "&cm4av=" + URLEncoder.encode(app_ver);
		switch (track) {
		case INSTALL_CHECK:
			query += "&cm4ci=" + URLEncoder.encode(mbid);
			break;
		case INSTALL:
			query += "&cm4ci=" + URLEncoder.encode(mbid);
			// mbaf is null when trackInstall found no stored referrer; the cm4si parameter is then
			// left out instead of being sent empty.
			if (mbaf != null) {
				query += "&cm4si=" + URLEncoder.encode(mbaf);
			}
			query += "&cm4tt=0";
			query += "&cm4pr=" + price;
			break;
		case LAUNCH:
			query += "&cm4ci=" + URLEncoder.encode(mbid);
			query += "&cm4tt=1";
			break;
		case VIEW:
			query += "&cm4si=" + URLEncoder.encode(ext_mbaf);
			query += "&cm4tt=2";
			query += "&cm4pg=" + URLEncoder.encode(class_name);
			break;
		case PURCHASE:
			query += "&cm4ci=" + URLEncoder.encode(product_mbid);
			query += "&cm4si=" + URLEncoder.encode(ext_mbaf);
			query += "&cm4tt=3";
			query += "&cm4pc=" + URLEncoder.encode(product_code);
			query += "&cm4pn=" + URLEncoder.encode(product_name);
			query += "&cm4pr=" + product_price;
			break;
		case USER:
			query += "&cm4tt=4";
			query += "&cm4si=" + URLEncoder.encode(ext_mbaf);
			query += "&cm4di=" + URLEncoder.encode(usr_data_id);
			query += "&cm4sx=" + URLEncoder.encode(usr_data_sex);
			query += "&cm4bm=" + URLEncoder.encode(usr_data_birth_m);
			query += "&cm4ar=" + URLEncoder.encode(usr_data_area);
			query += "&cm4ma=" + URLEncoder.encode(usr_data_married);
			query += "&cm4ch=" + URLEncoder.encode(usr_data_children);
			query += "&cm4o1=" + URLEncoder.encode(usr_data_option1);
			query += "&cm4o2=" + URLEncoder.encode(usr_data_option2);
			query += "&cm4o3=" + URLEncoder.encode(usr_data_option3);
			break;
		default:
			break;
		}
		return query;
	}

	/**
	 * Queues rather than sends: the full URL string is built now from the current field values, so
	 * later field changes do not alter an event already queued.
	 */
	private void addTrack(TrackType track) {
		server.addLog(new CM4TrackLog(url(track), track));
	}

	/**
	 * Every event type in one mode shares that mode's tracking base URL; the install check and the
	 * install page use other hosts through installCheck and installUrl.
	 */
	private String url(TrackType track) {
		String url = "";
		switch (runMode) {
		case PRODUCTION:
			switch (track) {
			case INSTALL:
				url = CM4_TRACKING_URL;
				break;
			default:
				url = CM4_TRACKING_URL;
				break;
			}
			break;
		case TEST:
			switch (track) {
			case INSTALL:
				url = CM4_TEST_TRACKING_URL;
				break;
			default:
				url = CM4_TEST_TRACKING_URL;
				break;
			}
			break;
		case DEVELOPMENT:
			switch (track) {
			case INSTALL:
				url = CM4_DEVELOPMENT_TRACKING_URL;
				break;
			default:
				url = CM4_DEVELOPMENT_TRACKING_URL;
				break;
			}
			break;
		default:
			break;
		}
		return url + queryString(track);
	}

	/**
	 * Runs once until preferences are cleared: CM4_INSTALLED is set right after the INSTALL event
	 * is queued, so later init calls skip the whole block. The stored referrer is read, sent and
	 * removed in the same commit.
	 */
	private void trackInstall() {
		boolean installed = pref.getBoolean("CM4_INSTALLED", false);
		if (!installed) {
			// Replaces the CM4_MBAF value loaded in init for the install event; null when no
			// referrer is stored, which queryString handles.
			mbaf = pref.getString("CM4_INSTALL_REFERRER", null);
			try {
				addTrack(TrackType.INSTALL);
				Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
				edit.remove("CM4_INSTALL_REFERRER");
				edit.putBoolean("CM4_INSTALLED", true);
				edit.commit();
				// Recreated on the thread running init, so the check result is posted back there
				// and launchBrowser builds its dialog on that thread.
				handler = new Handler();
				installCheckTask = new InstallCheckRunnable(this);
				// The blocking HTTP request must stay off the calling thread; the thread is
				// started and not kept or joined.
				new Thread(installCheckTask).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only for HTTP 200 with a body of exactly "1"; no network, another status,
	 * another body or any exception all give false. It can block for up to 5 s to connect and 10 s
	 * waiting on reads, so it runs on the background thread.
	 */
	final boolean installCheck() {
		boolean check = false;
		if (!isConnected()) {
			return check;
		}
		String url = "";
		switch (runMode) {
		case PRODUCTION:
			url = CM4_INSTALL_CHECK_URL;
			break;
		case TEST:
			url = CM4_TEST_INSTALL_CHECK_URL;
			break;
		case DEVELOPMENT:
			url = CM4_DEVELOPMENT_INSTALL_CHECK_URL;
			break;
		default:
			break;
		}
		url += queryString(TrackType.INSTALL_CHECK);
		HttpGet httpget = new HttpGet(url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		params.setParameter("http.useragent", getUserAgent());
		try {
			HttpResponse httpres = httpclient.execute(httpget);
			if (httpres.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return check;
			}
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			httpres.getEntity().writeTo(res);
			// The comparison is exact, so a body of "1" followed by a newline gives false.
			if (res.toString().equals("1")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections on every path, including the early return for a
			// non-200 status.
			httpclient.getConnectionManager().shutdown();
		}
		return check;
	}

	public String getUrlScheme() {
		return url_scheme;
	}

	public String getUserAgent() {
		return SDK_USER_AGENT;
	}

	/**
	 * Must be called before any track method, since it sets context, pref, the system services and
	 * server that they use. uuid needs pref and context, and trackInstall runs before trackLaunch
	 * so the install event is queued first. price is sent only with the INSTALL event.
	 */
	public void init(Context context, String poid, String mbid, Integer price) {
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		pm = context.getPackageManager();
		this.poid = poid;
		this.mbid = mbid;
		// Only used when trackInstall skips its block; on the first install it is replaced by the
		// stored referrer.
		mbaf = pref.getString("CM4_MBAF", "");
		app_uid = uuid();
		device = device();
		os = os();
		country = country();
		carrier = carrier();
		this.price = price;
		// With an empty prefix app_ver is just versionName, or "0" when the package lookup fails.
		app_ver = getAppVersion("");
		server = CM4TrackingServer.getInstance();
		trackInstall();
		trackLaunch();
	}

	public boolean isConnected() {
		// Gives false when there is no active network at all, instead of dereferencing null.
		return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

	public void receiveUrlScheme(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String si = uri.getQueryParameter("cm4si");
				if (si != null) {
					ext_mbaf = si;
				}
			}
		}
	}

	public void setAutoAppLaunch(Boolean launch) {
		// Sets cm4al in installUrl; until this is called an empty value is sent, and a null
		// argument throws on unboxing.
		app_launch = launch ? "auto" : "none";
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShowAlert(Boolean showAlert) {
		// When false, launchBrowser skips the dialog and opens the page at once.
		show_alert = showAlert;
	}

	public void setShowBrowser(Boolean showBrowser) {
		show_browser = showBrowser;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrlScheme(String scheme) {
		url_scheme = scheme;
	}

	/**
	 * Reuses the INSTALL query, so the page gets the same cm4si, cm4tt=0 and cm4pr as the install
	 * event, plus the scheme and launch mode set through setUrlScheme and setAutoAppLaunch.
	 */
	final String installUrl() {
		String url = "";
		switch (runMode) {
		case PRODUCTION:
			url = CM4_INSTALL_URL;
			break;
		case TEST:
			url = CM4_TEST_INSTALL_URL;
			break;
		case DEVELOPMENT:
			url = CM4_DEVELOPMENT_INSTALL_URL;
			break;
		default:
			break;
		}
		url += queryString(TrackType.INSTALL);
		url += "&cm4us=" + URLEncoder.encode(url_scheme);
		url += "&cm4al=" + URLEncoder.encode(app_launch);
		return url;
	}

	final void launchBrowser(String url) {
		// The dialog is attached to context, so with show_alert on, init must have been given an
		// Activity; the URL is held by OpenBrowserListener, so OK opens exactly the URL built
		// before the dialog appeared.
		if (show_alert) {
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(title);
			ad.setMessage(message);
			ad.setPositiveButton("OK", new OpenBrowserListener(this, url));
			ad.setNegativeButton("キャンセル", new CancelListener(this));
			ad.setCancelable(true);
			ad.create().show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}
	}

	/**
	 * Hex-encodes each digest byte as two lowercase digits, padding values below 0x10, so byte
	 * 0x0a becomes "0a" and not "a" and the result is 32 characters. Returns "" when MD5 is
	 * unavailable.
	 */
	private static String md5(String s) {
		String md5 = "";
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] digest = md.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				if ((digest[i] & 0xff) < 0x10) {
					buf.append("0" + Integer.toHexString(digest[i] & 0xff));
				} else {
					buf.append(Integer.toHexString(digest[i] & 0xff));
				}
			}
			md5 = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}

	private String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	// The UUID is kept in several places on external storage so it survives reinstalls.
	private ArrayList getUuidFilePaths() {
		// The file name is the package name's MD5, so each app has its own entries and the paths
		// are the same on every run. List order sets restoreUuid's priority: per-app directory,
		// then sys_tmp, Downloads and DCIM. The two custom directories are created as a side
		// effect, even when only reading.
		String package_name = context.getPackageName();
		String md5_hash = md5(package_name);
		String key_file_name = md5_hash + ".txt";
		ArrayList store_file_paths = new ArrayList();
		store_file_paths.add(getExternalStoragePath() + "/" + md5_hash + "/" + "appinfo.txt");
		File store_dir_md5 = new File(getExternalStoragePath() + "/" + md5_hash);
		if (!store_dir_md5.exists()) {
			store_dir_md5.mkdirs();
		}
		store_file_paths.add(getExternalStoragePath() + "/sys_tmp/" + key_file_name);
		File store_dir_sys = new File(getExternalStoragePath() + "/sys_tmp");
		if (!store_dir_sys.exists()) {
			store_dir_sys.mkdirs();
		}
		store_file_paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + key_file_name);
		store_file_paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + key_file_name);
		return store_file_paths;
	}

	private Boolean checkExternalStorage() {
		// Only MEDIA_MOUNTED counts, so with read-only media even restoreUuid returns null and a
		// new id is created.
		Boolean isWritable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			isWritable = false;
		} else {
			isWritable = false;
		}
		return isWritable;
	}

	// Reads the first readable stored UUID file and decrypts its content.
	private String restoreUuid() {
		String uuid = null;
		if (checkExternalStorage()) {
			ArrayList store_file_paths = getUuidFilePaths();
			String crypted_uuid = null;
			int cnt = store_file_paths.size();
			for (int i = 0; i < cnt; i++) {
				String file_path = (String) store_file_paths.get(i);
				File file = new File(file_path);
				if (!file.exists()) {
					continue;
				}
				// An empty file gives "" rather than null and still ends the search, so later
				// copies are not consulted.
				crypted_uuid = readTextFile(file_path);
				if (crypted_uuid != null) {
					break;
				}
			}
			if (crypted_uuid != null) {
				crypted_uuid = crypted_uuid.trim();
				try {
					// A decrypt failure leaves uuid null, which makes createUuid generate a fresh
					// id.
					uuid = CM4Encryptor.decrypt(ENCRYPT_SEED, crypted_uuid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return uuid;
	}

	/**
	 * Joins lines without separators, so "ab\ncd" reads back as "abcd"; returns null only when the
	 * file cannot be opened or read.
	 */
	private static String readTextFile(String file_path) {
		String text = null;
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = new FileInputStream(file_path);
			br = new BufferedReader(new InputStreamReader(in));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			text = sb.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return text;
	}

	// Writes the encrypted UUID to every storage path that has no file yet; stops at the first failed write.
	private Boolean storeUuid(String uuid) {
		String crypted_uuid;
		try {
			crypted_uuid = CM4Encryptor.encrypt(ENCRYPT_SEED, uuid);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (checkExternalStorage()) {
			ArrayList store_file_paths = getUuidFilePaths();
			for (Iterator iterator = store_file_paths.iterator(); iterator.hasNext();) {
				String file_path = (String) iterator.next();
				File file = new File(file_path);
				// Existing files are never overwritten, even when they hold a different id, so the
				// first id written to each path stays.
				if (!file.exists()) {
					if (!writeTextFile(file_path, crypted_uuid)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies the text in 4096-char chunks, replacing any existing file; returns true only when the
	 * writes and closes finish without an IOException.
	 */
	private static boolean writeTextFile(String file_path, String text) {
		boolean state = false;
		StringReader in = null;
		BufferedWriter writer = null;
		try {
			java.io.FileWriter fileWriter = new FileWriter(file_path);
			writer = new BufferedWriter(fileWriter);
			in = new StringReader(text);
			int total = 0;
			char[] buf = new char[4096];
			while (true) {
				int bytesRead = in.read(buf, 0, buf.length);
				if (bytesRead == -1) {
					break;
				}
				writer.write(buf, 0, bytesRead);
				total += bytesRead;
			}
			in.close();
			writer.close();
			state = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return state;
	}

	private String getDeviceUuid() {
		String uuid = createUuid();
		if (uuid == null) {
			uuid = "UNKNOWN";
		}
		return uuid;
	}

	/**
	 * Prefers an id already on external storage, which lets a reinstalled app reuse it; a random
	 * id is made only when none can be restored.
	 */
	private String createUuid() {
		String uuid = restoreUuid();
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// Kept even when no storage path takes it: uuid() saves it and stores it again later.
			storeUuid(uuid);
		}
		return uuid;
	}

	private String uuid() {
		// SharedPreferences wins over the files. When it already holds an id, storeUuid still runs
		// and fills only paths that have no file, so deleted copies are rewritten on each init.
		String _uuid = pref.getString("CM4_UUID", null);
		if (_uuid == null) {
			_uuid = getDeviceUuid();
			Editor edit = pref.edit();
			edit.putString("CM4_UUID", _uuid);
			edit.commit();
		} else {
			storeUuid(_uuid);
		}
		return _uuid;
	}

	private String device() {
		return Build.DEVICE;
	}

	private String os() {
		return "ARD";
	}

	private String country() {
		return tm.getSimCountryIso();
	}

	private String carrier() {
		// Checks the lowercased SIM operator name for the three substrings in order, so the first
		// match wins; names with none give "0". Example: "XYZ AU" lowercases to "xyz au" and
		// yields "2".
		String carrier = "0";
		if (tm.getSimOperatorName().toLowerCase().indexOf("ntt") != -1) {
			carrier = "1";
		} else if (tm.getSimOperatorName().toLowerCase().indexOf("au") != -1) {
			carrier = "2";
		} else if (tm.getSimOperatorName().toLowerCase().indexOf("softbank") != -1) {
			carrier = "3";
		}
		return carrier;
	}

	private String getAppVersion(String prefix) {
		String ver;
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			ver = prefix + pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			ver = prefix + "0";
		}
		return ver;
	}

	/**
	 * Queued on every init, after the install event when one is sent.
	 */
	private void trackLaunch() {
		try {
			addTrack(TrackType.LAUNCH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends product_mbid as cm4ci in place of the init mbid, together with ext_mbaf from
	 * receiveUrlScheme; any exception while building the URL is printed and the event is dropped.
	 */
	public void trackPurchase(Activity activity, String product_mbid, String product_code, String product_name, Integer product_price) {
		this.product_mbid = product_mbid;
		this.product_code = product_code;
		this.product_name = product_name;
		this.product_price = product_price;
		try {
			addTrack(TrackType.PURCHASE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null argument makes URLEncoder.encode throw inside addTrack; the catch prints it and no
	 * USER event is queued.
	 */
	public void trackUser(Activity activity, String data_id, String data_sex, String data_birth_m, String data_area, String data_married,
			String data_children, String data_option1, String data_option2, String data_option3) {
		usr_data_id = data_id;
		usr_data_sex = data_sex;
		usr_data_birth_m = data_birth_m;
		usr_data_area = data_area;
		usr_data_married = data_married;
		usr_data_children = data_children;
		usr_data_option1 = data_option1;
		usr_data_option2 = data_option2;
		usr_data_option3 = data_option3;
		try {
			addTrack(TrackType.USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackView(Activity activity) {
		// cm4pg receives the fully qualified class name, for example com.example.MainActivity.
		class_name = activity.getClass().getName();
		try {
			addTrack(TrackType.VIEW);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String ret = "";
		try {
			JSONObject object = new JSONObject();
			object.put("version", SDK_VERSION);
			object.put("cm4pi", poid);
			object.put("cm4ci", mbid);
			object.put("cm4si", mbaf);
			object.put("cm4au", app_uid);
			object.put("cm4dv", device);
			object.put("cm4os", os);
			object.put("cm4ct", country);
			object.put("cm4cr", carrier);
			object.put("cm4av", app_ver);
			JSONObject obj = new JSONObject();
			obj.put(TAG, object);
			ret = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	enum RunMode {
		PRODUCTION,
		TEST,
		DEVELOPMENT,
	}

	/**
	 * queryString writes the cm4tt numbers literally, 0 for INSTALL through 4 for USER, instead of
	 * using ordinal(), so reordering these constants does not change what is sent.
	 */
	public enum TrackType {
		INSTALL_CHECK,
		INSTALL,
		LAUNCH,
		VIEW,
		PURCHASE,
		USER
	}
}
