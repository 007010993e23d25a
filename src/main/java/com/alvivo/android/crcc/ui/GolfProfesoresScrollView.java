/*
 * Builds a horizontal strip of golf instructor cards, each with a name and a photo, or a single
 * placeholder card when the array is empty. loadContent decides isEmpty while walking the array,
 * then addProfesor reads it to build either kind of card. Photos load through one ImageCache owned
 * by the strip. A tap passes the entry to the activity's showProfesor, scrolls the strip and moves
 * the brown name highlight tracked in selected1.
 */
package com.alvivo.android.crcc.ui;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfProfesoresActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfProfesoresScrollView {
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private static final int width=150;
	private static final int height=110;
	private GolfProfesoresActivity context;
	private TextView selected1;
	/**
	 * Starts true and is recomputed on every loadContent call.
	 */
	private boolean isEmpty=true;
	/**
	 * A single cache, created with the strip, serves every card's photo load.
	 */
	private ImageCache cache;
    
    public GolfProfesoresScrollView(GolfProfesoresActivity context, HorizontalScrollView scrollView) {
		this.context=context;
		this.scrollView=scrollView;
		this.cache=new ImageCache(context);
		layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(layout,params);
	}
	
	public void loadContent(JSONArray profesores) throws Exception {
		layout.removeAllViews();
		
		isEmpty=true;
		try {
			for(int i=0;i<profesores.length();i++) {
				// Set inside the loop, so the flag stays true only when the array has no entries.
				isEmpty=false;
				addProfesor(profesores.getJSONObject(i),i);
			}
			if(isEmpty){
				// Passing null is harmless because the placeholder branch never reads json.
				addProfesor(null, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addProfesor(final JSONObject json,final int pos) throws Exception {
		View view=context.getLayoutInflater().inflate(R.layout.row_h_golf_profesor, null, false);
		final TextView nombre=view.findViewById(R.id.label1);
		UrlImageView imagen=view.findViewById(R.id.image);
		ImageView filtro=view.findViewById(R.id.filter);
		TextView vacio=view.findViewById(R.id.label2);
		
		// The placeholder hides the name, photo and filter layer and gets no click listener.
		if(isEmpty) {
			nombre.setVisibility(View.GONE);
			imagen.setVisibility(View.GONE);
			filtro.setVisibility(View.GONE);
			vacio.setVisibility(View.VISIBLE);
			vacio.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
    	}else {
    		nombre.setVisibility(View.VISIBLE);
    		imagen.setVisibility(View.VISIBLE);
    		filtro.setVisibility(View.VISIBLE);
    		vacio.setVisibility(View.GONE);
    		// The first instructor added is highlighted only while selected1 is still null;
    		// loadContent does not clear it.
    		if(selected1==null) {
    			selected1=nombre;
    			nombre.setTextColor(context.getResources().getColor(R.color.divisionBrown));
    		}
    		
    		nombre.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
    		try{
    			nombre.setText(json.getString("PROFESOR"));
    			// If PROFESOR is missing, the exception skips this photo request, leaving the card
    			// without a name or picture.
    			UiUtils.loadImageUrl(cache, imagen, json.getString("FOTO"),true,context); 
    		}catch(JSONException e){
    			e.printStackTrace();
    		}
    		
    		view.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				context.showProfesor(json);
    				// For pos 0 the target is -150 dp, the same one-cell-back offset used for
    				// every card.
    				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
    				if(selected1!=null) {
    					selected1.setTextColor(context.getResources().getColor(R.color.texto_golf));
    				}
    				nombre.setTextColor(context.getResources().getColor(R.color.divisionBrown));
    				selected1=nombre;
    			}
    		});
    	}
		// Each card is 150 dp wide and 110 dp tall, converted to pixels.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, height));
    	params.setMargins(0, 0, 0, 0);
    	layout.addView(view,params);
	}

}
