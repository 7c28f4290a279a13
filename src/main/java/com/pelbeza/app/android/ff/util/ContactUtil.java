/*
 * Looks up a phone number in the device contacts through the PhoneLookup filter URI and copies the
 * match onto a User. getContactName and getContactNameAndId run the same query and take the first
 * row in display-name order. mapUserToContact calls getContactNameAndId, retries with a shortened
 * number when needed, and then fills in the user's nick and contact picture. Failures come back as
 * empty or null results and are not thrown.
 */
package com.pelbeza.app.android.ff.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.pelbeza.ff.api.model.User;

public class ContactUtil {

	/**
	 * Returns the display name of the first match, or an empty string when nothing matches, the
	 * query fails or any exception occurs.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		String contactName = "";
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
			String[] PROJECTION_PHONE = {Contacts._ID, PhoneLookup.NUMBER,
					Contacts.DISPLAY_NAME, Contacts.PHOTO_ID};
			Cursor cursor = context.getContentResolver().query(uri,
					PROJECTION_PHONE, null, null,
					Contacts.DISPLAY_NAME + " ASC");
			if (cursor != null && cursor.moveToNext()) {
				contactName = cursor.getString(cursor
						.getColumnIndex(Contacts.DISPLAY_NAME));
				cursor.close();
			} else {
				cursor.close();
				contactName = "";
			}
		} catch (Exception ex) {
			contactName = "";
		}
		return contactName;
	}

	/**
	 * Runs the same query as getContactName but packs the name, contact id and photo id into a
	 * UserNameId. Null means no match or an error, so callers must check for it.
	 */
	public static UserNameId getContactNameAndId(Context context,
			String phoneNumber) {
		UserNameId contactInfo = null;
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			String[] PROJECTION_PHONE = { Contacts._ID, PhoneLookup.NUMBER,
					Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			Cursor cursor = context.getContentResolver().query(uri,
					PROJECTION_PHONE, null, null,
					Contacts.DISPLAY_NAME + " ASC");
			if (cursor != null && cursor.moveToNext()) {
				String contactName = cursor.getString(cursor
						.getColumnIndex(Contacts.DISPLAY_NAME));
				String contactId = cursor.getString(cursor
						.getColumnIndex(Contacts._ID));
				String contactPhotoId = cursor.getString(cursor
						.getColumnIndex(Contacts.PHOTO_ID));
				cursor.close();
				contactInfo = new UserNameId(contactName, contactId,
						contactPhotoId);
			} else {
				cursor.close();
				contactInfo = null;
			}
		} catch (Exception ex) {
			contactInfo = null;
		}
		return contactInfo;
	}

	public static void mapUserToContact(Context context, User user) {
		UserNameId nameId = ContactUtil.getContactNameAndId(context,
				user.getMsisdn());
		if (nameId == null) {
			nameId = new UserNameId("", "", "");
		}
		String name = nameId.getName();
		if (name == null) {
			name = "";
		}

		// no match: retry the lookup without the first character of the number
		if (name.equals("") && user.getMsisdn().length() > 1) {
			// For example, an unmatched "0712" is looked up again as "712". A number one character
			// long is not retried, so the lookup never runs on an empty string.
			nameId = ContactUtil.getContactNameAndId(context, user.getMsisdn()
					.substring(1));
			if (nameId == null) {
				nameId = new UserNameId("", "", "");
			}
			name = nameId.getName();
		}

		if (name == null) {
			name = "";
		}
		// A found name replaces the nick. Otherwise an existing non-empty nick is kept, and only a
		// null or empty nick falls back to the number itself.
		if (!name.equals("")) {
			user.setNick(name);
		} else {
			if (user.getNick() == null) {
				user.setNick(user.getMsisdn());
			} else {
				if (user.getNick().equals("")) {
					user.setNick(user.getMsisdn());
				}
			}
		}
		// When a retry ran, nameId holds the retry's result, so the photo id comes from the same
		// lookup as the name. With no photo the picture field is set to an empty string rather
		// than left as it was.
		String photoId = nameId.getPhotoId();
		if (photoId == null) {
			photoId = "";
		}
		if (!photoId.equals("")) {
			user.setContactPicUri(nameId.getPhotoId());
		} else {
			user.setContactPicUri("");
		}
	}
}
