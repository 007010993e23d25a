/*
 * Builds a horizontal strip of day cells for the golf booking screen, each showing a weekday name
 * and the last two characters of the date. loadContent clears the strip and calls addFecha for
 * each JSON entry. A tap hands the entry to the activity's showDia, scrolls the strip and moves
 * the brown highlight from the previous pair of labels to the tapped pair. The selected1 and
 * selected2 fields hold that current pair and are shared by every cell's listener.
 */
package com.alvivo.android.crcc.ui;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.NewReservaGolfActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfDiasScrollView {
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private static final int width=120;
	private static final int height=80;
	private NewReservaGolfActivity context;
	/**
	 * Day label and number label of the highlighted cell, always assigned together.
	 */
	private TextView selected1,selected2;
    
    public GolfDiasScrollView(NewReservaGolfActivity context, HorizontalScrollView scrollView) {
		this.context=context;
		this.scrollView=scrollView;
		layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(layout,params);
	}
	
	public void loadContent(JSONArray dias) throws Exception {
		layout.removeAllViews();
		try {
			for(int i=0;i<dias.length();i++) {
				addFecha(dias.getJSONObject(i),i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addFecha(final JSONObject json,final int pos) throws Exception {
		View view=context.getLayoutInflater().inflate(R.layout.row_h_golf, null, false);
		final TextView dia=view.findViewById(R.id.label1);
		final TextView numero=view.findViewById(R.id.label2);
		numero.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
		
		//Seleccion inicial
		if(selected1==null) {
			// Only the first cell ever added gets this highlight, because loadContent does not
			// clear selected1.
			dia.setTextColor(context.getResources().getColor(R.color.divisionBrown));
	    	numero.setTextColor(context.getResources().getColor(R.color.divisionBrown));
			selected1=dia;
			selected2=numero;
		}
		
		try{
			// DIA_ID counts from 1 for Sunday through 7 for Saturday and is turned into text by
			// getDia.
			dia.setText(getDia(json.getInt("DIA_ID")));
			String date=json.getString("DIA");
			// Keeps the last two characters, so a DIA ending in 15 shows 15; a value shorter than
			// two characters throws StringIndexOutOfBoundsException, which this catch does not
			// handle.
			numero.setText(date.substring(date.length()-2,date.length()));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		view.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				context.showDia(json);
				// Scrolls so the cell before the tapped one sits at the left edge: for pos 3 the
				// target is 2 * 120 = 240 dp, converted to pixels.
				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
				// selected1 cannot be null here because the first addFecha call already set it.
				selected1.setTextColor(context.getResources().getColor(R.color.texto_golf));
		    	selected2.setTextColor(context.getResources().getColor(R.color.texto_golf));
		    	
				dia.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	numero.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	
				selected1=dia;
				selected2=numero;
			}
		});
		
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, height));
    	params.setMargins(0, 0, 0, 0);
    	layout.addView(view,params);
	}
	
	/**
	 * Maps 1 to 7 onto weekday names starting with Sunday; any other value gives an empty label.
	 */
	private String getDia(int i) {
		switch (i) {
		case 1:
			return "DOMINGO";
		case 2:
			return "LUNES";
		case 3:
			return "MARTES";
		case 4:
			return "MIÉRCOLES";
		case 5:
			return "JUEVES";
		case 6:
			return "VIERNES";
		case 7:
			return "SABADO";
		default:
			return "";
		}
	}
}
