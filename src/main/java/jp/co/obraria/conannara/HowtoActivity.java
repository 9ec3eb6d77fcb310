/*
 * Shows a full-screen, story-specific how-to screen: a header background, a title label, a
 * scrollable body image and a button that toggles between two pages. onCreate reads the story
 * number and starting mode from the intent. setupViews then sizes the views with
 * DisplayUtil.scaleForWidth and registers this activity as touch listener, and refreshContent
 * loads the images for buttonMode. Each button's tag holds its action; pressedButton reads the tag
 * on primary pointer up to switch pages or close. Drawables are looked up by names built as a
 * prefix plus "_0" plus storyNumber.
 */
package jp.co.obraria.conannara;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.utilities.ResourceActivity;
import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.scenario2.TouchTracker;

public class HowtoActivity extends ResourceActivity implements View.OnTouchListener {
    /**
     * Static, so it is shared by every instance, but onCreate overwrites it from the intent each
     * time. It selects the page: 0 how-to, 1 and 2 the two alternating pages.
     */
    private static int buttonMode = 0;

    private final String storyNumberKey = "storyNumber";

    private int storyNumber = 1;
    private Context appContext = null;
    private DisplayMetrics displayMetrics = null;

    private ImageView titleImage;
    private ScrollView scrollView;
    private ImageView textImage;
    private ImageButton changeButton;

    private FrameLayout.LayoutParams textLayoutParams;

    private void setupViews() {

        /* 背景 */
        ImageView bg = (ImageView)findViewById(R.id.bg_header_layout);
        // Story 3 gives "bg_header_03" and story 12 gives "bg_header_012". getIdentifier returns 0
        // for an unknown name, and then the layout's own background stays.
        int resId = getApplicationContext().getResources().getIdentifier("bg_header"
                        + "_0" + storyNumber, "drawable", getPackageName());
        if (resId != 0) {
            releaseImageView(bg);
            bg.setImageBitmap(decodeBitmap(resId));
        }

        /* Title */
        titleImage = (ImageView) findViewById(R.id.titleImage);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleImage.getLayoutParams();
        // 269 by 49 are design units converted to pixels relative to the screen width; the other
        // scaleForWidth calls work the same way.
        layoutParams.width = DisplayUtil.scaleForWidth(this, 269);
        layoutParams.height = DisplayUtil.scaleForWidth(this, 49);
        titleImage.setLayoutParams(layoutParams);

        /* Scroll */
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        // The scroll area takes the full screen height minus two fixed bands of 91 and 130 design
        // units.
        scrollParams.height = displayMetrics.heightPixels - DisplayUtil.scaleForWidth(this, 91) - DisplayUtil.scaleForWidth(this, 130);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength( DisplayUtil.scaleForWidth(this, 20));
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        /* Text */
        textImage = (ImageView) findViewById(R.id.textImage);
        textImage.setPadding(0, DisplayUtil.scaleForWidth(this, 20), 0, DisplayUtil.scaleForWidth(this, 20));
        textLayoutParams = (FrameLayout.LayoutParams) textImage.getLayoutParams();

        /* Change Button */
        changeButton = (ImageButton) findViewById(R.id.changeButton);
        // The tag starts at the current mode; pressedButton reads it to choose the next page and
        // writes back the new mode.
        changeButton.setTag(R.string.button_action, buttonMode);
        FrameLayout.LayoutParams changeButtonParams = (FrameLayout.LayoutParams) changeButton.getLayoutParams();
        changeButtonParams.width = DisplayUtil.scaleForWidth(this, 206);
        changeButtonParams.height = DisplayUtil.scaleForWidth(this, 64);
        changeButton.setLayoutParams(changeButtonParams);
        changeButton.setOnTouchListener(this);

        /* Back Button */
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back_circle);
        // -100 matches no case in pressedButton, so the back button falls to the branch that
        // finishes the activity.
        btnBack.setTag(R.string.button_action, -100);
        FrameLayout.LayoutParams backButtonParams = (FrameLayout.LayoutParams) btnBack.getLayoutParams();
        backButtonParams.width = DisplayUtil.scaleForWidth(this, 120);
        backButtonParams.height = DisplayUtil.scaleForWidth(this, 68);
        btnBack.setLayoutParams(backButtonParams);
        btnBack.setOnTouchListener(this);
    }

    private void refreshContent() {
        // Every page change starts the body image back at the top.
        scrollView.scrollTo(0, 0);
        Bitmap textBitmap = null;
        int resId;

        // Mode 0 shows the how-to body and hides the toggle button. Modes 1 and 2 swap the title
        // and body, and the button shows the label of the other page.
        switch (buttonMode) {
            case 0:
                titleImage.setImageResource(R.drawable.label_asobikata);
                resId = getApplicationContext().getResources().getIdentifier("how_body_howto"
                                + "_0" + storyNumber, "drawable", getPackageName());
                if (resId != 0) {
                    releaseImageView(textImage);
                    textBitmap = decodeBitmap(resId);
                    textImage.setImageBitmap(textBitmap);
                }
                changeButton.setVisibility(View.GONE);
                break;
            case 1:
                titleImage.setImageResource(R.drawable.label_shuyou);
                resId = getApplicationContext().getResources().getIdentifier("how_body_hito0"
                                + "_0" + storyNumber, "drawable", getPackageName());
                if (resId != 0) {
                    releaseImageView(textImage);
                    textBitmap = decodeBitmap(resId);
                    textImage.setImageBitmap(textBitmap);
                }
                changeButton.setImageResource(R.drawable.btn_yougisha);
                break;
            case 2:
                titleImage.setImageResource(R.drawable.label_yougisha);
                resId = getApplicationContext().getResources().getIdentifier("how_body_hito1"
                                + "_0" + storyNumber, "drawable", getPackageName());
                if (resId != 0) {
                    releaseImageView(textImage);
                    textBitmap = decodeBitmap(resId);
                    textImage.setImageBitmap(textBitmap);
                }
                changeButton.setImageResource(R.drawable.btn_shuyou);
                break;
            default:
                break;
        }

        // Needs a bitmap decoded above; a missing drawable or a mode other than 0–2 leaves textBitmap
        // null. The size comes from raw pixels because decodeBitmap turns off density scaling.
        textLayoutParams.width = DisplayUtil.scaleForWidth(this, textBitmap.getWidth());
        textLayoutParams.height = DisplayUtil.scaleForWidth(this, textBitmap.getHeight());
        textImage.setLayoutParams(textLayoutParams);
    }

    private Bitmap decodeBitmap(int id) {
        // Requests a collection before each decode to free memory held by earlier bitmaps.
        System.gc();
        Bitmap bmp = null;

        if (id != 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inScaled = false;
            opt.inJustDecodeBounds = false;
            // appContext is assigned in onCreate before setupViews, so decodes in this activity
            // find it set; otherwise null is returned.
            if (appContext != null) {
                try {
                    bmp = BitmapFactory.decodeResource(appContext.getResources(), id, opt);
                } catch (Exception e) {
                    // Retries once after another collection. Only Exception subclasses reach here;
                    // an OutOfMemoryError is an Error and is not caught.
                    System.gc();
                    bmp = BitmapFactory.decodeResource(appContext.getResources(), id, opt);
                }
            }
        }

        return bmp;
    }

    public void updateButtonColorFilter(View v, MotionEvent event) {
        // Compares the exact class name, so subclasses of ImageButton are not dimmed.
        if( v.getClass().getName().equals("android.widget.ImageButton") ) {
            ImageButton imageButton = (ImageButton)v;
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // A half-transparent gray overlay marks the press; it is cleared on up, pointer up
                // or cancel.
                imageButton.setColorFilter(Color.argb(0x80, 0x80, 0x80, 0x80));
            } else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                imageButton.setColorFilter(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        System.gc();

        setContentView(R.layout.activity_howto2);

        // Must be set before setupViews and refreshContent, because decodeBitmap returns null
        // without it.
        appContext = getApplicationContext();

        Intent intent = getIntent();
        if (intent != null) {
            storyNumber = intent.getIntExtra(storyNumberKey, 1);
        }

        // When the extra is absent, mode 0 opens the how-to page with the toggle hidden.
        buttonMode	= getIntent().getIntExtra("switchButton", 0);

        // setupViews assigns the view fields and layout params that refreshContent uses, so it
        // must run first.
        setupViews();
        refreshContent();

    }

    @Override
    public void onStart() {
        super.onStart();
        Cosmic4.getInstance().trackView(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        updateButtonColorFilter(view, evt);

        if (TouchTracker.isPrimaryPointerUp(evt)) {
            pressedButton(view);
        }

        // Returning false leaves the event to the view's own handling, so normal press behaviour
        // continues.
        return false;
    }

    public void pressedButton(View view) {
        // The tag holds an Integer, read back through its string form.
        int action = Integer.valueOf(view.getTag(R.string.button_action).toString());
        switch(action) {
            case 1:
                // Tag 1 moves to page 2 and rewrites the tag to 2, so the next tap returns to page
                // 1.
                buttonMode = 2;
                view.setTag(R.string.button_action, buttonMode);
                refreshContent();
                break;
            case 2:
                buttonMode = 1;
                view.setTag(R.string.button_action, buttonMode);
                refreshContent();
                break;
            default :
                // The back button's -100, and any other tag including 0, closes the screen.
                finish();
        }
    }
}
