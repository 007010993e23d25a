/*
 * Shows the user's active golf reservations, with an optional message row first and a placeholder
 * row when there are none. getCount and getView both work from isEmpty and whether msg is
 * non-empty, so the message takes position 0 and shifts data indexes by one. Each reservation
 * row's button depends on TIPO: practice and class rows call the activity's cancel methods,
 * tournament rows open the tournament editor, and any other type opens the group or single
 * reservation editor.
 */
package com.alvivo.android.crcc.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.EditReservaGolfActivity;
import com.alvivo.android.crcc.EditReservaGolfGrupoActivity;
import com.alvivo.android.crcc.GolfCrearReservaTorneoActivity;
import com.alvivo.android.crcc.HomeGolfActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import org.json.JSONException;
import org.json.JSONObject;

public class GolfReservasAdapter extends ArrayAdapter<JSONObject> {

	HomeGolfActivity context;
	int layoutResourceId; 
	JSONObject[] data;
	String msg;
	/**
	 * Computed once from the array given to the constructor; the adapter does not recompute it.
	 */
	boolean isEmpty;

	public GolfReservasAdapter(HomeGolfActivity context, JSONObject[] data, String msg) {
		
		super(context, R.layout.row_golf_reserva, data);
		this.context = context; 
		this.layoutResourceId = R.layout.row_golf_reserva;
		this.data = data;
		this.isEmpty = data.length == 0;
		this.msg = msg;
	}
	
	@Override
	public int getCount() {
		// msg must not be null. With 3 reservations and a message the count is 4; with none and a
		// message it is 2; with none and no message it is 1 (the placeholder alone).
		return (isEmpty ? 1 : data.length)+(msg.isEmpty()  ? 0 : 1);
	}



	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		
		Holder holder = null;
		
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new Holder();
			
			holder.msgLayout = row.findViewById(R.id.msglayout);
			holder.mensaje = row.findViewById(R.id.label0);
			
			holder.golfLayout = row.findViewById(R.id.golfLayout);
			holder.dia = row.findViewById(R.id.label1);
			holder.fecha = row.findViewById(R.id.label2);
			holder.hora = row.findViewById(R.id.label3);
			holder.tipo = row.findViewById(R.id.label4);
			holder.hoyos = row.findViewById(R.id.label5);
			
			holder.editarButton = row.findViewById(R.id.editButton);

			holder.mensaje.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			holder.dia.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			holder.fecha.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
			holder.hora.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
			holder.tipo.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			holder.hoyos.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		
		// Both layouts are hidden first, because a recycled row may still show either one.
		holder.golfLayout.setVisibility(View.GONE);
		holder.msgLayout.setVisibility(View.GONE);
		
		boolean hasMsg = !msg.isEmpty();
		

		// The message row at position 0 returns early, so it needs no reservation data. It sets
		// its own bold 18-point black style because it shares the TextView with the placeholder.
		if (hasMsg && position == 0) {
			
			holder.msgLayout.setVisibility(View.VISIBLE);

			holder.mensaje.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
			
			holder.mensaje.setText(msg);
			holder.mensaje.setTextSize(18);
			holder.mensaje.setTextColor(Color.BLACK);
			
			return row;
			
		} 
		
		// Reached for every non-message position when the list is empty; getCount leaves exactly
		// one such position.
		if (isEmpty) {
			holder.msgLayout.setVisibility(View.VISIBLE);

			holder.mensaje.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			
			holder.mensaje.setText("NO TIENES RESERVACIONES ACTIVAS");
			holder.mensaje.setTextSize(16);
			
			return row;
		}
		
		
		holder.golfLayout.setVisibility(View.VISIBLE);
		

		// The message row takes position 0 and shifts the data: with a message, position 1 reads
		// data[0].
		final JSONObject json = data[position - (hasMsg ? 1 : 0)];
		
		
		try {
			// An empty DIA_ID leaves the day label untouched; otherwise the number is mapped to a
			// Spanish day name by getDia.
			if (!json.getString("DIA_ID").equals("")) {
				holder.dia.setText(getDia(json.getInt("DIA_ID")));
			}
			
			String fecha = json.getString("DIA");
			// Only the last two characters of DIA are shown, so DIA must hold at least two
			// characters or substring throws.
			holder.fecha.setText(fecha.substring(fecha.length()-2));
			
	        holder.hora.setText(json.getString("NOMBRE")); 
	        
	        String tipo = json.getString("TIPO");
	        holder.tipo.setText(tipo);
	        
	        final String reservaId = json.getString("ID");
	        
	        
	        
	        if (tipo.equals("PRACTICA")) {
	        	
	        	holder.hoyos.setText("");
	        	
	        	holder.editarButton.setBackgroundResource(R.drawable.btn_cancelar_reserva);
				holder.editarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.cancelaPractica(reservaId);
					}
				});
	        	
	        } else if (tipo.equals("CLASE")) {

	        	holder.hoyos.setText(json.getString("HOYOS"));
	        	
	        	holder.editarButton.setBackgroundResource(R.drawable.btn_cancelar_reserva);
				holder.editarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.cancelaClase(reservaId);
					}
				});
				
	        	
	        } else if (tipo.equals("TORNEO")) {
	        	
	        	holder.hoyos.setText(String.format("%s HOYOS", json.getString("HOYOS")));
	        	
	        	// The value is not used, but the call still throws JSONException when "GRUPO" is
	        	// missing, which skips the button setup for that row.
	        	json.getString("GRUPO");

				holder.editarButton.setBackgroundResource(R.drawable.btn_editar);
				holder.editarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tramite = new Intent(context, GolfCrearReservaTorneoActivity.class);
						// Adds FLAG_ACTIVITY_NEW_TASK to the editor intent before it is started
						// from the activity.
						tramite.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						tramite.putExtra("RESERVA", reservaId);
						// Passed as the string "false", not a boolean, so the tournament screen
						// must read it as a string.
						tramite.putExtra("nueva", "false");
						context.startActivity(tramite);
					}
				});
	        	
	        } else {

	        	holder.hoyos.setText(String.format("%s HOYOS", json.getString("HOYOS")));
	        	
	        	String grupo = json.getString("GRUPO");
	        	// Only the exact text "TRUE" opens the group editor; any other value, including
	        	// "true", opens the single reservation editor.
	        	final boolean grupoSelected = "TRUE".equals(grupo);
	        	
	        	holder.editarButton.setBackgroundResource(R.drawable.btn_editar);
				holder.editarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent tramite = new Intent(context, grupoSelected ? EditReservaGolfGrupoActivity.class : EditReservaGolfActivity.class);
						tramite.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						tramite.putExtra("RESERVA", reservaId);
						tramite.putExtra("CONFIRM", false);
						context.startActivity(tramite);
					}
				});
	        }
	        
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        
		
		
				
		return row;
	}

	/**
	 * Uses the same numbering as Calendar: 1 is DOMINGO through 7, SABADO; any other number gives
	 * an empty string.
	 */
	private String getDia(int dia_id) {
		
		String dia = "";
		
		switch (dia_id) {
			case 1 : dia = "DOMINGO"; break;
			case 2 : dia = "LUNES"; break;
			case 3 : dia = "MARTES"; break;
			case 4 : dia = "MIÉRCOLES"; break;
			case 5 : dia = "JUEVES"; break;
			case 6 : dia = "VIERNES"; break;
			case 7 : dia = "SABADO"; break;
		}
		return dia;
	}

	private class Holder {
		RelativeLayout msgLayout;
		TextView mensaje;
		RelativeLayout golfLayout;
		TextView dia;
		TextView fecha;
		TextView hora;
		TextView tipo;
		TextView hoyos;
		Button editarButton; 
	}

}
