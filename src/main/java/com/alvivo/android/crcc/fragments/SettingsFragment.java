/*
 * Lists the user's server-side preferences and sends single changes back. Each onResume shows the
 * spinner and starts RetrieveData, which asks DataUtils.refreshDataIfNeeded for getPreferences
 * with the user id, using local file "prefs" and interval 0. A non-null result is passed to
 * reload, which turns RESULTADOS into a JSONObject array and builds a SettingsAdapter with this
 * fragment as its Host. cambiarPref posts one key/value pair through ServerClient.setSettings. The
 * shared saveResponse handler ignores success and shows an alert on failure.
 */
package com.alvivo.android.crcc.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.SettingsAdapter;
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

public class SettingsFragment extends Fragment implements SettingsAdapter.Host {

	private static final String ARG_SECTION_NUMBER = "section_number";
	public ActionBar actionBar; 
	
	private ListView list;
	private ProgressBar progressBar;
	private SettingsAdapter adapter;
	private JSONObject[] data;
	
	public static SettingsFragment newInstance(int sectionNumber) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	private Context context;
	public NavigationDrawerFragment mNavigationDrawerFragment;
	
	private String localFile = "prefs";
	/**
	 * Passed with localFile to refreshDataIfNeeded on every fetch; RevistaFragment passes 3600
	 * here instead.
	 */
	private int interval = 0;
	private final String dataUrl = "https://elcountrycr.appspot.com/getPreferences?user=%s";

	public SettingsFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		// Kept for the fonts, UserPreferences and the error alert, all of which need it after this
		// method returns.
		context = getActivity();
		
		list = rootView.findViewById(R.id.listView);
		progressBar = rootView.findViewById(R.id.progressBar);
		
		TextView label1 = rootView.findViewById(R.id.label1);
		label1.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Every resume shows the spinner and fetches again. reload hides it, and so does a null
		// result.
		progressBar.setVisibility(View.VISIBLE);
		new RetrieveData(false).execute("");
	}
	
	/**
	 * One handler is shared by every cambiarPref call: success does nothing, and any failure shows
	 * the ok label with the server error message.
	 */
	final AsyncHttpResponseHandler saveResponse = new AsyncHttpResponseHandler() {
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	        
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	    	UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
	    }
	};
	
	/**
	 * Only the server is told; data and the adapter are not updated here, so the list shows the
	 * fetched state until the next reload.
	 */
	public void cambiarPref(String key, boolean value) {
		UserPreferences prefs = new UserPreferences(context);
		ServerClient.setSettings(key, value, prefs, saveResponse);
	}
	
	public void reload(JSONObject json) {
		
		progressBar.setVisibility(View.GONE);
		
		try {
			// A missing key throws before the adapter line, so the old list stays; an empty array
			// installs an empty list.
			JSONArray array = json.getJSONArray("RESULTADOS");
			data = new JSONObject[array.length()];
			if(array!=null && array.length()>0) {
				for(int i=0; i<array.length(); i++) {
					data[i] = array.getJSONObject(i);
				}
			}
			// Passing this as the Host gives the adapter a reference back to this fragment.
			adapter = new SettingsAdapter(getActivity(), this, data);
			list.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}
		
		protected JSONObject doInBackground(String... urls) {
			UserPreferences prefs = new UserPreferences(context);
			String url = String.format(dataUrl, prefs.getUserId());
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}
		
		protected void onPostExecute(final JSONObject result) {
			
			if(result!=null) {
				try {
					getActivity().runOnUiThread(new Runnable() {
					     public void run() {
					    	 reload(result);
					     }
					});
				} catch(Exception e) {e.printStackTrace();}
			} else {
				// onPostExecute runs on the UI thread, so the spinner is hidden directly when the
				// fetch yields null, and the list keeps what it had.
				progressBar.setVisibility(View.GONE);
			}
		}

	}
	
}
