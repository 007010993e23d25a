/*
 * Shows promotions grouped by category. On each resume it gets the device location, then fetches
 * the promo data on a background task using the user id and coordinates. It then builds one
 * scroll-view button per entry of the RESULTADOS array and lists the PROMOS of the first entry.
 * The location callback writes lat and lon, which doInBackground reads to build the URL, so the
 * fetch only starts after a location answer. Views and the image cache are created in onCreateView
 * and must exist before onResume runs.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.PromosAdapter;
import com.alvivo.android.crcc.ui.PromosScrollView;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.MyLocation;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromosFragment extends Fragment implements PromosScrollView.Host {
	
	private static final String ARG_SECTION_NUMBER = "section_number";
	public NavigationDrawerFragment mNavigationDrawerFragment;	
	public ActionBar actionBar;
	private ListView list;
	private PromosScrollView promosScrollView;
	private Activity context;
	private ProgressBar progressBar;
	private JSONObject[] data;
	/**
	 * Written by the location callback; both become 0 when it receives a null location.
	 */
	private double lon, lat;
	private ImageCache imageCache;
	private String localFile = "promos";
	private int interval = 0;
	/**
	 * Formatted in doInBackground with the user id, latitude and longitude, in that order.
	 */
	private final String dataUrl = "https://clubapp.example/getPromos?user=%s&lat=%f&lon=%f";
	
	public static PromosFragment newInstance(int sectionNumber) {
		PromosFragment fragment = new PromosFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public PromosFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_promos, container, false);
		context = getActivity();
		list = rootView.findViewById(R.id.listView);
		progressBar = rootView.findViewById(R.id.progressBar);
		HorizontalScrollView scroll = rootView.findViewById(R.id.horizontalScroll);
		// Wraps the layout's HorizontalScrollView and receives this fragment as its host.
		promosScrollView = new PromosScrollView(context, scroll, this);
		imageCache = new ImageCache(context);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		progressBar.setVisibility(ProgressBar.VISIBLE);
		// The fetch is started inside this callback rather than directly, so the URL is built only
		// after lat and lon have been set.
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
		   @Override
		   public void gotLocation(Location location){
		      lat = 0;
		      lon = 0;
		      if(location != null){
		    	  lat = location.getLatitude();
			      lon = location.getLongitude();		    	  
		      }		      
		      new RetrieveData(false).execute("");		      
		   }
		};
		MyLocation myLocation = new MyLocation(getActivity());
		myLocation.getLocation(getActivity(), locationResult);
	}
	
	/**
	 * Fills the list from the PROMOS array of one category object and hands the fragment's image
	 * cache to the adapter. Any parsing error leaves the current list adapter as it was.
	 */
	public void viewPromo(JSONObject object){
		try{
			JSONArray promo = object.getJSONArray("PROMOS");
			JSONObject[] data_promo = new JSONObject[promo.length()];
			if(data_promo != null && data_promo.length > 0){
				for(int x = 0; x < promo.length(); x++){
					data_promo[x] = promo.getJSONObject(x);
				}
			}
			PromosAdapter promosAdapter = new PromosAdapter(context, data_promo, imageCache);
			list.setAdapter(promosAdapter);
		}catch(Exception ex){}
	}
	
	/**
	 * Receives the fetched response. It hides the spinner, adds one button per RESULTADOS entry,
	 * copies the entries into data and shows the promos of the first one.
	 */
	public void reload(JSONObject object){
		progressBar.setVisibility(ProgressBar.GONE);
		try{
			JSONArray result = object.getJSONArray("RESULTADOS");
			if(promosScrollView != null){
				promosScrollView.addButtons(result);
			}
			
			data = new JSONObject[result.length()];
			if(result != null && result.length() > 0){
				for(int x = 0; x < result.length(); x++){
					data[x] = result.getJSONObject(x);
				}
			}
			viewPromo(data[0]);			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject>{
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh){
			this.isRefresh = isRefresh;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences pref = new UserPreferences(context);
			// Locale.ENGLISH keeps a dot as the decimal separator in %f, so a latitude of 19.4
			// becomes 19.400000 rather than 19,400000 under a locale that writes decimal commas.
			String url = String.format(Locale.ENGLISH, dataUrl, pref.getUserId(), lat, lon);
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			// A null result only hides the spinner.
			if(result != null){
				try{
					// getActivity() returns null once the fragment is detached; the resulting
					// exception is caught and logged, and nothing is reloaded.
					getActivity().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							reload(result);							
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else{
				progressBar.setVisibility(ProgressBar.GONE);
			}
		}
		
	}
}
