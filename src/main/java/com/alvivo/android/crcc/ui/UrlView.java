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

	// No url view of this app holds a progress bar: each shows nothing while loading.
	default void showProgressBar() {
	}

	default void hideProgressBar() {
	}

	/** The view itself: every UrlView is a View. */
	default View getView() {
		return (View) this;
	}
}
