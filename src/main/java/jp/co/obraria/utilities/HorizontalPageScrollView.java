/*
 * Pages a horizontal scroll view whose single child is a LinearLayout of pages, each sized to the
 * view by onSizeChanged. A fling moves one page, and a release without a fling snaps to the
 * nearest page. Both, like scrollToPage, update currentPage and pass the page index and its view
 * to the PageChangedListener. onLayout scrolls back to currentPage, so the position is kept
 * through relayout.
 */
package jp.co.obraria.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 横スクロールView
 */
public class HorizontalPageScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener {

    /**
     * Minimum horizontal fling speed, as GestureDetector reports it, that counts as a page turn.
     */
    private final float flingThreshold = 100.0f;

    private int currentPage = 0;

    private PageChangedListener pageListener = null;

    private GestureDetector gestureDetector;

    public HorizontalPageScrollView(Context context) {
        super(context);
        initialize(context);
    }

    public HorizontalPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        gestureDetector = new GestureDetector(context, this);
        setFadingEdgeLength(0);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * With width 0 before layout, only currentPage is stored, and onLayout later scrolls there.
     * When callback is true, the listener is told even if the page did not change.
     */
    public void scrollToPage(int page, boolean callback) {

        int viewWidth = this.getWidth();

        if (viewWidth != 0) {

            this.scrollTo(viewWidth * page, 0);

        }

        this.currentPage = page;

        if (callback == true) {

            if (null != this.pageListener) {

                this.pageListener.onPageChanged(this.currentPage, ((LinearLayout) getChildAt(0)).getChildAt(this.currentPage));

            }

        }

    }

    public int getCurrentPage() {

        return this.currentPage;

    }

    @Override
    public boolean onDown(MotionEvent event) {

        // Returning false lets ACTION_DOWN fall through to the superclass in onTouchEvent, so
        // normal drag tracking starts.
        return false;

    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        boolean result = false;

        int scrollX = this.getScrollX();
        int viewWidth = this.getWidth();

        // A negative velocity is a leftward swipe, which moves to the next page. With width 480
        // and scrollX 700, 700/480+1 = 2, so the view scrolls toward 960. currentPage becomes 2
        // only if there are more than 2 pages.
        if (velocityX < -flingThreshold) {

            int nextPage = scrollX / viewWidth + 1;

            this.smoothScrollTo(viewWidth * nextPage, 0);

            if (nextPage < ((LinearLayout) getChildAt(0)).getChildCount()) {

                this.currentPage = nextPage;

                if (null != this.pageListener) {

                    this.pageListener.onPageChanged(this.currentPage, ((LinearLayout) getChildAt(0)).getChildAt(this.currentPage));

                }

            }

            result = true;

        } else if (velocityX > flingThreshold) {

            // A rightward swipe: integer division picks the page whose left edge is at or before
            // scrollX, so 700/480 = 1 scrolls to 480. The listener is told only if that differs
            // from currentPage.
            int nextPage = scrollX / viewWidth;

            this.smoothScrollTo(viewWidth * nextPage, 0);

            if (nextPage >= 0 && nextPage != this.currentPage) {

                this.currentPage = nextPage;

                if (null != this.pageListener) {

                    this.pageListener.onPageChanged(this.currentPage, ((LinearLayout) getChildAt(0)).getChildAt(this.currentPage));

                }

            }

            result = true;

        }

        return result;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // Uses the new layout width, because getWidth may not reflect it yet during this pass.
        int viewWidth = r - l;

        this.smoothScrollTo(viewWidth * this.currentPage, 0);

    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

        return false;

    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        return false;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // Every page gets the view's new width and height, so one page fills the view and page n
        // starts at n times the width.
        int childCount = ((LinearLayout) getChildAt(0)).getChildCount();

        for (int i = 0; i < childCount; i++) {

            ((LinearLayout) getChildAt(0)).getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(w, h));

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;

        // Flings are handled by the detector. DOWN and moves go to the superclass for normal
        // dragging, and UP is snapped here.
        if (this.gestureDetector.onTouchEvent(event)) {

            result = true;

        } else {

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int scrollX = this.getScrollX();
                    int viewWidth = this.getWidth();
                    // Rounds to the nearest page: with width 480, scrollX 700 gives (700+240)/480
                    // = 1 and scrollX 730 gives 2.
                    int nextPage = (scrollX + (viewWidth / 2)) / viewWidth;

                    this.smoothScrollTo(viewWidth * nextPage, 0);

                    // The listener is told only when the page actually changes.
                    if (this.currentPage != nextPage) {

                        this.currentPage = nextPage;

                        if (null != this.pageListener) {

                            this.pageListener.onPageChanged(this.currentPage, ((LinearLayout) getChildAt(0)).getChildAt(this.currentPage));

                        }

                    }

                    result = true;
                    break;
                default:
                    result = super.onTouchEvent(event);
                    break;
            }

        }

        return result;

    }

    public void setOnPageChangedListener(PageChangedListener listener) {

        this.pageListener = listener;

    }

}
