/*
 * Shows the bookable appointments in the "CITAS" array of a JSON string passed in the fragment
 * arguments under "dataCitas", one day at a time. onCreateView parses that string into data and
 * shows an empty layout when the array is empty. Otherwise it has a ClasesDiasScrollView load the
 * days and lists the first entry's day through showCitas, which uses buildJson to filter data into
 * dataClases for a ClasesAdapter. The send button checks the adapter's selectedJson and posts it
 * with ServerClient.sendReservaCita, answered by reservaResponse. citasData swaps in fresh server
 * data and redraws through reloadCitas.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.ClasesAdapter;
import com.alvivo.android.crcc.ui.ClasesDiasScrollView;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitasFragment extends Fragment {

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Parsed payload whose "CITAS" array feeds every day filter; onCreateView sets it from the
	 * arguments, and citasData replaces it.
	 */
	private JSONObject data;
	/**
	 * Host activity captured in onCreateView; the response handlers use it for dialogs and to
	 * finish the screen.
	 */
	private Activity context;
	private String mParam1;
	private String mParam2;
	private ListView listClases;
	private Button enviarReserva;
	private LinearLayout emptyLayout, viewClasesLayout, buttonLayout;
	private HorizontalScrollView hscrol;
	private ClasesDiasScrollView clasesDiasScrollView;
	/**
	 * Entries of the currently shown day, rebuilt by buildJson and handed to each new
	 * ClasesAdapter.
	 */
	private JSONObject[] dataClases;
	private ClasesAdapter clasesAdapter;
	/**
	 * Set by enviarReserva before a request; both handlers dismiss it, so it must be assigned
	 * before any response arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Sets parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * @param param2
	 *            Parameter 2.
	 * @return A new instance of fragment CitasFragment.
	 */
	public static CitasFragment newInstance(String param1, String param2) {
		// Only param1 and param2 are stored here, while onCreateView reads a "dataCitas" argument,
		// so a caller must add that key to the arguments as well.
		CitasFragment fragment = new CitasFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The only constructor
	 */
	public CitasFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_citas, container,
				false);
		context = getActivity();
		emptyLayout = rootView
				.findViewById(R.id.clasesEmptyLayout);
		viewClasesLayout = rootView.findViewById(R.id.viewClases);
		buttonLayout = rootView.findViewById(R.id.button);
		hscrol =	rootView.findViewById(R.id.horizontalScroll);

		// Any failure here, such as a missing "dataCitas" key or a malformed "CITAS" array, is
		// only printed, and the layouts keep their inflated visibility.
		try {
			data = new JSONObject(this.getArguments().getString("dataCitas"));
			// With no appointments, only the empty layout stays visible; the day scroll view is
			// not created in this case.
			if (data.getJSONArray("CITAS").length() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
				viewClasesLayout.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.GONE);
			} else {
				// The first entry's "DIA" is the initial day: for days "lun", "lun", "mar" the
				// list opens on "lun" with two rows.
				clasesDiasScrollView = new ClasesDiasScrollView(getActivity(), hscrol, this);
				listClases = rootView.findViewById(R.id.listviewCLases);
				clasesDiasScrollView.loadContent(data.getJSONArray("CITAS"),
						data.getJSONArray("CITAS").getJSONObject(0)
								.getString("DIA"));
				if (data.getJSONArray("CITAS").length() >= 0) {
					showCitas(data.getJSONArray("CITAS").getJSONObject(0)
							.getString("DIA"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is attached even when the list is hidden, so the button works whether or
		// not data loaded.
		enviarReserva  = rootView.findViewById(R.id.btnEnviarReservaClases);
		enviarReserva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviarReserva();
			}
		});

		return rootView;
	}

	/**
	 * A new adapter replaces the old one on every call, so validar reads the selection of the
	 * adapter for the day now shown. If buildJson throws, the adapter gets whatever dataClases
	 * held before.
	 */
	public void showCitas(String dia) {
		try {
			buildJson(dia);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		clasesAdapter = new ClasesAdapter(getActivity(), dataClases);
		listClases.setAdapter(clasesAdapter);
	}

	/**
	 * Two passes, a count and then a fill, size the array exactly. For days A, B, A and dia A, the
	 * count is 2 and the array is [entry 0, entry 2]. The match uses exact String.equals, and an
	 * entry without "DIA" throws and stops the build.
	 */
	private void buildJson(String dia) throws JSONException {
		JSONArray temporalArr = data.getJSONArray("CITAS");
		int counterCitas = 0;

		for (int i = 0; i < temporalArr.length(); i++) {
			if (temporalArr.getJSONObject(i).getString("DIA").equals(dia))
				counterCitas += 1;
		}
		int counter = 0;
		dataClases = new JSONObject[counterCitas];
		for (int i = 0; i < temporalArr.length(); i++) {
			if (temporalArr.getJSONObject(i).getString("DIA").equals(dia)) {
				dataClases[counter] = temporalArr.getJSONObject(i);
				counter += 1;
			}
		}
	}

	/**
	 * Only checks that the adapter has a selection; otherwise it shows the Spanish alert and
	 * returns false.
	 */
	private boolean validar() {
		//valido que exista un item seleccionado
		if (clasesAdapter.selectedJson == null) {
			UiUtils.showErrorAlert(getActivity(), "Error", "Por favor selecione una clase");
			return false;
		}
		return true;
	}

	/**
	 * The progress dialog opens before the request so that either handler can dismiss it. Each
	 * numeric field is read with getInt and turned into a string. A missing or non-integer field
	 * throws before sendReservaCita, so no request is sent. The day list is then rebuilt for the
	 * selected entry's day.
	 */
	private void enviarReserva(){
		if (validar()){
			progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
			UserPreferences preferences = new UserPreferences(context);
			JSONObject selectedJson = clasesAdapter.selectedJson;
			String dia = null, horaInicio = null , duracion = null, nutricion = null, medidas = null, idSolicitud = null;
			try {
				dia = selectedJson.getString("DIA");
				horaInicio = String.valueOf(selectedJson.getInt("HORA_INICIO"));
				duracion = String.valueOf(selectedJson.getInt("DURACION"));
				nutricion = String.valueOf(selectedJson.getInt("NUTRICION"));
				medidas = String.valueOf(selectedJson.getInt("MEDIDAS"));
				idSolicitud = String.valueOf(selectedJson.getInt("ID"));
				ServerClient.sendReservaCita(dia, horaInicio, duracion,nutricion, medidas, idSolicitud, preferences, reservaResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				buildJson(dia);
				clasesAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * On success, ServerClient.validateResponse decides whether to go on. The UTF-8 body is
	 * parsed, and its "EXITO" text is shown with HTML markup removed by Html.fromHtml. A transport
	 * failure shows the generic server error.
	 */
	AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context, responseBody)) {
				try {
					String response = new String(responseBody, "UTF-8");
					UserPreferences preferences = new UserPreferences(context);
					JSONParser parser = new JSONParser(false);
					JSONObject data = parser.getJSONFromString(response);
					new AlertDialog.Builder(context)
							.setTitle("Éxito")
							.setMessage(Html.fromHtml(data.getString("EXITO")).toString())
							.setCancelable(true)
							.setNeutralButton(R.string.ok_label,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Finishing closes the whole host activity, not only
											// this fragment.
											context.finish();
										}
									}).show();
				} catch (Exception e) {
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

	/**
	 * Replaces data with the parsed server body and redraws through reloadCitas. It dismisses
	 * progressDialog first, so a dialog must be showing before the request is made.
	 */
	final AsyncHttpResponseHandler citasData = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context, responseBody)) {
				try {
					String response = new String(responseBody, "UTF-8");
					JSONParser parser = new JSONParser(false);
					data = parser.getJSONFromString(response);
					reloadCitas();
					} catch (Exception e) {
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

	/**
	 * Unlike onCreateView, this sets visibility both ways, so a list that was empty can reappear.
	 * It assumes clasesDiasScrollView and listClases already exist.
	 */
	public void reloadCitas() throws JSONException {

		if (data.getJSONArray("CITAS").length() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			viewClasesLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			viewClasesLayout.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
			try {
				if (data.getJSONArray("CITAS").length() >= 0) {
					// An empty fecha means no day has been picked yet, so the first entry's day is
					// used; otherwise the picked day, for example "mar", stays selected after the
					// reload.
					if(clasesDiasScrollView.fecha.equals("")){
						clasesDiasScrollView.loadContent(data.getJSONArray("CITAS"),
								data.getJSONArray("CITAS").getJSONObject(0)
										.getString("DIA"));
						showCitas(data.getJSONArray("CITAS").getJSONObject(0)
								.getString("DIA"));
					}else{
						clasesDiasScrollView.loadContent(data.getJSONArray("CITAS"),
								clasesDiasScrollView.fecha);
						showCitas(clasesDiasScrollView.fecha);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
