package com.alvivo.android.crcc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.WebViewActivity;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

/**
 * Builds a vertical page of content (images, share bar, titles, dividers, text and links) inside
 * a ScrollView, in the order the add methods are called.
 */
public class JsonContentScrollView {

	private Activity context;
	private LinearLayout layout;
	private ImageCache imageCache;
	
	/**
	 * Side padding of the text views, in dp.
	 */
	private static final int padding = 12;
	
	public JsonContentScrollView(Activity context, ScrollView scrollView, ImageCache imageCache) {
		this.context = context;
		this.imageCache = imageCache;
		// A ScrollView holds a single child, so every view goes into this vertical layout.
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layout, new ScrollView.LayoutParams(
				ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * With cut false the image height is fitted to the screen width once loaded. With zoom true a
	 * tap opens the image in a dialog.
	 */
	public void addImage(final String url, boolean cut, boolean zoom) {
		UrlImageView image = new UrlImageView(context);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(image, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if(zoom) {
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtils.showImageDialog(context, url, false);
				}
			});
		}
		UiUtils.loadImageUrl(imageCache, image, url, cut, context);
	}
	
	public void addSocialMedia(String url, Bitmap image, String message, Activity activity) {
		layout.addView(UiUtils.getSocialMediaCentered(url, image, message, activity));
	}
	
	public void addTitle(String title) {
		TextView label = getTextView();
		label.setTypeface(AppFonts.getRalewayExtraBold(context.getAssets()));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		label.setTextColor(context.getResources().getColor(R.color.divisionBrown));
		label.setText(title);
		layout.addView(label);
	}
	
	/**
	 * A full-width line of the given height in dp.
	 */
	public void addDivision(int height) {
		View line = new View(context);
		line.setBackgroundColor(context.getResources().getColor(R.color.divisionBrown));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.toDP(context, height));
		params.setMargins(UiUtils.toDP(context, padding), UiUtils.toDP(context, 4),
				UiUtils.toDP(context, padding), UiUtils.toDP(context, 4));
		layout.addView(line, params);
	}
	
	public void addText(String text) {
		TextView label = getTextView();
		label.setTypeface(AppFonts.getRaleway(context.getAssets()));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setText(text);
		layout.addView(label);
	}
	
	/**
	 * Underlined text; a tap opens http(s) links in WebViewActivity and any other link (mailto:,
	 * tel:, ...) with ACTION_VIEW.
	 */
	public void addLink(String text, final String url) {
		TextView label = getTextView();
		label.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setTextColor(context.getResources().getColor(R.color.topGreen));
		label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		label.setText(text);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent;
					if(url.startsWith("http://") || url.startsWith("https://")) {
						intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("titulo", "NOTICIAS");
					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layout.addView(label);
	}
	
	private TextView getTextView() {
		TextView label = new TextView(context);
		int side = UiUtils.toDP(context, padding);
		label.setPadding(side, UiUtils.toDP(context, 6), side, UiUtils.toDP(context, 6));
		label.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return label;
	}
}
