/*
 * Produces a contact photo scaled to the loader's fixed width and height. It first tries a JPEG
 * already in the cache folder; otherwise it reads the contact's photo stream, decodes and scales
 * it, and writes the result back to the cache. The file name alone is the cache key, so a copy
 * stored at another size is returned unchanged.
 */
package com.dravilix.baby.calltalk;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact photos scaled to a fixed size, keeping each scaled copy in the app's cache folder.
 */
public class NewThumbnailLoader {

	private static final String TAG = "ThumbnailLoader";

	private final Context context;
	private final int width, height;

	public NewThumbnailLoader(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the photo scaled to width x height, or null when there is none. A null photoUri
	 * means the photo of the contact with this id; fileName names the cached copy.
	 */
	public Bitmap getBitmap(Uri photoUri, String id, String fileName) {
		File cached = new File(context.getCacheDir(), fileName);
		if (cached.exists()) {
			return BitmapFactory.decodeFile(cached.getPath());
		}
		if (photoUri == null) {
			// id must then be a decimal contact id; anything else throws NumberFormatException,
			// which the catch below does not take.
			photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
		}
		try {
			InputStream in = Contacts.openContactPhotoInputStream(
					context.getContentResolver(), photoUri);
			if (in == null) {
				return null;
			}
			Bitmap photo = BitmapFactory.decodeStream(in);
			in.close();
			if (photo == null) {
				return null;
			}
			Bitmap scaled = Bitmap.createScaledBitmap(photo, width, height, true);
			FileOutputStream out = new FileOutputStream(cached);
			// The cached copy is a JPEG at quality 90, so any transparency in the photo is lost
			// there.
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return scaled;
		} catch (IOException e) {
			// A failed cache write also lands here and gives null, even though scaling worked.
			Log.v(TAG, "Error loading photo " + fileName, e);
			return null;
		}
	}
}
