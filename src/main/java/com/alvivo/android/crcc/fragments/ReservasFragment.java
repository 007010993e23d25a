/*
 * Shows the user's current reservations and offers entry points to book new ones. onCreateView
 * sets up the action bar, the label fonts and six buttons, each opening a booking activity. Every
 * resume fetches the reservations, restaurant and gym ones included, on a background task and
 * rebuilds the list. cancelar asks for confirmation and sends a request chosen by reservation
 * type. The shared cancelResponse handler then re-fetches the list once the server accepts the
 * request. progressBar covers fetches, while progressDialog covers cancellation requests.
 */
package com.alvivo.android.crcc.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.GimnasioReservasActivity;
import com.alvivo.android.crcc.HomeGolfActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ReservaRaquetActivity;
import com.alvivo.android.crcc.ReservaSpinningActivity;
import com.alvivo.android.crcc.ReservaTenisActivity;
import com.alvivo.android.crcc.ReservasRestaurantesActivity;
import com.alvivo.android.crcc.adapters.ReservacionesAdapter;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservasFragment extends Fragment {

	private static final String ARG_SECTION_NUMBER = "section_number";
	public NavigationDrawerFragment mNavigationDrawerFragment;	
	public ActionBar actionBar;
	private ReservacionesAdapter adapter;
	private ProgressBar progressBar;
	private Context context;
	private JSONObject[] data;
	private ListView list;
	private ProgressDialog progressDialog;
	private String localFile = "reservas";
	private int interval = 0;
	/**
	 * Three placeholders: the user id, then the restaurant flag and the gym flag.
	 */
	private final String dataUrl = "https://clubapp.example/getMisReservas?user=%s&Restaurante=%s&gimnasio=%s";
	
	public static ReservasFragment newInstance(int sectionNumber) {
		ReservasFragment fragment = new ReservasFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public ReservasFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reservas, container, false);
		// actionBar and mNavigationDrawerFragment are public fields read here, so whoever creates
		// the fragment must assign them before the view is created.
		UiUtils.setDrawerActionBar(UiUtils.setActionBar(actionBar, getActivity().getLayoutInflater(), false, "RESERVACIONES", getActivity()), mNavigationDrawerFragment);
		// Kept as a field because the button listeners, the confirmation dialog and the response
		// handler all use it later.
		context = getActivity();
		list = rootView.findViewById(R.id.listView);
		progressBar = rootView.findViewById(R.id.progressBar);
		((TextView)rootView.findViewById(R.id.label1)).setTypeface(AppFonts.getRalewayLight(context.getAssets()));
		((TextView)rootView.findViewById(R.id.label2)).setTypeface(AppFonts.getRalewayLight(context.getAssets()));
		((TextView)rootView.findViewById(R.id.label3)).setTypeface(AppFonts.getRalewayLight(context.getAssets()));
		((TextView)rootView.findViewById(R.id.label4)).setTypeface(AppFonts.getRalewayLight(context.getAssets()));
		((TextView)rootView.findViewById(R.id.label6)).setTypeface(AppFonts.getRalewayLight(context.getAssets()));
		// Each of the six buttons starts its own booking activity from the hosting activity,
		// adding FLAG_ACTIVITY_NEW_TASK.
		rootView.findViewById(R.id.raquetButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ReservaRaquetActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		rootView.findViewById(R.id.tenisButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ReservaTenisActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		rootView.findViewById(R.id.spinningButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ReservaSpinningActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		rootView.findViewById(R.id.golfButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, HomeGolfActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		rootView.findViewById(R.id.restaurantesButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ReservasRestaurantesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		rootView.findViewById(R.id.gimnasioButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, GimnasioReservasActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// reload hides the bar again; onPostExecute calls reload only for a non-null result.
		progressBar.setVisibility(ProgressBar.VISIBLE);
		new RetrieveData(false).execute("");
	}
	
	public void reload(JSONObject object){
		progressBar.setVisibility(ProgressBar.GONE);
		try{
			JSONArray result = object.getJSONArray("RESULTADOS");			
			data = new JSONObject[result.length()];
			if(result != null && result.length() > 0){
				for(int x = 0; x < result.length(); x++){
					data[x] = result.getJSONObject(x);
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
			return;
		}
		// An empty result uses the adapter constructor without data. Otherwise the adapter also
		// receives this fragment, giving it a reference back to this screen.
		if(data.length == 0){
			adapter = new ReservacionesAdapter(getActivity());
		}else{
			adapter = new ReservacionesAdapter(getActivity(), this ,data);
		}			
		list.setAdapter(adapter);
	}
	
	/**
	 * Asks for confirmation, then routes the cancellation by the exact, case-sensitive tipo
	 * string. Raquetball, Spinning, Tenis and Golf each have their own ServerClient call. Evento
	 * and Restaurante share sendCancelReservas, and Cita, Clase and Gimnasio share
	 * sendCancelReservaGimnasio. A tipo outside these nine strings sends no request.
	 */
	public void cancelar(final String tipo, final String reserva){
		// The negative button carries the Si label and runs the cancellation; the positive No
		// button has no listener and only closes the dialog.
		new AlertDialog.Builder(context).setTitle("CANCELAR").setMessage("Estás seguro que deseas cancelar esta reservación?").setCancelable(true).setNegativeButton("Si", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Stored in the field before any request is sent, so cancelResponse can dismiss it
				// when the answer arrives.
				progressDialog = UiUtils.showSendingDataDialog(context,R.string.cancelando_reserva_title, R.string.cancelando_reserva);
				UserPreferences pref = new UserPreferences(context);
			
				if(tipo.equals("Raquetball")){
					ServerClient.cancelRaquet(reserva, pref, cancelResponse);
				}
				if(tipo.equals("Spinning")){
					ServerClient.cancelSpinning(reserva, pref, cancelResponse);				
				}
				if(tipo.equals("Tenis")){
					ServerClient.cancelTenis(reserva, pref, cancelResponse);
				}
				if(tipo.equals("Golf")){
					ServerClient.cancelGolf(reserva, pref, cancelResponse);
				}
				if(tipo.equals("Evento") || tipo.equals("Restaurante")){
					ServerClient.sendCancelReservas(pref, reserva, tipo, cancelResponse);
				}
				if(tipo.equals("Cita") || tipo.equals("Clase")  || tipo.equals("Gimnasio")){
					ServerClient.sendCancelReservaGimnasio(pref, reserva, tipo, cancelResponse);
				}
				
			}
		}).setPositiveButton("No", null).show();
	}
	
	/**
	 * Shared by every cancellation request sent from cancelar. It reads progressDialog and context
	 * only when a response arrives, so both must be set by then.
	 */
	final AsyncHttpResponseHandler cancelResponse = new AsyncHttpResponseHandler() {				
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			// Only when validateResponse accepts the body does the list show the spinner and get
			// fetched again; otherwise nothing is reloaded.
			if(ServerClient.validateResponse(context, responseBody)){
				progressBar.setVisibility(ProgressBar.VISIBLE);
				new RetrieveData(false).execute("");
			}
		}				
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			progressDialog.dismiss();
			// Any transport failure shows the generic server error alert instead of reloading.
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject>{
		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh){
			this.isRefresh = isRefresh;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			UserPreferences pref = new UserPreferences(context);
			// Ask for restaurant and gym reservations as well
			String url = String.format(dataUrl, pref.getUserId(), "true", "true");
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			// A null result leaves the list and the visible progress bar as they were.
			if(result != null){
				try{
					// getActivity() returns null once the fragment is detached; the resulting
					// exception is caught and logged.
					getActivity().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							reload(result);							
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}			
		}
		
	}
}
