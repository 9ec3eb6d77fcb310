/*
 * Lists every stored alarm with an on/off toggle. onCreate builds mData from AlarmStore,
 * AlarmAdapter draws and toggles rows from it, and onPause saves the toggled states.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmSettingActivity extends ListActivity {
	
	/**
	 * Each entry is a map with keys "alarm_desc", "isValid" and "key". AlarmAdapter reads these
	 * exact names.
	 */
	List mData;
	
	private List prepareData() {
		List list = new ArrayList();
		// Pruning first keeps one-time alarms that have already passed out of the list.
		AlarmStore.getInstance(this).removeExpiredOneTimeAlarms();
		ArrayList<Alarm> alarms = AlarmStore.getInstance(this).getAlarms();
		for(Alarm a: alarms) {
			Map map = new HashMap();
			map.put("alarm_desc", a.getSettingDescription());
			map.put("isValid", a.isIsEnabled());
			map.put("key", a.getKey());
			list.add(map);
		}
		return list;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utils.setContext is called before AlarmStore is first used.
        Utils.setContext(this);
        mData = prepareData();
        setListAdapter(new AlarmAdapter(this, this));
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Utils.d("#onListItemClick()");
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	// Toggles change only the in-memory alarms, so leaving the screen is when their state
    	// reaches the file.
    	AlarmStore.getInstance(this).saveAlarms();
	}
}
