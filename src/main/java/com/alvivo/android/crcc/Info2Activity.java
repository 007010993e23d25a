/*
 * Shows promotions near the user's location as a horizontal row of buttons built by
 * PromosScrollView and a list of the promos for one entry. Each onResume shows the progress bar
 * and asks MyLocation for a position; its callback stores lat and lon and starts RetrieveData,
 * which fetches the promo JSON. reload passes the "RESULTADOS" array to the scroll view and shows
 * the first entry's "PROMOS" through viewPromo.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.PromosAdapter;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.ui.PromosScrollView;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.MyLocation;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Info2Activity extends AppCompatActivity implements PromosScrollView.Host {
		
	private static final String ARG_SECTION_NUMBER = "section_number";
	public ActionBar actionBar;
	public NavigationDrawerFragment mNavigationDrawerFragment;
	private JSONObject[] data;
	private String localFile = "promos";
	private int interval = 0;
	/**
	 * RetrieveData formats %f with Locale.ENGLISH, so a latitude of 19.5 becomes "19.500000" with
	 * a dot whatever the device locale.
	 */
	private final String dataUrl = "https://api.example/getPromos?user=%s&lat=%f&lon=%f";
	private ProgressBar progressBar;
	private ListView list;
	private Activity context;
	private double lat;
	private double lon;
	private ImageCache imageCache;
	private PromosScrollView promosScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.activity_info2);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		ActionBar bar = this.getSupportActionBar();
		LayoutInflater inflator = this
		.getLayoutInflater();
		View v = UiUtils.setActionBar(bar, inflator, false, "___", this);
		UiUtils.setBackActionBar(v, this);
		UiUtils.setImageTitle(v, R.drawable.tittle_informacion);
		
		context = this;
		list = findViewById(R.id.listView);
		progressBar = findViewById(R.id.progressBar);
		HorizontalScrollView scroll = findViewById(R.id.horizontalScroll);
		promosScrollView = new PromosScrollView(this, scroll, this);
		imageCache = new ImageCache(context);
	}

	@Override
	public void onResume(){
		super.onResume();
		progressBar.setVisibility(View.VISIBLE);
		// The location callback, not onResume itself, starts the fetch, so lat and lon are set
		// before the URL is built.
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
		    @Override
		    public void gotLocation(Location location){
		        // Falls back to 0,0 when no location is available
		    	lat = 0;
		    	lon = 0;
		    	if(location != null){
					lat = location.getLatitude();
					lon = location.getLongitude();
		    	}
				new RetrieveData(false).execute("");
		    }
		}; 
		MyLocation myLocation = new MyLocation(this);
		myLocation.getLocation(this, locationResult);

	}
	/**
	 * Each entry carries its own "PROMOS" array, which replaces the list adapter. Any error, such
	 * as a missing key, is swallowed and the list keeps its previous contents.
	 */
	public void viewPromo(JSONObject promo){
		try {
			JSONArray r = promo.getJSONArray("PROMOS");
			JSONObject[] datos = new JSONObject[r.length()];
			if (r.length() > 0) {
				for (int i = 0; i < r.length(); i++) {
					datos[i] = r.getJSONObject(i);
				}
		    }
		    
		    PromosAdapter promoAdapter = new PromosAdapter(context, datos, imageCache);
		    list.setAdapter(promoAdapter);
		} catch (Exception e){}
	}
	 
    public void reload(JSONObject result){
    	// Hidden before parsing, so the bar disappears even when parsing fails.
    	progressBar.setVisibility(View.GONE);
        try {
            JSONArray r = result.getJSONArray("RESULTADOS");
            // The buttons are added from the raw array before it is copied into data.
            promosScrollView.addButtons(r);
            data = new JSONObject[r.length()];
            if (r != null && r.length() > 0) {
				for (int i = 0; i < r.length(); i++) {
					data[i] = r.getJSONObject(i);
				}
            }
            // The first entry is shown by default. An empty RESULTADOS makes data[0] throw, and
            // the catch logs it without touching the list.
            viewPromo(data[0]);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh){
			this.isRefresh = isRefresh;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences preferences = new UserPreferences(context);
			String uri = String.format(Locale.ENGLISH,dataUrl, preferences.getUserId(), lat, lon);
			return DataUtils.refreshDataIfNeeded(context, uri, localFile, interval, true);
		}
 
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if(result != null) {
					Info2Activity.this.runOnUiThread(new Runnable() {
						  public void run() {
							  reload(result);
						  }
					});
				} else {
					progressBar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
