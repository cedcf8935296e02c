/*
 * Reaches the telephony object by reflection once, then calls its no-argument methods by name.
 */
package com.dorvedor.fun;

import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Answers and ends calls through the phone's internal telephony interface, which
 * TelephonyManager keeps behind its hidden getITelephony(); iTelephony stays null where that
 * can't be had.
 */
public class PhoneFunction {
	public Object iTelephony;

	/**
	 * Throws when the hidden method can't be found or called.
	 */
	public PhoneFunction(TelephonyManager tm) throws Exception {
		Method get = TelephonyManager.class.getDeclaredMethod("getITelephony");
		get.setAccessible(true);
		iTelephony = get.invoke(tm);
	}

	private void call(String name) {
		try {
			// Any failure is logged under the method name and swallowed, so endCall and answerCall
			// always return normally.
			iTelephony.getClass().getMethod(name).invoke(iTelephony);
		} catch (Exception e) {
			Log.e("PhoneFunction", name, e);
		}
	}

	public void endCall() {
		call("endCall");
	}

	public void answerCall() {
		call("answerRingingCall");
	}
}
