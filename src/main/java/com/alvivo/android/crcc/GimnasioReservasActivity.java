/*
 * Gym reservations screen that holds one of three fragments in a single container and swaps
 * between them with three tab buttons. On creation it sends two requests. The first fetches the
 * opening-hours text, which is written straight into a label. The second fetches the gym data,
 * whose handler stores the parsed JSON in data and shows GimnasioFragment. The Gym tab reuses that
 * stored data, while the Classes and Appointments tabs request fresh data on every click and their
 * handlers show the matching fragment. All three data handlers dismiss the single progress dialog
 * created in onCreate, and on failure they show a server error alert.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.fragments.CitasFragment;
import com.alvivo.android.crcc.fragments.ClasesFragment;
import com.alvivo.android.crcc.fragments.GimnasioFragment;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class GimnasioReservasActivity extends AppCompatActivity {


	private Button btnGimnasio;
	private Button btnClases;
	private Button btnCitas;
	private TextView labelHorario;
	private ImageButton btnChat;
	public NavigationDrawerFragment mNavigationDrawerFragment;
	public ActionBar actionBar;
	private ProgressDialog progressDialog;
	private Activity context;
	/**
	 * Parsed gym reply; it stays null until gimnasioData succeeds, which is what the Gym tab
	 * checks before building its fragment.
	 */
	private JSONObject data;
	/**
	 * Latest replies for the Classes and Appointments tabs; each successful click overwrites the
	 * matching field.
	 */
	private JSONObject dataClases;
	private JSONObject dataCitas;
	/**
	 * The fragment currently placed in R.id.fragmentGim; the Gym tab and every show method replace
	 * it with a new instance.
	 */
	private Fragment activo;

	/**
	 * Fills the schedule label from the Horario key; a decoding error or a missing key only prints
	 * a message, and a failed request leaves the label as it was.
	 */
	final AsyncHttpResponseHandler horarioResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				String response = new String(responseBody, "UTF-8");
				JSONObject json = new JSONObject(response);
				labelHorario.setText(json.getString("Horario"));
			} catch (Exception e) {
				System.out.println("No se pudo obtener el horario " + e.getMessage());
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

		}
	};


	final AsyncHttpResponseHandler gimnasioData = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();

			// When validateResponse returns false nothing is parsed, so data keeps its previous
			// value and the shown fragment does not change.
			if(ServerClient.validateResponse(context, responseBody)) {

				try {
					String response = new String(responseBody, "UTF-8");
					data = new JSONParser(false).getJSONFromString(response);
					// showData runs only after data is assigned, because it serializes that field
					// into the fragment arguments.
					showData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);

		}
	};

	final AsyncHttpResponseHandler clasesResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			if(ServerClient.validateResponse(context, responseBody)) {

				try {
					String response = new String(responseBody, "UTF-8");
					dataClases = new JSONParser(false).getJSONFromString(response);
					// showClases reads dataClases, so it must follow the assignment above; a parse
					// failure skips it and leaves the current fragment in place.
					showClases();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);

		}
	};
	final AsyncHttpResponseHandler citasResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			if(ServerClient.validateResponse(context, responseBody)) {

				try {
					String response = new String(responseBody, "UTF-8");
					dataCitas = new JSONParser(false).getJSONFromString(response);
					showCitas();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gimnasios_reservas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		// The returned custom view hosts the back control, the title image and the chat button
		// that are wired up below.
		View customNav = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, "RESERVACIONES", this);
		UiUtils.setBackActionBar(customNav, this);
		UiUtils.setImageTitle(customNav, R.drawable.tittle_gimnasio);

		// The label must be bound before the schedule request is sent, because horarioResponse
		// writes into it when the reply arrives.
		labelHorario = findViewById(R.id.labelHorario);
		ServerClient.getHorario("H_GYM", horarioResponse);

		btnGimnasio 	= findViewById(R.id.btnGim);
		btnClases 	= findViewById(R.id.btnClases);
		btnCitas 	= findViewById(R.id.btnCitas);
		// context is set before the gym request, since validateResponse and the error alerts in
		// every data handler receive it.
		context  = this;
		btnChat = customNav.findViewById(R.id.btnchat_crcc);
		btnChat.setVisibility(View.VISIBLE);
		// The dialog is created before the gym request so gimnasioData has one to dismiss; the
		// Classes and Appointments handlers dismiss this same instance, as it is the only one
		// created.
		this.progressDialog = UiUtils.showSendingDataDialog(this.context, R.string.cargando, R.string.cargando);
		UserPreferences userPreferences = new UserPreferences(this);
		ServerClient.getGimnasio(userPreferences,gimnasioData);


		btnGimnasio.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view)
			{
				// Before a valid gym reply there is nothing to show.
				if (data == null) return;

				// Each tab switches its own button to the on drawable and the other two to off, so
				// only one tab looks active.
				btnCitas.setBackgroundResource(R.drawable.btnmenu_citas_off);
				btnClases.setBackgroundResource(R.drawable.btnmenu_clases_off);
				btnGimnasio.setBackgroundResource(R.drawable.btnmenu_gym_on);
				Bundle bundle = new Bundle();
				// Fragments receive the JSON as a string under one key per tab: data here and in
				// showData, dataClases and dataCitas in the other show methods.
				bundle.putString("data", data.toString());
				activo = new GimnasioFragment();
				activo.setArguments(bundle);
				getSupportFragmentManager().beginTransaction()
						.setReorderingAllowed(true)
						.replace(R.id.fragmentGim, activo , null)
						.commit();
			}
		});

		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GimnasioReservasActivity.this, ChatViewActivity.class);
				intent.putExtra("chatName", "Gimnasio");
				// The chat screen opens with chatName Gimnasio and an empty JSON object, the
				// string {}, as conversacion.
				intent.putExtra("conversacion", new JSONObject().toString());
				startActivity(intent);
			}
		});

		btnCitas.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view)
			{
				btnCitas.setBackgroundResource(R.drawable.btnmenu_citas_on);
				btnGimnasio.setBackgroundResource(R.drawable.btnmenu_gym_off);
				btnClases.setBackgroundResource(R.drawable.btnmenu_clases_off);

				// Unlike the Gym tab, no stored data is reused: every click sends a new request,
				// and the fragment changes only when citasResponse succeeds, while the highlight
				// changes at once.
				ServerClient.getCitas(new UserPreferences(context), citasResponse);


			}
		});

		btnClases.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view)
			{
				btnCitas.setBackgroundResource(R.drawable.btnmenu_citas_off);
				btnGimnasio.setBackgroundResource(R.drawable.btnmenu_gym_off);
				btnClases.setBackgroundResource(R.drawable.btnmenu_clases_on);

				UserPreferences userPreferences = new UserPreferences(context);
				ServerClient.getClases(userPreferences, clasesResponse);

			}
		});


	}

	/**
	 * Called from clasesResponse after dataClases is set; a null dataClases would make toString
	 * throw.
	 */
	public void showClases() {
		Bundle bundle = new Bundle();
		bundle.putString("dataClases", dataClases.toString());
		activo = new ClasesFragment();
		activo.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.setReorderingAllowed(true)
				.replace(R.id.fragmentGim, activo , null)
				.commit();
	}
	/**
	 * Called from citasResponse once dataCitas holds the parsed reply, mirroring showClases with
	 * its own key and fragment type.
	 */
	public void showCitas() {
		Bundle bundle = new Bundle();
		bundle.putString("dataCitas", dataCitas.toString());
		activo = new CitasFragment();
		activo.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.setReorderingAllowed(true)
				.replace(R.id.fragmentGim, activo , null)
				.commit();
	}
	/**
	 * Uses replace, like the tabs: it runs from gimnasioData, requested in onCreate, and after a
	 * recreation the container already holds the restored fragment.
	 */
	public void showData() {

			Bundle bundle = new Bundle();
			bundle.putString("data", data.toString());
			activo = new GimnasioFragment();
			activo.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.setReorderingAllowed(true)
					.replace(R.id.fragmentGim, activo , null)
					.commit();

	}

}
