/*
 * Shows the express menu as a three-column grid of categories. Choosing a category opens a panel
 * that lists its dishes grouped under sub-category headers, and cart count and total are read from
 * UserPreferences. Each onResume runs a RetrieveData task, which fetches the menu through
 * DataUtils.refreshDataIfNeeded with a local file name and an interval. reload then runs on the UI
 * thread, saves the credit values and rebuilds the grid. showingCategoria records whether the
 * sub-category panel is open, and both back paths close the panel before leaving the screen.
 */
package com.alvivo.android.crcc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.CountryCategoriesAdapter;
import com.alvivo.android.crcc.adapters.ExpressMenuAdapter;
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

public class CountryExpressActivity extends AppCompatActivity {
    public ActionBar actionBar;
    private CountryExpressActivity context;
    private String localFile = "express_menu";
    /**
     * The two placeholders are filled with the user id and the carnet in doInBackground.
     */
    private final String dataUrl ="https://app-backend.example/getExpressMenu?user=%s&carnet=%s";
    private int interval = 60;
    private ListView list;
    private RecyclerView categoriasList;
    private ProgressBar progressBar;
    private TextView totalLabel;
    private TextView countLabel;
    private ImageView cartView;
    private UserPreferences prefs;
    private ImageCache imageCache;
    private TextView categoriaLabel;
    private DecimalFormat formatter;
    private JSONArray categorias;
    private JSONObject currentCategoria;
    private boolean showingCategoria;

    private static final String ARG_SECTION_NUMBER = "section_number";

    public Map<String, Integer> cart;
    private int totalCart = 0;
    private int itemsCart = 0;

    RelativeLayout subCategoriaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_express);

        View view = UiUtils.setActionBar(this.getSupportActionBar(),getLayoutInflater(), false,"COUNTRY EXPRESS", this);
        ImageButton backActionBar = view.findViewById(R.id.backButton);
        backActionBar.setVisibility(View.VISIBLE);
        backActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as onBackPressed, except that leaving goes to HomeActivity instead of
                // back.
                if (showingCategoria) {
                    subCategoriaView.setVisibility(View.GONE);
                    showingCategoria = false;
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears the task, so HomeActivity is left
                    // as its only screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });

        context = this;
        list = findViewById(R.id.listView);
        categoriasList = findViewById(R.id.categorias_list_view);
        progressBar = findViewById(R.id.progressBar);
        totalLabel = findViewById(R.id.label1);
        countLabel = findViewById(R.id.label2);
        countLabel.setVisibility(View.INVISIBLE);
        cartView = findViewById(R.id.cart_img);
        imageCache = new ImageCache(context);
        cart = new HashMap<String, Integer>();
        subCategoriaView = findViewById(R.id.subcategorias_layout);
        categoriaLabel = findViewById(R.id.label_categoria);
        // The US locale fixes the comma as grouping separator and the point as decimal mark.
        // Example: 12500.5 formats as "₡ 12,500.5".
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");
        prefs = new UserPreferences(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar stays visible until reload or a null result hides it.
        progressBar.setVisibility(View.VISIBLE);
        new RetrieveData(false).execute("");
        if (prefs.isCartEmpty()) {
            countLabel.setVisibility(View.INVISIBLE);
            cartView.setImageResource(R.drawable.carrito_vacio);
            totalLabel.setText(formatter.format(0));
        } else {
            countLabel.setVisibility(View.VISIBLE);
            // The badge shows how many entries prefs.getCart() returns. Running this in onResume
            // refreshes it after returning from the cart screen.
            countLabel.setText(prefs.getCart().length + "");
            cartView.setImageResource(R.drawable.carrito_conarticulos);
            totalLabel.setText(formatter.format(prefs.getCartTotal()));
        }
    }

    /**
     * CREDITO is required and MONTO_EXPRESS is optional. If CREDITO or MENU is missing, the
     * exception is caught and printed, and the grid keeps its previous adapter.
     */
    public void reload(JSONObject json) {
        progressBar.setVisibility(View.GONE);
        try {
            prefs = new UserPreferences(context);
            prefs.saveCredito(json.getString("CREDITO"));
            if (json.has("MONTO_EXPRESS"))
                prefs.saveMontoExpress(json.getString("MONTO_EXPRESS"));
            categorias = new JSONArray();


            JSONArray menu = json.getJSONArray("MENU");
            Log.e("DEBUG - Menu", menu.toString());
            // Categories are copied one by one into a fresh array, so a reload replaces the
            // earlier list instead of adding to it.
            for (int i = 0; i < menu.length(); i++) {
                JSONObject categoria = menu.getJSONObject(i);

                categorias.put(categoria);

            }

            Log.e("DEBUG - Categorias", categorias.toString());

            CountryCategoriesAdapter adapter = new CountryCategoriesAdapter(context, categorias, imageCache);
            categoriasList.setAdapter(adapter);
            GridLayoutManager llm = new GridLayoutManager(this, 3);
            categoriasList.setLayoutManager(llm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a flat list in two passes. The first pass counts one header per sub-category plus its
     * dishes to size the array, and the second fills it. Example: sub-categories with 3 and 1
     * dishes give 2 + 4 = 6 items, in the order header, three dishes, header, one dish.
     */
    public void showCategoria(JSONObject categoria) {
        currentCategoria = categoria;
        try {
            JSONArray subCategorias = categoria.getJSONArray("SUB_CATEGORIAS");
            if (subCategorias != null && subCategorias.length() > 0) {
                // un encabezado por subcategoria mas sus platos
                int count = 0;
                for (int j = 0; j < subCategorias.length(); j++) {
                    JSONObject subCategoriaObj = subCategorias.getJSONObject(j);
                    count++;
                    JSONArray platos = subCategoriaObj.getJSONArray("PLATOS");
                    count += platos.length();
                }
                JSONObject[] categoriasItems = new JSONObject[count];

                count = 0;
                for (int j = 0; j < subCategorias.length(); j++) {
                    JSONObject subCategoriaObj = subCategorias.getJSONObject(j);
                    // A made-up object that holds only the sub-category name under HEADER; it
                    // comes before that sub-category's dishes.
                    JSONObject subCategoriaDummie = new JSONObject();
                    subCategoriaDummie.put("HEADER", subCategoriaObj.getString("SUB_CATEGORIA"));
                    categoriasItems[count] = subCategoriaDummie;
                    count++;
                    JSONArray platos = subCategoriaObj.getJSONArray("PLATOS");
                    for (int k = 0; k < platos.length(); k++) {
                        JSONObject plato = platos.getJSONObject(k);
                        categoriasItems[count] = plato;
                        count++;
                    }
                }
                ExpressMenuAdapter adapter = new ExpressMenuAdapter(context, categoriasItems, imageCache, this);
                list.setAdapter(adapter);
                categoriaLabel.setText(categoria.getString("CATEGORIA"));
                // The panel opens only after the adapter and the title are set. If a JSONException
                // occurs first, it is swallowed and the panel stays as it was.
                subCategoriaView.setVisibility(View.VISIBLE);
                showingCategoria = true;
            }
            else {
                // An empty SUB_CATEGORIAS array shows this message and leaves the panel closed.
                Toast.makeText(context, "No hay productos disponibles en esta categoria.", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException je) {
        }
    }

    public void goToCart(View view) {
        Intent cartIntent = new Intent(context, ExpressCartActivity.class);
        startActivity(cartIntent);
    }

    public void verMisPedidos(View view) {
        Intent cartIntent = new Intent(context, ExpressMisPedidosActivity.class);
        startActivity(cartIntent);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the sub-category panel and a second one leaves the screen.
        if (showingCategoria) {
            subCategoriaView.setVisibility(View.GONE);
            showingCategoria = false;
        }
        else {
            super.onBackPressed();
        }
    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh = false;
        public  RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }
        @Override
        protected JSONObject doInBackground(String... strings) {
            UserPreferences prefs = new UserPreferences(context);
            String url = String.format(dataUrl, prefs.getUserId(), prefs.getCarnet());
            Log.e("DEBUG", url);
            // The last argument is true; the local file name and the interval are passed through
            // to DataUtils.
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            // A null result hides the progress bar and leaves the grid unchanged.
            if (json == null) {
                progressBar.setVisibility(View.GONE);
            } else {
                try {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs reload at
                    // once.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(json);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
