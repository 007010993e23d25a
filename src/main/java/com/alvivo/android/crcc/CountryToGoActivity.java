/*
 * Shows a restaurant menu and builds a shopping cart from it, then hands the cart to
 * CtgCartActivity. Each resume starts RetrieveData, which fetches the menu JSON off the main
 * thread through DataUtils.refreshDataIfNeeded. reload then flattens the menu into header and dish
 * rows for CtgMenuAdapter. The adapter reaches this activity as its Host; mas and menos keep the
 * cart map, the running total and the unit count in step and refresh the two labels. The continue
 * button packs the cart into a JSON string and starts the cart screen.
 */
package com.alvivo.android.crcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.CtgMenuAdapter;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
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

public class CountryToGoActivity extends AppCompatActivity implements CtgMenuAdapter.Host {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public ActionBar actionBar;
    public NavigationDrawerFragment mNavigationDrawerFragment;

    private Activity context;

    private ProgressBar progressBar;

    private ListView list;
    private ImageCache imageCache;

    /**
     * Flattened menu rows: each category gives one object holding only HEADER, followed by its
     * dish objects. Null until the first successful reload.
     */
    private JSONObject[] data;

    /**
     * Both this and interval are passed unchanged to DataUtils.refreshDataIfNeeded on every load.
     */
    private String localFile = "ctg_menu";
    private int interval = 3600;

    /**
     * Maps dish ID to ordered quantity. It is created once in onCreate and keyed by ID rather than
     * row, so quantities survive the menu being rebuilt on each resume.
     */
    public Map<String, Integer> cart;
    private DecimalFormat formatter;

    private final String dataUrl = "https://ctg.example/getCtgMenu?user=%s";

    private TextView totalLabel;
    private TextView countLabel;

    /**
     * Running sums kept in step with cart by mas and menos: totalCart adds one PRECIO per unit,
     * and itemsCart counts units across all dishes.
     */
    private int totalCart = 0;
    private int itemsCart = 0;


    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_to_go);

        // Dark status bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        ActionBar supportActionBar = getSupportActionBar();
        LayoutInflater inflater = getLayoutInflater();
        View customActionBar = UiUtils.setActionBar(supportActionBar, inflater, false, "___", this);
        UiUtils.setBackActionBar(customActionBar, this);
        UiUtils.setImageTitle(customActionBar, R.drawable.tittle_countrytogo);
        context = this;

        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        totalLabel = findViewById(R.id.label1);
        countLabel = findViewById(R.id.label2);

        imageCache = new ImageCache(context);

        cart = new HashMap<>();
        // The US locale makes the grouping separator a comma, so 12500 formats as "₡ 12,500".
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###");

        Button continuarButton = findViewById(R.id.continuarButton);
        continuarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (itemsCart == 0) {
                    UiUtils.showInfoDialog(context, "ALERTA", "No hay artículos en el carrito de compras.");
                    return;
                }

                JSONObject cartObj = new JSONObject();
                try {
                    cartObj.put("TOTAL", totalCart);

                    JSONArray orderItems = new JSONArray();
                    JSONObject item;
                    // Walks data in menu order and skips header rows. Each dish with a positive
                    // quantity gets CANTIDAD written into the menu object itself and is added to
                    // ITEMS.
                    for (int i=0; i < data.length; i++) {
                        item = data[i];
                        if (item.has("HEADER")) {
                            continue;
                        }
                        String id = item.getString("ID");
                        if (cart.containsKey(id)) {
                            Integer cantidad = cart.get(id);
                            if (cantidad > 0) {
                                item.put("CANTIDAD", cantidad);
                                orderItems.put(item);
                            }
                        }

                    }
                    cartObj.put("ITEMS", orderItems);
                } catch (JSONException je) {
                    je.printStackTrace();
                }


                Intent intent = new Intent(context, CtgCartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The cart travels as a JSON string with TOTAL and ITEMS, which CtgCartActivity
                // parses back.
                intent.putExtra("DATA", cartObj.toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the menu is fetched again each time the
        // activity returns to the foreground.
        progressBar.setVisibility(View.VISIBLE);
        new RetrieveData(false).execute("");
    }

    @Override
    public Map<String, Integer> getCart() {
        return cart;
    }

    /**
     * Removes one unit only when the dish is already in cart with a quantity above zero; otherwise
     * nothing changes. For example, quantity 2 at PRECIO 1500 becomes 1, the total drops by 1500
     * and the unit count drops by 1.
     */
    public void menos(JSONObject item, TextView amountTextView) {
        try {
            String id = item.getString("ID");
            if (cart.containsKey(id)) {
                Integer cantidad = cart.get(id);
                if (cantidad > 0) {
                    Integer newCantidad = cantidad - 1;
                    cart.put(id, newCantidad);
                    amountTextView.setText(newCantidad.toString());
                    totalCart -= item.getInt("PRECIO");
                    totalLabel.setText(formatter.format(totalCart));
                    countLabel.setText("" + (--itemsCart));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    /**
     * Starts from zero for a dish not yet in cart, then stores the incremented count. The first
     * tap on a dish priced 1500 stores 1 and raises the total by 1500.
     */
    public void mas(JSONObject item, TextView amountTextView) {
        try {
            int cantidad = 0;
            String id = item.getString("ID");
            if (cart.containsKey(id)) {
                cantidad = cart.get(id);
            }
            cart.put(id, ++cantidad);
            amountTextView.setText(cart.get(id).toString());
            totalCart += item.getInt("PRECIO");
            totalLabel.setText(formatter.format(totalCart));
            countLabel.setText("" + (++itemsCart));
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Works in two passes: the first counts one row per category plus its dishes to size data, and
     * the second fills it. Categories with 3 and 2 dishes give 2 + 5 = 7 rows. Any exception
     * returns before a new adapter is set, so the list keeps its previous adapter.
     */
    public void reload(JSONObject json) {

        progressBar.setVisibility(View.GONE);
        try {
            JSONArray menu = json.getJSONArray("MENU");
            if (menu != null && menu.length() > 0) {
                int size = 0;
                JSONObject category = null;
                for (int i=0; i < menu.length(); i++) {
                    category = menu.getJSONObject(i);
                    size++;
                    JSONArray platos = category.getJSONArray("PLATOS");
                    size += platos.length();
                }
                data = new JSONObject[size];
                int k = 0;
                for (int i=0; i < menu.length(); i++) {
                    category = menu.getJSONObject(i);
                    JSONObject header = new JSONObject();
                    header .put("HEADER", category.getString("CATEGORIA"));
                    data[k++] = header;
                    JSONArray platos = category.getJSONArray("PLATOS");
                    for (int m=0; m<platos.length(); m++) {
                        data[k++] = platos.getJSONObject(m);
                    }
                }

            } else {
                data = new JSONObject[0];
            }
        } catch (Exception je) {
            je.printStackTrace();
            return;
        }

        CtgMenuAdapter adapter = new CtgMenuAdapter(context, data, imageCache, this);
        list.setAdapter(adapter);
    }



    private class RetrieveData extends AsyncTask<String,Void,JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            super();
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The user id fills the %s in dataUrl.
            String user = (new UserPreferences(context)).getUserId();
            String url = String.format(dataUrl, user);
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }

        protected void onPostExecute(JSONObject result){
            // A null result leaves the list as it is and hides the progress bar.
            if (result == null) {
                progressBar.setVisibility(View.GONE);
                return;
            }
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload(result);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

}
