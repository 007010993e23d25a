/*
 * Builds a horizontal strip of practice time slots, or a single placeholder cell when there are
 * none. loadContent sets isEmpty and then calls addHora, which reads that flag to decide what the
 * cell shows. Each hour cell converts an hhmm integer to 12-hour text with militaryToTime. A tap
 * passes the entry to the activity's showHora, scrolls the strip and moves the brown highlight,
 * tracked in selected1.
 */
package com.alvivo.android.crcc.ui;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfPracticaActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfPracticaHorasScrollView {
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private static final int width=150;
	private static final int height=80;
	private GolfPracticaActivity context;
	private TextView selected1;
	/**
	 * Tells addHora whether to build the placeholder cell instead of an hour cell.
	 */
	private boolean isEmpty=false;
    
    public GolfPracticaHorasScrollView(GolfPracticaActivity context, HorizontalScrollView scrollView) {
		this.context=context;
		this.scrollView=scrollView;
		layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(layout,params);
	}
	
	public void loadContent(JSONArray horas) throws Exception {
		layout.removeAllViews();
		
		try {
			if(horas.length()==0) {
				// isEmpty must be set before addHora runs, because addHora reads it to choose
				// between the placeholder and an hour cell.
				isEmpty=true;
				// The empty JSONObject is never read, because the placeholder branch ignores json.
				addHora(new JSONObject(),0);
			}else {
				isEmpty=false;
				for(int i=0;i<horas.length();i++) {
					addHora(horas.getJSONObject(i),i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addHora(final JSONObject json,final int pos) throws Exception {
		View view=context.getLayoutInflater().inflate(R.layout.row_h_golf_practica, null, false);
		final TextView hora=view.findViewById(R.id.label1);
		final TextView vacio=view.findViewById(R.id.label2);
		
		// The placeholder gets no click listener, so nothing can be selected from it.
		if(isEmpty) {
			hora.setVisibility(View.GONE);
			vacio.setVisibility(View.VISIBLE);
			vacio.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
    	}else {
    		hora.setVisibility(View.VISIBLE);
    		vacio.setVisibility(View.GONE);
    		String date=null;
    		hora.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
    		try{
    			// HORA is an hhmm integer such as 1330; a missing key leaves the label unset.
    			date=militaryToTime(json.getInt("HORA"));
    			hora.setText(date);
    		}catch(JSONException e){
    			e.printStackTrace();
    		}
    		
    		view.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				context.showHora(json);
    				// For pos 2 the strip scrolls to 150 dp, the start of the previous cell.
    				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
    				// selected1 starts null and gains its first value on the first tap, since no
    				// hour is highlighted initially.
    				if(selected1!=null) {
    					selected1.setTextColor(context.getResources().getColor(R.color.texto_golf));
    				}
    				hora.setTextColor(context.getResources().getColor(R.color.divisionBrown));
    				selected1=hora;
    			}
    		});
    	}
		
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, height));
    	params.setMargins(0, 0, 0, 0);
    	layout.addView(view,params);
	}
	
	/**
	 * Converts hhmm to 12-hour text: 1330 gives 13 hours, PM, then 1 and 30 minutes, so "01:30
	 * PM"; 1200 keeps 12 with PM; 0 gives "00:00 AM" because hours below 13 are not reduced.
	 */
	private String militaryToTime(int military) {
		int horas=military/100;
		String apm=(horas>=12)?"PM":"AM";
		if(horas>12)horas-=12;
		
		int minutos=military%100;
		// Pads hours and minutes with a leading zero by hand, so 905 becomes "09:05 AM".
		return String.format("%s%d:%s%d %s", (horas<10?"0":""), horas, (minutos<10?"0":""), minutos, apm);
	}
}
