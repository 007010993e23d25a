/*
 * Shows practice-range time slots for golf and books the one the user picks. Each resume runs
 * RetrieveData in the background to get the schedule through DataUtils. reload then runs on the UI
 * thread, reads the slot settings and the day list, and opens the first day. showDia turns that
 * day's opening window into HHMM slots minus blocked ranges, showHora records the picked hour, and
 * reservar sends the booking under a dialog that reservaResponse closes. The selected day and hour
 * fields carry state between these steps, and the screen finishes only when the server answers
 * with "EXITO".
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.GolfPracticaDiasScrollView;
import com.alvivo.android.crcc.ui.GolfPracticaHorasScrollView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfPracticaActivity extends AppCompatActivity {
	private String localFile = "golf_practica";
	private int interval = 0;
	private String dataUrl = "https://clubapp.example/getGolfPractica?user=%s";
	
	private Activity context;
	
	private int cupos = 25;
	/**
	 * Minutes between slots. reload replaces this default with the server's "CADA", and showDia
	 * steps by it.
	 */
	private int cada = 30;
	
	private JSONArray dias;
	private JSONObject selectedDia;
	
	private JSONArray horas;
	/**
	 * Hour in HHMM form, or -1 while none is chosen. showDia resets it, so a new day needs a new
	 * pick.
	 */
	private int selectedHora;
	
	private GolfPracticaDiasScrollView diasScrollView;
	private GolfPracticaHorasScrollView horasScrollView;
	
	private ProgressDialog progressDialog;
	
	final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();

			if (ServerClient.validateResponse(context, responseBody)) {
				try {
					String JSONString = new String(responseBody, "UTF-8");
					JSONParser parser = new JSONParser(false);

					JSONObject json = parser.getJSONFromString(JSONString);
					
					// Any other successful reply leaves the screen open with the selection kept.
					if (json.has("EXITO")) {
						context.finish();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_golf_practica);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		ActionBar ab = getSupportActionBar();
        View view = UiUtils.setActionBar(ab, getLayoutInflater(), false, "RESERVACIONES GOLF", this);
        UiUtils.setBackActionBar(view, this);
        UiUtils.setImageTitle(view, R.drawable.tittle_golf);
		
		context = this;
				
		HorizontalScrollView scrollView = findViewById(R.id.horizontalScroll);
		diasScrollView = new GolfPracticaDiasScrollView(this, scrollView);
		
		HorizontalScrollView scrollView2 = findViewById(R.id.horizontalScroll2);
		horasScrollView = new GolfPracticaHorasScrollView(this, scrollView2);
		
		TextView label1 = findViewById(R.id.label1);
		TextView label2 = findViewById(R.id.label2);
		TextView label3 = findViewById(R.id.label3);
		TextView label4 = findViewById(R.id.label4);
		TextView label7 = findViewById(R.id.label7);
		
		label1.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label2.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		label3.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label4.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		label7.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
	}
	
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so each return to this screen refetches. The reload it triggers
		// reopens the first day and clears the picked hour.
		new RetrieveData(false).execute("");
	}
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRef) {
			isRefresh = isRef;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences userPrefs = new UserPreferences(context);
			String url = String.format(dataUrl, userPrefs.getUserId());
			
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, false);
		}

		@Override
		protected void onPostExecute(final JSONObject json) {
			// A null result from refreshDataIfNeeded leaves the screen as it was.
			if (json != null) {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							reload(json);
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void reload(JSONObject json) {
		try {
			cupos = json.getInt("CUPOS");
			cada = json.getInt("CADA");
			
			dias = json.getJSONArray("RESULTADOS");
			diasScrollView.loadContent(dias);
			
			// An empty "RESULTADOS" array makes getJSONObject(0) throw; the catch only logs it,
			// and no day's slots are shown.
			showDia(dias.getJSONObject(0));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showDia(JSONObject dia) {
		selectedDia = dia;
		selectedHora = -1;
		horas = new JSONArray();
		
		try {
			int time = dia.getInt("INICIO");
			int finishingTime = dia.getInt("FIN");
			JSONArray bloqueos = dia.getJSONArray("BLOQUEOS");
			
			// Walks from INICIO to FIN with both ends included, keeping each time that no BLOQUEOS
			// range covers, range ends included. With INICIO 1100, FIN 1300, cada 30 and a block
			// from 1200 to 1230, the kept slots are 1100, 1130 and 1300.
			while (time <= finishingTime) {
				boolean bloqueado = false;
				for (int i = 0; i < bloqueos.length(); i++) {
					JSONObject bloqueo = bloqueos.getJSONObject(i);
					int bloqueoStart = bloqueo.getInt("INICIA");
					int bloqueoFinish = bloqueo.getInt("TERMINA");
					
					if (time >= bloqueoStart && time <= bloqueoFinish) {
						bloqueado = true;
						break;
					}
				}
				
				if (!bloqueado) {
					JSONObject hour = new JSONObject();
					hour.put("HORA", time);
					horas.put(hour);
				}
				
				// Times are HHMM; skip to the next hour when the minutes roll over
				if ((time % 100) + cada >= 60) {
					// With cada 30 at 0730, the minutes 30 + 30 reach 60, so 0730 + 40 + 30 gives
					// 0800 instead of 0760.
					time += 40;
				}
				time += cada;
			}
			
			horasScrollView.loadContent(horas);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showHora(JSONObject hour) {
		try {
			// Also gathers the POSICION of each RESERVAS entry of the selected day whose INICIA to
			// TERMINA range, ends included, covers this hour. selectedDia must already be set by
			// showDia.
			selectedHora = hour.getInt("HORA");
			
			JSONArray reservas = selectedDia.getJSONArray("RESERVAS");
			Set<String> reservadas = new HashSet<String>();
			
			for (int i = 0; i < reservas.length(); i++) {
				JSONObject reserva = reservas.getJSONObject(i);
				int reservaStart = reserva.getInt("INICIA");
				int reservaFinish = reserva.getInt("TERMINA");
				
				if (selectedHora >= reservaStart && selectedHora <= reservaFinish) {
					reservadas.add(reserva.getString("POSICION"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reservar(View view) {
		// Requires a chosen day and an hour above zero, so a 0000 slot cannot be booked from this
		// screen.
		if (selectedDia != null && selectedHora > 0) {
			try {
				// Opened before the request so that either reservaResponse callback can close it.
				progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
				UserPreferences userPrefs = new UserPreferences(this);
				
				ServerClient.golfReservaPractica(selectedDia.getString("FECHA"),
						selectedHora, 0, userPrefs, reservaResponse);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			UiUtils.showErrorAlert(this, "ERROR", "Debes seleccionar una hora para poder reservar.");
		}
	}
	
}
