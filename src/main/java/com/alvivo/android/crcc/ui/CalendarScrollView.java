/*
 * Builds a horizontal strip of day tiles inside a HorizontalScrollView for a CalendarActivity.
 * loadContent clears the strip and adds one tile per row through addFecha. addFecha shows the
 * FECHA field in Spanish as weekday, day number and month name, and a tap calls showDia and
 * scrolls so the tile before it sits at the left edge. addFecha also records every PASADO row and
 * the first non-PASADO row in lastJson/last. showLast, called after loadContent, opens that row
 * and scrolls to it.
 */
package com.alvivo.android.crcc.ui;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.CalendarActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarScrollView {

	private CalendarActivity context;
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	
	/**
	 * Counts the tracked rows. Neither this nor first is reset by loadContent, so a second load
	 * keeps counting from the earlier total.
	 */
	private int last = 0;
	/**
	 * Tile size in dp, converted with dpToPx for the layout params and for scroll offsets.
	 */
	private static final int width = 128;
	private static final int height = 105;
	private boolean first = false;
	private JSONObject lastJson;
	
	
	public CalendarScrollView(CalendarActivity context, HorizontalScrollView scrollView) {
		this.context = context;
		this.scrollView = scrollView;
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(layout, new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void loadContent(JSONArray rows) throws Exception {
		
		layout.removeAllViews();
		try {
			for(int i = 0; i<rows.length(); i++) {
				addFecha(rows.getJSONObject(i), i);
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void addFecha(final JSONObject json, final int pos) throws Exception {
		
		View parent = context.getLayoutInflater().inflate(R.layout.row_h_dia, null, false);
		TextView label1 = parent.findViewById(R.id.label1);
		TextView label2 = parent.findViewById(R.id.label2);
		TextView label3 = parent.findViewById(R.id.label3);
		
		// Parses FECHA as yyyy-MM-dd, then reuses the same formatter with new patterns to print
		// the Spanish weekday name, two-digit day and month name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("es", "ES"));
    	Date date = sdf.parse(json.getString("FECHA"));
    	
    	sdf.applyPattern("EEEE");
		label1.setText( sdf.format(date) );
		label1.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
		sdf.applyPattern("dd");
		label2.setText( sdf.format(date) );
		label2.setTypeface(AppFonts.getBorisBlack(context.getAssets()));
		sdf.applyPattern("MMMM");
		label3.setText( sdf.format(date) );
		label3.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
		
		parent.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				context.showDia(json);
				// Scrolls to (pos-1)*128 dp: tapping tile 3 scrolls to 256 dp, keeping tile 2
				// visible; for tile 0 the negative offset ends at the start.
				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
			}
		});
		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, height));
		params.setMargins(0, 0, 0, 0);
		
		layout.addView(parent, params);
		
		// Rows PASADO, PASADO, then two others give last=3 and lastJson = the third row. A PASADO
		// row after the first other row moves lastJson to itself.
		if("PASADO".equals(json.getString("TIPO"))) {
			lastJson = json;
			last++;
		}else{
			if(!first) {
				lastJson = json;
				last++;
				first = true;
			}
		}
		
	}

	public void showLast() {
		context.showDia(lastJson);
		// With last=3 this scrolls to 128 dp, so tile 1 shows before the tracked tile 2; with last
		// 0 or 1 there is no scroll. With no rows, lastJson is null when passed to showDia.
		if(last>1) scrollView.smoothScrollTo(UiUtils.dpToPx(context, (last-2)*width), 0);
	}
	
}
