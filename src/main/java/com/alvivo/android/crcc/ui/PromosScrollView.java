/*
 * The constructor puts one horizontal LinearLayout into the scroll view. addButtons fills it with
 * a fixed-width button per category JSON object and records each button in buttons at its
 * position. A tap scrolls the strip and recolors through select, which uses selected to restore
 * the previously highlighted button; it then hands that category's JSON to the host.
 */
package com.alvivo.android.crcc.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Horizontal strip with one button per promotion category. A tap highlights the button and shows
 * that category's promotions in its host (Info2Activity or PromosFragment).
 */
public class PromosScrollView {

	/**
	 * The screen that shows a category's promotions.
	 */
	public interface Host {
		void viewPromo(JSONObject promo);
	}

	private Activity context;
	private Host host;
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private List<Button> buttons;
	/**
	 * -1 means no button is highlighted, so select has nothing to restore.
	 */
	private int selected = -1;
	
	/**
	 * Button size in dp; the height fills the strip.
	 */
	private static final int width = 120;
	
	public PromosScrollView(Activity context, HorizontalScrollView scrollView, Host host) {
		this.context = context;
		this.host = host;
		this.scrollView = scrollView;
		this.buttons = new ArrayList<Button>();
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(layout, new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Replaces every button. The first category starts selected, as the host shows it first.
	 */
	public void addButtons(JSONArray categorias) {
		layout.removeAllViews();
		buttons.clear();
		// Reset before rebuilding, or select would recolor an index from the old button list.
		selected = -1;
		try {
			for(int i = 0; i < categorias.length(); i++) {
				addButton(categorias.getJSONObject(i), i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(!buttons.isEmpty()) {
			// This only recolors; unlike a tap it neither scrolls nor calls the host.
			select(0);
		}
	}
	
	private void addButton(final JSONObject json, final int pos) throws JSONException {
		Button button = new Button(context);
		button.setAllCaps(false);
		button.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
		button.setTextColor(context.getResources().getColor(R.color.white));
		button.setBackgroundColor(context.getResources().getColor(R.color.topGreen));
		button.setText(json.has("NOMBRE") ? json.getString("NOMBRE") : "");
		buttons.add(button);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls so the button before the tapped one sits at the left edge: the button at
				// pos 3 targets (3-1)*120 = 240 dp, and for pos 0 the target is negative.
				scrollView.smoothScrollTo(UiUtils.dpToPx(context, (pos-1)*width), 0);
				select(pos);
				host.viewPromo(json);
			}
		});
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				UiUtils.dpToPx(context, width), LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, UiUtils.dpToPx(context, 1), 0);
		layout.addView(button, params);
	}
	
	private void select(int pos) {
		if(selected != -1) {
			buttons.get(selected).setBackgroundColor(context.getResources().getColor(R.color.topGreen));
		}
		selected = pos;
		buttons.get(selected).setBackgroundColor(context.getResources().getColor(R.color.divisionBrown));
	}
}
