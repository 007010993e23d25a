/*
 * Shows a club's restaurants and events in one ListView, with two tab buttons that switch between
 * them. onCreate opens a progress dialog and asks the server for both lists. The response handler
 * parses the reply and passes it to reload, which fills the data and dataEventos arrays, updates
 * the event count and shows the restaurants. muestraEventosPrimero then switches to events if the
 * launching intent asks for it. Each tab click builds a new adapter over whichever array reload
 * last stored, and every adapter gets the same imageCache.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.EventosAdapter;
import com.alvivo.android.crcc.adapters.RestaurantesAdapter;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservasRestaurantesActivity extends AppCompatActivity {

    /**
     * Restaurant objects copied from the response's "RESTAURATES" array; dataEventos holds those
     * from "EVENTOS".
     */
    private JSONObject[] data;
    RestaurantesAdapter adapterRestaurantes;
    private JSONObject[] dataEventos;
    EventosAdapter eventosAdapter;
    private ImageCache imageCache;
    private TextView infoEventosDisponibles;
    private TextView cantidadEventos;
    private ProgressDialog progressDialog;
    private Activity context;
    private ListView list;

    private Button btnMenuEventos;
    private Button btnMenuRestaurantes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas_restaurantes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        View v = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false,"Reservas Eventos & Restaurantes", this);
        UiUtils.setBackActionBar(v, this);
        UiUtils.setImageTitle(v, R.drawable.tittle_eventos);
        btnMenuEventos = findViewById(R.id.btnMenuEventos);
        btnMenuRestaurantes = findViewById(R.id.btnMenuRestaurantes);
        this.imageCache = new ImageCache(this);
        // Keeps this activity so the anonymous click listeners and the HTTP handler can use it as
        // their Context.
        context = this;

        list = findViewById(R.id.listViewRestaurantes);

        // Switching tabs swaps the on/off backgrounds of both buttons, then replaces the
        // ListView's adapter with a fresh one over dataEventos.
        btnMenuEventos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMenuEventos.setBackgroundResource(R.drawable.btnmenu_evento_on);
                btnMenuRestaurantes.setBackgroundResource(R.drawable.btnmenu_restaurantes_off);

                eventosAdapter = new EventosAdapter(context, dataEventos, imageCache);
                list.setAdapter(eventosAdapter);
            }
        });

        btnMenuRestaurantes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMenuRestaurantes.setBackgroundResource(R.drawable.btnmenu_restaurantes_on);
                btnMenuEventos.setBackgroundResource(R.drawable.btnmenu_evento_off);
                adapterRestaurantes = new RestaurantesAdapter(context, data, imageCache);
                list.setAdapter(adapterRestaurantes);
            }
        });

        cantidadEventos = findViewById(R.id.txtCantidadEventos);
        infoEventosDisponibles = findViewById(R.id.textViewInfoEventos);

        // Opened before the request starts; both onSuccess and onFailure dismiss it.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando, R.string.cargando);
        // restaurantesResponse is a field initialiser, so it already exists when onCreate passes
        // it here.
        ServerClient.getRestaurantes(new UserPreferences(this),restaurantesResponse);
    }

    /**
     * Copies both JSON arrays into plain arrays, shows or hides the no-events notice, sets the
     * count and shows restaurants by default. For example, 3 restaurants and 0 events give
     * data.length 3, the notice visible and the count text "0".
     */
    public void reload(JSONObject jObj) {
        try {
            JSONArray restaurantesArray = jObj.getJSONArray("RESTAURATES");
            data = new JSONObject[restaurantesArray.length()];
            for (int i = 0; i < restaurantesArray.length(); i++) {
                data[i] = restaurantesArray.getJSONObject(i);
            }


            JSONArray eventosArray = jObj.getJSONArray("EVENTOS");
            dataEventos = new JSONObject[eventosArray.length()];

            for (int i = 0; i < eventosArray.length(); i++) {
                dataEventos[i] = eventosArray.getJSONObject(i);
            }

        } catch (JSONException e) {
            // A missing key stops the copying at that point, and any array already filled keeps
            // its values.
            e.printStackTrace();

        }

        if(dataEventos.length <=0){
            infoEventosDisponibles.setVisibility(View.VISIBLE);
        }else{
            infoEventosDisponibles.setVisibility(View.GONE);
        }
        cantidadEventos.setText(String.valueOf(dataEventos.length));

        adapterRestaurantes = new RestaurantesAdapter(this, data, imageCache);
        list.setAdapter(adapterRestaurantes);

    }

    /**
     * Runs reload before muestraEventosPrimero because the second reads dataEventos, which the
     * first fills.
     */
    final AsyncHttpResponseHandler restaurantesResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            progressDialog.dismiss();
            // Parses the body only when validateResponse accepts it; the progress dialog is
            // dismissed either way.
            if(ServerClient.validateResponse(context, response)) {
                try {
                    String resp = new String(response, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jObj = jsonParser.getJSONFromString(resp);
                    reload(jObj);
                    muestraEventosPrimero();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Public with a single View parameter, the shape Android needs for a layout onClick attribute.
     */
    public void loadMisReservas(View view) {
        Intent intent = new Intent(context, ReservasMisReservasActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only the exact string "True" in the "showEventsFirst" extra selects the events tab; any
     * other value leaves restaurants showing.
     */
    private void muestraEventosPrimero() {
        String bandera  = getIntent().getStringExtra("showEventsFirst");
        if (bandera.equals("True")) {
            btnMenuEventos.setBackgroundResource(R.drawable.btnmenu_evento_on);
            btnMenuRestaurantes.setBackgroundResource(R.drawable.btnmenu_restaurantes_off);

            eventosAdapter = new EventosAdapter(context, dataEventos, imageCache);
            list.setAdapter(eventosAdapter);
        }
    }
}
