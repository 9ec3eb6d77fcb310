/*
 * Tests HowtoActivity's pages by comparing the bitmaps its image views show with freshly decoded
 * drawables. howto builds the activity with a switchButton mode and story 2. Mode 0 gives the
 * single how-to page with no change button. Mode 1 gives two character pages that the change
 * button swaps.
 */
package jp.co.obraria.conannara;

import static jp.co.obraria.conannara.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HowtoActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Activity howto(int mode) {
		Intent intent = new Intent(app, HowtoActivity.class).putExtra("switchButton", mode).putExtra("storyNumber", 2);
		return Robolectric.buildActivity(HowtoActivity.class, intent).setup().get();
	}

	/** The image view shows the picture of that drawable. */
	private boolean shows(Activity activity, int view, int drawable) {
		// Assumes the view holds a BitmapDrawable; any other drawable fails the cast.
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(view)).getDrawable()).getBitmap();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding with the shown bitmap's config and no density scaling lets sameAs compare like
		// with like, since sameAs needs equal size, config and pixels.
		options.inPreferredConfig = shown.getConfig();
		options.inScaled = false;
		return shown.sameAs(BitmapFactory.decodeResource(app.getResources(), drawable, options));
	}

	@Test
	public void howtoPageShowsAndBackFinishes() {
		Activity howto = howto(0);
		assertTrue(shows(howto, R.id.titleImage, R.drawable.label_asobikata));
		assertTrue(shows(howto, R.id.textImage, R.drawable.how_body_howto_02));
		assertEquals(View.GONE, howto.findViewById(R.id.changeButton).getVisibility());

		tap(howto.findViewById(R.id.btn_back_circle));
		assertTrue(howto.isFinishing());
	}

	@Test
	public void changeButtonTogglesTheTwoCharacterPages() {
		Activity howto = howto(1);
		View change = howto.findViewById(R.id.changeButton);
		// Taps on i = 0, 1 and 2 show the first, second and then first page again, so a full swap
		// back is checked as well.
		for (int i = 0; i < 3; i++) {
			boolean first = i % 2 == 0;
			assertTrue(shows(howto, R.id.titleImage, first ? R.drawable.label_shuyou : R.drawable.label_yougisha));
			assertTrue(shows(howto, R.id.textImage, first ? R.drawable.how_body_hito0_02 : R.drawable.how_body_hito1_02));
			assertTrue(shows(howto, R.id.changeButton, first ? R.drawable.btn_yougisha : R.drawable.btn_shuyou));
			tap(change);
		}
		assertFalse(howto.isFinishing());
	}
}
