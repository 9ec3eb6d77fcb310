/*
 * Test helpers that start the app's activities under Robolectric the way a device does. The main
 * looper is drained at each step, and a window is drawn before it gets focus. splash and tapSplash
 * take the app from its launcher entry to the activity the splash starts. startFocused, tap and
 * frame are shared by the other tests. idleUntil is the polling loop the rest use to wait for work
 * that background threads post back to the main looper.
 */
package jp.co.obraria.conannara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app as Android does, step by step, under Robolectric. */
final class Launch {
	private Launch() {
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	static boolean idleUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
		// A wall-clock deadline: with 30000 ms and a 20 ms sleep, there are at most about 1500
		// passes. The method returns false on timeout instead of throwing, so each caller decides
		// whether that fails the test.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			// The sleep gives background threads time to post their results before the next drain.
			Thread.sleep(20);
		}
		return false;
	}

	/** SplashActivity from the launcher intent, with its startup access request finished. */
	static SplashActivity splash() throws InterruptedException {
		// A device without a SIM reports an empty operator name; Robolectric's default is null.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("");
		// The component the package manager gives as the launcher entry; the cast below assumes it
		// is SplashActivity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				launcherClass(launcher), launcher).setup();
		final SplashActivity splash = (SplashActivity) controller.get();
		idleUntil(() -> splashRoot(splash).getVisibility() == View.VISIBLE, 30000);
		// Advances the paused looper's clock by three seconds, so work the splash posts with
		// delays up to then has run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		return splash;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> launcherClass(Intent launcher) {
		try {
			// A missing class is wrapped as IllegalStateException; a null component throws
			// NullPointerException here.
			return (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static View splashRoot(Activity splash) {
		// The first child of the content frame is the root of the activity's own layout.
		return ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps the splash and starts the activity it asks for, with its window focused. */
	static Activity tapSplash(SplashActivity splash) {
		splashRoot(splash).performClick();
		// Null when the click started nothing, which then fails inside startFocused.
		Intent next = shadowOf(splash).getNextStartedActivity();
		return startFocused(next);
	}

	static Activity startFocused(Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				launcherClass(intent), intent).setup();
		// As on a device, the window shows its first frames before it gets focus.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// Draws once so the views have rendered a frame before focus arrives.
		frame(controller.get());
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		return controller.get();
	}

	/** A finger down and up on the middle of the view (a DiamondButton passes it to its inner button). */
	static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Down and up share the down time t, and the up comes 50 ms later at the same centre
		// point.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click that the view posts after the up event.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes the activity's window as a PNG. */
	static Bitmap frame(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out to a non-zero size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	static File screenshot(Activity activity, String name) throws Exception {
		Bitmap bitmap = frame(activity);
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
