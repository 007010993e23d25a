/*
 * Lists the user's reservations, or a single placeholder row when built without data, and lets
 * each one be cancelled. getView fills a recycled row from one JSON entry, formatting the HORA and
 * FECHA values through militaryToNormal and dateToText. The delete button asks for confirmation,
 * opens a progress dialog kept in the shared progressDialog field, and sends a cancel request
 * whose reply goes to the single cancelReserva handler. That handler closes the same dialog and,
 * on a valid reply, has the activity reload its list before showing the server's EXITO message.
 */
package com.alvivo.android.crcc.adapters;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ReservasMisReservasActivity;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservasMisReservasAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Typed as the concrete activity rather than a plain Activity because the cancel handler calls
	 * its reloadAfterDelete.
	 */
	ReservasMisReservasActivity context;
	int layoutResourceId;
	JSONObject data[] = null;
	/**
	 * Set only by the placeholder constructor; getView then inflates the empty-row layout and
	 * skips all binding.
	 */
	boolean isEmpty;
	
	public ReservasMisReservasAdapter (ReservasMisReservasActivity context, JSONObject[] data) {
		super(context, R.layout.row_mis_reservas, data);
		this.context = context;
		this.layoutResourceId = R.layout.row_mis_reservas;
		this.data = data;
	}
	
	/**
	 * Placeholder form: one empty JSONObject makes getCount return 1, so the list shows exactly
	 * one row with the empty-reservation layout.
	 */
	public ReservasMisReservasAdapter (ReservasMisReservasActivity context) {
		super(context, R.layout.row_resercacion_empty, new JSONObject[]{new JSONObject()});
		this.context = context;
		this.layoutResourceId = R.layout.row_resercacion_empty;
		this.data = new JSONObject[]{new JSONObject()};
		isEmpty = true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		
		if (row == null) {			
			LayoutInflater inflater = context.getLayoutInflater();
			
			row = inflater.inflate(layoutResourceId, parent, false);
			// The placeholder row needs no holder or data, so it is returned right after its font
			// is set.
			if (isEmpty) {
				((TextView)row.findViewById(R.id.label1)).setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
				return row;
			}
			holder = new Holder();
			holder.title = row.findViewById(R.id.txtRestaurante);
			holder.fecha = row.findViewById(R.id.txtFecha);
			holder.hora = row.findViewById(R.id.txtHora);
			holder.cantidad = row.findViewById(R.id.txtCantidad);
			holder.reservacion = row.findViewById(R.id.txtReservacion);
			holder.btnBorrar = row.findViewById(R.id.btnBorrar);
			holder.txtHora = row.findViewById(R.id.hora);
			
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		final JSONObject json = data[position];
		try{
			// Entries with HORA get a formatted time and a "Restaurante " prefix. Entries without
			// it hide the time label and clear the time.
			if (json.has("HORA")) {
				holder.hora.setText(militaryToNormal(json.getInt("HORA")));
				holder.title.setText("Restaurante " + Html.fromHtml(json.getString("NOMBRE")));
				holder.txtHora.setVisibility(View.VISIBLE);
			} else {
				holder.title.setText(Html.fromHtml(json.getString("NOMBRE")));
				holder.txtHora.setVisibility(View.GONE);
				holder.hora.setText("");
			}
			holder.cantidad.setText(json.getString("CANTIDAD"));
			holder.reservacion.setText(json.getString("ID"));		
			// The first four characters, "Día:", are greyed by the span below. The rest is the
			// weekday, day, month and year text from dateToText, or nothing if FECHA does not
			// parse as yyyy-MM-dd.
			Spannable s = new SpannableStringBuilder(Html.fromHtml("Día: " + dateToText(json.getString("FECHA"))));
			s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.fecha.setText(s);
			
			// A new listener is set on every bind so the captured json matches the row now shown,
			// not the one this recycled view held before.
			holder.btnBorrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					UiUtils.showAceptanceAlert(context, "ElMINAR RESERVA", "¿Está seguro que desea elimiar la reserva?", "ELIMINAR", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Kept in the field rather than a local because cancelReserva, shared
							// by all rows, dismisses it when the reply arrives.
							progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
							UserPreferences preferences = new UserPreferences(ReservasMisReservasAdapter.this.context);
							try {
								String tipo = json.getString("TIPO");
								ServerClient.sendCancelReservas(preferences, json.getString("ID"), tipo, cancelReserva);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, "Cancelar", null);
				}
			});
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return row;
	}
		
	ProgressDialog progressDialog;
	/**
	 * One handler serves every row's cancel request. It relies on progressDialog having been set
	 * by the click that sent the request.
	 */
	final AsyncHttpResponseHandler cancelReserva = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] body) {
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context, body)) {
				// The reload is requested before the reply body is parsed, so the list refreshes
				// even if the EXITO message cannot be read.
				context.reloadAfterDelete();
				try {
					String response = new String(body, "UTF-8");
					JSONParser parser = new JSONParser(false);
					JSONObject result = parser.getJSONFromString(response);
					
					UiUtils.showInfoDialog(context, "EXITO", Html.fromHtml(result.getString("EXITO")).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context,	R.string.ok_label, R.string.server_error_msg);
		}
	};
	
	/**
	 * Turns an integer time such as 1445 into "2:45 PM". Values of 1000 and up use the HHmm
	 * pattern. Smaller ones use Hmm, so a three-digit value like 930 reads as 9:30 and becomes
	 * "9:30 AM".
	 */
	private String militaryToNormal(int hora) {
		SimpleDateFormat fmt = null;
		if (hora >= 1000) {
			fmt = new SimpleDateFormat("HHmm", Locale.ENGLISH);
		} else {
			fmt = new SimpleDateFormat("Hmm", Locale.ENGLISH);
		}
		SimpleDateFormat displayFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
		
		Date d = null;
		try {
			d = fmt.parse(String.valueOf(hora));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return displayFormat.format(d);
	}
	
	private String dateToText(String date) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);		
		Date d;
		try {
			d = fmt.parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			
			// Calendar.MONTH is zero-based and is passed to UiUtils.getMes unchanged; DAY_OF_WEEK
			// goes to getDia the same way.
			return UiUtils.getDia(c.get(Calendar.DAY_OF_WEEK)) + " " + c.get(Calendar.DAY_OF_MONTH) + " de " + UiUtils.getMes(c.get(Calendar.MONTH)) + " del " + c.get(Calendar.YEAR);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	public int getCount() {
		return data.length;
	}

	static class Holder {
		TextView title;
		TextView fecha;
		TextView hora;
		TextView cantidad;
		TextView reservacion;
		Button btnBorrar;
		TextView txtHora;
	}
}
