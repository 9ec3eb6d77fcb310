/*
 * Reads and writes the whole alarm list as one JSON array in the app's private file named by the
 * caller. Saving overwrites the file, and loading rebuilds each Alarm through its JSON
 * constructor. A missing or zero-length file loads as an empty list.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class AlarmJSONSerializer {
    private final String TAG = "AlarmJSONSerializer";
    private Context mContext;
    private String mFileName;
    
    /**
     * set mContext and mFileName
     * 
     * @param context
     * @param fileName
     */
    public AlarmJSONSerializer(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
    }

    /**
     * empty JSON file
     * 
     * @throws IOException
     */
    public void emptyJSONFile() throws IOException {
        Writer writer = null;
        try {
            FileOutputStream out = mContext
                    .openFileOutput(mFileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            // Opening in MODE_PRIVATE truncates the file, so writing nothing leaves it
            // zero-length, and loadAlarmsFromFile then returns no alarms.
            writer.write("");
        } finally {
            // Closing the writer also closes the underlying file stream.
            if (writer != null)
                writer.close();
        }
    }
    
    /**
     * load alarms from file.
     * 
     * @return ArrayList<Alarm>
     * @throws IOException
     * @throws JSONException
     */
    public ArrayList loadAlarmsFromFile() throws IOException, JSONException {
        ArrayList<Alarm> alarms = new ArrayList<Alarm>();
        File file = mContext.getFileStreamPath(mFileName);
        BufferedReader reader = null;
        // The file is checked before it is opened, so an emptied file never reaches the JSON
        // parser.
        if(!file.exists() || file.length() == 0) {
            Utils.d("json file not found.");
            return alarms;
        }
        try {
            FileInputStream in = mContext.openFileInput(mFileName);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            // readLine drops line terminators and the lines are joined directly. JSON from
            // JSONArray.toString needs no newlines.
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
            // The top-level value must be a JSON array; any other value makes this cast throw
            // ClassCastException.
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString())
                    .nextValue();
            for (int i = 0; i < array.length(); i++) {
                // One malformed record throws JSONException out of this method, and the alarms
                // already read are lost to the caller.
                alarms.add(new Alarm(array.getJSONObject(i)));
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is handled here; the list built so far is returned.
            Utils.e(TAG, "failed to load alarms from file. " + e);
        } finally {
            if (reader != null)
                reader.close();
        }
        return alarms;
    }
    
    /**
     * save alarms to file.
     * 
     * @param alarms
     * @throws IOException
     * @throws JSONException
     */
    public void saveAlarmsToFile(ArrayList alarms) throws IOException,
            JSONException {
        JSONArray array = new JSONArray();
        // Every element must be an Alarm, or the unchecked cast fails during iteration.
        for (Alarm alarm : ((ArrayList<Alarm>)alarms)) {
            array.put(alarm.toJSON());
        }
        Writer writer = null;
        try {
            FileOutputStream out = mContext
                    .openFileOutput(mFileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            // The whole list is written as one line, replacing the previous contents.
            writer.write(array.toString());
        } finally {
            if (writer != null)
                writer.close();
        }
    }
}
