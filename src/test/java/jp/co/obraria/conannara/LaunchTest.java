package jp.co.obraria.conannara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashTapReachesMenuWithStoryOneInTheCentre() throws Exception {
		Activity menu = Launch.tapSplash(Launch.splash());

		assertEquals(MainActivity3.class, menu.getClass());
		ViewGroup pages = (ViewGroup) menu.findViewById(R.id.scrollView_layout);
		assertNotNull(pages.getChildAt(2).findViewById(R.id.main_menu_bg1));
	}
}
