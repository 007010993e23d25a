/*
 * Lists tournaments and rankings. On each resume a RetrieveData task formats the user-specific URL
 * and gets the JSON from DataUtils in the background. reload then copies the TORNEOS and RANKINGS
 * arrays into two JSONObject arrays that a new TorneosAdapter shows in the ListView, sharing the
 * one ImageCache made in onCreate. A null result or a missing key leaves the current list as it
 * was.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.TorneosAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorneosActivity extends AppCompatActivity {
    private Activity context;
    private JSONObject[] torneos;
    private JSONObject[] rankings;
    private TorneosAdapter adapter;
    private ListView list;
    private ProgressDialog progressDialog;
    private ImageCache imageCache;

    // Data
    private String localFile = "torneos";
    /**
     * Passed unchanged, with localFile, to DataUtils.refreshDataIfNeeded; RevistaActivity passes
     * 3600 for the same argument.
     */
    private int interval = 0;
    private final String dataUrl = "https://club-data.example/getTorneos?user=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torneos);

        // Set custom action bar
        View actionBar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "TORNEOS Y RANKINGS", this);
        UiUtils.setBackActionBar(actionBar, this);

        // References
        context = this;
        // Created once per activity and handed to every adapter built in reload.
        imageCache = new ImageCache(this);
        list = findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Initial loading
        new RetrieveData(false).execute("");
    }

    public void reload(JSONObject result) {
        try {
            // Parse data
            JSONArray parsedTorneos = result.getJSONArray("TORNEOS");
            // Both keys are read before either field changes, so a response lacking RANKINGS keeps
            // the previous torneos and rankings as well as the old adapter.
            JSONArray parsedRankings = result.getJSONArray("RANKINGS");

            // Store data
            torneos = new JSONObject[parsedTorneos.length()];
            for (int i=0; i < parsedTorneos.length(); i++) {
                torneos[i] = parsedTorneos.getJSONObject(i);
            }
            rankings = new JSONObject[parsedRankings.length()];
            for (int i=0; i < parsedRankings.length(); i++) {
                rankings[i] = parsedRankings.getJSONObject(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Reload views
        adapter = new TorneosAdapter(this, torneos, rankings, imageCache);
        list.setAdapter(adapter);
    }

    // Async Task
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh = false;

        // Constructor
        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Compose URL
            UserPreferences preferences = new UserPreferences(context);
            String url = String.format(dataUrl, preferences.getUserId());

            // Retrieve data
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result skips reload and keeps the list as it was.
            if (result == null)
                return;

            try {
                // onPostExecute already runs on the main thread, so reload executes immediately.
                runOnUiThread(new Runnable() {
                    public void run() {
                        reload(result);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
