package com.alvivo.android.crcc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.EventosAdapter;
import com.alvivo.android.crcc.ui.CalendarScrollView;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The club's activities by day. The day strip opens on the first upcoming day, and the list shows
 * that day's events; each event's reserve button opens EventoDetailReservaActivity.
 */
public class CalendarActivity extends AppCompatActivity {

    private Activity context;
    private HorizontalScrollView scrollView;
    private CalendarScrollView calendarScrollView;
    private ListView listView;
    private ProgressBar progressBar;
    private ImageCache imageCache;
    private String localFile = "calendario";
    private int interval = 0;
    /**
     * RESULTADOS holds the days ordered past to future, each with FECHA (yyyy-MM-dd), TIPO
     * ("PASADO" for past days) and its activities in EVENTOS.
     */
    private final String dataUrl = "https://clubapp.example/getCalendario?user=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "CALENDARIO", this);
        UiUtils.setBackActionBar(actionBarView, this);

        context = this;
        imageCache = new ImageCache(this);
        scrollView = findViewById(R.id.horizontalScroll);
        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);

        new RetrieveData().execute("");
    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            String url = String.format(dataUrl, (new UserPreferences(context)).getUserId());
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            if (json != null) {
                reload(json);
            } else {
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
        }
    }

    /**
     * CalendarScrollView keeps its counters across loads, so each load gets a fresh strip.
     */
    public void reload(JSONObject json) {
        try {
            scrollView.removeAllViews();
            calendarScrollView = new CalendarScrollView(this, scrollView);
            calendarScrollView.loadContent(json.getJSONArray("RESULTADOS"));
            calendarScrollView.showLast();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the day's EVENTOS. A null day, or one without EVENTOS, shows an empty list.
     */
    public void showDia(JSONObject dia) {
        JSONArray eventos = (dia == null) ? null : dia.optJSONArray("EVENTOS");
        JSONObject[] data = new JSONObject[eventos == null ? 0 : eventos.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = eventos.optJSONObject(i);
        }
        listView.setAdapter(new EventosAdapter(this, data, imageCache));
    }
}
