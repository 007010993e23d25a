/*
 * Lists the user's express orders grouped by category. Each onResume shows the progress bar and
 * starts RetrieveData, which builds the request URL from the stored user id and fetches JSON
 * through DataUtils off the main thread. A non-null result goes to reload, which flattens the
 * categories into one array of header and order objects and binds it to the ListView through a new
 * ExpressMisPedidosAdapter. The back button opens CountryExpressActivity in a cleared task.
 */
package com.alvivo.android.crcc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.ExpressMisPedidosAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressMisPedidosActivity extends AppCompatActivity {

    private ExpressMisPedidosActivity context;
    private ExpressMisPedidosAdapter adapter;
    private JSONObject[] data;
    private ListView list;
    private ProgressBar progressBar;
    private ImageCache imageCache;
    private UserPreferences prefs;
    /**
     * The %s placeholder is filled with the user id from preferences in doInBackground.
     */
    private final String dataUrl = "https://club-app.example/getMisPedidos?user=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_mis_pedidos);

        ImageButton backButton = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "MIS PEDIDOS", this).findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            // The listener reads context only when clicked, so it is already set by the later
            // assignment in onCreate.
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(context, CountryExpressActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Clearing the task means back from CountryExpressActivity does not return to this
                // list.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
                context.finish();
            }
        });
        context = this;
        prefs = new UserPreferences(context);

        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        imageCache = new ImageCache(context);

        Toast.makeText(context, "Has click sobre un pedido para ver los detalles del mismo.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the screen, so the list is fetched again after other
        // screens are visited.
        progressBar.setVisibility(View.VISIBLE);
        new RetrieveData(false).execute("");
    }

    /**
     * Expects {"PEDIDOS":[{"CATEGORIA":name,"PEDIDOS":[orders]}]}. Two categories holding 3 and 0
     * orders give 5 entries: header, 3 orders, header. An answer missing a key leaves the list as
     * it was.
     */
    public void reload(JSONObject json) {
        progressBar.setVisibility(View.GONE);
        try
        {
            // getJSONArray throws on a missing or non-array key, which sends control to the catch
            // below.
            JSONArray pedidos = json.getJSONArray("PEDIDOS");

            if(pedidos != null && pedidos.length() > 0) {
                // One header row per category plus one row per order
                int totalRecords = 0;
                // The first pass only counts rows, so the array can be sized exactly before the
                // second pass fills it by index.
                for (int i = 0; i < pedidos.length(); i++) {
                    JSONObject category = pedidos.getJSONObject(i);
                    totalRecords += 1;
                    totalRecords += category.getJSONArray("PEDIDOS").length();
                }
                data = new JSONObject[totalRecords];
                int index = 0;
                for (int i = 0; i < pedidos.length(); i++) {
                    JSONObject category = pedidos.getJSONObject(i);
                    // Header rows are built here and hold only "HEADER" with the category name,
                    // unlike the order objects taken from the server.
                    JSONObject headerObject = new JSONObject();
                    headerObject.put("HEADER", category.getString("CATEGORIA"));
                    data[index] = headerObject;
                    index += 1;
                    JSONArray orders = category.getJSONArray("PEDIDOS");
                    for (int j = 0; j < orders.length(); j++) {
                        data[index] = orders.getJSONObject(j);
                        index += 1;
                    }
                }
            } else {
                // An empty category list yields a zero-length array, so the adapter below shows no
                // rows.
                data = new JSONObject[0];
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return;
        }

        // A new adapter is made on each successful reload, with the activity passed in as the last
        // argument.
        adapter = new ExpressMisPedidosAdapter(context, data, imageCache, this);
        list.setAdapter(adapter);
    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        /**
         * Set from the constructor; onResume always passes false.
         */
        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            UserPreferences prefs = new UserPreferences(context);
            // The user id is read in the background thread, and the built URL is logged at error
            // level under the tag DEBUG.
            String url = String.format(dataUrl, prefs.getUserId());
            Log.e("DEBUG", url);
            // The cache key "mis_pedidos" and the 0 and true arguments go straight to DataUtils.
            return DataUtils.refreshDataIfNeeded(context, url, "mis_pedidos", 0, true);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result hides the progress bar and leaves the list unchanged.
            if (result == null) {
                progressBar.setVisibility(View.GONE);
            } else {
                try {
                    // onPostExecute already runs on the main thread, so runOnUiThread calls reload
                    // at once.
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
