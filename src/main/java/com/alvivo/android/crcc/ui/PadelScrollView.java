package com.alvivo.android.crcc.ui;

import android.app.Activity;
import android.widget.HorizontalScrollView;

/**
 * Padel courts use the same strip as tennis: same busy key "fecha hora ID" and the same
 * selection rules.
 */
public class PadelScrollView extends TenisScrollView {

	public PadelScrollView(Activity context,HorizontalScrollView scrollView) {
		super(context,scrollView);
	}

}
