/*
 * Lets a resident register a guest invitation with date, time, name, identification and visit
 * type. onCreate opens a loading dialog and requests the form options. invitadosConfResponse fills
 * both spinners and keeps the option arrays, so a selected position can be turned back into an Id.
 * The pickers set fecha and hora. guardar validates the form, sends it, and invitacionResponse
 * closes the screen with RESULT_OK once the success message is accepted.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CrearInvitacionActivity extends AppCompatActivity {

	private Activity context;
	private EditText fieldNombre;
	private EditText fieldIdentificacion;
	private Spinner spinnerTipoIdentificacion;
	private Spinner spinnerTipoVisita;
	private TextView fechaLbl;
	private TextView horaLbl;

	/**
	 * fecha holds the date as dd/MM/yyyy and hora the 24-hour time as HH:mm:00, both set by the
	 * pickers. Both are null until picked, which validarDatos rejects.
	 */
	String fecha;
	String hora;

	private UserPreferences pref;
    /**
     * Shared by the load and send requests: it is reassigned before each call and dismissed by
     * whichever handler answers.
     */
    private ProgressDialog progress;

	/**
	 * Kept from the config response so a spinner's selected position maps back to the matching
	 * entry's Id. Both stay null until that response parses.
	 */
	JSONArray tiposIdentificacion, tiposVisita;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crear_invitacion);
		ActionBar supportActionBar = getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();
        View customActionBar = UiUtils.setActionBar(supportActionBar, inflater, false, "INVITADOS", this);
		UiUtils.setBackActionBar(customActionBar, this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context = this;
		fieldNombre = findViewById(R.id.editText_nombre);
		fieldIdentificacion = findViewById(R.id.editText_identificacion);
		spinnerTipoIdentificacion = findViewById(R.id.spinner_tipo_identificacion);
		spinnerTipoVisita = findViewById(R.id.spinner_tipo_visita);
		fechaLbl = findViewById(R.id.field_fecha);
		fechaLbl.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				chooseDia();
			}});
		horaLbl = findViewById(R.id.field_hora);
		horaLbl.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				chooseHora();
			}});
		pref = new UserPreferences(context);
		// The dialog stays up until invitadosConfResponse answers, whether it succeeds or fails.
		progress = UiUtils.showSendingDataDialog(context, "", "Cargando");
		ServerClient.getDatosInvitaciones(invitadosConfResponse);
	}

	public void chooseDia() {

        // If nothing has focus, getCurrentFocus returns null and the exception is caught, so the
        // picker still opens.
        try {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),0);
        } catch(Exception e){
            e.printStackTrace();
        }

		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePicker = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {

				// Zero-padded day, then month, so day 5 of month index 2
				// gives "05/03/" followed by the year.
				String dayS;
				if (day > 9) {
					dayS = String.valueOf(day);
				} else {
					dayS = "0" + day;
				}

				String monthS;
				// month is zero-based, so index 9 is the first that needs two digits, shown as 10.
				if (month >= 9) {
					monthS = String.valueOf(month+1);
				} else {
					monthS = "0" + (month+1);
				}

				fecha = dayS + "/" + monthS + "/" + year;
				fechaLbl.setText(dayS + "/" + monthS + "/" + year);
			}

		}, year, month, day);
		// Days before today cannot be chosen; the bound is one second before now.
		datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		datePicker.show();
	}

	public void chooseHora() {

        try {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),0);
        } catch(Exception e){
            e.printStackTrace();
        }

		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// The trailing false selects a 12-hour clock display.
		TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				formatHora(hour, minute);
			}

		}, hour, minute, false);
		timePicker.show();
	}

	/**
	 * Builds a 24-hour value for the request and a 12-hour label. Hour 13, minute 5 gives hora
	 * "13:05:00" and the label "01:05 PM". Hour 12 stays 12, and hour 0 gives "00:05 AM".
	 */
	private void formatHora(int hour, int minute) {

		String format = hour > 11 ? " PM" : " AM";
		String hourS = hour > 9 ? String.valueOf(hour) : "0" + (hour);
		hour = hour == 12 ? hour : hour % 12;
		String hourNS = hour > 9 ? String.valueOf(hour) : "0" + (hour);
		String minuteS = minute > 9 ? String.valueOf(minute) : "0" + minute;
		hora = hourS + ":" + minuteS + ":00";
		horaLbl.setText(hourNS + ":" + minuteS + format);
	}

	public void guardar(View v) {

		// Only a form that passes every check reaches the request.
		if (validarDatos()) {
			String tipoVisitaId, tipoIdentificacionId;
			try {

				// Positions are read from the spinners at send time. If the lists never loaded or
				// nothing is selected, the lookup throws into the catch below.
				tipoVisitaId = tiposVisita.getJSONObject(spinnerTipoVisita.getSelectedItemPosition()).getString("Id");
				// Joins to dd/MM/yyyy HH:mm:00, for example "05/03/2025 13:05:00".
				String fechaHora = fecha + " " + hora;
				String nombre = fieldNombre.getText().toString();
				String identificacion = fieldIdentificacion.getText().toString();
				tipoIdentificacionId = tiposIdentificacion.getJSONObject(spinnerTipoIdentificacion.getSelectedItemPosition()).getString("Id");
				String residenteId = pref.getCarnet();
				String residenteNombre = pref.getName();
                progress = UiUtils.showSendingDataDialog(context, "", "Enviando Información.");
				ServerClient.crearInvitacion(tipoVisitaId, fechaHora, nombre, identificacion, tipoIdentificacionId, residenteId, residenteNombre, invitacionResponse);

			} catch (Exception e) {
				// A lookup failure (type lists not loaded or empty) aborts rather than sending
				// partial data, and the load failure is shown again.
				UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
			}
		}
	}

	/**
	 * Checks run in order and stop at the first missing value, so only one alert shows. The text
	 * fields only need to be non-empty, and the spinner choices are not checked here.
	 */
	public boolean validarDatos() {
		if (fecha == null || fecha.equals("")) {
			UiUtils.showErrorAlert(context, "ALERTA", "Debe ingresar la fecha.");
			return false;
		}
		if (hora == null || hora.equals("")) {
			UiUtils.showErrorAlert(context, "ALERTA", "Debe ingresar la hora.");
			return false;
		}
		if (fieldNombre.getText().toString().isEmpty()) {
			UiUtils.showErrorAlert(context, "ALERTA", "Debe ingresar el nombre del invitado.");
			return false;
		}
		if (fieldIdentificacion.getText().toString().isEmpty()) {
			UiUtils.showErrorAlert(context, "ALERTA", "Debe ingresar la identificación.");
			return false;
		}
		return true;
	}

	AsyncHttpResponseHandler invitacionResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            progress.dismiss();
			// Only a body that ServerClient.validateResponse accepts is parsed.
			if (ServerClient.validateResponse(context, responseBody)) {
				try {
					String responseString = new String(responseBody, "UTF-8");
					// Html.fromHtml turns HTML entities in the body into plain characters before
					// the JSON parse.
					responseString = Html.fromHtml(responseString).toString();

					JSONObject response = new JSONObject(responseString);
					String sucessMsg = response.getString("EXITO");
					// Accepting the EXITO message closes the screen with RESULT_OK. A parse
					// failure is only logged and leaves the screen open.
					UiUtils.showAceptanceAlert(context, "", sucessMsg, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
            progress.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};

	AsyncHttpResponseHandler invitadosConfResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			progress.dismiss();

			try {
				
				String responseString = new String(responseBody, "UTF-8");
				responseString = Html.fromHtml(responseString).toString();

				JSONObject data = new JSONObject(responseString);
				// The lists are parsed one after the other. If the identification list fails, the
				// visit spinner stays empty and tiposVisita stays null.
				tiposIdentificacion = data.getJSONArray("TIPOS_IDENTIFICACION");
				List<String> list = new ArrayList<String>();

				for (int i = 0; i < tiposIdentificacion.length(); i++) {
					list.add(tiposIdentificacion.getJSONObject(i).getString("Descripcion"));
				}

				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
				spinnerTipoIdentificacion.setAdapter(dataAdapter);

				tiposVisita = data.getJSONArray("TIPOS_VISITAS");

				list = new ArrayList<String>();

				for (int i = 0; i < tiposVisita.length(); i++) {
					list.add(tiposVisita.getJSONObject(i).getString("Descripcion"));
				}

				dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);

				spinnerTipoVisita.setAdapter(dataAdapter);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
				Throwable e) {
            progress.dismiss();

            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);


		}

	};

}
