/*
 * Lets the marquee run without real focus by answering true to every isFocused query.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView whose marquee keeps running: it reports itself focused. */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
