/*
 * Shows one event whose JSON arrives as the "EVENTO" string extra and lets the member book places
 * for it. onCreate parses that JSON and fills the image, description and capacity label. It hides
 * the count and payment sections the event does not use, and fills each count spinner with a blank
 * entry followed by 1 up to the event maximum. reservar, a click handler, runs validar and then
 * sends the selected spinner positions, event id and payment choice to the server. reservaResponse
 * dismisses the progress dialog that reservar opened and shows the server's success text, closing
 * the screen once it is accepted.
 */
package com.alvivo.android.crcc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoDetailReservaActivity extends AppCompatActivity {

    private UrlImageView imageView;
    private TextView txtEventoDescription;
    private TextView txtEventoCantidadLimite;
    private Spinner spinnerInvitados;
    private Spinner spinnerMenores;
    private Spinner spinnerSocios;
    private Spinner spinnerFormaPago;

    /**
     * Activity reference used inside the click listener and the response handler, where this would
     * refer to the anonymous class.
     */
    private Activity context;
    /**
     * Event parsed in onCreate; reservar reads ID from it and the call button reads TELEFONO.
     */
    private JSONObject evento;
    /**
     * Capacity from MAXIMO_PR. It sets both the length of each count spinner and the combined
     * limit checked in validar.
     */
    private int maximoPersonas;
    /**
     * Created in reservar just before the request is sent; both reservaResponse callbacks dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    private Button btnMenu;
    private Button btnCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evento_detail_reserva);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, "RESERVAS EVENTOS",this), this);

        context = this;

        imageView = findViewById(R.id.imgEventoDetail);
        txtEventoDescription = findViewById(R.id.txtEventoDescripcion);
        txtEventoCantidadLimite = findViewById(R.id.txtCantidadLimite);
        spinnerInvitados = findViewById(R.id.spinnerInvitados);
        spinnerMenores = findViewById(R.id.spinnerNiños);
        spinnerSocios = findViewById(R.id.spinnerSocios);
        spinnerFormaPago = findViewById(R.id.spinnerFormaDePago);
        btnMenu = findViewById(R.id.btnMenu);

        // A JSONException from any missing key ends this block at that point, so later steps such
        // as filling the spinners are skipped. The call button below is still wired because it is
        // set up outside the try.
        try {
            evento = new JSONObject(getIntent().getStringExtra("EVENTO"));

            UiUtils.loadImageUrl(imageView, evento.getString("IMAGEN_APP"), false,this);
            txtEventoDescription.setText(Html.fromHtml(evento.getString("DESCRIPCION")));

            // Index 0 is a placeholder. validar and reservar compare the selected text against
            // this exact string, so the three must stay identical.
            List<String> spinnerArray =  new ArrayList<String>();
            spinnerArray.add("Selecione forma de pago");
            spinnerArray.add("Cargo a la cuenta del club");
            spinnerArray.add("Pago el día del evento");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, R.layout.spinner_item_reservas, spinnerArray);

            spinnerFormaPago.setAdapter(adapter);
            spinnerFormaPago.setSelection(0);

            // Each TIPO_ flag that is false hides both the section and its label. A hidden count
            // spinner stays at position 0, so it adds nothing to the totals in validar or
            // reservar.
            if(!evento.getBoolean("TIPO_SOCIOS")){
                findViewById(R.id.layoutCantidadSocios).setVisibility(View.GONE);
                findViewById(R.id.txtCantidadSocios).setVisibility(View.GONE);
            }
            if(!evento.getBoolean("TIPO_MENORES")){
                findViewById(R.id.layoutCantidadNinos).setVisibility(View.GONE);
                findViewById(R.id.txtCantidadNinos).setVisibility(View.GONE);
            }
            if(!evento.getBoolean("TIPO_INVITADOS")){
                findViewById(R.id.layoutCantidadInvitados).setVisibility(View.GONE);
                findViewById(R.id.txtCantidadInvitados).setVisibility(View.GONE);
            }
            // Free events hide the payment section. Because validar checks that section's
            // visibility, the payment check is skipped, and reservar sends an empty formaPago
            // because the placeholder stays selected.
            if(evento.getInt("GRATIS") == 1){
                findViewById(R.id.layoutFormadePago).setVisibility(View.GONE);
                findViewById(R.id.txtFormadePago).setVisibility(View.GONE);
            }

            maximoPersonas = evento.getInt("MAXIMO_PR");

            // Builds the capacity label as the layout's existing text in colorPrimary followed by
            // the maximum in divisionBrown; for example, a maximum of 20 appends "20" in the
            // second colour.
            SpannableStringBuilder cs = new SpannableStringBuilder();

            SpannableString ss1 = new SpannableString(txtEventoCantidadLimite.getText());
            ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, ss1.length(), 0);
            cs.append(ss1);

            SpannableString ss2 = new SpannableString(String.valueOf(maximoPersonas));
            ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.divisionBrown)), 0, ss2.length(), 0);
            cs.append(ss2);

            txtEventoCantidadLimite.setText(cs, TextView.BufferType.SPANNABLE);

            // Each spinner gets the full maximum on its own; the combined limit across all three
            // is enforced only in validar.
            fillSpinner(maximoPersonas, spinnerInvitados);
            fillSpinner(maximoPersonas, spinnerMenores);
            fillSpinner(maximoPersonas, spinnerSocios);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnCall = findViewById(R.id.servicioAlcliente);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials directly and needs CALL_PHONE. When the permission is missing,
                // it is requested with code 10 and the method returns without calling, so the user
                // taps again once permission is granted.
                Intent intent = new Intent(Intent.ACTION_CALL);
                try {
                    intent.setData(Uri.parse("tel:" + evento.getInt("TELEFONO")));

                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, 10);
                        return;
                    }

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes spinner position equal the count. Index 0 is blank and index i holds "i", so callers
     * use getSelectedItemPosition as the quantity; for example, max 3 gives "", "1", "2", "3". A
     * max of 0 or less leaves only the blank entry.
     */
    private void fillSpinner(Integer max, Spinner spinner){

        List<String> spinnerArray =  new ArrayList<>();
        spinnerArray.add("");
        for(int i=1; i <= max; i++){
            spinnerArray.add(String.valueOf(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, R.layout.spinner_item_reservas, spinnerArray);

        spinner.setAdapter(adapter);
    }

    /**
     * Sends nothing when validar fails. The three counts are spinner positions, which fillSpinner
     * makes equal to the numbers shown.
     */
    public void reservar(View view){
        if(validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
            UserPreferences userPreferences = new UserPreferences(this);
            String socios = String.valueOf(spinnerSocios.getSelectedItemPosition());
            String invitados = String.valueOf(spinnerInvitados.getSelectedItemPosition());
            String menores = String.valueOf(spinnerMenores.getSelectedItemPosition());
            String eventoId = null, formaPago = null;

            try {
                // The placeholder maps to an empty string; any other choice is sent as its
                // displayed text. eventoId stays null if ID is missing.
                formaPago = spinnerFormaPago.getSelectedItem().toString().equals("Selecione forma de pago") ? "" : spinnerFormaPago.getSelectedItem().toString();
                eventoId = evento.getString("ID");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The outcome arrives asynchronously in reservaResponse; the progress dialog stays
            // open until then.
            ServerClient.sendReservaEvento(socios, invitados, menores, eventoId, formaPago, userPreferences, reservaResponse);
        }
    }

    /**
     * Runs three checks in order, and the first one that fails shows its alert and returns false.
     * With a maximum of 10, counts of 4 members, 5 guests and 2 minors total 11 and are rejected,
     * while a total of exactly 10 passes.
     */
    private boolean validar(){

        if(spinnerSocios.getSelectedItemPosition() == 0 && spinnerInvitados.getSelectedItemPosition() == 0 && spinnerMenores.getSelectedItemPosition() == 0){
            UiUtils.showErrorAlert(this, "Ayuda", "Por favor selecione al menos una cantidad.");
            return false;
        }
        if(spinnerSocios.getSelectedItemPosition() +
                spinnerInvitados.getSelectedItemPosition() +
                spinnerMenores.getSelectedItemPosition()
                > maximoPersonas){
            UiUtils.showErrorAlert(this, "Ayuda", "La cantidad de personas sobrepasa el límite permitido para el evento.");
            return false;
        }
        // The payment choice is required only while its section is visible, that is, for events
        // that are not free.
        if(findViewById(R.id.layoutFormadePago).getVisibility() == View.VISIBLE) {
            if (spinnerFormaPago.getSelectedItem().toString().equals("Selecione forma de pago")) {
                UiUtils.showErrorAlert(this, "Ayuda", "Por favor selecione una forma de pago");
                return false;
            }
        }

        return true;
    }

    /**
     * Shared handler for the reservation request; each callback dismisses progressDialog before
     * anything else.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            progressDialog.dismiss();

            // When validateResponse returns false the method stops here, with the dialog already
            // dismissed and the screen left open.
            if (!ServerClient.validateResponse(context, response)) {
                return;
            }

            try {
                // Decodes the body as UTF-8 and converts the HTML in EXITO to plain text.
                // Accepting the alert finishes the activity, while a parse error only prints its
                // stack trace.
                String responseBody = new String(response, "UTF-8");
                JSONParser jsonParser = new JSONParser(false);
                JSONObject jsonObject = jsonParser.getJSONFromString(responseBody);

                UiUtils.showAceptanceAlert(context, null,  Html.fromHtml(jsonObject.getString("EXITO")).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.finish();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // A failed request shows a generic server error and keeps the screen open, so the user
            // can submit again.
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

}
