package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import jp.co.obraria.app.android.lib.commons.tracker.TrackerWrapper;

public class NotificationIntermediateActivity extends Activity
{
	public static String EXTRA_ALARM_DESC = "jp.co.obraria.app.android.lib.schedulednotification.NotificationIntermediateActivity.key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String alarmDesc = "";
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// Bundle.getString returns null when the key is absent, so alarmDesc can become null
			// despite the empty default.
			alarmDesc = bundle.getString(EXTRA_ALARM_DESC);
		}

		Utils.d("NotificationIntermediateActivity onCreated. alarmDesc = " + alarmDesc);
		
		TrackerWrapper.init(this.getApplicationContext());
        TrackerWrapper.sendEvent("local notification", "通知をタップ", alarmDesc, 1L);
        
        Uri uri = Uri.parse("app://" + this.getPackageName() + "/");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        PackageManager pm = getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities whose filter includes CATEGORY_DEFAULT, the
        // category an implicit startActivity call needs.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(activities.size() > 0) {
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
        	Utils.d("find activity and ready to start");
        	
        	startActivity(intent);
        } else {
        	Utils.e("failed to find activity with default and view category. Did you forget to add category in AndroidManifest.xml?");
        }
        
        // Runs after either branch, so this activity never stays on screen.
        finish();
	}
}
