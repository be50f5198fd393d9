/*
 * STAND-IN for Google's C2DM push client library, which no registry serves. Push messaging is a
 * Google service that cannot run here: register() only records the request, nothing is sent and
 * no registration ID ever arrives. Only branded builds call it.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.util.Log;

public class C2DMessaging {
	/**
	 * The library instead starts a service with the com.google.android.c2dm.intent.REGISTER
	 * intent.
	 */
	public static void register(Context context, String senderId) {
		Log.i("C2DMessaging", "push registration for " + senderId + " is not available in this build");
	}
}
