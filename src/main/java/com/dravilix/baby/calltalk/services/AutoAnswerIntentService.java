/*
 * Answers the ringing call on the IntentService's worker thread. From Android 8 on it uses
 * TelecomManager.acceptRingingCall; earlier versions reflect into TelephonyManager's hidden
 * getITelephony. Failures are only logged, so the sender never learns whether the call was
 * answered.
 */
package com.dravilix.baby.calltalk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

/**
 * Answers the ringing call, started by the caller window's accept button.
 */
public class AutoAnswerIntentService extends IntentService {

	private static final String TAG = "AutoAnswer";

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
				telecom.acceptRingingCall();
			} else {
				// Below Android 8 the hidden ITelephony is reached as the receiver reaches endCall.
				TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// getDeclaredMethod searches only the named class itself, so the runtime class of
				// the manager object is used.
				Class c = Class.forName(telephony.getClass().getName());
				Method m = c.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				((ITelephony) m.invoke(telephony)).answerRingingCall();
			}
		} catch (Exception | NoSuchMethodError e) {
			// NoSuchMethodError is caught too, for a platform ITelephony without
			// answerRingingCall. A SecurityException from acceptRingingCall also ends up here.
			Log.v(TAG, "Error answering call", e);
		}
	}
}
