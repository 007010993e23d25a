/*
 * Screen for creating, updating or cancelling a golf tournament reservation, with at most one
 * transport option and an optional caddie. onCreate picks the mode from the "nueva" extra. New
 * mode fills the labels from the intent's tournament JSON, which uses lowercase keys. Edit mode
 * either reuses the tournament JSON passed in with a "caddie" extra or fetches the reservation
 * from the server, and then loadDataEditTorneo fills the labels from capitalized keys. The shared
 * reserva JSON gathers "reservaId", "torneos", "caddies" and "recursos" and is sent by one of
 * three ServerClient calls, each answered by its own handler field, while recursoActual and
 * caddieActual keep the loaded values so onBackPressed can warn about unsent edits.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.UrlButton;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfCrearReservaTorneoActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleTorneo;
    private Activity context;
    private TextView diaNombre,diaNumeroLabel,horaLabel,modalidadLabel,cantidadHoyosLabel;
    private UrlButton btnCaddie;
    private Button cancelCaddieBtn,btnCrearReserva,btnNada,btnCarrito,btnCarreta,btnCarretaElectrica,btnCancelarReserva,btnActualizarReserva;
    private ImageCache cache;
    private JSONObject reserva,torneo;
    private  ProgressDialog progressDialog;
    /**
     * Selection flags change only through the four activa methods, and each of those sets all
     * three, so at most one is true; all false means "nada".
     */
    private boolean carreta,carrito,carretaElectrica,esNueva;
    /**
     * reservaId comes from the "RESERVA" extra in edit mode; recursoActual is set by loadRecurso
     * to "carrito", "carreta", "carretaElectrica" or "nada" and is the baseline
     * validaCambioRecurso compares against.
     */
    private String reservaId,recursoActual;
    /**
     * Id of the caddie currently chosen in edit mode; the empty string means no caddie, which is
     * what validaCambioCaddie tests for.
     */
    private String caddieActual = "";
    /**
     * Becomes true once the update request has answered, on success or failure; after that
     * onBackPressed stops asking about unsaved changes.
     */
    private boolean seEnvioCambio = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_golf_crear_reserva_torneo);
        UiUtils.setBackActionBarOnBackPressed(UiUtils.setActionBar(this.getSupportActionBar(), getLayoutInflater(), true, "Torneos",this), this);
        // The "nueva" extra must be present; only the exact string "true" selects new-reservation
        // mode, and any other value selects edit mode.
        esNueva = getIntent().getStringExtra("nueva").equals("true");
        context = this;
        btnNada = findViewById(R.id.btn_nada);
        btnCarrito = findViewById(R.id.btn_carrito);
        btnCarreta = findViewById(R.id.btn_carreta);
        btnCarretaElectrica = findViewById(R.id.btn_carretaE);
        btnCaddie = findViewById(R.id.caddieButton);
        btnCrearReserva = findViewById(R.id.btnCrearReserva);
        btnActualizarReserva = findViewById(R.id.btnActualizarReserva);
        btnCancelarReserva = findViewById(R.id.btnCancelarReserva);
        titleTorneo = findViewById(R.id.titleTorneo);
        cache = new ImageCache(this);
        diaNombre = findViewById(R.id.diaNombreLabel);
        diaNumeroLabel = findViewById(R.id.diaNumeroLabel);
        horaLabel = findViewById(R.id.horaLabel);
        modalidadLabel = findViewById(R.id.modalidadLabel);
        cantidadHoyosLabel = findViewById(R.id.cantidadHoyosLabel);
        cancelCaddieBtn = findViewById(R.id.cancelCaddieBtn);
        // New mode: the intent's tournament JSON must exist before initTorneoNuevaReserva runs,
        // and a caddie extra is applied only after that method has created the empty reserva that
        // loadCaddieNuevaReserva writes into.
        if (esNueva) {
            try {
                torneo = new JSONObject(getIntent().getStringExtra("torneo"));
                initTorneoNuevaReserva();
                if (getIntent().hasExtra("caddie"))
                    loadCaddieNuevaReserva(new JSONObject(getIntent().getStringExtra("caddie")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Edit mode wires the buttons first; with a "caddie" extra the tournament JSON is
            // taken from the intent instead of being fetched again, so the newly picked caddie can
            // be applied over it.
            initTorneoEditaReserva();
            if (getIntent().hasExtra("caddie")) {
                try {
                    torneo = new JSONObject(getIntent().getStringExtra("torneo"));
                    loadDataEditTorneo(torneo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                cargaReservaDesdeServer();
        }
    }

    /**
     * Starts a fresh reserva and shows "nada" as selected with all three flags false; only the
     * create button is wired here, since update and cancel belong to edit mode.
     */
    private void initTorneoNuevaReserva() {
        try {
            reserva = new JSONObject();
            titleTorneo.setText(Html.fromHtml(torneo.getString("nombre")));
            diaNombre.setText(formateaFecha(torneo.getString("fechaInicio"), true));
            diaNumeroLabel.setText(formateaFecha(torneo.getString("fechaInicio"), false));
            // horaInicio is an integer clock time such as 1430, which militaryToNormal turns into
            // "2:30 PM".
            horaLabel.setText(militaryToNormal(torneo.getInt("horaInicio")));
            modalidadLabel.setText(torneo.getString("modalidad"));
            cantidadHoyosLabel.setText(torneo.getString("cantidadHoyos"));
            cancelCaddieBtn.setVisibility(View.GONE);
            btnNada.setTextColor(getResources().getColor(R.color.button_off));
            btnNada.setBackgroundResource(R.drawable.btn_back_small_selected);
            btnCarrito.setTextColor(getResources().getColor(R.color.button_on));
            btnCarrito.setBackgroundResource(R.drawable.btn_back_small);
            btnCarreta.setTextColor(getResources().getColor(R.color.button_on));
            btnCarreta.setBackgroundResource(R.drawable.btn_back_small);
            btnCarretaElectrica.setTextColor(getResources().getColor(R.color.button_on));
            btnCarretaElectrica.setBackgroundResource(R.drawable.btn_back_small);
            btnNada.setOnClickListener(this);
            btnCarrito.setOnClickListener(this);
            btnCarreta.setOnClickListener(this);
            btnCarretaElectrica.setOnClickListener(this);
            cancelCaddieBtn.setOnClickListener(this);
            btnCrearReserva.setOnClickListener(this);
            carreta = false;
            carrito = false;
            carretaElectrica = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only wires listeners and swaps the create button for update and cancel; the labels are
     * filled later by loadDataEditTorneo.
     */
    private void initTorneoEditaReserva() {
        btnNada.setOnClickListener(this);
        btnCarrito.setOnClickListener(this);
        btnCarreta.setOnClickListener(this);
        btnCarretaElectrica.setOnClickListener(this);
        cancelCaddieBtn.setOnClickListener(this);

        btnActualizarReserva.setOnClickListener(this);
        btnCancelarReserva.setOnClickListener(this);
        btnCrearReserva.setVisibility(View.GONE);
        btnActualizarReserva.setVisibility(View.VISIBLE);
        btnCancelarReserva.setVisibility(View.VISIBLE);

    }

    /**
     * The dialog is kept in the shared field so the getReserva handler can dismiss it when the
     * request finishes.
     */
    private void cargaReservaDesdeServer() {
        reservaId = getIntent().getStringExtra("RESERVA");
        UserPreferences userPreferences = new UserPreferences(this);
        progressDialog = UiUtils.showSendingDataDialog(this, "Cargando", "Cargando información de reserva.");
        ServerClient.getReservaGolfTorneo(userPreferences, reservaId, getReserva);
    }

    /**
     * Shared by both edit paths, with the intent's tournament JSON or the server response, which
     * carry the same capitalized keys. It rebuilds reserva from scratch with only the reservation
     * id and tournament id, then applies the caddie and the transport option that set the
     * baselines.
     */
    private void loadDataEditTorneo(JSONObject torneo) throws JSONException {
        reservaId = getIntent().getStringExtra("RESERVA");
        this.torneo = torneo;
        // torneo is the same object as the argument, so the reservation id is written into it;
        // editCaddie later sends this JSON on with the id included.
        this.torneo.put("reservaId", reservaId);
        reserva = new JSONObject();
        // Reset before any caddie is loaded so that a reservation without one reads as "no caddie"
        // to validaCambioCaddie.
        caddieActual = "";
        reserva.put("reservaId", reservaId);
        reserva.put("torneos", this.torneo.getString("TorneoId"));
        titleTorneo.setText(Html.fromHtml(this.torneo.getString("Nombre")));
        diaNombre.setText(formateaFecha(this.torneo.getString("FechaInicio"), true));
        diaNumeroLabel.setText(formateaFecha(this.torneo.getString("FechaInicio"), false));
        horaLabel.setText(militaryToNormal(this.torneo.getInt("HoraInicio")));
        modalidadLabel.setText(this.torneo.getString("Modalidad"));
        cantidadHoyosLabel.setText(this.torneo.getString("CantidadHoyos"));
        // A caddie picked on the caddie screen (uppercase keys ID/NOMBRE/FOTO) takes precedence
        // over the one stored in the tournament JSON (CaddieId/CaddieNombre/Foto); with neither,
        // the cancel button is hidden.
        if (getIntent().hasExtra("caddie"))
            cambiaCaddie(new JSONObject(getIntent().getStringExtra("caddie")));
        else if (this.torneo.has("CaddieId"))
            loadCaddieEditaReserva(this.torneo);
        else
            cancelCaddieBtn.setVisibility(View.INVISIBLE);
        // Runs after the caddie step so that the selection buttons and recursoActual reflect the
        // stored transport option.
        loadRecurso(this.torneo);
    }

    /**
     * Checks Carrito, Carreta and CarretaElectrica in that order and takes the first equal to 1;
     * for example Carrito 0 and Carreta 1 selects "carreta" and never reads CarretaElectrica. If
     * all three are 0 the result is "nada".
     */
    private void loadRecurso(JSONObject torneo) throws JSONException {
        if (torneo.getInt("Carrito") == 1) {
            activaCarrito();
            recursoActual = "carrito";
        } else if (torneo.getInt("Carreta") == 1) {
            activaCarreta();
            recursoActual = "carreta";
        } else if (torneo.getInt("CarretaElectrica") == 1) {
            activaCarretaElectrica();
            recursoActual = "carretaElectrica";
        } else {
            activaBtnNada();
            recursoActual = "nada";
        }
    }

    /**
     * Applies the caddie saved on the reservation and records its id as the baseline in
     * caddieActual. An empty name shows "Asignar Caddie" and hides the cancel button, and an empty
     * photo URL shows the add-caddie drawable without the rounded overlay.
     */
    private void loadCaddieEditaReserva(JSONObject caddie) throws JSONException {
        reserva.put("caddies", caddie.getString("CaddieId"));
        caddieActual = caddie.getString("CaddieId");
        String nombre = caddie.getString("CaddieNombre");
        TextView labelCaddie = findViewById(R.id.label8);
        labelCaddie.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        if (!nombre.isEmpty()) {
            String apellidos = caddie.getString("Apellidos");
            labelCaddie.setText(String.format("%s %s", Html.fromHtml(nombre), Html.fromHtml(apellidos)));
            cancelCaddieBtn.setVisibility(View.VISIBLE);
        } else {
            labelCaddie.setText("Asignar Caddie");
            cancelCaddieBtn.setVisibility(View.GONE);
        }
        String urlfoto = caddie.getString("Foto");
        ImageView roundResource = findViewById(R.id.roundedCorners);
        // Image and background are cleared first so the previous caddie's picture or the add
        // drawable does not show under the new one.
        btnCaddie.setImage(null);
        btnCaddie.setBackground(null);
        if (!urlfoto.isEmpty()) {
            UiUtils.loadImageUrl(cache, btnCaddie, urlfoto, true, this);
            roundResource.setVisibility(View.VISIBLE);
        } else {
            btnCaddie.setBackgroundResource(R.drawable.btn_add_caddie2);
            roundResource.setVisibility(View.GONE);
        }
    }

    /**
     * Same display logic as loadCaddieEditaReserva but for a caddie from the picker, read with
     * uppercase keys; it also updates caddieActual, so a different id than the stored one counts
     * as a change.
     */
    private void cambiaCaddie(JSONObject caddie) throws JSONException {
        reserva.put("caddies", caddie.getString("ID"));
        caddieActual = caddie.getString("ID");
        String nombre = caddie.getString("NOMBRE");
        TextView labelCaddie = findViewById(R.id.label8);
        labelCaddie.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        if (!nombre.isEmpty()) {
            String apellidos = caddie.getString("APELLIDOS");
            labelCaddie.setText(String.format("%s %s", Html.fromHtml(nombre), Html.fromHtml(apellidos)));
            cancelCaddieBtn.setVisibility(View.VISIBLE);
        } else {
            labelCaddie.setText("Asignar Caddie");
            cancelCaddieBtn.setVisibility(View.GONE);
        }
        String urlfoto = caddie.getString("FOTO");
        ImageView roundResource = findViewById(R.id.roundedCorners);
        btnCaddie.setImage(null);
        btnCaddie.setBackground(null);
        if (!urlfoto.isEmpty()) {
            UiUtils.loadImageUrl(cache, btnCaddie, urlfoto, true, this);
            roundResource.setVisibility(View.VISIBLE);
        } else {
            btnCaddie.setBackgroundResource(R.drawable.btn_add_caddie2);
            roundResource.setVisibility(View.GONE);
        }
    }

    /**
     * New-mode version: it only stores the id in reserva and does not touch caddieActual, because
     * change detection runs only in edit mode.
     */
    private void loadCaddieNuevaReserva(JSONObject caddie) throws JSONException {
        reserva.put("caddies", caddie.getString("ID"));
        String nombre = caddie.getString("NOMBRE");
        TextView labelCaddie = findViewById(R.id.label8);
        labelCaddie.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        if (!nombre.isEmpty()) {
            String apellidos = caddie.getString("APELLIDOS");
            labelCaddie.setText(String.format("%s %s", Html.fromHtml(nombre), Html.fromHtml(apellidos)));
            cancelCaddieBtn.setVisibility(View.VISIBLE);
        } else {
            labelCaddie.setText("Asignar Caddie");
            cancelCaddieBtn.setVisibility(View.GONE);
        }
        String urlfoto = caddie.getString("FOTO");
        ImageView roundResource = findViewById(R.id.roundedCorners);
        btnCaddie.setImage(null);
        btnCaddie.setBackground(null);
        if (!urlfoto.isEmpty()) {
            UiUtils.loadImageUrl(cache, btnCaddie, urlfoto, true, this);
            roundResource.setVisibility(View.VISIBLE);
        } else {
            btnCaddie.setBackgroundResource(R.drawable.btn_add_caddie2);
            roundResource.setVisibility(View.GONE);
        }
    }

    /**
     * Parses a "yyyy-MM-dd" date in the es-CR locale and returns it uppercased, either as the
     * weekday name (for example "VIERNES") when nombre is true or as the two-digit day (for
     * example "05"). Unparseable input gives the empty string.
     */
    private String formateaFecha(String fecha, Boolean nombre) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", new Locale("es", "CR"));
        Date dat = null;
        try {
            dat = date.parse(fecha);
            if (nombre) {
                // The same formatter is switched from the input pattern to the output pattern, so
                // the parsed Date is printed in the new form.
                date.applyPattern("EEEE");
            } else
                date.applyPattern("dd");
            return date.format(dat).toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts an integer 24-hour time to 12-hour text. Values of 1000 and up have four digits and
     * parse with "HHmm", for example 1430 gives "2:30 PM". Smaller values have three digits and
     * parse with "Hmm", where the hour takes one digit because the minutes need two, so 930 gives
     * "9:30 AM".
     */
    private String militaryToNormal(int hora) {
        SimpleDateFormat _24HourSDF;
        if (hora >= 1000)
            _24HourSDF = new SimpleDateFormat("HHmm", Locale.ENGLISH);
        else
            _24HourSDF = new SimpleDateFormat("Hmm", Locale.ENGLISH);
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        Date _24HourDt = null;
        try {
            _24HourDt = _24HourSDF.parse(String.valueOf(hora));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return _12HourSDF.format(_24HourDt);
    }

    /**
     * Opens the caddie picker with the current tournament JSON and the mode, then finishes this
     * screen. Only those two extras travel, so the transport option shown here is rebuilt from the
     * tournament data when the screen is recreated.
     */
    public void editCaddie(View view) {
        Intent intent = new Intent(this, GolfTorneosCaddiesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("torneo", torneo.toString());
        if (esNueva)
            intent.putExtra("nueva", "true");
        else
            intent.putExtra("nueva", "false");
        finish();
        startActivity(intent);
    }


    /**
     * Each button is tested in turn, and a view equals at most one of them, so exactly one action
     * runs per click.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(btnCarrito))
            activaCarrito();
        if (view.equals(btnCarreta))
            activaCarreta();
        if (view.equals(btnCarretaElectrica))
            activaCarretaElectrica();
        if (view.equals(btnNada))
            activaBtnNada();
        // Clearing the caddie restores the "Asignar Caddie" state, drops "caddies" from the
        // request and empties caddieActual. In edit mode this counts as a change if the loaded
        // reservation had a CaddieId.
        if (view.equals(cancelCaddieBtn)) {
            ImageView roundResource = findViewById(R.id.roundedCorners);
            TextView labelCaddie = findViewById(R.id.label8);
            labelCaddie.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
            roundResource.setVisibility(View.GONE);
            labelCaddie.setText("Asignar Caddie");
            cancelCaddieBtn.setVisibility(View.GONE);
            btnCaddie.setImage(null);
            btnCaddie.setBackground(null);
            btnCaddie.setBackgroundResource(R.drawable.btn_add_caddie2);
            btnCaddie.setVisibility(View.VISIBLE);
            reserva.remove("caddies");
            caddieActual = "";
        }
        if (view.equals(btnCrearReserva))
            enviarReserva();
        if (view.equals(btnActualizarReserva))
            actualizarReserva();
        if (view.equals(btnCancelarReserva))
            cancelarReserva();

    }

    /**
     * Returns true only when the current caddie differs from the loaded one. Both empty, or the
     * same id (loaded "12", current "12"), give false. Loaded "12" with current "" or "15", or
     * none loaded with "15" now, give true.
     */
    private boolean validaCambioCaddie() throws JSONException {
        if (caddieActual.equals("") && !torneo.has("CaddieId"))
            return false;
        else if (torneo.has("CaddieId") && caddieActual.equals(torneo.getString("CaddieId")))
            return false;
        return true;
    }

    /**
     * Returns true when the selected option differs from recursoActual; for example, loaded
     * "carreta" with carreta still selected gives false, and switching to nada gives true. Each
     * check pairs one flag with its matching name.
     */
    private boolean validaCambioRecurso() {
        if (carrito && recursoActual.equals("carrito"))
            return false;
        if (carreta && recursoActual.equals("carreta"))
            return false;
        if (carretaElectrica && recursoActual.equals("carretaElectrica"))
            return false;
        if (!carrito && !carreta && !carretaElectrica && recursoActual.equals("nada"))
            return false;
        return true;
    }

    /**
     * reserva already carries reservaId and the current caddie from loadDataEditTorneo and the
     * clicks; only the tournament id is refreshed before sending.
     */
    private void cancelarReserva() {
        try {
            reserva.put("torneos", torneo.getString("TorneoId"));
            progressDialog = UiUtils.showSendingDataDialog(this, "Actualizando", "Actualizando Reserva");
            UserPreferences userPreferences = new UserPreferences(this);
            ServerClient.cancelarReservaGolfTorneo(reserva, userPreferences, cancelReservaRespuesta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "recursos" is removed first and written back only when the selection differs from
     * recursoActual, so an unchanged option is left out of the update even after an earlier
     * attempt added it. The caddie key reflects whatever the loaders or the cancel button left in
     * reserva.
     */
    private void actualizarReserva() {
        try {
            reserva.remove("recursos");
            if (validaCambioRecurso()) {
                if (carrito)
                    reserva.put("recursos", "carrito");
                else if (carreta)
                    reserva.put("recursos", "carreta");
                else if (carretaElectrica)
                    reserva.put("recursos", "carretaElectrica");
                else
                    reserva.put("recursos", "nada");
            }
            reserva.put("torneos", torneo.getString("TorneoId"));
            progressDialog = UiUtils.showSendingDataDialog(this, "Actualizando", "Actualizando Reserva");
            UserPreferences userPreferences = new UserPreferences(this);
            ServerClient.updateReservaGolfTorneo(reserva, userPreferences, updateReserva);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * At most one flag is true, so at most one "recursos" value is written; with "nada" selected
     * the key is simply absent. The tournament id comes from the lowercase "id" key of the
     * new-mode JSON.
     */
    private void enviarReserva() {
        try {
            reserva.remove("recursos");
            if (carrito)
                reserva.put("recursos", "carrito");
            if (carreta)
                reserva.put("recursos", "carreta");
            if (carretaElectrica)
                reserva.put("recursos", "carretaElectrica");
            reserva.put("torneos", torneo.getString("id"));
            progressDialog = UiUtils.showSendingDataDialog(this, R.string.guardando_reserva_title, R.string.guardando_reserva);
            UserPreferences userPreferences = new UserPreferences(this);
            ServerClient.sendReservaGolfTorneo(reserva, userPreferences, respuestaReserva);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Create response: once validateResponse accepts the body, the "EXITO" text is shown as an
     * info dialog and the screen stays open.
     */
    final AsyncHttpResponseHandler respuestaReserva = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, bytes)) {
                //Respuesta exitosa
                try {
                    String response = new String(bytes, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jsonObject = jsonParser.getJSONFromString(response);
                    UiUtils.showInfoDialog(context, "EXITO", Html.fromHtml(jsonObject.getString("EXITO")).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Cancel response: after a valid reply, accepting the notice leaves the screen.
     */
    final AsyncHttpResponseHandler cancelReservaRespuesta = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, bytes)) {
                //Respuesta exitosa
                try {
                    String response = new String(bytes, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jsonResponse = jsonParser.getJSONFromString(response);
                    UiUtils.showAceptanceAlertWithoutNegative(context, "Aviso", "Se ha cancelado la reserva con éxito", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Calling the superclass directly skips this class's onBackPressed, so
                            // no unsaved-changes prompt appears after a cancellation.
                            GolfCrearReservaTorneoActivity.super.onBackPressed();
                        }
                    }, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);

        }
    };
    /**
     * Update response: both outcomes set seEnvioCambio so that later back presses leave without
     * the unsaved-changes prompt.
     */
    final AsyncHttpResponseHandler updateReserva = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, bytes)) {
                //Respuesta exitosa
                try {
                    String response = new String(bytes, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jsonResponse = jsonParser.getJSONFromString(response);
                    UiUtils.showAceptanceAlertWithoutNegative(context, "Aviso", "Se ha realizado la actualización con éxito", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Goes through the superclass for the same reason as the cancel
                            // handler: the change was already sent, so no prompt should appear.
                            GolfCrearReservaTorneoActivity.super.onBackPressed();
                        }
                    }, null);
                    seEnvioCambio = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
            seEnvioCambio = true;
        }
    };
    /**
     * Load response for edit mode: the body is the tournament JSON with capitalized keys, handed
     * to loadDataEditTorneo. Until this succeeds torneo stays null, which onBackPressed checks.
     */
    final AsyncHttpResponseHandler getReserva = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, bytes)) {
                //Respuesta exitosa
                try {
                    String response = new String(bytes, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jsonResponse = jsonParser.getJSONFromString(response);
                    loadDataEditTorneo(jsonResponse);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Each activa method marks its own button with the button_off text color and the selected
     * background, resets the other three, and sets the flags to match.
     */
    private void activaCarrito() {
        btnNada.setTextColor(getResources().getColor(R.color.button_on));
        btnNada.setBackgroundResource(R.drawable.btn_back_small);
        btnCarrito.setTextColor(getResources().getColor(R.color.button_off));
        btnCarrito.setBackgroundResource(R.drawable.btn_back_small_selected);
        btnCarreta.setTextColor(getResources().getColor(R.color.button_on));
        btnCarreta.setBackgroundResource(R.drawable.btn_back_small);
        btnCarretaElectrica.setTextColor(getResources().getColor(R.color.button_on));
        btnCarretaElectrica.setBackgroundResource(R.drawable.btn_back_small);
        carrito = true;
        carreta = false;
        carretaElectrica = false;
    }

    /**
     * Selects carreta, following the same pattern as activaCarrito.
     */
    private void activaCarreta() {
        btnNada.setTextColor(getResources().getColor(R.color.button_on));
        btnNada.setBackgroundResource(R.drawable.btn_back_small);
        btnCarrito.setTextColor(getResources().getColor(R.color.button_on));
        btnCarrito.setBackgroundResource(R.drawable.btn_back_small);
        btnCarreta.setTextColor(getResources().getColor(R.color.button_off));
        btnCarreta.setBackgroundResource(R.drawable.btn_back_small_selected);
        btnCarretaElectrica.setTextColor(getResources().getColor(R.color.button_on));
        btnCarretaElectrica.setBackgroundResource(R.drawable.btn_back_small);
        carrito = false;
        carreta = true;
        carretaElectrica = false;
    }

    /**
     * Selects the electric option, following the same pattern as activaCarrito.
     */
    private void activaCarretaElectrica() {
        btnNada.setTextColor(getResources().getColor(R.color.button_on));
        btnNada.setBackgroundResource(R.drawable.btn_back_small);
        btnCarrito.setTextColor(getResources().getColor(R.color.button_on));
        btnCarrito.setBackgroundResource(R.drawable.btn_back_small);
        btnCarreta.setTextColor(getResources().getColor(R.color.button_on));
        btnCarreta.setBackgroundResource(R.drawable.btn_back_small);
        btnCarretaElectrica.setTextColor(getResources().getColor(R.color.button_off));
        btnCarretaElectrica.setBackgroundResource(R.drawable.btn_back_small_selected);
        carrito = false;
        carreta = false;
        carretaElectrica = true;
    }

    /**
     * The "no transport" choice, shown as selected with all three flags cleared;
     * validaCambioRecurso matches it against "nada".
     */
    private void activaBtnNada() {
        btnNada.setTextColor(getResources().getColor(R.color.button_off));
        btnNada.setBackgroundResource(R.drawable.btn_back_small_selected);
        btnCarrito.setTextColor(getResources().getColor(R.color.button_on));
        btnCarrito.setBackgroundResource(R.drawable.btn_back_small);
        btnCarreta.setTextColor(getResources().getColor(R.color.button_on));
        btnCarreta.setBackgroundResource(R.drawable.btn_back_small);
        btnCarretaElectrica.setTextColor(getResources().getColor(R.color.button_on));
        btnCarretaElectrica.setBackgroundResource(R.drawable.btn_back_small);
        carrito = false;
        carreta = false;
        carretaElectrica = false;
    }

    /**
     * Only edit mode warns about unsaved changes, and only until an update has been sent. A
     * reservation that never loaded has no changes to lose.
     */
    @Override
    public void onBackPressed() {
        if (!esNueva && torneo != null) {
            if(!seEnvioCambio){
                try {
                    // A change to either the caddie or the transport option triggers the prompt;
                    // accepting it goes through the superclass, so the prompt is not shown again.
                    if(validaCambioCaddie()||validaCambioRecurso())
                {
                    UiUtils.showAceptanceAlert(context, "Aviso", "¿Tiene cambios en su reservación sin confirmar seguro que desea volver?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GolfCrearReservaTorneoActivity.super.onBackPressed();
                        }
                    }, null);
                    // Returning here keeps the screen open until the user answers the dialog.
                    return;
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached in new mode, before the reservation loads, after an update was sent, or when
        // nothing changed.
        super.onBackPressed();
    }
}
