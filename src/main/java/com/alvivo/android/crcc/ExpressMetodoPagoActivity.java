/*
 * Shows the checkout step of an express order. It works out the amount due from the cart and
 * delivery amount stored in UserPreferences, lets the user pick card, credit or cash, and sends
 * the order to the server. onCreate reads location, phone and address from the launching Intent
 * and sets totalPago. checkFormaPago takes the tapped option button and sets formaPago.
 * enviarPedido checks the choice and posts the cart through ServerClient. formaPago starts null,
 * so an option must be tapped before enviarPedido will send; on a validated answer the cart is
 * cleared and a banner dialog leads to ExpressMisPedidosActivity.
 */
package com.alvivo.android.crcc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import org.json.JSONObject;

public class ExpressMetodoPagoActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners and HTTP callbacks below can pass it where a
     * Context is needed.
     */
    private ExpressMetodoPagoActivity context;

    private String lat;
    private String lon;
    private String telefono;
    private String direccion;
    /**
     * Payment code "1", "2" or "3", set only by checkFormaPago; enviarPedido refuses to send while
     * it is null.
     */
    private String formaPago;
    private UserPreferences prefs;

    private EditText cantidadEfectivo;
    private ProgressDialog progress;
    private DecimalFormat formatter;

    private TextView labelTotal;
    /**
     * Set once in onCreate, then both shown to the user and used as the reference for the cash
     * amount check.
     */
    private double totalPago;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_metodo_pago);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "CARRITO", this), this);
        context = this;
        prefs = new UserPreferences(context);

        final Intent myIntent = getIntent();
        // These extras are stored as they come and forwarded unchanged to sendExpressOrder; a
        // missing extra stays null.
        lat = myIntent.getStringExtra("LAT");
        lon = myIntent.getStringExtra("LON");
        telefono = myIntent.getStringExtra("TELEFONO");
        direccion = myIntent.getStringExtra("DIRECCION");

        labelTotal = findViewById(R.id.label_total);
        EditText txtCantidadEfectivo = findViewById(R.id.cantidad_efectivo);
        // The cash field starts disabled; only choosing cash in checkFormaPago enables it.
        txtCantidadEfectivo.setEnabled(false);

        // The credit option is greyed out and its button disabled unless the stored credit flag
        // holds something other than empty or "FALSE".
        if(prefs.getCredito().isEmpty() || prefs.getCredito().equals("FALSE")) {
            ImageButton btnCheckCredito = findViewById(R.id.btn_check_credito);
            btnCheckCredito.setEnabled(false);
            RelativeLayout layoutCredito = findViewById(R.id.layout_credito);
            layoutCredito.setAlpha(0.5f);
        }

        // Locale.US fixes comma grouping and a dot decimal separator; with this pattern 12430.5
        // prints as "₡ 12,430.5", with at most two decimals and none for a whole number.
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");

        cantidadEfectivo = findViewById(R.id.cantidad_efectivo);

        // An empty delivery amount counts as zero; any other text goes through parseDouble, which
        // throws if it is not a number.
        double total = prefs.getCartTotal() + (prefs.getMontoExpres().equals("") ? 0.00 : Double.parseDouble(prefs.getMontoExpres()));
        // Cart plus delivery amount, with 13% added on top
        totalPago = total + (total * 0.13);
        labelTotal.setText("Total a pagar: " + formatter.format(totalPago));
    }

    public void checkFormaPago(View v) {
        // Every option is reset to off and the cash field disabled first, so only the tapped
        // button ends up checked.
        ImageButton btnCheckCredito = findViewById(R.id.btn_check_credito);
        btnCheckCredito.setImageResource(R.drawable.checkxpress_off);
        ImageButton btnCheckTarjeta = findViewById(R.id.btn_check_tarjeta);
        btnCheckTarjeta.setImageResource(R.drawable.checkxpress_off);
        ImageButton btnCheckEfectivo = findViewById(R.id.btn_check_efectivo);
        btnCheckEfectivo.setImageResource(R.drawable.checkxpress_off);

        // This is the same view as the cantidadEfectivo field, looked up again by id.
        EditText txtCantidadEfectivo = findViewById(R.id.cantidad_efectivo);
        txtCantidadEfectivo.setEnabled(false);

        ImageButton btnCheck = (ImageButton) v;
        btnCheck.setImageResource(R.drawable.checkxpress_on);

        // 1 = card, 2 = credit, 3 = cash
        if(v.getId() == R.id.btn_check_tarjeta) {
            formaPago = "1";
        } else if (v.getId() == R.id.btn_check_efectivo) {
            formaPago = "3";
            txtCantidadEfectivo.setEnabled(true);
        } else if (v.getId() == R.id.btn_check_credito) {
            formaPago = "2";
            btnCheckCredito = findViewById(R.id.btn_check_credito);
            btnCheckCredito.setEnabled(false);
        }
    }

    /**
     * A payment method is required. For cash, the entered amount must be a number and may fall
     * short of totalPago by at most 1. With a total of 12430, 12429 passes and 12428.9 is rejected.
     * For card and credit, cantidadPago is sent as null.
     */
    public void enviarPedido(View view) {
        if(formaPago == null) {
            UiUtils.showErrorAlert(context, "Continuar con el pedido", "Debe seleccionar un método de pago para continuar.");
            return;
        }
        String cantidadPago = null;
        if(formaPago.equals("3")) {
            cantidadPago = cantidadEfectivo.getText().toString();
            if(cantidadPago == null || cantidadPago.isEmpty()) {
                UiUtils.showErrorAlert(context, "Continuar con el pedido", "Debe indicar la cantidad con la que desea pagar.");
                return;
            } else {
                double diferencia;
                try {
                    diferencia = Double.parseDouble(cantidadPago) - totalPago;
                } catch (NumberFormatException e) {
                    UiUtils.showErrorAlert(context, "Continuar con el pedido", "Debe indicar la cantidad con la que desea pagar.");
                    return;
                }
                if(diferencia < -1) {
                    UiUtils.showErrorAlert(context, "Continuar con el pedido", "El monto a pagar indicado es menor que el total de la orden.");
                    return;
                }
            }
        }
        // The dialog appears before the request starts, and both callbacks dismiss it.
        progress = UiUtils.showSendingDataDialog(context, "ENVIANDO", "Confirmando orden, por favor espere.");
        final JSONArray carrito = new JSONArray();

        // Cart items from preferences are copied into a JSONArray and sent as its string form.
        for(JSONObject p : prefs.getCart()) {
            carrito.put(p);
        }

        // The total sent is the cart total from preferences alone, without the delivery amount or
        // the 13% that totalPago includes; cantidadPago is the cash text exactly as typed.
        ServerClient.sendExpressOrder(carrito.toString(), telefono, formaPago, cantidadPago, String.valueOf(prefs.getCartTotal()), direccion, lat, lon, prefs, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progress.dismiss();
                // The cart is cleared and the banner shown only when ServerClient accepts the
                // response body.
                if(ServerClient.validateResponse(context, responseBody)) {
                    new UserPreferences(context).clearCart();
                    showPedidoEnviado();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progress.dismiss();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
        });
    }

    /**
     * Shows the closing banner dialog; its button is the way on to the order list.
     */
    private void showPedidoEnviado() {
        ImageCache imageCache = new ImageCache(this);
        UiUtils.showBannerDialog(context, "https://storage.club-app.example/images/bannercierre.jpg", imageCache, getLayoutInflater(),"Ir a mis pedidos", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent myIntent = new Intent(context, ExpressMisPedidosActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the order
                // list cannot return to this checkout.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
                finish();
            }
        });
    }
}
