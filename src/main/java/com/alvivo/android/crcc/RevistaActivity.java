/*
 * Shows a paged magazine. Each resume starts a background RetrieveData task that builds the
 * user-specific URL and gets the JSON from DataUtils. reload then turns the RESULTADOS array into
 * one JSONObject per page and hands the pages to a new RevistaAdapter on the ViewPager. The back
 * and next buttons move one page at a time through loadPage, which ignores moves outside the
 * loaded pages. The progress bar is shown on each resume and hidden only when reload runs.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.alvivo.android.crcc.adapters.RevistaAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevistaActivity extends AppCompatActivity {
    private Activity context;
    private ViewPager viewPager;
    private RevistaAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Pages from the last reload; null until then, which makes loadPage ignore every button tap.
     */
    private JSONObject[] data;

    // Data
    private String localFile = "revista";
    /**
     * Passed unchanged, with localFile, to DataUtils.refreshDataIfNeeded; TorneosActivity passes 0
     * for the same argument.
     */
    private int interval = 3600;
    /**
     * The single %s is filled with the stored user id in doInBackground.
     */
    private final String dataUrl = "https://club-data.example/getRevista?user=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revista);

        // Dark status bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Set custom action bar
        View actionBar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, "REVISTA", this);
        UiUtils.setBackActionBar(actionBar, this);
        UiUtils.setImageTitle(actionBar, R.drawable.tittle_revista);

        // References
        context = this;
        viewPager = findViewById(R.id.viewPager);
        progressBar = findViewById(R.id.progressBar);
        Button backButton = findViewById(R.id.backButton);
        Button nextButton = findViewById(R.id.nextButton);

        // Events
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage(viewPager.getCurrentItem() - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage(viewPager.getCurrentItem() + 1);
            }
        });
    }

    // Methods
    private void loadPage(int index) {
        // With 5 pages, next on page 4 asks for index 5 and back on page 0 asks for -1; both fail
        // the range check and the pager stays put. The true argument animates the scroll.
        if (data != null && index >= 0 && index < data.length)
            viewPager.setCurrentItem(index, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Initial loading
        progressBar.setVisibility(View.VISIBLE);
        // Runs on every resume, not only the first, so returning to the screen fetches again;
        // doInBackground ignores the empty string argument.
        new RetrieveData(false).execute("");
    }

    public void reload(JSONObject result) {
        // Hidden before parsing so it goes away even if the JSON is malformed; if the task returns
        // null this method never runs and the bar stays visible.
        progressBar.setVisibility(View.GONE);
        try {
            // Parse data
            JSONArray pages = result.getJSONArray("RESULTADOS");
            // The array is replaced before its elements are read; a JSONException part way through
            // returns early and leaves the old adapter on the pager.
            data = new JSONObject[pages.length()];
            if (pages != null && pages.length() > 0)
                for (int i = 0; i < pages.length(); i++)
                    data[i] = pages.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Reload views
        adapter = new RevistaAdapter(context, data);
        // A new adapter makes the pager rebuild its pages from the fresh array.
        viewPager.setAdapter(adapter);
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
            // A null result from DataUtils skips reload entirely.
            if (result == null)
                return;

            try {
                // onPostExecute already runs on the main thread, so runOnUiThread executes reload
                // immediately rather than posting it.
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
