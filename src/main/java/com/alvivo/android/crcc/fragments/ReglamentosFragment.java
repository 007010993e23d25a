/*
 * Lists the club's regulations. Each resume fetches the user's regulation entries on a background
 * task, copies the RESULTADOS array into data and shows it through a ReglamentosAdapter. Tapping a
 * row opens WebViewActivity with that entry's URL field and the fixed title REGLAMENTOS. The click
 * handler indexes data by list position, so data and the adapter must come from the same array, as
 * reload builds them.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.WebViewActivity;
import com.alvivo.android.crcc.adapters.ReglamentosAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReglamentosFragment extends Fragment {
	
	private static final String ARG_SECTION_NUMBER = "section_number";
	public NavigationDrawerFragment mNavigationDrawerFragment;	
	public ActionBar actionBar;
	private ListView list;
	private Activity context;
	private ProgressDialog progressDialog;
	private JSONObject[] data;
	private ReglamentosAdapter adapter;
	private String localFile = "reglamentos";
	/**
	 * Passed unchanged to DataUtils.refreshDataIfNeeded together with the URL and localFile; the
	 * promos and reservations screens pass 0 here.
	 */
	private int interval = 3600;
	private final String dataUrl = "https://clubapp.example/getReglamentos?user=%s";
	
	public static ReglamentosFragment newInstance(int sectionNumber) {
		ReglamentosFragment fragment = new ReglamentosFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public ReglamentosFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reglamentos, container, false);
		context = getActivity();
		list = rootView.findViewById(R.id.listView);		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen requests the data again.
		new RetrieveData(false).execute("");			
	}
	
	/**
	 * A missing or malformed RESULTADOS array is logged and returns early, leaving any earlier
	 * adapter and click listener in place.
	 */
	public void reload(JSONObject object){
		try{
			JSONArray result = object.getJSONArray("RESULTADOS");
			
			data = new JSONObject[result.length()];
			if(result != null && result.length() > 0){
				for(int x = 0; x < result.length(); x++){
					data[x] = result.getJSONObject(x);
				}
			}
						
		}catch(JSONException ex){
			ex.printStackTrace();
			return;
		}
		adapter = new ReglamentosAdapter(context, data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent(getContext(), WebViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try{
				// A row without a URL string throws JSONException here, which is logged, and no
				// activity is started.
				intent.putExtra("url", data[position].getString("URL"));
				intent.putExtra("titulo", "REGLAMENTOS");
				startActivity(intent);
				}catch(JSONException ex){ex.printStackTrace();}
			}
		});
	}
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject>{
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh){
			this.isRefresh = isRefresh;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences pref = new UserPreferences(context);
			// Only the user id is substituted; no locale argument is needed because the pattern
			// has no numeric conversion.
			String url = String.format(dataUrl, pref.getUserId());
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(final JSONObject result) {
			// A null result leaves the list untouched; this screen has no progress indicator to
			// hide.
			if(result != null){
				try{
					context.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							reload(result);							
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}			
		}
		
	}
}
