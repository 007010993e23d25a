/*
 * Lists regulation documents and opens the chosen one in WebViewActivity. Every onResume runs
 * RetrieveData, which formats the per-user URL and asks DataUtils.refreshDataIfNeeded for the
 * "reglamentos" data. A non-null result goes to reload, which copies RESULTADOS into data, sets a
 * ReglamentosAdapter and installs a click listener that reads the tapped entry's URL from the same
 * array. A null result leaves the list as it was.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.ReglamentosAdapter;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReglamentosActivity extends AppCompatActivity {


	public NavigationDrawerFragment mNavigationDrawerFragment;

	public ActionBar actionBar;

	private static final String ARG_SECTION_NUMBER = "section_number";
	private ListView list;
	private ReglamentosAdapter adapter;
	private ProgressDialog progressDialog;
	private JSONObject[] data;
	private Activity context;

	/**
	 * Local cache name passed to DataUtils.refreshDataIfNeeded for this screen's data.
	 */
	private String localFile = "reglamentos";
	/**
	 * Passed to refreshDataIfNeeded as its interval; PreferenciasActivity passes 0 for its own
	 * data.
	 */
	private int interval = 3600;
	/**
	 * The %s is filled with the stored user id in doInBackground.
	 */
	private final String dataUrl = "https://clubapp.example/getReglamentos?user=%s";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reglamentos);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			// light status bar
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		View actionBarView = UiUtils.setActionBar(getSupportActionBar(), this.getLayoutInflater(), false, "___", this);
		UiUtils.setBackActionBar(actionBarView, this);
		UiUtils.setImageTitle(actionBarView, R.drawable.tittle_reglamentos);


		context = this;
		list = findViewById(R.id.listView);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, including the first after onCreate, so each return to the screen
		// goes through refreshDataIfNeeded again.
		new RetrieveData(false).execute("");
	}

	public void reload(JSONObject responseObj) {
		JSONArray localdata = null;
		try {
			localdata = responseObj.getJSONArray("RESULTADOS");
			// Sized to RESULTADOS so list position i matches data[i]; an empty array gives an
			// empty list.
			data = new JSONObject[localdata.length()];
			if (localdata != null && localdata.length() > 0) {
				for (int i=0; i < localdata.length(); i++) {
					data[i] = localdata.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error any earlier adapter and click listener stay in place.
			return;
		}

	 	adapter = new ReglamentosAdapter(context, data);
		list.setAdapter(adapter);

		// The listener indexes data by list position, so it depends on the adapter showing the
		// entries in the same order as this array.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
				Intent webviewIntent = new Intent(context, WebViewActivity.class);
				webviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// An entry without URL throws, and the tap then only prints the stack trace.
					webviewIntent.putExtra("url", data[i].getString("URL"));
					// The title is fixed text and is not taken from the entry.
					webviewIntent.putExtra("titulo", "REGLAMENTOS" );
					startActivity(webviewIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

		boolean isRefresh = false;

		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences prefs = new UserPreferences(context);
			String userId = prefs.getUserId();
			String url = String.format(dataUrl, userId);

			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}

		/**
		 * Unlike the preferences screen, there is no progress indicator to hide, so a null result
		 * is simply ignored.
		 */
		protected void onPostExecute(final JSONObject mainData) {
			if (mainData != null) {
				try {
					context.runOnUiThread(new Runnable() {
						public void run() {
							reload(mainData);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


}
