/*
 * Shows the club news list. Each resume loads the news JSON through DataUtils using the "noticias"
 * cache and a 3600 interval. reload copies RESULTADOS into an array for a new NewsAdapter that
 * shares one ImageCache. Tapping a row opens the detail screen with that item's JSON as a string.
 */
package com.alvivo.android.crcc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.NewsAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

	private Context context;
	private ListView list;
	private NewsAdapter adapter;

	/**
	 * Created once in onCreate and shared by every adapter that reload builds.
	 */
	private ImageCache imageCache;

	private ProgressDialog progressDialog; 
	/**
	 * Rows from the last successful load; click positions index into this array.
	 */
	private JSONObject[] data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		View toolbar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, "RESERVACIONES",
				this);
		UiUtils.setBackActionBar(toolbar, this);
		UiUtils.setImageTitle(toolbar, R.drawable.tittle_noticias);
		context = this;
		imageCache = new ImageCache(this);

		list = findViewById(R.id.listView);
	}

	@Override
	protected void onResume () {
		super.onResume();
		// Reloads on each resume, so returning from a detail screen rebuilds the list.
		new RetrieveData(false).execute("");
	}

	/**
	 * Cache file name and interval passed to DataUtils.refreshDataIfNeeded with the user's URL.
	 */
	private String			localFile 	= "noticias";
	private int				interval	= 3600;

	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

		private final String 			dataUrl		= "https://data.club.example/getNews?user=%s";

		boolean isRefresh = false;

		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences prefs = new UserPreferences(context);
			String url = String.format(dataUrl, prefs.getUserId());
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			if (result != null) {
				try {
					runOnUiThread(new Runnable() {
						
						@Override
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

	/**
	 * A missing RESULTADOS key throws JSONException, which returns early and keeps the previous
	 * adapter and data. An empty array gives an empty list.
	 */
	public void reload(JSONObject result) {
		JSONArray array;
		try {
			array = result.getJSONArray("RESULTADOS");
			data = new JSONObject[array.length()];
			if (array != null && array.length() > 0) {
				for (int i=0;i<array.length(); i++){ 
					data[i] = array.getJSONObject(i);
				} 
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		adapter = new NewsAdapter(this, data, imageCache);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Intent intent = new Intent(getApplicationContext(), NewsDetailsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The item travels as JSON text, so the detail screen has to parse it again.
				intent.putExtra("DATA", data[pos].toString());
				startActivity(intent);
			}
		});
	}
}
