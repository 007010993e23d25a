/*
 * Lets the user pick a golf instructor, a day and a start time, then books that class. Each resume
 * fetches the data through DataUtils in RetrieveData, and reload, on the UI thread, reads the slot
 * step and the instructor list and opens the first instructor. showProfesor loads that
 * instructor's days and reservations and empties the time list. showDia then builds start times
 * for the chosen day and flags the booked ones for ProfesoresHorasAdapter. Calls must follow that
 * order, since each step reads the fields the previous one set, and reservar sends the booking
 * only when instructor, day and hour are all chosen.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.ProfesoresHorasAdapter;
import com.alvivo.android.crcc.ui.GolfProfesoresDiasScrollView;
import com.alvivo.android.crcc.ui.GolfProfesoresScrollView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfProfesoresActivity extends AppCompatActivity {
	private String localFile = "golf_clases";
	private int interval = 0;
	private String dataUrl = "https://clubapp.example/getGolfProfesores?user=%s";
	
	private Activity context;
	
	/**
	 * Replaced by the server's "DURACION" in reload.
	 */
	private int duracion = 59;
	private int cada = 30;
	
	private JSONArray profesores;
	private JSONObject selectedProfesor;
	
	private JSONArray dias;
	private JSONObject selectedDia;
	
	private JSONObject[] horas;
	/**
	 * Chosen start time in HHMM, or -1 when none. showProfesor and showDia reset it, and reservar
	 * accepts any value of 0 or more.
	 */
	public int selectedHora;
	/**
	 * The selected instructor's bookings, set by showProfesor and read by showDia to mark taken
	 * slots.
	 */
	private JSONArray reservas;
	
	private GolfProfesoresScrollView profesoresScrollView;
	private GolfProfesoresDiasScrollView diasScrollView;
	private ListView listView;
	
	private TextView costLabel;
	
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
					
					// Only a reply carrying "EXITO" closes the screen; other replies leave the
					// selections in place.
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
		setContentView(R.layout.activity_golf_profesores);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		ActionBar ab = getSupportActionBar();
		View view = UiUtils.setActionBar(ab, getLayoutInflater(), false, "RESERVACIONES GOLF", this);
        UiUtils.setBackActionBar(view, this);
        UiUtils.setImageTitle(view, R.drawable.tittle_golf);
		
		context = this;
				
		HorizontalScrollView scrollView = findViewById(R.id.horizontalScroll);
		profesoresScrollView = new GolfProfesoresScrollView(this, scrollView);
		
		HorizontalScrollView scrollView2 = findViewById(R.id.horizontalScroll2);
		diasScrollView = new GolfProfesoresDiasScrollView(this, scrollView2);
		
		listView = findViewById(R.id.listView);
		
		TextView label1 = findViewById(R.id.label1);
		TextView label2 = findViewById(R.id.label2);
		TextView label3 = findViewById(R.id.label3);
		TextView label4 = findViewById(R.id.label4);
		TextView label5 = findViewById(R.id.label5);
		TextView label6 = findViewById(R.id.label6);
		TextView label7 = findViewById(R.id.label7);
		TextView label8 = findViewById(R.id.label8);
		
		label1.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label2.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		label3.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label4.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		label5.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label6.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		label7.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label8.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		
		costLabel = label7;
	}
	
	protected void onResume() {
		super.onResume();
		// Each resume refetches, and the resulting reload reopens the first instructor, so earlier
		// selections are cleared.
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
			cada = json.getInt("CADA");
			duracion = json.getInt("DURACION");
			
			profesores = json.getJSONArray("RESULTADOS");
			profesoresScrollView.loadContent(profesores);
			
			// An empty "RESULTADOS" array makes this throw, and the catch only logs it, leaving no
			// instructor opened.
			showProfesor(profesores.getJSONObject(0));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showProfesor(JSONObject profesor) {
		selectedProfesor = profesor;
		selectedDia = null;
		selectedHora = -1;
		
		try {
			dias = selectedProfesor.getJSONArray("DIAS");
			diasScrollView.loadContent(dias);
			
			reservas = selectedProfesor.getJSONArray("RESERVAS");
			
			// Shows an empty list until a day is picked, so times from the previous instructor
			// never stay visible.
			horas = new JSONObject[0];
			listView.setAdapter(new ProfesoresHorasAdapter(this, horas));
			
			// Fills the cost label (label7) with COSTO as a whole number after the colón sign.
			costLabel.setText(String.format("Costo de la clase: \u20a1%d", selectedProfesor.getInt("COSTO")));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showDia(JSONObject dia) {
		selectedDia = dia;
		selectedHora = -1;
		
		Set<String> reservadas = new HashSet<String>();

		// reservas comes from showProfesor, which must run first. Only entries whose FECHA equals
		// the day's FECHA add their INICIO to the set.
		for (int i = 0; i < reservas.length(); i++) {
			try {
				JSONObject reserva = reservas.getJSONObject(i);
				if (!selectedDia.getString("FECHA").equals(reserva.getString("FECHA"))) {
					continue;
				}
				reservadas.add(reserva.getString("INICIO"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		List<JSONObject> inicios = new ArrayList<JSONObject>();
		
		try {
			int time = selectedDia.getInt("INICIO");
			int finish = selectedDia.getInt("FIN");
			
			// Emits a start only while start plus cada is still before FIN, so a slot ending
			// exactly at FIN is dropped. INICIO 800, FIN 1000 and cada 30 yield 800, 830 and 900,
			// since 930 + 30 = 1000 is not below 1000.
			while (sumaMilitar(time, cada) < finish) {
				JSONObject hora = new JSONObject();
				hora.put("POSICION", time);
				// Booked status is an exact string match, so a reservation INICIO of "830" marks
				// the 830 slot.
				hora.put("RESERVADO", reservadas.contains(String.valueOf(time)) ? "1" : "0");
				
				inicios.add(hora);
				time = sumaMilitar(time, cada);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Copied into an array because ProfesoresHorasAdapter is given a JSONObject[].
		horas = new JSONObject[inicios.size()];
		int i = 0;
		for (JSONObject hora : inicios) {
			horas[i] = hora;
			i++;
		}
		
		listView.setAdapter(new ProfesoresHorasAdapter(this, horas));
	}
	
	
	// Adds minutes to an HHMM time, carrying into the next hour
	private int sumaMilitar(int time, int sumable) {
		// For example, 945 + 30 gives 975, whose 75 minutes trigger the +40 carry to 1015.
		time += sumable;
		if ((time % 100) >= 60) {
			time += 40;
		}
		return time;
	}
	
	public void reservar(View view) {
		// Needs an hour of 0 or more plus a chosen day and instructor. The request carries the
		// day's FECHA and ID along with that hour.
		if (selectedHora >= 0 && selectedDia != null && selectedProfesor != null) {
			try {
				// Opened before the request so that either reservaResponse callback can close it.
				progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
				UserPreferences userPrefs = new UserPreferences(this);
				
				ServerClient.golfReservaProfesor(selectedDia.getString("FECHA"),
						selectedHora, selectedDia.getInt("ID"), userPrefs, reservaResponse);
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
