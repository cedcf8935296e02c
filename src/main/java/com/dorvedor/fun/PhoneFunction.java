package com.dorvedor.fun;

import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Answers and ends calls through the phone's internal telephony interface, which
 * TelephonyManager keeps behind its hidden getITelephony(); iTelephony stays null where that
 * can't be had.
 */
public class PhoneFunction {
	public Object iTelephony;

	public PhoneFunction(TelephonyManager tm) throws Exception {
		Method get = TelephonyManager.class.getDeclaredMethod("getITelephony");
		get.setAccessible(true);
		iTelephony = get.invoke(tm);
	}

	private boolean call(String name) {
		try {
			Object r = iTelephony.getClass().getMethod(name).invoke(iTelephony);
			return !Boolean.FALSE.equals(r);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean endCall() {
		return call("endCall");
	}

	public boolean answerCall() {
		return call("answerRingingCall");
	}
}
