/*
 * Shows a take-away menu as a list and lets the user build a cart before moving to the checkout
 * screen. Each onResume starts RetrieveData, which asks DataUtils.refreshDataIfNeeded for the menu
 * in the background, and reload flattens the MENU JSON into the data array of category headers and
 * dishes and installs a CtgMenuAdapter. The adapter is given this fragment as its Host and reaches
 * the cart through getCart. mas and menos keep cart, totalCart and itemsCart in step and refresh
 * the two labels. The continue button packs the chosen dishes with their quantities into a JSON
 * string extra for CtgCartActivity.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.CtgCartActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.CtgMenuAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryToGoFragment extends Fragment implements CtgMenuAdapter.Host {

    private static final String ARG_SECTION_NUMBER = "section_number";
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public ActionBar actionBar;
    /**
     * Maps a dish ID to its chosen count; it is created anew in each onCreateView.
     */
    public Map<String, Integer> cart;
    private JSONObject[] data;
    private ListView list;
    private ImageCache imageCache;
    private ProgressBar progressBar;
    private DecimalFormat formatter;
    private Activity context;
    private TextView totalLabel, countLabel;
    private String localFile = "ctg_menu";
    /**
     * Passed with localFile to DataUtils.refreshDataIfNeeded; the trailing comment reads 60 * 60
     * as one hour.
     */
    private int interval = 60 * 60; // 1 hora
    /**
     * The %s is filled with the stored user ID in RetrieveData.doInBackground.
     */
    private final String dataUrl = "https://club-app.example/getCtgMenu?user=%s";
    private int totalCart = 0, itemsCart = 0;

    public static CountryToGoFragment newInstance(int sectionNumber) {
        CountryToGoFragment fragment = new CountryToGoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_country_to_go, container, false);
        context = getActivity();

        list = rootView.findViewById(R.id.listView);
        progressBar = rootView.findViewById(R.id.progressBar);

        totalLabel = rootView.findViewById(R.id.label1);
        countLabel = rootView.findViewById(R.id.label2);

        imageCache = new ImageCache(context);
        cart = new HashMap<>();

        // US grouping with no decimal part, so a total of 1234567 shows its digits as 1,234,567
        // after the symbol in the pattern.
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("\u20A1 #,###,###,###");

        final Button continuarButton = rootView.findViewById(R.id.continuarButton);
        continuarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemsCart counts units across all dishes, so zero means nothing has been added.
                if (itemsCart == 0) {
                    UiUtils.showInfoDialog(context, "ALERTA", "No hay artículos en el carrito de compras.");
                } else {
                    JSONObject cartObj = new JSONObject();
                    try {
                        cartObj.put("TOTAL", totalCart);
                        JSONArray items = new JSONArray();
                        // Header rows have no ID and are skipped; a dish is sent only if its cart
                        // count is above zero, e.g. a cart of {"7": 2} yields one item whose
                        // CANTIDAD is 2.
                        for (JSONObject jsonObject : data) {
                            if ( jsonObject.has("HEADER") )
                                continue;
                            String id = jsonObject.getString("ID");
                            if ( cart.containsKey(id) && cart.get(id) > 0 ) {
                                // CANTIDAD is written into the same dish object held in data, not
                                // into a copy.
                                jsonObject.put("CANTIDAD", cart.get(id));
                                items.put(jsonObject);
                            }
                        }
                        cartObj.put("ITEMS", items);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent ctgIntent = new Intent(context, CtgCartActivity.class);
                    // The cart activity is started in a new task because of this flag.
                    ctgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctgIntent.putExtra("DATA", cartObj.toString());
                    startActivity(ctgIntent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        // The menu is requested on every resume, not only on first creation.
        new RetrieveData(false).execute("");
    }

    @Override
    public Map<String, Integer> getCart() {
        return cart;
    }

    /**
     * Removes one unit of a dish; a missing ID or a count already at zero changes nothing, so
     * counts stay non-negative. For a PRECIO of 1500, a count of 2 becomes 1, totalCart falls by
     * 1500 and itemsCart falls by one.
     */
    public void menos(JSONObject json, TextView txtCant) {
        try {
            String id = json.getString("ID");
            if ( cart.containsKey(id)) {
                Integer cant = cart.get(id);
                if ( cant > 0 ) {
                    cant--;
                    cart.put(id,cant);
                    txtCant.setText(cant.toString());
                    int precio = json.getInt("PRECIO");
                    totalCart -= precio;
                    totalLabel.setText(formatter.format(totalCart));
                    itemsCart--;
                    countLabel.setText("" + itemsCart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one unit of a dish, counting from 0 when its ID is not yet in the cart; a PRECIO of
     * 1500 raises totalCart by 1500 and itemsCart by one.
     */
    public void mas(JSONObject json, TextView txtCant) {
        try {
            String id = json.getString("ID");
            Integer cant = 0;
            if ( cart.containsKey(id)) {
                cant = cart.get(id);
            }
            cant++;
            cart.put(id,cant);
            txtCant.setText(cant.toString());
            // If PRECIO is missing, the count has already been stored and shown, but the totals
            // and labels are left unchanged.
            int precio = json.getInt("PRECIO");
            totalCart += precio;
            totalLabel.setText(formatter.format(totalCart));
            itemsCart++;
            countLabel.setText("" + itemsCart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens MENU into data, with one {"HEADER": name} row before each category's PLATOS, and
     * shows it in the list. For example, categories holding 3 and 2 dishes give 2 + 3 + 2 = 7 rows.
     * A malformed MENU leaves the list as it was.
     */
    public void reload(JSONObject json) {
        // Hidden first so the spinner goes away even when parsing fails below.
        progressBar.setVisibility(View.GONE);
        try {
            JSONArray categories = json.getJSONArray("MENU");
            if ( categories == null || categories.length() == 0 ) {
                // An empty MENU gives an empty array, so the list is shown with no rows.
                data = new JSONObject[0];
            } else {
                // The first pass only sizes the array; the second pass fills it in the same order.
                int size = 0;
                for(int i=0;i<categories.length();i++) {
                    JSONObject jCat = categories.getJSONObject(i);
                    size++;
                    size += jCat.getJSONArray("PLATOS").length();
                }

                data = new JSONObject[size];
                int cont = 0;
                for(int i=0;i<categories.length();i++) {
                    JSONObject jCat = categories.getJSONObject(i);
                    // adiciono la categoria
                    JSONObject jH = new JSONObject();
                    jH.put("HEADER", jCat.getString("CATEGORIA"));
                    data[cont++] = jH;
                    // adiciono los platos
                    JSONArray platos = jCat.getJSONArray("PLATOS");
                    for(int j=0;j<platos.length();j++) {
                        data[cont++] = platos.getJSONObject(j);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        list.setAdapter(new CtgMenuAdapter(context, data, imageCache, this));
    }

    /**
     * Loads the menu off the main thread and passes a non-null result to reload.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;
        public RetrieveData(boolean refresh) {
            isRefresh = refresh;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            UserPreferences prefs = new UserPreferences(context);
            String url = String.format(dataUrl, prefs.getUserId());
            // Formats dataUrl with the stored user ID and defers to DataUtils.refreshDataIfNeeded
            // with the cache file name, the interval and true.
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }
        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result hides the progress bar and leaves data unchanged.
            if ( result == null ) {
                progressBar.setVisibility(View.GONE);
            } else {
                try {
                    // getActivity() returns null once the fragment is detached; the exception that
                    // follows is caught and printed, and the list keeps its old rows.
                    getActivity().runOnUiThread(new Runnable() {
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
