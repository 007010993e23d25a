/*
 * Lists golf tee-time blocks for a new reservation and lets the user pick one. Each block is
 * enabled only if its free places cover the player count and its holes fit the chosen hole count;
 * disabled blocks are faded and get no click handler. Picking a block stores its index here and
 * its JSON in the activity's selectedBloque, then rebinds so only that row is highlighted.
 */
package com.alvivo.android.crcc.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.NewReservaGolfActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import org.json.JSONObject;

public class GolfBloquesAdapter extends ArrayAdapter<JSONObject> {

	private NewReservaGolfActivity activity;
	int layoutResourceId; 
	JSONObject[] data;

	/**
	 * Index of the highlighted row; -1, set in the constructor, means nothing is picked yet.
	 */
	int selected;
	/**
	 * Number of players; blocks with fewer free places than this are disabled.
	 */
	int jugadores;
	/**
	 * Hole count chosen by the user, compared against each block's fixed or maximum holes.
	 */
	int selectedHoyos;

	public GolfBloquesAdapter(NewReservaGolfActivity activity, JSONObject[] data, int selectedHoyos, int jugadores) {
		super(activity, R.layout.row_golf_bloque, data);
		this.activity = activity; 
		this.layoutResourceId = R.layout.row_golf_bloque;
		this.data = data;
		this.jugadores = jugadores;
		this.selected = -1;
		this.selectedHoyos = selectedHoyos;
		
	}
	
	@Override
	public View getView(final int position, View row, ViewGroup parent) {

		Holder holder = null;
		
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new Holder();
			holder.header = row.findViewById(R.id.headerLayout);
			holder.tituloHeader = row.findViewById(R.id.label0);
			
			holder.content = row.findViewById(R.id.container);
			holder.hora = row.findViewById(R.id.label1);
			holder.pm = row.findViewById(R.id.label2);
			holder.campo = row.findViewById(R.id.label3);
			holder.hoyos = row.findViewById(R.id.label4);
			holder.selectBtn = row.findViewById(R.id.selectButton);
			
			// Fonts are applied only when the row is first inflated, since recycled rows keep
			// them.
			holder.tituloHeader.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
			holder.hora.setTypeface(AppFonts.getSourceSansBold(activity.getAssets()));
			holder.pm.setTypeface(AppFonts.getSourceSansBold(activity.getAssets()));
			holder.campo.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
			holder.hoyos.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
			
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		// Initialize
		final JSONObject json = data[position];
		
		
		// Update
		try {
			
			// Position 0 always shows a header, so the first block needs a "HEAD" key; otherwise
			// getString throws and the catch skips the rest of that row's binding.
			boolean isHeader = position == 0 || json.has("HEAD");
			
			holder.header.setVisibility(isHeader ? View.VISIBLE : View.GONE);
			holder.tituloHeader.setText(isHeader ? json.getString("HEAD") : "");
			
			boolean disabled = false;
			
			
			String hora = json.getString("NOMBRE");
			
			// The last two characters are split off as the suffix: "7:30 AM" gives "7:30 " and
			// "AM". Text without AM or PM is shown whole with an empty suffix.
			if (hora.contains("AM") || hora.contains("PM")){
				holder.hora.setText(hora.substring(0,hora.length()-2));
				holder.pm.setText(hora.substring(hora.length()-2));
			} else {
				holder.hora.setText(hora);
				holder.pm.setText("");
			}
			
			String campo = "";
			
			// Free places are CAPACIDAD minus OCUPADO: capacity 4 with 1 taken gives "3
			// disponible", and that block is still disabled when jugadores is 4.
			int disponibles = json.getInt("CAPACIDAD")-json.getInt("OCUPADO");
			
			if (disponibles <= 0) {
				campo = "0 disponibles";
				disabled = true;
			} else {
				campo = String.format("%d disponible", disponibles);
			}
			
			
			if (disponibles < jugadores) {
				disabled = true;
			}
			
			
			int max_hoyos = json.getInt("MAX_HOYOS");
			int hoyos = json.getInt("HOYOS");
			
			// A positive HOYOS fixes the block's holes, which must equal selectedHoyos. Zero or
			// less falls back to MAX_HOYOS as an upper limit: a block with maximum 9 is disabled
			// when 18 is selected.
			if (hoyos > 0) {
				holder.hoyos.setText(String.format("%d Hoyos", hoyos));
				
				if (hoyos != selectedHoyos) {
					disabled = true;
				}
				
			} else {
				holder.hoyos.setText(String.format("Max %d Hoyos", max_hoyos));
				
				if (max_hoyos < selectedHoyos) {
					disabled = true;
				}
			}
			
			
			holder.campo.setText(campo);
			
			
			
			
			
			
			// The button is disabled and the texts are faded to half opacity when any of the
			// checks failed.
			holder.selectBtn.setEnabled(!disabled);
			
			holder.selectBtn.setAlpha(disabled ? .5f : 1f);
			holder.hora.setAlpha(disabled ? .5f : 1f);
			holder.pm.setAlpha(disabled ? .5f : 1f);
			holder.campo.setAlpha(disabled ? .5f : 1f);
			
			holder.hoyos.setAlpha(disabled ? .5f : 1f);
		
			
			// Only enabled blocks get a listener; a recycled row may keep an older one, but a
			// disabled button does not receive clicks.
			if (!disabled) {
				holder.selectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selected = position;
						activity.selectedBloque = json;
						
						// Rebinding every row moves the highlight from the previous selection to
						// this one.
						notifyDataSetChanged();
					}
				});
			}
			
			if (selected == position) {
				holder.content.setBackgroundColor(Color.parseColor("#4caaa8"));
			} else {
				holder.content.setBackgroundColor(Color.WHITE);
			}
			
			
			
        } catch (Exception e) {
            e.printStackTrace();
        }
		
				
		return row;
	}
	
	private class Holder {

		RelativeLayout header;
		TextView tituloHeader;
		RelativeLayout content;
		TextView hora;
		TextView pm;
		TextView campo;
		TextView hoyos;
		Button selectBtn;
	}

	@Override
	public int getCount() {
		return data.length;
	}
	
}
