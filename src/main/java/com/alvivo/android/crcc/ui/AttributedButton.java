/*
 * A Button that carries one public Object field, so callers can attach any value to the view.
 */
package com.alvivo.android.crcc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AttributedButton extends Button {

	public Object attribute;
	
	public AttributedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
