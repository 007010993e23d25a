/*
 * Shows the express cart stored in user preferences together with its totals, and leads on to the
 * delivery location screen. onCreate sets up the views and a currency formatter, then asks the
 * server whether the express service is active and stores the answer in activo. Each onResume
 * rebuilds the list adapter from the stored cart and recomputes the totals. continuar opens the
 * location screen only after the status check has set activo to true.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.crcc.adapters.ExpressCartAdapter;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExpressCartActivity extends AppCompatActivity {

    private RecyclerView list;
    private ProgressBar progressBar;
    public ActionBar actionBar;
    private Activity context;
    private JSONObject[] data;
    private UserPreferences prefs;
    private ImageCache imageCache;
    private ExpressCartAdapter adapter;
    private TextView total;
    private TextView subTotal;
    private TextView iva;
    private DecimalFormat formatter;
    private TextView montoExpress;
    /**
     * Stays false until the checkExpress response carries ESTADO "1". A failed or still-pending
     * check therefore leaves continuar refusing.
     */
    private boolean activo = false;

    private ImageButton continuar;


    private TextView countLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_cart);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "CARRITO",this), this);

        context = this;

        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        total = findViewById(R.id.total);
        subTotal = findViewById(R.id.subtotal);
        iva = findViewById(R.id.iva);
        montoExpress = findViewById(R.id.serv_express);
        continuar = findViewById(R.id.continuarButton);

        imageCache = new ImageCache(context);
        // Locale.US gives comma grouping and a dot decimal. The pattern adds the currency sign and
        // up to two decimals without trailing zeros, so 12345.5 becomes "₡ 12,345.5".
        formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("\u20A1 #,###,###,###.##");

        prefs = new UserPreferences(context);

        // The status request is asynchronous and its onFailure does nothing, so a network error
        // simply leaves activo false.
        ServerClient.checkExpress(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!ServerClient.validateResponse(context, response)) {
                    return;
                }

                try {
                    String responseBody = new String(response, "UTF-8");
                    // Gson reads the body into a map. Only a JSON string "1" matches equals("1");
                    // Gson reads a JSON number as a Double, which would not match.
                    Map<String, Object> map = new Gson().fromJson(responseBody,new TypeToken<HashMap<String, Object>>() {}.getType());
                    if(map.containsKey("ESTADO"))
                        activo = map.get("ESTADO").equals("1");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {}
        });
    }

    /**
     * Reads preferences again on every call so that cart changes made elsewhere appear. The list,
     * its adapter and the totals are all rebuilt from that fresh copy.
     */
    public void reload() {
        prefs = new UserPreferences(context);
        data = prefs.getCart();

        // Crear adapter y pasar la referencia para usar aquí
        adapter = new ExpressCartAdapter(data, imageCache, this);
        list.setAdapter(adapter);

        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layout);

        reloadTotal();
    }

    /**
     * Sums the stored cart, adds the express fee and applies 13% tax on the combined amount. For a
     * cart of 10000 with a fee of 1500, the subtotal is 11500, the tax is 1495 and the total is
     * 12995. An empty cart shows zeros and hides the continue button.
     */
    public void reloadTotal(){

        prefs = new UserPreferences(context);

        if(prefs.isCartEmpty()){

            iva.setText("\u20A1 0");
            subTotal.setText("\u20A1 0");
            total.setText("\u20A1 0");
            montoExpress.setText("\u20A1 0");
            continuar.setVisibility(View.GONE);

        }
        else {
            double total = prefs.getCartTotal();

            double servExpres = 0.0;
            // An empty stored fee counts as 0; any other value is parsed as a double, and a
            // non-numeric value would throw NumberFormatException.
            if(prefs.getMontoExpres().equals("")){
                servExpres = 0.0;
            }else{
                servExpres = Double.parseDouble(prefs.getMontoExpres());
            }

            total += servExpres;

            // These locals shadow the iva and total fields, so the views are reached through
            // this.iva and this.total.
            double iva = 0.13 * total;
            double totalIva = iva + total;

            subTotal.setText(formatter.format(total));
            this.iva.setText(formatter.format(iva));
            montoExpress.setText(formatter.format(servExpres));
            this.total.setText(formatter.format(totalIva));

            continuar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // onResume runs each time the screen returns to the front, for example after coming back
        // from the location screen, so the cart is always shown fresh.
        progressBar.setVisibility(View.VISIBLE);
        reload();
        progressBar.setVisibility(View.GONE);
    }

    public void continuar(View view){
        if(!activo)
            UiUtils.showErrorAlert(context, "Alerta", "Lo sentimos, el servicio express no se encuentra disponible en este momento. Por favor intente nuevamente cuando el servicio esté disponible.");
        else
            startActivity(new Intent(context, ExpressUbicacionActivity.class));
    }
}
