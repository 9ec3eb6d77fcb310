/*
 * Pager adapter that builds one story page per chapter, with the page count taken from the story's
 * getMaxSeikai. Each page inflates story_view, tags its button with the 1-based chapter number,
 * fills in the chapter header and subtitle, and dims the button when the add-on check fails. The
 * inflated layout itself is the key for each page.
 */
package jp.co.obraria.conannara;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import jp.co.obraria.utilities.LogUtil;

class StoryPagerAdapter extends PagerAdapter {

	final StoryActivity activity;

	StoryPagerAdapter(final StoryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return activity.story.getMaxSeikai();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.story_view, null);

		final ImageButton btn = (ImageButton) layout.findViewById(R.id.btn_story_scenario);
		btn.setOnTouchListener(activity);
		// The tag is position+1, so page 0 carries chapter 1.
		btn.setTag(Integer.valueOf(position+1));
		
		TextView text = (TextView) layout.findViewById(R.id.label_chapter);
		text.setText(String.format(Locale.JAPAN, activity
				.getResources().getString(R.string.lebel_chapter_header),
				position + 1));

		text = (TextView) layout.findViewById(R.id.label_story_subtitle);
		text.setText(activity.story.getSubtitle(position));
		LogUtil.d("StoryActivity", "subtitle: " + activity.story.getSubtitle(position));

		// Pages at position 2 and beyond (chapter 3 onward) are dimmed to 40% opacity unless the
		// add-on for storyNumber or add-on 0 is enabled; positions 0 and 1 are never dimmed.
		if (position > 1 && !activity.inAppPurchaseHelper.isAddonEnabled(activity.storyNumber)
				&& !activity.inAppPurchaseHelper.isAddonEnabled(0)) {
			btn.setAlpha(0.4f);
		}

		container.addView(layout);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return v.equals(obj);
	}
}
