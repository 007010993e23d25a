/*
 * Builds a horizontal strip of distinct class days for either a ClasesFragment or a CitasFragment;
 * the constructor used sets one and leaves the other null. loadContent adds one tile per first
 * occurrence of each DIA value. addFecha labels the tile with a Spanish weekday, the day digits
 * and a month from UiUtils.getMes, and colours the selected tile divisionBrown. The current
 * highlight is held in selected1..3 and fecha. A tap restores the old tile to texto_golf,
 * highlights the tapped tile, stores its date in fecha and asks the fragment to show that day.
 */
package com.alvivo.android.crcc.ui;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.fragments.CitasFragment;
import com.alvivo.android.crcc.fragments.ClasesFragment;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClasesDiasScrollView {

	private Activity context;
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	/**
	 * Maps each DIA value to the index of its first row; here it serves as the duplicate check.
	 */
	private HashMap<String,Integer> validaFechas;
	private ClasesFragment fragment;
	private CitasFragment fragmentCitas;
	
	/**
	 * Labels of the highlighted tile; null until the first addFecha, which then highlights that
	 * first tile by default.
	 */
	private TextView selected1, selected2, selected3;
	/**
	 * Set to "" by the default first-tile highlight and to the tile's DIA on a tap; a match with
	 * fechaSeleccionada does not set it.
	 */
	public String fecha;
	
	private static final int width = 120;
	private static final int height = 100;
	
	public ClasesDiasScrollView(Activity context, HorizontalScrollView scrollView, ClasesFragment fragment) {
		this.context = context;
		this.scrollView = scrollView;
		this.fragment = fragment;
		validaFechas = new HashMap<String, Integer>();
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(layout, new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public ClasesDiasScrollView(Activity context, HorizontalScrollView scrollView, CitasFragment fragment) {
		this.context = context;
		this.scrollView = scrollView;
		this.fragmentCitas = fragment;
		validaFechas = new HashMap<String, Integer>();
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(layout, new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void loadContent(JSONArray rows, String fechaSeleccionada) throws Exception {
		
		layout.removeAllViews();
		// Cleared so duplicates are checked per load. selected1 is not cleared, so the default
		// first-tile highlight happens only on this instance's first load.
		validaFechas.clear();
		try {
		    	
			for(int i = 0; i<rows.length(); i++) {
				final JSONObject json = rows.getJSONObject(i);
				// Rows with DIA A, A, B add tiles for rows 0 and 2, giving {A:0, B:2}. pos is the
				// row index, not the tile index.
				if(!validaFechas.containsKey(json.getString("DIA"))) {
					addFecha(json, i, fechaSeleccionada);
					validaFechas.put(json.getString("DIA"), i);
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void addFecha(final JSONObject json, final int pos, String fechaSeleccionada) throws Exception {
		
		View parent = context.getLayoutInflater().inflate(R.layout.row_h_dia_clases, null, false);
		final TextView dia = parent.findViewById(R.id.label1);
		final TextView numero = parent.findViewById(R.id.label2);
		final TextView mes = parent.findViewById(R.id.label3);
		
		
		numero.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
		
		if(selected1==null) {
			dia.setTextColor(context.getResources().getColor(R.color.divisionBrown));
	    	numero.setTextColor(context.getResources().getColor(R.color.divisionBrown));
	    	mes.setTextColor(context.getResources().getColor(R.color.divisionBrown));
	    	selected1 = dia;
	    	selected2 = numero;
	    	selected3 = mes;
	    	fecha = "";
		}
		
		String fechaTmp = "";
		try {
			
			fechaTmp = json.getString("DIA");
	    	// The English locale only affects digit parsing; the names come from getDia and
	    	// getMes. After parse, getCalendar holds the parsed date, which the next lines read.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	    	sdf.parse(fechaTmp);
	    	
			dia.setText(getDia(sdf.getCalendar().get(Calendar.DAY_OF_WEEK)) );
			// Takes the last two characters of DIA, so "...-07" shows "07".
			numero.setText( fechaTmp.substring(fechaTmp.length()-2, fechaTmp.length()) );
			// Calendar.MONTH is zero-based (January is 0) and is passed to getMes unchanged.
			mes.setText(UiUtils.getMes(sdf.getCalendar().get(Calendar.MONTH)).toUpperCase() );
			
	    	if(fechaTmp.equals(fechaSeleccionada)) {
	    		dia.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	numero.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	mes.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	selected1 = dia;
		    	selected2 = numero; 
		    	selected3 = mes; 

		    	// Every tile calls showClases/showCitas while loading, so the last tile's call is
		    	// the last one the fragment receives.
		    	if(fragment!=null) fragment.showClases(fechaSeleccionada);
		    	if(fragmentCitas!=null) fragmentCitas.showCitas(fechaSeleccionada);
	    	}else{
	    		
	    		if(fragment!=null) fragment.showClases(fechaTmp);
		    	if(fragmentCitas!=null) fragmentCitas.showCitas(fechaTmp);
	    	}
	    	
		}catch(JSONException e) {e.printStackTrace();}
		
		final String finalFecha = fechaTmp;
		parent.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Same scroll rule as CalendarScrollView with 120 dp tiles: pos 4 scrolls to 360
				// dp, and pos 0 gives a negative offset that ends at the start.
				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
				
				// selected1..3 are non-null here because addFecha has set them before any tile
				// exists.
				selected1.setTextColor(context.getResources().getColor(R.color.texto_golf));
				selected2.setTextColor(context.getResources().getColor(R.color.texto_golf));
				selected3.setTextColor(context.getResources().getColor(R.color.texto_golf));
				
				dia.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	numero.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	mes.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		    	selected1 = dia;
		    	selected2 = numero; 
		    	selected3 = mes; 
		    	fecha = finalFecha;
		    	if(fragment!=null) fragment.showClases(finalFecha);
		    	if(fragmentCitas!=null) fragmentCitas.showCitas(finalFecha);
			}
		});
		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, height));
		params.setMargins(0, 0, 0, 0);
		
		layout.addView(parent, params);
		
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK constants (SUNDAY through SATURDAY) to upper-case Spanish names;
	 * any other value returns "".
	 */
	private String getDia(int day) {
		switch(day) {
		case Calendar.SUNDAY:
			return "DOMINGO";
		case Calendar.MONDAY:
			return "LUNES";
		case Calendar.TUESDAY:
			return "MARTES";
		case Calendar.WEDNESDAY:
			return "MIÉRCOLES";
		case Calendar.THURSDAY:
			return "JUEVES";
		case Calendar.FRIDAY:
			return "VIERNES";
		case Calendar.SATURDAY:
			return "SABADO";
		}
		return "";
	}
}
