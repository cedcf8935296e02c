/*
 * One touch listener, meant for the button inside track, turns horizontal finger travel into a
 * translation and decides at release whether to unlock.
 */
package com.dorvedor.fun;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvedor.service.ServerLock;

/**
 * Slide to unlock: the button follows the finger along its FrameLayout. Let go at the far end,
 * it asks ServerLock to unlock; let go earlier, it goes back to the start.
 */
public class SildEvent {
	private final Context cx;
	private final FrameLayout track;
	private float downX;

	public View.OnTouchListener slide = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int end = track.getWidth() - v.getWidth();
			// Offset from the down point, clamped to 0..end: with a 400-wide track and a 100-wide
			// button, end is 300, so 350 of travel stops at 300, which unlocks on release.
			float x = Math.max(0, Math.min(end, event.getRawX() - downX));
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				break;
			case MotionEvent.ACTION_MOVE:
				v.setTranslationX(x);
				break;
			case MotionEvent.ACTION_UP:
				if (x >= end)
					cx.startService(new Intent(cx, ServerLock.class).setAction(ServerLock.UNLOCK));
				v.setTranslationX(0);
				break;
			}
			return true;
		}
	};

	public SildEvent(Context context, FrameLayout frame) {
		cx = context;
		track = frame;
	}
}
