/*
 * Stand-in declaration of the platform's hidden telephony interface, with only the calls that the
 * app makes. The SDK it compiles against no longer declares them; on a device the platform's own
 * class is used at run time.
 */
package com.android.internal.telephony;

public interface ITelephony {

	boolean endCall();

	void answerRingingCall();
}
