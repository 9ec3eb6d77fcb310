/*
 * Static helpers for Android screens: sizing values and views from the default display's pixel
 * width, hiding the soft keyboard, and showing a one-button alert. scaleForWidth and
 * fitViewToScreen write the shared static screenWidth, and scaleForDensity reads it, so its result
 * depends on whichever of those ran last, or sees 0 if neither has.
 */
package jp.co.obraria.scenario2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class DisplayUtil {
	
	public static int screenWidth;
	public static int screenHeight;
	
	public static int scaleForWidth(Activity activity, int srcWidth) {
		int baseWidth = 640;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		screenWidth = metrics.widthPixels;
		// Scales linearly against a 640-pixel base and rounds half up: on a 1080-pixel display,
		// 1080/640*100 = 168.75, plus 0.5 gives 169.
		return (int) (((float)screenWidth/baseWidth)*srcWidth+ 0.5f);
	}
	
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService("input_method");
		// Both the input service and a focused view are required; with no focused view the
		// keyboard is left as it is.
		if (imm != null && activity.getCurrentFocus() != null) {
			IBinder windowToken = activity.getCurrentFocus().getWindowToken();
			if (windowToken != null) {
				imm.hideSoftInputFromWindow(windowToken, 0);
			}
		}
}

	
	public static void fitViewToScreen(Activity activity, View view) {
		// Get screen size
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		screenWidth = metrics.widthPixels;
		// Height is derived from the width at a 2:3 ratio, not read from the display: a 720-pixel
		// width gives 1080.
		screenHeight = (int) (metrics.widthPixels * 1.5);
		
		// Resize view
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = screenWidth;
		params.height = screenHeight;
		view.setLayoutParams(params);
	}
	
	public static void showAlert(Activity activity, String title, String message) {
	    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
	    dlg.setTitle(title);
	    dlg.setMessage(message);
	    dlg.setPositiveButton("OK", null);
	    dlg.create().show();	
	}

	public static int scaleForDensity(Activity activity, int srcWidth) {
		float screenDensity = activity.getResources().getDisplayMetrics().scaledDensity;
		
		// Scale depends on the screen width saved by the last measurement
		float scale = 1.2f;
		// Before any width is stored the field is 0, so the 1.2 factor applies; on a width of 1200
		// or more, 20 becomes 2.22*20 + 0.5 = 44.9, truncated to 44.
		if(screenWidth >= 1200){
			scale = 2.22f;
		}else if(screenWidth >= 800){
			scale = 1.3f;
		}
		
		return (int) (scale*srcWidth+ 0.5f);
	}
}
