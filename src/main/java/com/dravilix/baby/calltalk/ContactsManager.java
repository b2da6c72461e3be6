/*
 * Maps a phone number to a contact's display name through the PhoneLookup filter URI, and keeps
 * the chat_call_hidden string as the fallback.
 */
package com.dravilix.baby.calltalk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Looks caller numbers up in the device's contacts.
 */
public class ContactsManager {

	/**
	 * Returns the display name of the contact that has this number, or the chat_call_hidden string
	 * when no contact has it.
	 */
	public static String getContactName(Context context, String number) {
		String name = context.getString(R.string.chat_call_hidden);
		// Uri.encode escapes characters such as '#', so the whole number stays one path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			// Only the first row counts, and an empty name keeps the fallback.
			if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}
}
