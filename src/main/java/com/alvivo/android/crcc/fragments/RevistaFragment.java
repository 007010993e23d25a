/*
 * Shows a paged magazine in a ViewPager, loaded from the server for the current user. Each
 * onResume shows the spinner and starts a RetrieveData task, which asks
 * DataUtils.refreshDataIfNeeded for the user's data, using the local file "revista" and interval
 * 3600. A non-null result goes to reload, which copies the RESULTADOS array into data and installs
 * a new RevistaAdapter. The back and next buttons step one page through loadPage. The public
 * actionBar and mNavigationDrawerFragment fields are read in onCreateView, so the host assigns
 * them before the view is created.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.RevistaAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevistaFragment extends Fragment {

	private static final String ARG_SECTION_NUMBER = "section_number";
	public ActionBar actionBar; 
	
	private ViewPager viewPager;
	private ProgressBar progressBar;
	private RevistaAdapter adapter;
	private JSONObject[] data;
	
	public static RevistaFragment newInstance(int sectionNumber) {
		RevistaFragment fragment = new RevistaFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	private Activity context;
	public NavigationDrawerFragment mNavigationDrawerFragment;
	
	private String localFile = "revista";
	private int interval = 3600;
	/**
	 * The %s is filled with the stored user id in doInBackground.
	 */
	private final String dataUrl = "https://elcountrycr.appspot.com/getRevista?user=%s";

	public RevistaFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		//show/hide action bar
		View rootView = inflater.inflate(R.layout.fragment_revista, container, false);
		// context is captured here because the background task and reload both use it later.
		View ab = UiUtils.setActionBar(actionBar, getActivity().getLayoutInflater(), false, "REVISTA", getActivity());
		UiUtils.setDrawerActionBar(ab, mNavigationDrawerFragment);
		context = getActivity();
		
		viewPager = rootView.findViewById(R.id.viewPager);
		progressBar = rootView.findViewById(R.id.progressBar);
		
		Button backButton = rootView.findViewById(R.id.backButton);
		Button nextButton = rootView.findViewById(R.id.nextButton);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On page 0 this asks for -1, which loadPage rejects, so back does nothing.
				loadPage(viewPager.getCurrentItem()-1);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage(viewPager.getCurrentItem()+1);
			}
		});
		
		return rootView;
	}
	
	private void loadPage(int position) {
		// data stays null until the first successful reload, so taps before then are ignored; with
		// 5 pages, position 5 fails position<data.length.
		if(data!=null && position>=0 && position<data.length) viewPager.setCurrentItem(position,true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only reload hides the spinner, so it stays visible when the fetch yields null.
		progressBar.setVisibility(View.VISIBLE);
		// A new task runs on every resume, so returning to the fragment fetches again.
		new RetrieveData(false).execute("");
	}
	
	public void reload(JSONObject json) {
		
		// The spinner is hidden before parsing, so it also goes away when the JSON is malformed.
		progressBar.setVisibility(View.GONE);
		
		try {
			// A missing RESULTADOS key throws JSONException, which returns before the adapter is
			// replaced, so the previous pages stay.
			JSONArray array = json.getJSONArray("RESULTADOS");
			data = new JSONObject[array.length()];
			if(array!=null && array.length()>0) {
				for(int i=0; i<array.length(); i++) {
					data[i] = array.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// An empty RESULTADOS array still reaches here and gives an adapter with no pages.
		adapter = new RevistaAdapter(context, data);
		viewPager.setAdapter(adapter);
	}
	
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}
		
		protected JSONObject doInBackground(String... urls) {
			UserPreferences prefs = new UserPreferences(context);
			String url = String.format(dataUrl, prefs.getUserId());
			// Runs off the main thread; a null return means onPostExecute shows nothing.
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}
		
		protected void onPostExecute(final JSONObject result) {
			
			if(result!=null) {
				try {
					// getActivity() returns null once the fragment is detached; the resulting
					// exception is caught and printed, so a late result is dropped.
					getActivity().runOnUiThread(new Runnable() {
					     public void run() {
					    	 reload(result);
					     }
					});
				} catch(Exception e) {e.printStackTrace();}
			}
		}

	}
	
}
