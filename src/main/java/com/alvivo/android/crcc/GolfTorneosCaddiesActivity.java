/*
 * Shows the caddies available for one golf tournament and hands the chosen caddie back to the
 * reservation-creation screen. onCreate reads the tournament JSON and the "nueva" flag from the
 * launching intent and keeps the tournament id. Each onResume shows a modal loading dialog and
 * requests the caddie list for that id, and caddiesRespuesta parses the reply and passes it to
 * reload, which fills the list. Both reservar and onBackPressed finish this screen and start
 * GolfCrearReservaTorneoActivity, carrying the tournament, the flag, any reservation id and the
 * selected caddie.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.CaddiesTorneosAdapter;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfTorneosCaddiesActivity extends AppCompatActivity {

	private CaddiesTorneosAdapter adapter;
	private ProgressDialog progressDialog;
	private Activity context;

	private ListView list;
	private ProgressBar progressBar;
	private String localFile = "reservas_golf";
	private int interval = 0;
	/**
	 * Read by reservar and onBackPressed; nothing in this class assigns it, so it stays null until
	 * it is set from outside.
	 */
	public JSONObject selected;

	private String reservaId;
	private String nueva;
	private String torneoId;
	private JSONObject[] data;
	public JSONObject torneo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.activity_golf_torneos_caddies);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		ActionBar bar = this.getSupportActionBar();
		LayoutInflater inflator = this.getLayoutInflater();
		View v = UiUtils.setActionBar(bar, inflator, false, "RESERVACIONES GOLF", this);
		UiUtils.setBackActionBar(v, this);
		UiUtils.setImageTitle(v, R.drawable.tittle_golf);
		
		context = this; 
		
		list = findViewById(R.id.listView);
		progressBar = findViewById(R.id.progressBar);

		try {
			// A "true" flag means the tournament JSON carries its id under "id"; otherwise the id
			// is read from "TorneoId". On a JSON error the catch only logs, so torneoId stays null
			// for the request made in onResume.
			if(getIntent().getStringExtra("nueva").equals("true")){
				torneo = new JSONObject(getIntent().getStringExtra("torneo"));
				nueva = getIntent().getStringExtra("nueva");
				torneoId = torneo.getString("id");
			}else{
				torneo = new JSONObject(getIntent().getStringExtra("torneo"));
				nueva = getIntent().getStringExtra("nueva");
				torneoId = torneo.getString("TorneoId");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserPreferences preferences = new UserPreferences(this);
		// The dialog is shown on every resume and is dismissed by caddiesRespuesta on both success
		// and failure.
		progressDialog = UiUtils.showSendingDataDialog(context,	R.string.cargando,
				R.string.cargando);
		ServerClient.getCaddiesTorneosGolf(preferences, torneoId, caddiesRespuesta);
	}

	/**
	 * Copies the "caddies" array into data; with zero entries the adapter is built without data. A
	 * JSON error returns early and leaves the previous adapter in place.
	 */
	public void reload(JSONObject result){
		try {
			JSONArray r = result.getJSONArray("caddies");
			data = new JSONObject[r.length()];
			if (r != null && r.length() > 0) {
				for (int i = 0; i < r.length(); i++) {
					data[i] = r.getJSONObject(i);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		if (data.length == 0) {
			adapter = new CaddiesTorneosAdapter(this);
		} else {
			adapter = new CaddiesTorneosAdapter(this, data);
		}
		list.setAdapter(adapter);
	}

	final AsyncHttpResponseHandler caddiesRespuesta = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context,
					response)) {
				String result;
				try {
					result = new String(response, "UTF-8");
					JSONParser parser = new JSONParser(false);
					JSONObject json = parser.getJSONFromString(result);
					reload(json);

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

	public void reservar(View v) throws JSONException{
		if(selected == null){
			UiUtils.showErrorAlert(this, "ERROR", "Debes seleccionar un caddie para poder reservar.");
		}else{
			// CLEAR_TOP removes any activities above an existing GolfCrearReservaTorneoActivity in
			// the task, and finish() below also closes this screen.
			Intent intent = new Intent(context, GolfCrearReservaTorneoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The reservation id is forwarded under "RESERVA" only when the tournament JSON
			// carries a "reservaId" key.
			if(torneo.has("reservaId")){
				try {
					intent.putExtra("RESERVA", torneo.getString("reservaId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			intent.putExtra("caddie", selected.toString());
			intent.putExtra("torneo", torneo.toString());
			intent.putExtra("nueva", nueva);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			context.startActivity(intent);
		}
	}

	@Override
	public void onBackPressed(){
		Intent intent = new Intent(context, GolfCrearReservaTorneoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(selected != null){
			intent.putExtra("caddie", selected.toString());
		}
		if(torneo.has("reservaId")){
			try {
				intent.putExtra("RESERVA", torneo.getString("reservaId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		intent.putExtra("torneo", torneo.toString());
		intent.putExtra("nueva", nueva);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		context.startActivity(intent);
	}
}
