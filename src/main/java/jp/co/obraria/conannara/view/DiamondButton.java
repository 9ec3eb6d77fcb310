/*
 * Builds a button from a FrameLayout that stacks a background ImageView under a transparent,
 * centered ImageButton, so the image shows through while the inner button receives the touches.
 * The frame listens to the inner button's touches and swaps the background between a normal and a
 * pressed resource. It also forwards id, click-listener and touch-listener calls to that inner
 * button. Call setBackgroundResource and setPressedBackgroundResource to give both states an
 * image.
 */
package jp.co.obraria.conannara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * ダイヤ画像を持ったボタン
 */
public class DiamondButton extends FrameLayout implements View.OnTouchListener {

    /**
     * Resource shown while not pressed; stored by setBackgroundResource and restored when a press
     * ends.
     */
    private int normalBackgroundResource;

    /**
     * Resource shown while pressed; stays 0 until setPressedBackgroundResource is called, and a 0
     * resource clears the background image.
     */
    private int pressedBackgroundResource;

    private ImageView backgroundView;

    private ImageButton button;

    public DiamondButton(Context context) {

        this(context, null, 0);

    }

    public DiamondButton(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public DiamondButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        backgroundView = new ImageView(context);
        button = new ImageButton(context);

        button.setOnTouchListener(this);

        // Added before the button so it is drawn beneath it.
        this.addView(backgroundView);
        this.addView(button);

        // A transparent button background lets the ImageView below show through.
        button.setBackgroundColor(0);

        // addView has already given the button default FrameLayout params, so this cast only works
        // after the addView calls above; the width and height set next are in pixels.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();

        layoutParams.width = 110;
        layoutParams.height = 60;
        layoutParams.gravity = Gravity.CENTER;

        button.setLayoutParams(layoutParams);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // UP, POINTER_UP and CANCEL all restore the normal image, so a cancelled gesture does not
        // leave the button looking pressed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            backgroundView.setBackgroundResource(this.pressedBackgroundResource);

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            backgroundView.setBackgroundResource(this.normalBackgroundResource);

        }

        // Returning false lets the inner button still handle the press and fire its click
        // listener.
        return false;

    }

    @Override
    public void setBackgroundResource(int resourceId) {

        // Overrides the frame's own background: the resource goes to the inner ImageView and is
        // remembered so it can be restored after a press.
        this.normalBackgroundResource = resourceId;

        backgroundView.setBackgroundResource(this.normalBackgroundResource);

    }

    @Override
    public void setId(int id) {

        // The id goes to the inner button, not to the frame, so a lookup by that id finds the
        // ImageButton.
        button.setId(id);

    }

    @Override
    public void setOnClickListener(OnClickListener l) {

        this.button.setOnClickListener(l);

    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {

        // This replaces the touch listener set in the constructor, so the pressed-image swapping
        // stops after a call here.
        this.button.setOnTouchListener(l);

    }

    public void setPressedBackgroundResource(int resource) {

        this.pressedBackgroundResource = resource;

    }

}
