/*
 * News list screen. Each onResume starts RetrieveData, which builds the news URL from the stored
 * user id off the main thread and passes it to DataUtils.refreshDataIfNeeded together with a local
 * file name and an interval. A non-null result goes to reload, which fills the ListView from
 * RESULTADOS. Tapping an item opens NewsDetailsActivity with that item's JSON text.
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

import com.alvivo.android.crcc.NewsDetailsActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.NewsAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private ListView list;
    private NewsAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * The %s is replaced with the user id from UserPreferences in doInBackground.
     */
    private final String dataUrl = "https://app.example/getNews?user=%s";
    private JSONObject[] data;
    private Activity context;
    private ImageCache imageCache;
    /**
     * localFile and interval are passed unchanged to DataUtils.refreshDataIfNeeded.
     */
    private String localFile = "noticias";
    private int interval = 3600;
    /**
     * actionBar and mNavigationDrawerFragment are passed to UiUtils in onCreateView, so whatever
     * they hold at that moment is what gets used.
     */
    public ActionBar actionBar;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static NewsFragment newInstance(int sectionNumber) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_news, container, false);

        UiUtils.setDrawerActionBar(UiUtils.setActionBar(actionBar, getActivity().getLayoutInflater(), false, "NOTICIAS", getActivity()), mNavigationDrawerFragment);

        context = getActivity();
        imageCache = new ImageCache(getActivity());

        list = rootView.findViewById(R.id.listView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen fetches or refreshes the list again.
        new RetrieveData(false).execute("");
    }

    /**
     * Replaces data and the adapter with the contents of RESULTADOS. On a JSON error it returns
     * before touching the list, so the previous items stay visible.
     */
    public void reload(JSONObject result) {

        try {
            // Cargar datos
            JSONArray array = result.getJSONArray("RESULTADOS");
            // An empty RESULTADOS gives a zero-length array and so an empty list.
            data = new JSONObject[array.length()];
            int i;

            if (array != null && array.length() > 0) {
                for (i = 0; i < array.length(); i++) {
                    data[i] = array.getJSONObject(i);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        adapter = new NewsAdapter(context, data, imageCache);
        list.setAdapter(adapter);

        // The click handler reads the data field when tapped, so it always indexes the array from
        // the latest reload.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                Intent detailsIntent = new Intent(getContext(), NewsDetailsActivity.class);
                detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The detail screen receives the item as JSON text under the key "DATA".
                detailsIntent.putExtra("DATA", data[position].toString());
                startActivity(detailsIntent);
            }
        });
    }
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        /*
            Create a boolean to verify if is a refresh reload
         */
        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... data) {
            // get the user.
            UserPreferences prefs = new UserPreferences(context);
            String user = prefs.getUserId();

            // format url with the user.
            String url = String.format(dataUrl, user);

            // Runs off the main thread; its result, which may be null, goes to onPostExecute.
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result leaves the current list as it is.
            if (result != null) {
                try {
                    context.runOnUiThread(new Runnable() {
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
}
