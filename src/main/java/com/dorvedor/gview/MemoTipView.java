/*
 * Inflates the memotip layout, shows a DateItem's subject in it and exposes it through the public
 * view field; the View subclass itself draws nothing. Tapping the touch area flips a remove flag
 * and its check icon. The close button then either hides the layout or, with the flag set, sends
 * message 8 carrying the layout to the handler.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvedor.advancedlock.R;
import com.dorvedor.fun.DateItem;

public class MemoTipView extends View {
	public View view;
	private ImageView hide;
	private ImageButton close;
	private LinearLayout touch;
	public AlwaysMarqueeTextView tx;
	private Handler evenHandle;
	/**
	 * Flipped by viewClick; decides what the close button does.
	 */
	private boolean isRemove = false;
	
	private OnClickListener showOrHide = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isRemove) {
				// The inflated layout goes along as the message object so the handler knows which
				// tip is meant.
				evenHandle.sendMessage(evenHandle.obtainMessage(8, view));
			} else {
				view.setVisibility(View.GONE);
			}
		} 
	};
	
	private OnClickListener viewClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isRemove = !isRemove;
			if (isRemove) {
				hide.setImageResource(R.drawable.check);
			} else {
				hide.setImageResource(R.drawable.checknull);
			}
		}
	};
	
	public MemoTipView(Context context, LayoutInflater li, Handler evenHandle, DateItem mi) {
		super(context);
		this.evenHandle = evenHandle;
		view = li.inflate(R.layout.memotip, null);
		
		touch = (LinearLayout) view.findViewById(R.id.touch);
		tx = (AlwaysMarqueeTextView) view.findViewById(R.id.subject);
		close = (ImageButton) view.findViewById(R.id.close);
		hide = (ImageView) view.findViewById(R.id.hide);
		
		tx.setText(mi.subject);
		close.setOnClickListener(showOrHide);
		touch.setOnClickListener(viewClick);
	}
}
