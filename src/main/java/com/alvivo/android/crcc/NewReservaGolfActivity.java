/*
 * Lets a member choose a golf day, a number of holes and a time block, then books that block alone
 * or for a group. onResume loads the week's days on a background task. reload passes them to the
 * day scroller and shows the first day, and showDia flattens that day's grouped blocks into the
 * list. Two rows of hole buttons write the shared hoyos field: one row in a popup dialog and one
 * in the layout. reservar needs a chosen block; when guests are present it first checks them with
 * a SOAP call, and only if none is refused does hacerReservacion post the booking and open the
 * edit screen on success.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.GolfBloquesAdapter;
import com.alvivo.android.crcc.ui.GolfDiasScrollView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NewReservaGolfActivity extends AppCompatActivity {

	/**
	 * The activity itself, set in onCreate, used by the background tasks and HTTP callbacks for
	 * preferences, dialogs and starting screens.
	 */
	private Activity context;
	private GolfDiasScrollView diasScrollView;
	private ListView listView;
	
	/**
	 * Up to three extra players. Each slot holds either a member card (carnetN) or a guest id
	 * (invitadoN) with its name (nombreN), and null means the slot is not used. They are read only
	 * when the intent has isGrupo set.
	 */
	private String carnet2, carnet3, carnet4;
	private String invitado2, invitado3, invitado4;
	private String nombre2, nombre3, nombre4;
	/**
	 * Player count including the user, from 1 to 4. It chooses between single and group booking,
	 * picks the result screen and is passed to the list adapter.
	 */
	private int jugadores;
	/**
	 * DIA value of the day currently shown, set by showDia and sent with each guest to the SOAP
	 * check.
	 */
	private String fecha;

	public JSONArray results;
	/**
	 * selected is the day shown in the list. showDia resets selectedBloque to null each time, and
	 * reservar refuses to book while it is null.
	 */
	public JSONObject selected, selectedBloque; 

	/**
	 * The h buttons belong to the popup and are recreated on each showPopup; the hoy buttons
	 * belong to the activity layout.
	 */
	private Button h9, h18, h27, h36;
	private Button hoy9, hoy18, hoy27, hoy36;
	
	/**
	 * Holes to play, parsed from the pressed button's label. It starts at 18 to match the hoy18
	 * button highlighted in onCreate.
	 */
	private int hoyos;
	
	private ProgressDialog progressDialog;

	/**
	 * Set once showPopup has run, so the holes dialog appears on the first onResume and not when
	 * the user returns to this screen.
	 */
	boolean popup;

	/**
	 * Endpoint and action used only by EnviaInvitados to check guests.
	 */
	private final String SOAP_ACTION = "http://tempuri.org/ListaVisitantes";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "ListaVisitantes";
	private final String URL = "https://soap.club.example:8085/ws/reginvitado.asmx"; 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_reserva_golf);


		View toolbar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "NUEVA RESERVACIÓN", this);
		UiUtils.setBackActionBar(toolbar, this);

		hoy9 = findViewById(R.id.btn_9);
		hoy18 = findViewById(R.id.btn_18);
		hoy27 = findViewById(R.id.btn_27);
		hoy36 = findViewById(R.id.btn_36);

		// Pre-highlights 18 so that the layout row agrees with the initial hoyos value.
		hoy18.setTextColor(getResources().getColor(R.color.button_off));
		hoy18.setBackgroundResource(R.drawable.btn_back_small_selected);
		hoyos = 18;

		context = this;
		HorizontalScrollView scroll = findViewById(R.id.horizontalScroll);
		diasScrollView = new GolfDiasScrollView(this, scroll);


		listView = findViewById(R.id.listView);

		TextView label1 = findViewById(R.id.label1);
		TextView label2 = findViewById(R.id.label2);
		TextView label3 = findViewById(R.id.label3);

		label1.setTypeface(AppFonts.getSourceSansBold(getAssets()));
		label2.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		label3.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		// Starts at 1 for the user, and each slot with a card or a guest adds one. Example:
		// carnet2 and invitado3 set and slot 4 empty gives 3.
		jugadores = 1;
		if (getIntent().getBooleanExtra("isGrupo", false)) {
			carnet2 = getIntent().getStringExtra("carnet2");
			carnet3 = getIntent().getStringExtra("carnet3");
			carnet4 = getIntent().getStringExtra("carnet4");
			
			invitado2 = getIntent().getStringExtra("invitado2");
			invitado3 = getIntent().getStringExtra("invitado3");
			invitado4 = getIntent().getStringExtra("invitado4");
			
			nombre2 = getIntent().getStringExtra("nombre2");
			nombre3 = getIntent().getStringExtra("nombre3");
			nombre4 = getIntent().getStringExtra("nombre4");

			if (carnet2 != null || invitado2 != null)
				jugadores++;
			if (carnet3 != null || invitado3 != null)
				jugadores++;
			if (carnet4 != null || invitado4 != null)
				jugadores++;
		}
	}
	

	@Override
	protected void onResume () {
		super.onResume();
		// Runs on every resume, so returning to this screen rebuilds the list and clears the
		// chosen block through showDia.
		new RetrieveData(false).execute("");
		if (!popup)
			showPopup();
	}
	

	/**
	 * Cache file name and interval passed with the formatted URL to DataUtils.refreshDataIfNeeded,
	 * where %s becomes the user id.
	 */
	private String			localFile 	= "golf_dias";
	private int				interval = 0;
	private String 			dataUrl		= "https://data.club.example/getGolfSemana?user=%s";

	/**
	 * Fetches the week's days off the main thread; a null result leaves the screen as it was.
	 */
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

		boolean isRefresh = false;

		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences prefs = new UserPreferences(context);
			String url = String.format(dataUrl, prefs.getUserId());
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, false);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			if (result != null) {
				try {
					// onPostExecute already runs on the main thread, so reload runs at once here.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							reload(result);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Builds the holes dialog. Each button calls clickHoyos2 to restyle the popup row, then
	 * clickHoyos to restyle the layout row and redraw the day with the new hole count. The OK
	 * button only closes the dialog.
	 */
	private void showPopup() {
		LayoutInflater inflator = getLayoutInflater();
		final View layout = inflator.inflate(R.layout.dialog_hoyos, null);
		TextView label1 = layout.findViewById(R.id.label1);
		label1.setTypeface(AppFonts.getSourceSansBold(this.getAssets()));

		h9 = layout.findViewById(R.id.btn_9);
		h18 = layout.findViewById(R.id.btn_18);
		h27 = layout.findViewById(R.id.btn_27);
		h36 = layout.findViewById(R.id.btn_36);
		

		h9.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHoyos2(h9);
				clickHoyos(hoy9);
			}
		});

		h18.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHoyos2(h18);
				clickHoyos(hoy18);
			}
		});

		h27.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHoyos2(h27);
				clickHoyos(hoy27);
			}
		});

		h36.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHoyos2(h36);
				clickHoyos(hoy36);
			}
		});

		// Builds AlertDialog with custom layout
		android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).setView(layout).create();
		alert.show();
		popup = true;
	}

	/**
	 * Expects RESULTADOS to hold at least one day. With an empty array the scroller still loads,
	 * but getJSONObject(0) throws, and the exception is caught and printed, so no day is shown.
	 */
	public void reload(JSONObject data) {
		try {
			results = data.getJSONArray("RESULTADOS");
			diasScrollView.loadContent(results);
			showDia(results.getJSONObject(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The label must parse as a plain integer: for example, "27" sets hoyos to 27. It resets all
	 * four popup buttons to the off style and then highlights the one pressed.
	 */
	public void clickHoyos2(View btn) {
		hoyos = Integer.parseInt((String) ((Button) btn).getText());

		h9.setTextColor(getResources().getColor(R.color.button_on));
		h9.setBackgroundResource(R.drawable.btn_back_small);
		h18.setTextColor(getResources().getColor(R.color.button_on));
		h18.setBackgroundResource(R.drawable.btn_back_small);
		h27.setTextColor(getResources().getColor(R.color.button_on));
		h27.setBackgroundResource(R.drawable.btn_back_small);
		h36.setTextColor(getResources().getColor(R.color.button_on));
		h36.setBackgroundResource(R.drawable.btn_back_small);

		Button btn2 = (Button) btn;
		btn2.setTextColor(getResources().getColor(R.color.button_off));
		btn2.setBackgroundResource(R.drawable.btn_back_small_selected);
	}

	/**
	 * Same restyling for the layout row. It then redraws the shown day, because the adapter is
	 * built with hoyos; this also clears any chosen block.
	 */
	public void clickHoyos(View btn) {
		hoyos = Integer.parseInt((String) ((Button) btn).getText());

		hoy9.setTextColor(getResources().getColor(R.color.button_on));
		hoy9.setBackgroundResource(R.drawable.btn_back_small);
		hoy18.setTextColor(getResources().getColor(R.color.button_on));
		hoy18.setBackgroundResource(R.drawable.btn_back_small);
		hoy27.setTextColor(getResources().getColor(R.color.button_on));
		hoy27.setBackgroundResource(R.drawable.btn_back_small);
		hoy36.setTextColor(getResources().getColor(R.color.button_on));
		hoy36.setBackgroundResource(R.drawable.btn_back_small);

		Button btn2 = (Button) btn;
		btn2.setTextColor(getResources().getColor(R.color.button_off));
		btn2.setBackgroundResource(R.drawable.btn_back_small_selected);

		// no day is loaded yet when the popup is used before the data arrives
		if (selected != null)
			showDia(selected);
	}

	
	public void reservar(View view) {
		if (selectedBloque == null) {
			UiUtils.showErrorAlert(this, "ERROR", "Debes seleccionar un horario para poder reservar.");
			return;
		}
		
		// Guests must be checked before booking; a group made only of member cards books directly.
		if (invitado2 == null && invitado3 == null && invitado4 == null) {
			hacerReservacion();
		} else {
			// valida invitados y luego si se logra procede a reservar
			validaInvitados();
		}
	}
	
	
	/**
	 * Builds one comma-joined list of id, name and date triples. Example: guests in slots 3 and 4
	 * give "id3,name3,fecha,id4,name4,fecha". The first flag decides when a separator is needed
	 * and whether any guest exists. With no guest, the method books straight away.
	 */
	private void validaInvitados () {
		String data = "";
		boolean first = true;
		if (this.invitado2 != null) {
			data += String.format("%s,%s,%s", invitado2, nombre2, fecha);
			first = false;
		}
		if (this.invitado3 != null) {
			if (!first) data += ",";
			data += String.format("%s,%s,%s", invitado3, nombre3, fecha);
			first = false;
		}
		if (this.invitado4 != null) {
			if (!first) data += ",";
			data += String.format("%s,%s,%s", invitado4, nombre4, fecha);
			first = false;
		}
		
		if (!first) {
			// si hay invitados que validar
			progressDialog = UiUtils.showSendingDataDialog(this, R.string.send_login_title, R.string.send_login);
			new EnviaInvitados(data).execute("");
		} else
			hacerReservacion();
	}
	
	
	/**
	 * The block ID is read before the progress dialog opens, so a block without ID throws
	 * JSONException and leaves no dialog showing. A single player books by block and holes. A
	 * group also sends member cards and guests as "id-name" entries, with empty slots skipped.
	 */
	private void hacerReservacion() {
		try {
	        String hoyosStr = String.valueOf(hoyos);
	        String bloqueId = this.selectedBloque.getString("ID");
	        
			progressDialog = UiUtils.showSendingDataDialog(this.context, R.string.guardando_reserva_title, R.string.guardando_reserva);
			UserPreferences pref = new UserPreferences(this);
			if(this.jugadores==1){
				ServerClient.golfReservaBloque(bloqueId, hoyosStr, pref, reservaResponse);
			}else {
				List<String> carnets = new ArrayList<>();
				if (this.carnet2!=null) carnets.add(carnet2);
				if (this.carnet3!=null) carnets.add(carnet3);
				if (this.carnet4!=null) carnets.add(carnet4);
				
				List<String> invitados = new ArrayList<>();
				if (this.invitado2!=null) invitados.add(invitado2+"-"+nombre2);
				if (this.invitado3!=null) invitados.add(invitado3+"-"+nombre3);
				if (this.invitado4!=null) invitados.add(invitado4+"-"+nombre4);
				
				ServerClient.golfReservaBloqueGrupal(bloqueId, hoyosStr, carnets, invitados, pref, reservaResponse);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared callback for single and group bookings; both paths dismiss the progress dialog. If
	 * validateResponse accepts the body and the JSON has an ID, the edit screen matching jugadores
	 * opens with RESERVA, CONFIRM and JUGADORES. Otherwise no screen opens here.
	 */
	final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context, responseBody)) {
				try {
					String response = new String(responseBody, "UTF-8");
					JSONObject json = new JSONParser(false).getJSONFromString(response);
					if (json.has("ID")) {
						Intent intent = new Intent(context, jugadores == 1 ? EditReservaGolfActivity.class
								: EditReservaGolfGrupoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("RESERVA", json.getString("ID"));
						intent.putExtra("CONFIRM", true);
						intent.putExtra("JUGADORES", jugadores);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode,
				Header[] headers, byte[] responseBody,
				Throwable error) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context,
					R.string.ok_label, R.string.server_error_msg);

		}
	};
	
	/**
	 * Sends the guest list to the SOAP service on a background thread. It returns bodyIn only when
	 * that is a SoapObject, and null otherwise, for example when the call threw and bodyIn was
	 * never set.
	 */
	private class EnviaInvitados extends AsyncTask<String, Void, SoapObject> {
		String data;
		
		public EnviaInvitados (String data) {
			this.data = data;
		}
     
        @Override
        protected SoapObject doInBackground(String... urls) {
           
          UserPreferences prefs = new UserPreferences(context);
         
          SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
          //Se definen los parámetros de entrada.
          request.addProperty("pCarne", prefs.getCarnet());
          request.addProperty("pSocio", prefs.getName());
          request.addProperty("pListaCedulas", data);
          request.addProperty("creaReg", "true");
         
          //Crea el sobre del mensaje SOAP version 1.1
          SoapSerializationEnvelope sobre=new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
          // ksoap2 options: dotNet selects .NET-style encoding, and implicitTypes leaves type
          // attributes off the request properties.
          sobre.setAddAdornments(false);
          sobre.dotNet=true;
          sobre.implicitTypes=true;
          sobre.setOutputSoapObject(request);
         
          //Llamado a la URL del servicio.
          HttpTransportSE httpTransport = new HttpTransportSE(URL);
         
          //Realiza el llamado al servicio SOAP.
          try
          {
             httpTransport.call(SOAP_ACTION, sobre);
          }
          catch (Exception e)
          {
          	e.printStackTrace();
          }
          return sobre.bodyIn instanceof SoapObject ? (SoapObject)sobre.bodyIn : null;  	
        }
     
        @Override
        protected void onPostExecute(final SoapObject respuesta) {
        	// A null body dismisses the dialog and shows a server error; any other body goes to
        	// resultInvitados, which dismisses it there.
        	if(respuesta!=null){ 
        		try {
        			runOnUiThread(new Runnable() {
 						
 						@Override
 						public void run() {
 							resultInvitados(respuesta);
 						}
 					});
        		}catch (Exception e) {
        			e.printStackTrace();
				}
        		
      		} else {
      			progressDialog.dismiss();
      			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
      		}
        }
	}
    /**
     * Walks respuesta property 0, then property 1, then property 0 to reach the rows, and reads
     * nombre, Ingresa and Uingreso from each row. Every row whose Ingresa is "NO" adds a sentence
     * to the message. If parsing throws, only the sentences built so far count, and an empty
     * message still leads to booking.
     */
    public void resultInvitados(SoapObject respuesta) {
    	progressDialog.dismiss();
    	
    	String response = "";
    	
        try {
			SoapObject resultado = (SoapObject) respuesta.getProperty(0); 
			SoapObject datos = (SoapObject) resultado.getProperty(1); 
			SoapObject filas = (SoapObject) datos.getProperty(0);
			 
			for (int i=0; i<filas.getPropertyCount(); i++){ 
			 	SoapObject fila = (SoapObject) filas.getProperty(i); 
			 	SoapPrimitive nombre = (SoapPrimitive)fila.getProperty("nombre"); 
			 	SoapPrimitive ingresa = (SoapPrimitive)fila.getProperty("Ingresa"); 
			 	SoapPrimitive uIngreso = (SoapPrimitive)fila.getProperty("Uingreso");
			 	
			 	if (ingresa.toString().trim().equals("NO")) {
			 		response += String.format(" El invitado %s no puede ingresar porque su último ingreso fue el %s.\n", 
			 			nombre.toString().trim(), uIngreso.toString().trim());
			 	}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
       
       // Any refused guest blocks the whole booking; otherwise the reservation is sent.
       if (!response.isEmpty()) {
    	   UiUtils.showErrorAlert(this, "NO PERMITIDO", response);
       } else {
    	   hacerReservacion();
       }
    }
    

	/**
	 * Records the day and its date and clears the chosen block. It then flattens the day's block
	 * groups in two passes: it counts first to size the array, then fills it. Example: groups of 3
	 * and 2 blocks give 5 rows, with HEAD set on rows 0 and 3. put changes the JSON objects held
	 * in results. On a JSONException it returns before replacing the adapter, so the previous list
	 * stays.
	 */
	public void showDia(JSONObject dia){
		selected = dia;
		selectedBloque = null;
		final JSONObject[] bloques;
		try {
			fecha = dia.getString("DIA");
			
			JSONArray grupos = dia.getJSONArray("BLOQUES");
			int length = 0;
			for (int j=0; j<grupos.length(); j++)
				length += grupos.getJSONObject(j).getJSONArray("BLOQUES").length();
			
			bloques = new JSONObject[length];
			
			// flattens the groups; the first block of each group carries the group name
			int offset = 0;
			for (int j=0; j<grupos.length(); j++) {
				JSONArray horas = grupos.getJSONObject(j).getJSONArray("BLOQUES");
				for (int i=0; i<horas.length(); i++){ 
					JSONObject bloque = horas.getJSONObject(i);
					if (i==0)
						bloque.put("HEAD", grupos.getJSONObject(j).getString("NOMBRE"));
					bloques[offset++] = bloque;
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// A new adapter is built on each call so that it picks up the current hoyos and jugadores.
		GolfBloquesAdapter adapter = new GolfBloquesAdapter(this, bloques, hoyos, jugadores);
		listView.setAdapter(adapter);

		// Tapping a row that has players lists their names in an info dialog; rows with an empty
		// JUGADORES array do nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				JSONObject selectedBloque = bloques[position]; 
		        try {
					JSONArray jugadores = selectedBloque.getJSONArray("JUGADORES");
					if (jugadores.length()>0) {
						String to = "";
						for (int i=0; i<jugadores.length(); i++) 
							to += "\n  - "+jugadores.getJSONObject(i).getString("JUGADOR");
						UiUtils.showInfoDialog(context, "JUGADORES", to);
					}
				} catch (JSONException e) { 
					e.printStackTrace();
				}
			}
		});		
	}
}
