/*
 * Lists golf tournaments. The one-argument constructor instead builds a single placeholder row
 * that carries no data. Each real row shows start time, name, date, holes, free places and mode,
 * formatted by militaryToNormal and dateToText. Its button opens GolfCrearReservaTorneoActivity
 * with the tournament JSON and "nueva" set to "true". cancelReserva is a response handler that
 * dismisses progressDialog and shows either the server's EXITO text or an error.
 */
package com.alvivo.android.crcc.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfCrearReservaTorneoActivity;
import com.alvivo.android.crcc.GolfListaTorneoActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class TorneosGolfAdapter extends ArrayAdapter<JSONObject> {

	GolfListaTorneoActivity context;
	int layoutResourceId;
	JSONObject[] data = null;
	
	ProgressDialog progressDialog;
	/**
	 * True only for the placeholder constructor. It switches getView to the empty layout and skips
	 * all binding.
	 */
	boolean isEmpty;

	public TorneosGolfAdapter(GolfListaTorneoActivity context, JSONObject[] data) {
		super(context, R.layout.row_torneo_golf, data);
		isEmpty = false;
		this.context = context;
		this.layoutResourceId = R.layout.row_torneo_golf;
		this.data = data;
	}
	
	public TorneosGolfAdapter(GolfListaTorneoActivity context) {
		// Placeholder mode uses one empty JSONObject, so getCount returns 1 and the list shows a
		// single empty-state row.
		super(context, R.layout.row_resercacion_empty, new JSONObject[]{new JSONObject()});
		JSONObject[] data = new JSONObject[1];
		data[0] = new JSONObject();
		isEmpty = true;
		this.context = context;
		this.layoutResourceId = R.layout.row_resercacion_empty;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder = null;
			
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			// The placeholder row has no data fields, so it is styled and returned before the
			// Holder-based binding runs.
			if(isEmpty)	{
				TextView tv =convertView.findViewById(R.id.label1);
				tv.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
				return convertView;
			} else{
				holder = new Holder();
				holder.title = convertView.findViewById(R.id.titulo);
				holder.fecha = convertView.findViewById(R.id.fecha);
				holder.hora = convertView.findViewById(R.id.hora);
				holder.cupos = convertView.findViewById(R.id.cupos);
				holder.modalidad = convertView.findViewById(R.id.modalidad);
				holder.hoyos = convertView.findViewById(R.id.hoyos);
				holder.btnSelecionar = convertView.findViewById(R.id.btnSelecionar);
				convertView.setTag(holder);
			}
		} else {
			if(!isEmpty) {
				holder = (Holder) convertView.getTag();

			}
		}
		
		final JSONObject json = data[position];
		try {
			// horaInicio is an integer in 24-hour HHmm form, for example 1430, and is turned into
			// 12-hour text.
			holder.hora.setText("Inicio: "+militaryToNormal(json.getInt("horaInicio")));
			// nombre may contain HTML, which is rendered as styled text.
			holder.title.setText(Html.fromHtml(json.getString("nombre")));
			holder.fecha.setText(dateToText(json.getString("fechaInicio")));
			holder.hoyos.setText("Hoyos: "+json.getString("cantidadHoyos"));
			holder.cupos.setText("Cupos: "+json.getString("dispParticipantes"));
			holder.modalidad.setText("Modalidad: "+json.getString("modalidad"));
			holder.btnSelecionar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, GolfCrearReservaTorneoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("torneo", json.toString());
					// "nueva" is sent as the string "true", not as a boolean extra.
					intent.putExtra("nueva", "true");
					// NO_HISTORY keeps the reservation screen off the back stack once the user
					// leaves it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(intent);
				}
			});

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Four-digit values parse with "HHmm", while smaller values use "Hmm", where H reads one digit
	 * because a numeric field follows it. For example, 930 parses as 9:30 and formats as "9:30
	 * AM", and 1430 becomes "2:30 PM".
	 */
	private String militaryToNormal(int hour){
		SimpleDateFormat sdf = null;
		if(hour >=1000){
			sdf = new SimpleDateFormat("HHmm", Locale.ENGLISH);
		}else{
			sdf = new SimpleDateFormat("Hmm", Locale.ENGLISH);			
		}		
		final SimpleDateFormat sdfs = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
		Date dt = null;
		try {
		    dt = sdf.parse(String.valueOf(hour));
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return sdfs.format(dt);
	}
	
	/**
	 * Expects yyyy-MM-dd and builds "<day name> <day of month> de <month name>" using
	 * UiUtils.getDia and getMes. Calendar.MONTH counts from 0 for January. Returns "" if parsing
	 * fails.
	 */
	private String dateToText(String fecha) { //yyyy-MM-dd
		final SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		try {
			Date date = sdfIn.parse(fecha);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			String dia = UiUtils.getDia(cal.get(Calendar.DAY_OF_WEEK));
			int dayMonth = cal.get(Calendar.DAY_OF_MONTH);
			String mes = UiUtils.getMes(cal.get(Calendar.MONTH));
			return dia+" "+dayMonth+" de "+mes;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	class Holder {
		TextView title;
		TextView hora;
		TextView fecha;
		TextView hoyos;
		TextView cupos;
		TextView modalidad;
		Button btnSelecionar;
	}

	/**
	 * Dismisses progressDialog first, then shows EXITO as plain text only when
	 * ServerClient.validateResponse accepts the body.
	 */
	final AsyncHttpResponseHandler cancelReserva = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			if (ServerClient.validateResponse(context, responseBody)) {				
				try {
					String responseStr = new String(responseBody, "UTF-8");
					JSONParser jsonParser = new JSONParser(false);
					JSONObject jsonResponse  = jsonParser.getJSONFromString(responseStr);
					
					String message = Html.fromHtml(jsonResponse.getString("EXITO")).toString();
					UiUtils.showInfoDialog(context, "EXITO", message);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			progressDialog.dismiss();
			// The failure alert uses ok_label as its title together with the generic server error
			// message.
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};

}
