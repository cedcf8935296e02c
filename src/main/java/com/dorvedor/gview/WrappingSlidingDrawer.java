/*
 * Replaces SlidingDrawer's measuring: the handle is measured first, the content gets what is left
 * along the sliding axis, and the drawer takes their summed size.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/** A SlidingDrawer measured to wrap its handle and content instead of filling its parent. */
public class WrappingSlidingDrawer extends SlidingDrawer {
	private final boolean vertical;

	public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The orientation comes from the android:orientation attribute, vertical when it is
		// absent.
		vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
				"orientation", ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View handle = getHandle();
		View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (vertical) {
			// Example: vertical, 800 high with a 60 handle, the content may use up to 740; if it
			// takes 300, the drawer is 360 high and as wide as the wider child.
			h -= handle.getMeasuredHeight();
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			setMeasuredDimension(Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth()),
					handle.getMeasuredHeight() + content.getMeasuredHeight());
		} else {
			w -= handle.getMeasuredWidth();
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			setMeasuredDimension(handle.getMeasuredWidth() + content.getMeasuredWidth(),
					Math.max(handle.getMeasuredHeight(), content.getMeasuredHeight()));
		}
	}
}
