/*
 * Builds a horizontal strip of day cells for the golf instructors screen, showing the DIA text and
 * the last two characters of FECHA. loadContent clears the strip and calls addFecha for each JSON
 * entry. Unlike a strip that highlights its first cell, no cell is highlighted until the first
 * tap. The tap passes the entry to the activity's showDia, scrolls the strip and records the
 * highlighted pair in selected1 and selected2.
 */
package com.alvivo.android.crcc.ui;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfProfesoresActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfProfesoresDiasScrollView {
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private static final int width=120;
	private static final int height=80;
	private GolfProfesoresActivity context;
	/**
	 * Both stay null until the first tap and are always assigned together.
	 */
	private TextView selected1,selected2;
    
    public GolfProfesoresDiasScrollView(GolfProfesoresActivity context, HorizontalScrollView scrollView) {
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
		
		try{
			dia.setText(json.getString("DIA"));
			String date=json.getString("FECHA");
			// Keeps the last two characters; a FECHA shorter than two characters throws an
			// exception that this catch does not handle.
			numero.setText(date.substring(date.length()-2));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		view.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				context.showDia(json);
				// Scrolls to the cell before the tapped one: pos 4 gives 3 * 120 = 360 dp.
				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
				// Needed because nothing is highlighted before the first tap; selected2 is checked
				// through selected1 since the two are set as a pair.
				if(selected1!=null) {
					selected1.setTextColor(context.getResources().getColor(R.color.texto_golf));
			    	selected2.setTextColor(context.getResources().getColor(R.color.texto_golf));
				}
		    	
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

	public void reservar(View view) {
	}
}
