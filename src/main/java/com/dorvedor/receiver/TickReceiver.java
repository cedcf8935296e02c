/*
 * Forwards tick and time-change broadcasts to ServerLock as one UPDATE_TIME action, whichever
 * broadcast came.
 */
package com.dorvedor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvedor.service.ServerLock;

/** Time ticks and time changes: ServerLock redraws its clock and date. */
public class TickReceiver extends BroadcastReceiver {
	public static final String UPDATE_TIME = "UPDATE_TIME";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starting a service that is already running only delivers the intent to its
		// onStartCommand.
		context.startService(new Intent(context, ServerLock.class).setAction(UPDATE_TIME));
	}
}
