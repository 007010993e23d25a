package com.alvivo.android.crcc.ui;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A view that shows an image downloaded from a URL (see UiUtils.loadImageUrl).
 */
public interface UrlView {

	void setImage(Bitmap image);

	void setUrl(String url);

	String getUrl();

	void showProgressBar();

	void hideProgressBar();

	View getView();
}
