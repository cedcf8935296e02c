/*
 * Converts the broadcast's level and scale into the two extras that ServerLock receives.
 */
package com.dorvedor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dorvedor.service.ServerLock;

/**
 * Battery changes: ServerLock gets "level", the battery image 0..6, and "rate", the charge as
 * text such as "45.0%".
 */
public class BatteryReceiver extends BroadcastReceiver {
	public static final String UPDATE_BATTERY = "UPDATE_BATTERY";

	@Override
	public void onReceive(Context context, Intent intent) {
		float rate = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f
				/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		Intent update = new Intent(context, ServerLock.class).setAction(UPDATE_BATTERY);
		// Level 45 of scale 100 gives 45.0, then 45 * 6 / 100 = 2.7, so step 2 and the text
		// "45.0%"; only a full battery reaches 6, and min caps anything above.
		update.putExtra("level", Math.min(6, (int) (rate * 6 / 100)));
		update.putExtra("rate", rate + "%");
		context.startService(update);
	}
}
