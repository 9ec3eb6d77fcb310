package jp.co.obraria.app.android.lib.schedulednotification;

import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Caches one row's views so AlarmAdapter looks them up once per inflated row, through the view's
 * tag.
 */
public final class ViewHolder {
	final AlarmSettingActivity mActivity;
	public TextView desc;
	public ToggleButton tb;
	
	public ViewHolder(AlarmSettingActivity activity) {
		mActivity = activity;
	}
}
