/*
 * An image view that UiUtils.loadImageUrl can fill: setImage shows the bitmap directly, and the
 * url field holds the address given through setUrl.
 */
package com.alvivo.android.crcc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class UrlImageView extends AppCompatImageView implements UrlView {

	public String url;

	public UrlImageView(Context context) {
		super(context);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImage(Bitmap image) {
		setImageBitmap(image);
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}
}
