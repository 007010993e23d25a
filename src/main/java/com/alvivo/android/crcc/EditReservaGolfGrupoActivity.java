/*
 * Shows one group golf reservation, lets the group's creator choose a package, caddies and cart
 * counts, and sends those choices or a cancellation to the server. Each onResume starts
 * RetrieveData, which fetches the reservation JSON in the background and passes it to reload,
 * which rebuilds the whole screen from that JSON and the currently chosen package. Shared fields
 * carry state between these steps: data holds the last JSON, paquete and selected hold the package
 * choice, carritos, carretas and carretasE hold the counts that reservar submits, and editable
 * decides what the user may change. Each of the three response handlers dismisses the progress
 * dialog opened just before its request, and two of them refetch so the screen shows the server's
 * new state.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.UrlButton;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.PaquetesGolf;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views must be bound in onCreate before onResume starts the first fetch, because reload and the
 * response handlers use the view fields without null checks.
 */
public class EditReservaGolfGrupoActivity extends AppCompatActivity {

	/**
	 * Holds this activity, set in onCreate, so anonymous listeners and handlers can show dialogs
	 * and call finish on it.
	 */
	private Activity context;
	private ImageCache cache; 										//Cache para las imagenes
	private String reservaId;
	/**
	 * confirmar comes from the CONFIRM extra and, while true, makes both back paths show an alert
	 * instead of leaving. editable is recomputed on every reload and gates reservar, editCaddie
	 * and cancelarCaddie. popup set to false means the next onResume shows the package dialog.
	 */
	private boolean confirmar, editable, isEditable, popup;
	/**
	 * Package chosen in a spinner; when it is non-null, reload takes the caddie and cart counts
	 * from it instead of from the server's CARRITOS, CARRETAS and ECARTS fields.
	 */
	private JSONObject paquete;

	private Button reservar;

	private Spinner paquetesField;

	private LinearLayout grupoLayout;

	private RelativeLayout paqueteLayout;

	private LinearLayout caddieLayout;
	private LinearLayout caddiesLayout;

	private LinearLayout carritosLayout;
	private Button carrito0, carrito1, carrito2, carrito3, carrito4;
	/**
	 * Count currently highlighted among carrito0 to carrito4, written only by clickCarritos and
	 * sent as text by reservar; carretas and carretasE below work the same way.
	 */
	private int carritos;

	private LinearLayout carretasLayout;
	private Button carreta0, carreta1, carreta2, carreta3, carreta4;
	private int carretas;

	private LinearLayout carretasELayout;
	private Button carretaE0, carretaE1, carretaE2, carretaE3, carretaE4;
	private int carretasE;

	private ProgressBar progressBar;
	/**
	 * localFile and interval are passed along with the URL to DataUtils.refreshDataIfNeeded in
	 * RetrieveData.
	 */
	private String localFile = "reserva_golf";
	private int interval = 0;

	public JSONObject data;
	/**
	 * Two %s slots, filled in order with the stored user id and reservaId.
	 */
	private final String dataUrl = "https://club-api.example/getGolfReserva?user=%s&reservaId=%s&grupo=1";

	/**
	 * Starts from the JUGADORES extra (default 2) so showPopup can list packages before any data
	 * arrives; reload overwrites it with the server's JUGADORES.
	 */
	private int jugadores;

	/**
	 * Spinner index of the chosen package, reapplied with setSelection after reload rebuilds the
	 * adapter so the choice survives a redraw.
	 */
	private int selected = 0;
	/**
	 * Counter the paquetesField listener uses to skip the selection callback caused by reload's
	 * own adapter and setSelection calls.
	 */
	private int ready = 0;

    /**
     * Replaced before every request; the handlers dismiss whichever dialog is current, so a
     * request must never start without opening one here.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles the save request from reservar: an EXITO reply lets the user leave and closes the
     * screen; any other reply refetches the reservation.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error) {
            // Dismissed first, on both paths, so the error alert or the closing screen is not left
            // under the sending dialog.
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }

        @Override
        public void onSuccess(int arg0, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            // Only a body accepted by ServerClient.validateResponse is parsed; any decoding or
            // parsing exception is logged and dropped.
            if(ServerClient.validateResponse(context, responseBody)){
                try {
                    String response = new String(responseBody, "UTF-8");
                /*
                * Procesar la respuesta del server
                * */
                    JSONParser parser = new JSONParser(false);
                    JSONObject json = parser.getJSONFromString(response);

                    // The presence of the EXITO key alone marks success; its value is not read.
                    if(json.has("EXITO")){
                        // Cleared only once the server confirms; until then back stays blocked.
                        confirmar = false;
                        finish();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Reached whatever the reply held, so after a failed or rejected save the screen is
            // redrawn from fresh server data.
            progressBar.setVisibility(View.VISIBLE);
            new RetrieveData(false).execute("");
        }
    };

    /**
     * Handles the reservation cancel from cancelarReserva: EXITO closes the screen, and no refetch
     * follows because the reservation no longer applies.
     */
    final AsyncHttpResponseHandler cancelResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }

        @Override
        public void onSuccess(int arg0, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            if(ServerClient.validateResponse(context, responseBody)){
                try {
                    String response = new String(responseBody, "UTF-8");
                /*
                * Procesar la respuesta del server
                * */
                    JSONParser parser = new JSONParser(false);
                    JSONObject json = parser.getJSONFromString(response);

                    if(json.has("EXITO")){
                        finish();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles a caddie cancel from cancelarCaddie; the refetch below redraws the caddie rows
     * whether or not the server reported success.
     */
    final AsyncHttpResponseHandler cancelCaddieResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }

        @Override
        public void onSuccess(int arg0, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            if(ServerClient.validateResponse(context, responseBody)){
                try {
                    String response = new String(responseBody, "UTF-8");
                /*
                * Procesar la respuesta del server
                * */
                    JSONParser parser = new JSONParser(false);
                    JSONObject json = parser.getJSONFromString(response);

                    json.has("EXITO");
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            progressBar.setVisibility(View.VISIBLE);
            new RetrieveData(false).execute("");
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_reserva_golf_grupo);

		// Sets the light-status-bar flag on the decor view, only on devices that pass this SDK
		// check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			View decor = window.getDecorView();
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		//Set up the action bar
		ActionBar actionBar = getSupportActionBar();
		// Builds the custom action bar with its title text, back handling and title image;
		// customActionBar is also used below to reach its back button.
		View customActionBar = UiUtils.setActionBar(actionBar, getLayoutInflater(), false, "RESERVACIONES GOLF", this);
		UiUtils.setBackActionBar(customActionBar, this);
		UiUtils.setImageTitle(customActionBar, R.drawable.tittle_golf);

		context = this;

		cache = new ImageCache(this);

		// RESERVA is the reservation id sent with every fetch and request; CONFIRM decides whether
		// leaving is blocked until the save succeeds.
		reservaId = getIntent().getStringExtra("RESERVA");
		confirmar = getIntent().getBooleanExtra("CONFIRM", false);
		jugadores = getIntent().getIntExtra("JUGADORES", 2);

		reservar = findViewById(R.id.reservaButton);

		// Outside the confirm flow the button shows the save artwork and popup is set to true, so
		// the package dialog is only offered on the first resume of a confirm flow.
		if(!confirmar) {
			reservar.setBackgroundResource(R.drawable.btn_guardar);
			popup = true;
		}

		// Mirrors onBackPressed: while confirmar is true the alert is shown instead of finishing.
		ImageButton backButton = customActionBar.findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(confirmar) {
					UiUtils.showInfoDialog(context, "ALERTA", "No has confirmado tu reservaci\u00f3n, debes hacer clic en el boton de confirmar para asegurar tu campo.");
				} else {
					context.finish();
				}
			}
		});

		progressBar = findViewById(R.id.progressBar);

		//Referencias a layouts donde se agregan los jugadores del grupo

		grupoLayout = findViewById(R.id.grupoLayout);

		//Referencias a layouts donde se agregan caddies

		paqueteLayout = findViewById(R.id.paqueteLayout);

		paquetesField = findViewById(R.id.paquetesField);

		caddieLayout = findViewById(R.id.caddieLayout);

		caddiesLayout = findViewById(R.id.caddiesLayout);

		// Each count row has buttons labelled 0 to 4; the click methods parse the button text, so
		// those labels must stay plain integers.
		carritosLayout = findViewById(R.id.carritosLayout);
		carrito0 = findViewById(R.id.carrito0);
		carrito1 = findViewById(R.id.carrito1);
		carrito2 = findViewById(R.id.carrito2);
		carrito3 = findViewById(R.id.carrito3);
		carrito4 = findViewById(R.id.carrito4);

		carretasLayout = findViewById(R.id.carretasLayout);
		carreta0 = findViewById(R.id.carreta0);
		carreta1 = findViewById(R.id.carreta1);
		carreta2 = findViewById(R.id.carreta2);
		carreta3 = findViewById(R.id.carreta3);
		carreta4 = findViewById(R.id.carreta4);

		carretasELayout = findViewById(R.id.ecartLayout);
		carretaE0 = findViewById(R.id.ecart0);
		carretaE1 = findViewById(R.id.ecart1);
		carretaE2 = findViewById(R.id.ecart2);
		carretaE3 = findViewById(R.id.ecart3);
		carretaE4 = findViewById(R.id.ecart4);

		// Only the static labels are styled here; the data labels get their fonts in reload.
		TextView label = findViewById(R.id.label5);
		label.setTypeface(AppFonts.getSourceSansRegular(getAssets()));

		label = findViewById(R.id.label7);
		label.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		label = findViewById(R.id.label8);
		label.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		label = findViewById(R.id.label9);
		label.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		label = findViewById(R.id.label10);
		label.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		label = findViewById(R.id.label11);
		label.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		label = findViewById(R.id.label12);
		label.setTypeface(AppFonts.getSourceSansBold(getAssets()));

	}

	/**
	 * Refetches on every resume, so coming back from GolfCaddiesActivity, started by editCaddie,
	 * redraws with the caddie change.
	 */
	protected void onResume() {
		super.onResume();

		progressBar.setVisibility(View.VISIBLE);
		new RetrieveData(false).execute("");

		// popup is false only before the dialog's first showing in the confirm flow; showPopup
		// sets it to true, so the dialog appears at most once per activity instance.
		if(!popup)
			showPopup();
	}

	/**
	 * Offers the packages for the current player count in a dialog. Choosing one sets paquete and
	 * selected, and OK redraws with data. If the fetch has not finished, data is null and reload
	 * returns at once; the later fetch result is then drawn with the chosen package.
	 */
	private void showPopup() {

		LayoutInflater li = getLayoutInflater();
		View layout = li.inflate(R.layout.dialog_paquetes, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		TextView label1 = layout.findViewById(R.id.label1);
		label1.setTypeface(AppFonts.getSourceSansBold(getAssets()));

		PaquetesGolf pg = new PaquetesGolf();
		final JSONObject[] paquetes;

		// Spinner positions are used directly as indexes into this array, so the names list below
		// must keep the same order.
		paquetes = pg.getPaquetes(jugadores);

		Spinner paqueteSpinner = layout.findViewById(R.id.paquetesField);
		paqueteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int pos, long id) {

				// The spinner also reports its initial position, so opening the dialog already
				// sets paquete to the first package even if the user changes nothing.
				paquete = paquetes[pos];

				selected = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		List<String> list = new ArrayList<String>();

		for(int i = 0; i < paquetes.length; i++) {
			try {
				list.add(paquetes[i].getString("Nombre"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ArrayAdapter spinnerAdapter = new ArrayAdapter(context, R.layout.spinner_item, list);

		paqueteSpinner.setAdapter(spinnerAdapter);

		// Redraws from the last fetched data so the new package's caddie slots and counts appear
		// without a new request.
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				reload(data);
			}
		});

		//Asignamos nuestro Layout personalizado
		adb.setView(layout);

		//Mostramos nuestro Dialog
		adb.create().show();

		popup = true;
	}

	/**
	 * Blocks leaving while confirmar is true; it only becomes false after reservaResponse sees
	 * EXITO.
	 */
	@Override
	public void onBackPressed() {
		if(confirmar) {
			UiUtils.showInfoDialog(context, "ALERTA", "No has confirmado tu reservaci\u00f3n, debes hacer clic en el boton de confirmar para asegurar tu campo.");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Rebuilds the whole screen from a reservation JSON. It fills the header labels, decides
	 * editability, redraws player rows, sets up the package spinner for the creator, and then
	 * shows caddies and cart counts either from paquete or from the server's values. A missing key
	 * or bad value throws and stops the rebuild partway, leaving the rows already drawn in place.
	 */
	public void reload(JSONObject json) {

		if(json == null) {
			return;
		}

		// Reset before the spinner is rebuilt so its next selection callback counts as the first
		// one and is skipped.
		ready = 0;

		progressBar.setVisibility(View.GONE);

		try {
			data = json;

			TextView label1 = findViewById(R.id.label1);
			label1.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
			// DIA_ID is turned into a weekday name by getDia; an id outside 1 to 7 shows an empty
			// label.
			label1.setText(getDia(data.getInt("DIA_ID")));

			String fecha = data.getString("DIA");

			TextView label2 = findViewById(R.id.label2);
			label2.setTypeface(AppFonts.getSourceSansBold(getAssets()));
			// Shows the last two characters of DIA; a value shorter than two characters throws,
			// and the catch below stops the rest of the redraw.
			label2.setText(fecha.substring(fecha.length() - 2));

			TextView label3 = findViewById(R.id.label3);
			label3.setTypeface(AppFonts.getSourceSansBold(getAssets()));
			label3.setText(data.getString("NOMBRE"));

			TextView label4 = findViewById(R.id.label4);
			label4.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
			label4.setText(data.getString("TIPO"));

			TextView label6 = findViewById(R.id.label6);
			label6.setTypeface(AppFonts.getSourceSansBold(getAssets()));
			label6.setText(data.getString("HOYOS"));

			UserPreferences prefs = new UserPreferences(context);

			// Exact string comparison of CREADOR with the stored user id; only the group's creator
			// may change packages, caddies and counts or save.
			editable = (data.getString("CREADOR").equals(prefs.getUserId()));

			jugadores = data.getInt("JUGADORES");

			LayoutInflater inflater = getLayoutInflater();

			int i = 0;

			grupoLayout.removeAllViews();

			// The pre-increment gives 1-based positions while i - 1 indexes NOMBRES; with 3
			// players the rows read 1, 2, 3 from NOMBRES entries 0, 1, 2. If NOMBRES has fewer
			// entries than JUGADORES, the read throws and the redraw stops.
			while(i < jugadores) {
				View child = inflater.inflate(R.layout.row_golf_grupo, null);

				TextView posicion = child.findViewById(R.id.posicion);
				TextView nombre = child.findViewById(R.id.nombre);

				posicion.setText(String.format(Locale.getDefault(),"%d", ++i));
				nombre.setText(data.getJSONArray("NOMBRES").getJSONObject(i - 1).getString("NOMBRE"));

				grupoLayout.addView(child);
			}

			if(editable) {

				paqueteLayout.setVisibility(View.VISIBLE);

				PaquetesGolf pg = new PaquetesGolf();
				final JSONObject[] paquetes;

				paquetes = pg.getPaquetes(jugadores);

				// A new listener is set on every reload, so it always captures the paquetes array
				// built for the current player count.
				paquetesField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
											   int pos, long id) {

						// Ignora la seleccion inicial que dispara setSelection
						if(ready++ < 1)
							return;

						// Trace: after reload, ready is 0, so the setSelection callback finds 0,
						// raises it to 1 and returns. A later real pick finds 1, stores the
						// package and index, and calls reload, which resets ready so its own
						// rebuild callback is skipped again.
						paquete = paquetes[pos];

						selected = pos;

						reload(data);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				List<String> list = new ArrayList<String>();

				for(i = 0; i < paquetes.length; i++) {
					try {
						list.add(paquetes[i].getString("Nombre"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				ArrayAdapter spinnerAdapter = new ArrayAdapter(context, R.layout.spinner_item, list);

				paquetesField.setAdapter(spinnerAdapter);

				// Restores the previous choice after the new adapter replaces the old one; this
				// call produces the callback that the ready check skips.
				paquetesField.setSelection(selected);
			} else {
				// Members who are not the creator see no package picker, a dimmed save button and
				// disabled count buttons; no line in reload enables these again.
				paqueteLayout.setVisibility(View.GONE);

				reservar.setEnabled(false);
				reservar.setAlpha(0.4f);

				carrito0.setEnabled(false);
				carrito1.setEnabled(false);
				carrito2.setEnabled(false);
				carrito3.setEnabled(false);
				carrito4.setEnabled(false);

				carreta0.setEnabled(false);
				carreta1.setEnabled(false);
				carreta2.setEnabled(false);
				carreta3.setEnabled(false);
				carreta4.setEnabled(false);

				carretaE0.setEnabled(false);
				carretaE1.setEnabled(false);
				carretaE2.setEnabled(false);
				carretaE3.setEnabled(false);
				carretaE4.setEnabled(false);
			}

			// With a chosen package, the caddie slots and the three counts come from its Caddies,
			// Carritos, Carretas and eCart values, not from the server's counts.
			if(paquete != null){

				int caddies = paquete.getInt("Caddies");
				carritos = paquete.getInt("Carritos");
				carretas = paquete.getInt("Carretas");
				carretasE = paquete.getInt("eCart");

				JSONArray array = data.getJSONArray("CADDIES");

				// Draws exactly as many slots as the package allows. For example, with 3 package
				// caddies and 1 entry in CADDIES, the first row shows that caddie and the other
				// two show the add placeholder; entries beyond the package count are not drawn.
				if(caddies > 0) {

					caddieLayout.setVisibility(View.VISIBLE);

					caddiesLayout.removeAllViews();

					for(i = 0; i < caddies; i++) {
						View child = inflater.inflate(R.layout.row_golf_caddie, null);

						Button cancelarCaddie = child.findViewById(R.id.cancelCaddieBtn);

						TextView caddieLabel = child.findViewById(R.id.caddieLabel);
						caddieLabel.setTypeface(AppFonts.getSourceSansRegular(getAssets()));

						ImageView roundedCorners = child.findViewById(R.id.roundedCorners);
						UrlButton caddieImage = child.findViewById(R.id.caddieButton);
						// Clears the image and background before the row gets either a loaded
						// photo or the add-caddie drawable.
						caddieImage.setImage(null);
						caddieImage.setBackground(null);

						if(array.length() > i) {
							JSONObject obj = array.getJSONObject(i);
							caddieLabel.setText(String.format("%s %s", obj.getString("CADDIE_N"), obj.getString("CADDIE_A")));
							roundedCorners.setVisibility(View.VISIBLE);
							UiUtils.loadImageUrl(cache, caddieImage, obj.getString("CADDIE_F"), true, this);

							cancelarCaddie.setVisibility(View.VISIBLE);

							// Captured by both listeners so a tap acts on this row's caddie.
							final String caddieId = obj.getString("CADDIE_ID");

							cancelarCaddie.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									cancelarCaddie(caddieId);
								}
							});
							caddieImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									editCaddie(caddieId);
								}
							});
						} else {
							// An empty slot opens the caddie screen with no OLD_CADDIE extra, that
							// is, as a new assignment rather than a replacement.
							caddieLabel.setText("Asignar Caddie");
							caddieImage.setBackgroundResource(R.drawable.btn_add_caddie2);
							roundedCorners.setVisibility(View.INVISIBLE);
							cancelarCaddie.setVisibility(View.INVISIBLE);
							caddieImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									editCaddie(null);
								}
							});
						}

						// Non-creators keep the row but lose the cancel button; editCaddie and
						// cancelarCaddie return early for them anyway.
						if(!editable) {
							cancelarCaddie.setVisibility(View.INVISIBLE);
						}

						caddiesLayout.addView(child);
					}

				} else {
					caddieLayout.setVisibility(View.GONE);
				}

				// A count of 1 to 4 highlights the matching button through clickCarritos, which
				// sets carritos again from the button label. Above 4, the row is shown with no
				// button highlighted and carritos keeps the value; 0 hides the row.
				if(carritos > 0) {
					carritosLayout.setVisibility(View.VISIBLE);

					if(carritos == 1) {
						clickCarritos(carrito1);
					} else if(carritos == 2) {
						clickCarritos(carrito2);
					} else if(carritos == 3) {
						clickCarritos(carrito3);
					} else if(carritos == 4) {
						clickCarritos(carrito4);
					}
				} else {
					carritosLayout.setVisibility(View.GONE);
				}

				if(carretas > 0) {
					carretasLayout.setVisibility(View.VISIBLE);

					if(carretas == 1) {
						clickCarretas(carreta1);
					} else if(carretas == 2) {
						clickCarretas(carreta2);
					} else if(carretas == 3) {
						clickCarretas(carreta3);
					} else if(carretas == 4) {
						clickCarretas(carreta4);
					}
				} else {
					carretasLayout.setVisibility(View.GONE);
				}

				if(carretasE > 0) {
					carretasELayout.setVisibility(View.VISIBLE);

					if(carretasE == 1) {
						clickCarretasE(carretaE1);
					} else if(carretasE == 2) {
						clickCarretasE(carretaE2);
					} else if(carretasE == 3) {
						clickCarretasE(carretaE3);
					} else if(carretasE == 4) {
						clickCarretasE(carretaE4);
					}
				} else {
					carretasELayout.setVisibility(View.GONE);
				}

			} else {

				// Without a package, only the caddies already assigned on the server are listed,
				// each with edit and cancel actions, and no empty slots are added.
				JSONArray array = data.getJSONArray("CADDIES");

				caddieLayout.setVisibility(View.VISIBLE);

				caddiesLayout.removeAllViews();

				for(i = 0; i < array.length(); i++) {
					View child = inflater.inflate(R.layout.row_golf_caddie, null);

					Button cancelarCaddie = child.findViewById(R.id.cancelCaddieBtn);

					TextView caddieLabel = child.findViewById(R.id.caddieLabel);
					caddieLabel.setTypeface(AppFonts.getSourceSansRegular(getAssets()));

					ImageView roundedCorners = child.findViewById(R.id.roundedCorners);
					UrlButton caddieImage = child.findViewById(R.id.caddieButton);
					caddieImage.setImage(null);
					caddieImage.setBackground(null);

					JSONObject obj = array.getJSONObject(i);
					caddieLabel.setText(String.format("%s %s", obj.getString("CADDIE_N"), obj.getString("CADDIE_A")));
					roundedCorners.setVisibility(View.VISIBLE);
					UiUtils.loadImageUrl(cache, caddieImage, obj.getString("CADDIE_F"), true, this);

					cancelarCaddie.setVisibility(View.VISIBLE);

					final String caddieId = obj.getString("CADDIE_ID");

					cancelarCaddie.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelarCaddie(caddieId);
						}
					});
					caddieImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editCaddie(caddieId);
						}
					});

					if(!editable) {
						cancelarCaddie.setVisibility(View.INVISIBLE);
					}

					caddiesLayout.addView(child);
				}

				// The section is hidden after the loop when the server lists no caddies.
				if(array.length() == 0) {
					caddieLayout.setVisibility(View.GONE);
				}

				// Counts come from the server's current values, so the highlighted buttons match
				// what is stored.
				carritos = data.getInt("CARRITOS");
				carretas = data.getInt("CARRETAS");
				carretasE = data.getInt("ECARTS");

				if(carritos > 0) {
					carritosLayout.setVisibility(View.VISIBLE);

					if(carritos == 1) {
						clickCarritos(carrito1);
					} else if(carritos == 2) {
						clickCarritos(carrito2);
					} else if(carritos == 3) {
						clickCarritos(carrito3);
					} else if(carritos == 4) {
						clickCarritos(carrito4);
					}
				} else {
					carritosLayout.setVisibility(View.GONE);
				}

				if(carretas > 0) {
					carretasLayout.setVisibility(View.VISIBLE);

					if(carretas == 1) {
						clickCarretas(carreta1);
					} else if(carretas == 2) {
						clickCarretas(carreta2);
					} else if(carretas == 3) {
						clickCarretas(carreta3);
					} else if(carretas == 4) {
						clickCarretas(carreta4);
					}
				} else {
					carretasLayout.setVisibility(View.GONE);
				}

				if(carretasE > 0) {
					carretasELayout.setVisibility(View.VISIBLE);

					if(carretasE == 1) {
						clickCarretasE(carretaE1);
					} else if(carretasE == 2) {
						clickCarretasE(carretaE2);
					} else if(carretasE == 3) {
						clickCarretasE(carretaE3);
					} else if(carretasE == 4) {
						clickCarretasE(carretaE4);
					}
				} else {
					carretasELayout.setVisibility(View.GONE);
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}

		// Reset again after the rebuild so the selection callback produced by the adapter change
		// and setSelection still finds 0 and is skipped.
		ready = 0;
	}

	/**
	 * Reads the count from the tapped button's label, so a button labelled 3 sets carritos to 3;
	 * non-numeric text would throw. All five buttons go back to the plain style and only the
	 * tapped one is highlighted. Nothing is sent until reservar.
	 */
	public void clickCarritos(View v) {
		Button button = (Button) v;
		carritos = Integer.parseInt((String) button.getText());

		carrito0.setTextColor(getResources().getColor(R.color.button_on));
		carrito0.setBackgroundResource(R.drawable.btn_back_small);
		carrito1.setTextColor(getResources().getColor(R.color.button_on));
		carrito1.setBackgroundResource(R.drawable.btn_back_small);
		carrito2.setTextColor(getResources().getColor(R.color.button_on));
		carrito2.setBackgroundResource(R.drawable.btn_back_small);
		carrito3.setTextColor(getResources().getColor(R.color.button_on));
		carrito3.setBackgroundResource(R.drawable.btn_back_small);
		carrito4.setTextColor(getResources().getColor(R.color.button_on));
		carrito4.setBackgroundResource(R.drawable.btn_back_small);
		button.setTextColor(getResources().getColor(R.color.button_off));
		button.setBackgroundResource(R.drawable.btn_back_small_selected);
	}

	/**
	 * Same as clickCarritos for the carreta buttons and the carretas count.
	 */
	public void clickCarretas(View v) {
		Button button = (Button) v;
		carretas = Integer.parseInt((String) button.getText());

		carreta0.setTextColor(getResources().getColor(R.color.button_on));
		carreta0.setBackgroundResource(R.drawable.btn_back_small);
		carreta1.setTextColor(getResources().getColor(R.color.button_on));
		carreta1.setBackgroundResource(R.drawable.btn_back_small);
		carreta2.setTextColor(getResources().getColor(R.color.button_on));
		carreta2.setBackgroundResource(R.drawable.btn_back_small);
		carreta3.setTextColor(getResources().getColor(R.color.button_on));
		carreta3.setBackgroundResource(R.drawable.btn_back_small);
		carreta4.setTextColor(getResources().getColor(R.color.button_on));
		carreta4.setBackgroundResource(R.drawable.btn_back_small);
		button.setTextColor(getResources().getColor(R.color.button_off));
		button.setBackgroundResource(R.drawable.btn_back_small_selected);
	}

	/**
	 * Same as clickCarritos for the eCart buttons and the carretasE count.
	 */
	public void clickCarretasE(View v) {
		Button button = (Button) v;
		carretasE = Integer.parseInt((String) button.getText());

		carretaE0.setTextColor(getResources().getColor(R.color.button_on));
		carretaE0.setBackgroundResource(R.drawable.btn_back_small);
		carretaE1.setTextColor(getResources().getColor(R.color.button_on));
		carretaE1.setBackgroundResource(R.drawable.btn_back_small);
		carretaE2.setTextColor(getResources().getColor(R.color.button_on));
		carretaE2.setBackgroundResource(R.drawable.btn_back_small);
		carretaE3.setTextColor(getResources().getColor(R.color.button_on));
		carretaE3.setBackgroundResource(R.drawable.btn_back_small);
		carretaE4.setTextColor(getResources().getColor(R.color.button_on));
		carretaE4.setBackgroundResource(R.drawable.btn_back_small);
		button.setTextColor(getResources().getColor(R.color.button_off));
		button.setBackgroundResource(R.drawable.btn_back_small_selected);
	}

	/**
	 * The wording differs for the creator and for other members, but both send the same
	 * golfReservaCancelar request for reservaId. Confirmation sits on the dialog's negative
	 * button; the positive No button only closes the dialog.
	 */
	public void cancelarReserva(View v) {

		String mensaje;

		if(editable) {
			mensaje = "Est\u00e1s seguro que deseas cancelar esta reservaci\u00f3n?";
		} else {
			mensaje = "Est\u00e1s seguro que deseas cancelar t\u00fa reservaci\u00f3n dentro de este grupo?";
		}

		new androidx.appcompat.app.AlertDialog.Builder(context)
				.setTitle("CANCELAR")
				.setMessage(mensaje)
				.setCancelable(true)
				.setNegativeButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cancelando_reserva_title, R.string.cancelando_reserva);
                        UserPreferences prefs = new UserPreferences(context);
                        ServerClient.golfReservaCancelar(reservaId, prefs, cancelResponse);
					}
				})
				.setPositiveButton("No", null).show();
	}

	/**
	 * Creator only. Opens the caddie screen for this reservation in group mode, adding OLD_CADDIE
	 * when an assigned caddie is being replaced; onResume refetches when the user comes back.
	 */
	private void editCaddie(String oldCaddie) {

		if(!editable) {
			return;
		}

		Intent i = new Intent(context, GolfCaddiesActivity.class);

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.putExtra("RESERVA", reservaId);
		i.putExtra("GRUPO", true);

		if(oldCaddie != null) {
			i.putExtra("OLD_CADDIE", oldCaddie);
		}

        context.startActivity(i);
	}

	/**
	 * Creator only. After confirmation it sends the caddie cancel, and cancelCaddieResponse then
	 * refetches to redraw the rows.
	 */
	private void cancelarCaddie(final String oldCaddie) {

		if(!editable) {
			return;
		}

		new androidx.appcompat.app.AlertDialog.Builder(context)
				.setTitle("CANCELAR CADDIE")
				.setMessage("Est\u00e1s seguro que deseas cancelar este caddie?")
				.setCancelable(true)
				.setNegativeButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cancelando_reserva_title, R.string.cancelando_caddie);
                        UserPreferences prefs = new UserPreferences(context);
                        ServerClient.golfCaddieCancelar(reservaId, oldCaddie, prefs, cancelCaddieResponse);
					}
				})
				.setPositiveButton("No", null).show();
	}

	/**
	 * Creator only. Sends the three counts as text; for example carritos 2, carretas 0 and
	 * carretasE 1 are sent as "2", "0" and "1". Caddies are not part of this request.
	 */
	public void reservar(View v) {

		if(!editable) {
			return;
		}

        progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
        UserPreferences prefs = new UserPreferences(this);

        ServerClient.golfReservaRecurso(reservaId, String.valueOf(carritos), String.valueOf(carretas), String.valueOf(carretasE), prefs, reservaResponse);
	}

	/**
	 * Maps 1 to DOMINGO through 7 to SABADO; any other id returns an empty string.
	 */
	private String getDia(int id) {
		switch(id) {
			case 1:
				return "DOMINGO";

			case 2:
				return "LUNES";

			case 3:
				return "MARTES";

			case 4:
				return "MI\u00c9RCOLES";

			case 5:
				return "JUEVES";

			case 6:
				return "VIERNES";

			case 7:
				return "SABADO";
		}

		return "";
	}

	/**
	 * Runs the fetch off the UI thread and passes a non-null result to reload; isRefresh is stored
	 * by the constructor.
	 */
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

		boolean isRefresh = false;

		public RetrieveData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			UserPreferences prefs = new UserPreferences(context);
			// Builds the request URL from the current user id and the reservation id taken from
			// the intent.
			String url = String.format(dataUrl, prefs.getUserId(), reservaId);
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, false);
		}

		@Override
		protected void onPostExecute(final JSONObject json) {

			// A null result leaves the progress bar visible and the previous screen contents
			// unchanged.
			if(json != null) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reload(json);
						}
					});
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
