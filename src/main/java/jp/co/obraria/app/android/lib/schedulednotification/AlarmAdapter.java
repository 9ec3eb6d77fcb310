/*
 * Feeds AlarmSettingActivity's list. Each row is drawn from a map in the activity's mData, and
 * each toggle click is passed to AlarmStore.updateAlarm. The layout and view ids are looked up by
 * name at run time, so the app must provide layout "row" with ids "alarm_desc" and "toggle_alarm".
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Map;

public class AlarmAdapter extends BaseAdapter{
	
	final AlarmSettingActivity mActivity;
	private LayoutInflater mInflater;
	
    public AlarmAdapter(AlarmSettingActivity activity, Context context) {
    	super();
    	mActivity = activity;
        mInflater = LayoutInflater.from(context);
    }

	@Override
	public int getCount() {
		// The count is read live from the activity's list, so mData must be set before this
		// adapter is attached.
		return mActivity.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the inflation and id
		// lookups run only once per row view.
		if(convertView == null) {
			holder = new ViewHolder(mActivity);
			int rowId = mActivity.getResources().getIdentifier("row", "layout", mActivity.getPackageName());
			convertView = mInflater.inflate(rowId, null);
			holder.desc = (TextView)convertView.findViewById(mActivity.getResources().getIdentifier("alarm_desc", "id", mActivity.getPackageName()));
			holder.tb = (ToggleButton)convertView.findViewById(mActivity.getResources().getIdentifier("toggle_alarm", "id", mActivity.getPackageName()));
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.desc.setText((String)((Map)mActivity.mData.get(position)).get("alarm_desc"));
		// The stored Boolean is unboxed here, so a map without "isValid" would throw a
		// NullPointerException.
		holder.tb.setChecked((Boolean)((Map)mActivity.mData.get(position)).get("isValid"));
		// A recycled toggle is rebound to the current alarm's key, and its listener is set again,
		// so a click always acts on the row now shown.
		holder.tb.setTag(((Map)mActivity.mData.get(position)).get("key"));
		holder.tb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String key = (String)v.getTag();
				ToggleButton t_button = (ToggleButton) v;
				// This changes the alarm in memory and in AlarmManager. The file is written later,
				// when the activity pauses.
				AlarmStore.getInstance(mActivity).updateAlarm(key, t_button.isChecked());
				Utils.d("#onClick key = " + key);
			}
		});
		return convertView;
	}
	
}
