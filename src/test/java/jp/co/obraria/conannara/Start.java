/*
 * Launches the app from its splash on a fixed 360 by 640 dp xhdpi screen with native graphics, so
 * the screenshots hold drawn pixels. The test writes them and prints which activity the splash tap
 * leads to.
 */
package jp.co.obraria.conannara;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, its host here: mvn -q test -Dtest=Start
 * Launches the splash, writes target/screens/splash.png, taps it, writes target/screens/menu.png
 * and prints the activity shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		SplashActivity splash = Launch.splash();
		System.out.println("Wrote " + Launch.screenshot(splash, "splash"));
		// tapSplash returns the activity started by the tap, which is the one captured as the
		// menu.
		Activity shown = Launch.tapSplash(splash);
		System.out.println("Wrote " + Launch.screenshot(shown, "menu"));
		System.out.println("Showing " + shown.getClass().getName());
	}
}
