/*
 * Remembers, in one static field shared by every caller, the pointer that went down first, and
 * returns true only when that same pointer lifts. The field is then reset to -1, so each lift is
 * reported once.
 */
package jp.co.obraria.scenario2;

import android.view.MotionEvent;

public class TouchTracker {
	private static int activePointerId = -1;
	
	public static boolean isPrimaryPointerUp(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			activePointerId = event.getPointerId(0);
		} else if(event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
			final int pointerIndex = (event.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			if(activePointerId == event.getPointerId(pointerIndex)) {
				activePointerId = -1;
				return true;
			}
		}
		return false;
	}
}
