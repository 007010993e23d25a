/*
 * Lists the member's golf reservations and offers entry points to the other golf booking screens,
 * cancellation of practice and class reservations, and a golf chat. onCreate builds the action
 * bar, requests the opening-hours text and wires the chat button. Each onResume shows the inline
 * progress bar and runs RetrieveData, whose JSON result reload turns into a GolfReservasAdapter.
 * reload may also pop up a two-answer question, whose answer sendRespuesta posts and records. A
 * confirmed cancellation shows progressDialog, and cancelResponse reruns RetrieveData when the
 * server reports EXITO.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.GolfReservasAdapter;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeGolfActivity extends AppCompatActivity {
	
	private GolfReservasAdapter adapter;
	/**
	 * The inline progress bar of the list. progressDialog is the modal dialog used
	 * while a cancellation is sent.
	 */
	private ProgressBar progressBar;
    private Activity context;
    
    private ListView list;
	private String localFile = "reservas_golf";
	private int interval = 0;
	private TextView labelHorario;
    private String mensaje;
    private JSONObject[] data;
	private ProgressDialog progressDialog;
	private ImageButton btnChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.activity_home_golf);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		ActionBar bar = this.getSupportActionBar();
		LayoutInflater inflator = this.getLayoutInflater();
		View v = UiUtils.setActionBar(bar, inflator, false, "RESERVACIONES GOLF", this);
		UiUtils.setBackActionBar(v, this);
		UiUtils.setImageTitle(v, R.drawable.tittle_golf);
		labelHorario = findViewById(R.id.labelHorario);
		// The hours request runs asynchronously; horarioResponse writes into labelHorario, which
		// is assigned just above.
		ServerClient.getHorario("H_GOLF", horarioResponse);
		context = this; 
		
		list = findViewById(R.id.listView);
		progressBar = findViewById(R.id.progressBar);

		btnChat = v.findViewById(R.id.btnchat_crcc);
		btnChat.setVisibility(View.VISIBLE);
		// Opens the chat named "Golf" with an empty JSON object as the conversation extra.
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(HomeGolfActivity.this,ChatViewActivity.class);
				intent.putExtra("chatName","Golf");
				JSONObject body = new JSONObject();
				intent.putExtra("conversacion",body.toString());
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		progressBar.setVisibility(View.VISIBLE);
		new RetrieveData(false).execute("");
	}

	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh){
			this.isRefresh = isRefresh;
		}

		/**
		 * Runs off the main thread. It builds the reservations URL from the stored user id and
		 * hands it to DataUtils.refreshDataIfNeeded with the "reservas_golf" local file name and
		 * an interval of 0.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences preferences = new UserPreferences(context);
			String uri = String.format("https://dev.api.example/getGolfReservas?user=%s", preferences.getUserId());
			return DataUtils.refreshDataIfNeeded(context, uri, localFile, interval, true);
		}
 
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if(result != null) {
					HomeGolfActivity.this.runOnUiThread(new Runnable() {
						  public void run() {
							  reload(result);
						  }
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void listaTorneos(View v){
		Intent intent = new Intent(context, GolfListaTorneoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	/**
	 * Opens the individual booking screen with the isGrupo extra set to false; reservaGrupal opens
	 * a separate group screen.
	 */
	public void reservar(View v){
		Intent intent = new Intent(context, NewReservaGolfActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isGrupo", false);
		context.startActivity(intent);
	}
	public void reservaGrupal(View v){
		Intent intent = new Intent(context, GolfGrupoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	public void reservaPractica(View v){
		Intent intent = new Intent(context, GolfPracticaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	public void reservaProfesor(View v){
		Intent intent = new Intent(context, GolfProfesoresActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
    /**
     * The "Si" answer starts the cancellation. "No" has no listener and just closes the dialog,
     * and tapping outside also closes it because the dialog is cancelable.
     */
    public void cancelaPractica(final String resId){
    	new AlertDialog.Builder(context)
		.setTitle("CANCELAR")
		.setMessage("Estás seguro que deseas cancelar esta reservación?")
		.setCancelable(true)
		.setNegativeButton("Si", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = UiUtils.showSendingDataDialog(context, R.string.cancelando_reserva_title, R.string.cancelando_reserva);
				UserPreferences preferences = new UserPreferences(context);
				// progressDialog is dismissed by cancelResponse on both success and failure.
				ServerClient.golfPracticaCancelar(resId, preferences, cancelResponse);
			}
		})
		.setPositiveButton("No", null)
		.show();
	}
    /**
     * Same flow as cancelaPractica, but it posts to the class-cancellation call. Both share
     * cancelResponse and so the reload on EXITO.
     */
    public void cancelaClase(final String resId){
    	new AlertDialog.Builder(context)
		.setTitle("CANCELAR")
		.setMessage("Estás seguro que deseas cancelar esta reservación?")
		.setCancelable(true)
		.setNegativeButton("Si", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = UiUtils.showSendingDataDialog(context, R.string.cancelando_reserva_title, R.string.cancelando_reserva);
				UserPreferences preferences = new UserPreferences(context);
				ServerClient.golfClaseCancelar(resId, preferences, cancelResponse);
			}
		})
		.setPositiveButton("No", null)
		.show();
	}

    /**
     * Expects "RESULTADOS" and "MENSAJE"; if either is missing it throws, the catch returns early,
     * and the old adapter and the visible progress bar remain.
     */
    public void reload(JSONObject result){
        try {
            JSONArray r = result.getJSONArray("RESULTADOS");
            mensaje = result.getString("MENSAJE");
            UserPreferences preferences = new UserPreferences(context);
            
            // The question is asked only when the reply has "PREGUNTA" and
            // preferences.checkPregunta approves its text. "RESP1" and "RESP2" are read before the
            // dialog opens, so if either is missing no dialog shows and the list is not refreshed.
            if(result.has("PREGUNTA") && preferences.checkPregunta(result.getString("PREGUNTA"))){
            	hacerPregunta(result.getString("PREGUNTA"), result.getString("RESP1"), result.getString("RESP2"));
            }
            
            // An empty RESULTADOS array gives a zero-length data array, which is still passed to
            // the adapter together with mensaje.
            data = new JSONObject[r.length()];
            if (r.length() > 0) {
				for (int i = 0; i < r.length(); i++) {
					data[i] = r.getJSONObject(i);
				}
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        adapter = new GolfReservasAdapter(this, data, mensaje);
        list.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    }
	
	/**
	 * Not cancelable, so the user must pick one of the two answers; resp1 sits in the negative
	 * button slot and resp2 in the positive one.
	 */
	private void hacerPregunta(final String pregunta, final String resp1, final String resp2){
    	new AlertDialog.Builder(context)
		.setTitle("GOLF")
		.setMessage(pregunta)
		.setCancelable(false)
		.setNegativeButton(resp1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendRespuesta(resp1, pregunta);
			}
		})
		.setPositiveButton(resp2, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendRespuesta(resp2, pregunta);
			}
		})
		.show();
    }
    
	/**
	 * A parse error or a missing "Horario" key is only printed, and a failed request is ignored,
	 * so labelHorario keeps its layout text.
	 */
	final AsyncHttpResponseHandler horarioResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			JSONObject res;
			try {
				res = new JSONObject(new String(response, "UTF-8"));
				labelHorario.setText(res.getString("Horario"));
			} catch (Exception e) {
				System.out.println("No se pudo obtener el horario " + e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		}
	};
	
	final AsyncHttpResponseHandler cancelResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			// Dismissed first, so the dialog closes whether or not the reply validates.
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context, response)) {
				String result;
				try {
					result = new String(response, "UTF-8");
					JSONParser parser = new JSONParser(false);
					JSONObject json = parser.getJSONFromString(result);
					// Only a reply containing "EXITO" triggers a refresh of the list; any other
					// validated reply leaves the list as it is.
					if(json.has("EXITO")){
						progressBar.setVisibility(View.VISIBLE);
						new RetrieveData(false).execute("");
					}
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
     * Used for posting the answers to questions; both the reply and any failure are ignored.
     */
    final AsyncHttpResponseHandler emptyResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		}
	};
    
	/**
	 * The question is recorded locally right after golfSaveRespuesta returns, without waiting for
	 * emptyResponse. The saved text is the same text that reload passes to checkPregunta.
	 */
	private void sendRespuesta(String respuesta, String pregunta){
		UserPreferences preferences = new UserPreferences(context);
		ServerClient.golfSaveRespuesta(respuesta, preferences, emptyResponse);
		preferences.savePregunta(pregunta);
	}
}
