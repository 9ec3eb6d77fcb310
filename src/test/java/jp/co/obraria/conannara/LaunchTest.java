/*
 * Start-up paths from the launcher: a normal start and one with no active network. Both must reach
 * the menu through the splash tap.
 */
package jp.co.obraria.conannara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashTapReachesMenuWithStoryOneInTheCentre() throws Exception {
		Activity menu = Launch.tapSplash(Launch.splash());

		assertEquals(MainActivity3.class, menu.getClass());
		ViewGroup pages = (ViewGroup) menu.findViewById(R.id.scrollView_layout);
		// Child 2 of the page row is the centre page, and story 1's background view marks it as
		// story 1.
		assertNotNull(pages.getChildAt(2).findViewById(R.id.main_menu_bg1));
	}

	@Test
	public void offlineStartShowsTheSplashAndItsTapStillReachesTheMenu() throws Exception {
		// A null active network makes the device report no connection.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SplashActivity splash = Launch.splash();

		assertEquals(View.VISIBLE, Launch.splashRoot(splash).getVisibility());
		assertEquals(MainActivity3.class, Launch.tapSplash(splash).getClass());
	}
}
