/*
 * Shows one express order received as the "PEDIDO" JSON extra, with its totals and product list,
 * and lets the user cancel it. onCreate fills the totals and title from that extra and shows the
 * cancel button only when the order can be cancelled. onResume starts RetrieveData, which fetches
 * the order in the background through DataUtils and passes the result to reload to fill the
 * product list. cancelarPedido asks for confirmation, sends the cancellation and closes the screen
 * when the server accepts it. pedidoId, set in onCreate, is shared by the fetch and the cancel
 * request.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.ExpressDetallesAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressDetallesPedidoActivity extends AppCompatActivity {

    private ListView list;
    private ProgressBar progressBar;
    public ActionBar actionBar;
    private Activity context;
    private JSONObject[] data;
    private UserPreferences prefs;
    private ImageCache imageCache;
    private ExpressDetallesAdapter adapter;
    private TextView total;
    private TextView subTotal;
    private TextView iva;
    private DecimalFormat formatter;
    private TextView montoExpress;

    private TextView cancelarPedido;
    private TextView titulo;

    private JSONObject pedido;
    /**
     * Order ID taken from the intent's order. It is used both as the %s in dataUrl and as the
     * order to cancel, and stays null if parsing failed.
     */
    private String pedidoId;

    private ProgressDialog progress;


    /**
     * The %s placeholder is filled with pedidoId through String.format in RetrieveData.
     */
    private final String dataUrl = "https://club-app.example/getPedido?pedidoId=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_detalles_pedido);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "MIS PEDIDOS",this), this);

        context = this;

        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        total = findViewById(R.id.total);
        subTotal = findViewById(R.id.subtotal);
        iva = findViewById(R.id.iva);
        montoExpress = findViewById(R.id.serv_express);
        titulo = findViewById(R.id.label0);
        cancelarPedido = findViewById(R.id.cancelar_button);

        imageCache = new ImageCache(context);
        formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("\u20A1 #,###,###,###.##");

        prefs = new UserPreferences(context);

        try {
            pedido = new JSONObject(getIntent().getStringExtra("PEDIDO"));
            pedidoId = pedido.getString("ID");

            // Totals use the order's TOTAL plus the express fee currently stored in preferences,
            // with 13% tax on the sum. For TOTAL 8000 and a fee of 1000, the subtotal is 9000, the
            // tax is 1170 and the total is 10170.
            double total = Double.parseDouble(pedido.getString("TOTAL"));

            double servExpres = 0.0;
            if(prefs.getMontoExpres().equals("")){
                servExpres = 0.0;
            }else{
                servExpres = Double.parseDouble(prefs.getMontoExpres());
            }

            total += servExpres;

            double iva = 0.13 * total;
            double totalIva = iva + total;

            subTotal.setText(formatter.format(total));
            this.iva.setText(formatter.format(iva));
            montoExpress.setText(formatter.format(servExpres));
            this.total.setText(formatter.format(totalIva));

            titulo.setText("PEDIDO #" + pedidoId);

            // Only a CANCELABLE value of 0 hides the cancel button; any other integer shows it.
            if(pedido.getInt("CANCELABLE") == 0)
                cancelarPedido.setVisibility(View.GONE);
            else
                cancelarPedido.setVisibility(View.VISIBLE);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry of PRODUCTOS into data and rebinds the list. If PRODUCTOS is missing, data
     * keeps its earlier value, which is null on the first call, and the adapter is still built
     * with it.
     */
    public void reload(JSONObject pedido) {

        prefs = new UserPreferences(context);

        try {
            //RECORRO EL JSON OBJECT TRAIDO PRO CADA PRODUCTO EN PEDIDOS
            JSONArray productos = pedido.getJSONArray("PRODUCTOS");
            data = new JSONObject[productos.length()];

            for(int i = 0; i < productos.length(); i++){
                data[i] = productos.getJSONObject(i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Crear adapter y pasar la referencia para usar aquí
        adapter = new ExpressDetallesAdapter(data, imageCache, this);
        list.setAdapter(adapter);
    }

    @Override
    public void onResume(){
        super.onResume();

        progressBar.setVisibility(View.VISIBLE);
        // The fetch runs on a background thread, so the list is filled later, from onPostExecute,
        // rather than before the progress bar is hidden.
        new RetrieveData(false).execute("");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Cancelling takes two steps: only the "Si, cancelar pedido" choice sends the request, and
     * "No" has a null listener that just closes the dialog.
     */
    public void cancelarPedido(View v){



        UiUtils.showAceptanceAlert(context, "ALERTA", "¿Seguro que desea cancelar este pedido?",
                "Si, cancelar pedido",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress = UiUtils.showSendingDataDialog(context, "ENVIANDO", "Cancelando orden, por favor espere.");

                        // Both callbacks dismiss the sending dialog first. The screen closes only
                        // after validateResponse accepts the reply, and a failed request shows a
                        // server error and keeps the screen open.
                        ServerClient.cancelExpressOrder(pedidoId, prefs, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                progress.dismiss();

                                if (!ServerClient.validateResponse(context, response)) {
                                    return;
                                }

                                finish();

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                progress.dismiss();
                                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                            }
                        });
                    }
                }, "No", null);
    }

    /**
     * Loads the order in the background and hands a non-null result to reload on the main thread.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh){
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... params){
            String formattedUrl = String.format(dataUrl, pedidoId);
            Log.e("DEBUG", formattedUrl);
            // Delegates the request to DataUtils.refreshDataIfNeeded with the formatted URL;
            // whatever it returns is passed on to onPostExecute.
            return DataUtils.refreshDataIfNeeded(context, formattedUrl, "pedido", 0, true);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result leaves the list as it was. onPostExecute already runs on the main
            // thread, so the posted reload runs on the same thread.
            if(result != null) {
                Log.e("DEBUG - RESULT", result.toString());
                try {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Stuff that updates the UI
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
