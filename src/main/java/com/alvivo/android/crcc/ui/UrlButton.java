package com.alvivo.android.crcc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose face is an image downloaded from a URL (see UiUtils.loadImageUrl).
 */
public class UrlButton extends AppCompatButton implements UrlView {

	private String url;

	public UrlButton(Context context) {
		super(context);
	}

	public UrlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The bitmap becomes the button's background; null clears it.
	 */
	@Override
	public void setImage(Bitmap image) {
		setBackground(image == null ? null : new BitmapDrawable(getResources(), image));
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
