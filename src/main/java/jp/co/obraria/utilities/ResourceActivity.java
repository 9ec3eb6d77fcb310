/*
 * Base activity with helpers that decode resource images as RGB_565 bitmaps, put them into views,
 * and release the bitmaps held by views. If decoding runs out of memory, it shows a toast and
 * returns to MainActivity3. onCreate stores the window's content view in contentView for
 * subclasses.
 */
package jp.co.obraria.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.obraria.conannara.MainActivity3;

public class ResourceActivity extends Activity {
	private final String tag = "ResourceManagementActivity";
	
	// 窓に対するオブジェクト
	protected ViewGroup contentView = null;

	
    private void returnToMain(){
        // MainActivity3へ戻る
        Intent intent = new Intent(this, MainActivity3.class);
        intent.setAction(Intent.ACTION_MAIN);
        
		// 上に積まれているActivityをクリアするフラグを立てる
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

	
	private static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}

	}

	private static void recycleDrawable(Drawable drawable) {
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			recycleBitmap(bitmap);
		}
	}

	/**
	 * The drawable is detached before its bitmap is recycled, so the view never draws a recycled
	 * bitmap. Only BitmapDrawable bitmaps are recycled, and a resource ID of 0 clears the
	 * background.
	 */
	protected static void releaseButton(ImageButton button) {
		if (button != null) {
			Drawable drawable = button.getDrawable();
			if (drawable != null) {
				button.setImageDrawable(null);
				recycleDrawable(drawable);
			}
			button.setBackgroundResource(0);
			button.setImageBitmap(null);
			button.setImageDrawable(null);
		}

	}

	protected static void releaseImageView(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				imageView.setImageDrawable(null);
				recycleDrawable(drawable);
			}
			imageView.setBackgroundResource(0);
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
		}

	}

	/** リソースを通してbitmapインスタンスを生成 */
	protected Bitmap loadBitmap(int resId) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel, so a 1000x1000 image takes about 2 MB instead of 4 MB
		// with ARGB_8888, but it has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inMutable = true;
		options.inPurgeable = true;

		try {
			bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
		} catch (OutOfMemoryError e) {
			// After OutOfMemoryError this returns null, so setBitmapFromResource shows no image
			// and loadDrawable wraps a null bitmap.
			Toast.makeText(getApplicationContext(), "メモリー不足が発生しました。しばらくお待ち下さい", Toast.LENGTH_LONG).show();
			returnToMain();
		}
		return bitmap;
	}

	/** リソースを通してbitmapインスタンスをビューに流し込む */
	protected void setBitmapFromResource(ImageView imageView, int resId) {
		Bitmap bitmap = loadBitmap(resId);
		imageView.setImageBitmap(bitmap);
	}

	/** リソースを通してdrawableインスタンスを生成 */
	protected Drawable loadDrawable(int resid) {
		Bitmap bitmap = loadBitmap(resid);

		return new BitmapDrawable(getResources(), bitmap);
	}

	/** リソースを通してdrawableインスタンスをビューに流し込む */
	protected void setResourceImage(ImageView imageView, int resId) {
		// The image is decoded by the framework here, without the RGB_565 options used above.
		imageView.setImageResource(resId);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        contentView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Only asks the VM to collect garbage; the collection may not happen.
        System.gc();
    }
    
}
