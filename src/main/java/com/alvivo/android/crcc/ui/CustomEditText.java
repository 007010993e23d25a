/*
 * An EditText that keeps at most one watcher set through setTextWatcher: each call removes the
 * previous watcher before adding the new one, so repeated calls never stack listeners.
 */
package com.alvivo.android.crcc.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	private TextWatcher textWatcher;
	
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTextWatcher(TextWatcher textWatcher) {
		if(this.textWatcher!=null) this.removeTextChangedListener(this.textWatcher);
		this.textWatcher = textWatcher;
		this.addTextChangedListener(this.textWatcher);
    }
}
