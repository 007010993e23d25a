package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.ReservasMisReservasAdapter;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists all of the user's bookings. Every request is paired with a freshly shown progressDialog,
 * because misReservasResponse dismisses it on both success and failure.
 */
public class ReservasMisReservasActivity extends AppCompatActivity {

    //se crea la variable que recibira el adaptador
    private ReservasMisReservasAdapter reservasMisReservasAdapter;
    //array de objetos json con las reservas recibidas
    private JSONObject data[];
    //list view donde se muestran las reservas
    private ListView list;
    private ProgressDialog progressDialog;
    private Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas_mis_reservas);

        UiUtils.setBackActionBar(UiUtils.setActionBar(  getSupportActionBar(), getLayoutInflater(), false,"Mis Reservas", this), this);
        list = findViewById(R.id.listMisReservas);
        context = this;
        progressDialog = UiUtils.showSendingDataDialog(this, R.string.cargando, R.string.cargando);
        ServerClient.getMisReservas(new UserPreferences(this), misReservasResponse);
    }

    /**
     * Rebuilds data from RESULTADOS and replaces the adapter. An empty result uses the constructor
     * that takes no data.
     */
    public void reload(JSONObject jsonObject){
        try {
            JSONArray dataJSON = jsonObject.getJSONArray("RESULTADOS");
            data =new JSONObject[dataJSON.length()];
            for(int i=0;i<dataJSON.length();i++){
                data[i] = dataJSON.getJSONObject(i);
            }
        }catch (JSONException e){e.printStackTrace();}
        //se crea el adaptador en el cual se manda un objeto this que en este caso es el contexto de la ventana actual
        //y manda un array de objetos JSON

        if(data.length==0){
            reservasMisReservasAdapter = new ReservasMisReservasAdapter(this);
        }else{
            reservasMisReservasAdapter = new ReservasMisReservasAdapter(this, data);
        }
        //se otorga el adpatador a la lsit view
        list.setAdapter(reservasMisReservasAdapter);
    }

    public void reloadAfterDelete(){
        // A new dialog is needed because the last response already dismissed the previous one.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando, R.string.cargando);
        ServerClient.getMisReservas(new UserPreferences(this), misReservasResponse);
    }

    /*
     * Espera del Web Service de Server
     */
    final AsyncHttpResponseHandler misReservasResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Dismissed before validation so it closes whatever the server answered.
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context,responseBody)) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    JSONParser parser =new JSONParser(false);
                    JSONObject json =parser.getJSONFromString(response);
                    reload(json);
                }catch (Exception e){e.printStackTrace();}
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };
}
