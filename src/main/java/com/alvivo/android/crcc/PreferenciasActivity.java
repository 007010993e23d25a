/*
 * Shows the user's settings list fetched from the server and sends each change back. Each onResume
 * shows the progress bar and starts RetrieveData, which builds a per-user URL and asks
 * DataUtils.refreshDataIfNeeded for the "prefs" data. A non-null result reaches reload, which
 * copies the RESULTADOS array into data and installs a new SettingsAdapter, with the activity
 * passed as both context and Host. cambiarPref sends a single key/value change through
 * ServerClient.setSettings, and saveResponse reacts only to failures.
 */
package com.alvivo.android.crcc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.SettingsAdapter;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenciasActivity extends AppCompatActivity implements SettingsAdapter.Host {
	public NavigationDrawerFragment mNavigationDrawerFragment;

	public ActionBar actionBar;

	private static final String ARG_SECTION_NUMBER = "section_number";
	private ListView list;
	private SettingsAdapter adapter;
	private Context context;
	private ProgressBar progressBar;
	private JSONObject[] data;

	/**
	 * Local cache name passed to DataUtils.refreshDataIfNeeded for this screen's data.
	 */
	private String localFile = "prefs";
	/**
	 * Passed to refreshDataIfNeeded as its interval; this screen uses 0 where ReglamentosActivity
	 * uses 3600.
	 */
	private int interval = 0;
	/**
	 * The %s is filled with the stored user id in doInBackground, and String.format writes a null
	 * id as the text "null".
	 */
	private final String dataUrl = "https://clubapp.example/getPreferences?user=%s";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferencias);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			// light status bar
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		View actionBarView = UiUtils.setActionBar(getSupportActionBar(), this.getLayoutInflater(), false, "___", this);
		UiUtils.setBackActionBar(actionBarView, this);
		UiUtils.setImageTitle(actionBarView, R.drawable.tittle_preferencias);


		context = this;

		list = findViewById(R.id.listView);
		progressBar = findViewById(R.id.progressBar);
		View labelSyc = findViewById(R.id.label1);
		((TextView)labelSyc).setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
	}


	@Override
	public void onResume(){
		super.onResume();
		// Shown on every resume and hidden again either in reload or in onPostExecute when the
		// fetch returns null.
		progressBar.setVisibility(View.VISIBLE);
		new RetrieveData(false).execute("");
	}

	public void cambiarPref(String key, boolean value) {
		// A fresh UserPreferences is created for each change and handed to
		// ServerClient.setSettings along with the key and value.
		UserPreferences prefs = new UserPreferences(context);
		ServerClient.setSettings(key, value, prefs, saveResponse);
	}


	public void reload(JSONObject responseObj) {
		progressBar.setVisibility(View.GONE);
		JSONArray localdata = null;
		try {
			localdata = responseObj.getJSONArray("RESULTADOS");
			// Sized to RESULTADOS so each result keeps its index; an empty RESULTADOS gives a
			// zero-length array and an empty list.
			data = new JSONObject[localdata.length()];
			if (localdata != null && localdata.length() > 0) {
				for (int i=0; i < localdata.length(); i++) {
					data[i] = localdata.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error the progress bar is already hidden and any earlier adapter stays in
			// place.
			return;
		}


		// A new adapter is built on every reload, so each resume replaces the whole list.
		adapter = new SettingsAdapter(this, this, data);
		list.setAdapter(adapter);
	}


	/**
	 * A successful save needs no action here, and only a failed request shows the server error
	 * alert.
	 */
	final AsyncHttpResponseHandler saveResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};

	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

		boolean isRefresh = false;

		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs off the UI thread and reads the user id each time the task runs.
			UserPreferences prefs = new UserPreferences(context);
			String userId = prefs.getUserId();
			String url = String.format(dataUrl, userId);
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}

		/**
		 * Already on the UI thread here, so runOnUiThread runs reload immediately. A null result
		 * only hides the progress bar.
		 */
		protected void onPostExecute(final JSONObject mainData) {
			if (mainData != null) {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							reload(mainData);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}





}
