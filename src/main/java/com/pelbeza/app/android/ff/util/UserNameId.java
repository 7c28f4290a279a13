package com.pelbeza.app.android.ff.util;

/**
 * A device contact's display name, contact id and photo id.
 */
public class UserNameId {

	private String name;
	private String id;
	private String photoId;

	public UserNameId(String name, String id, String photoId) {
		this.name = name;
		this.id = id;
		this.photoId = photoId;
	}

	public String getName() {
		return name;
	}

	public String getPhotoId() {
		return photoId;
	}
}
