/*
 * Fills a horizontal strip with one tappable cell per gym room taken from a JSON array, and tracks
 * which room the user picked. The constructor places a horizontal LinearLayout inside the given
 * scroll view. addContent clears that layout and calls addCancha for each entry. Each cell's click
 * handler swaps button images through the shared images list and stores the entry's ID in
 * selectedId. Because addContent resets the selection state, a reload always starts with nothing
 * chosen.
 */
package com.alvivo.android.crcc.ui;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GimnasioScrollView {
	
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private static final int width=110;
	private Activity context;
	public String selectedId;
	/**
	 * Index into images of the highlighted cell, or -1 when nothing has been tapped since the last
	 * addContent.
	 */
	private int selected=-1;
	/**
	 * Holds each cell's image in insertion order, so an entry's position in the JSON array is also
	 * its index here.
	 */
	private List<ImageView> images;
	
	public GimnasioScrollView(Activity context,HorizontalScrollView scrollView) {
		this.context=context;
		this.scrollView=scrollView;
		this.images=new ArrayList<ImageView>();
		layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(layout,params);
	}
	
	public void addContent(JSONArray canchas) {
		layout.removeAllViews();
		images.clear();
		selected=-1;
		selectedId=null;
		try {
			// A JSONException stops the loop and leaves the cells already added in place.
			for(int i=0;i<canchas.length();i++) {
				addCancha(canchas.getJSONObject(i),i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addCancha(final JSONObject json,final int pos) throws JSONException {
		View view=context.getLayoutInflater().inflate(R.layout.row_h_gimnasio, null, false);
		TextView label=view.findViewById(R.id.label1);
		ImageView image=view.findViewById(R.id.image);
		// The image is added before the listener exists, so images.get(pos) is valid: pos equals
		// the list size at this point.
		images.add(image);
		
		label.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
		label.setText(json.getString("NOMBRE"));
		
		view.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(selected!=-1) {
					images.get(selected).setImageResource(R.drawable.btn_salagym_off);
				}
				selected=pos;
				images.get(selected).setImageResource(R.drawable.btn_salagym_seleccionada);
				try {
					// The ID is read only on tap; if it is missing, selected still moves but
					// selectedId keeps its previous value.
					selectedId=json.getString("ID");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Each cell is 110 dp wide and 160 dp tall (width plus 50), converted to pixels.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, width+50));
    	params.setMargins(0, 0, 0, 0);
    	layout.addView(view,params);
	}

}
