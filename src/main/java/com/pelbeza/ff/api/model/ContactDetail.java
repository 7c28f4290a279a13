/*
 * Describes one phone number under a contact, with flags for friendship and user type plus an
 * optional personalized message and type label. It is Serializable, which lets ContactMaster,
 * whose array holds these entries, be serialized with them.
 */
package com.pelbeza.ff.api.model;

import java.io.Serializable;

public class ContactDetail implements Serializable {

	private static final long serialVersionUID = 3505909149932839788L;
	
	private String contactNo;
	private int isFriend;
	private int userType;
	private String personalizedMsg;
	private String contactType;

	/**
	 * isFriend starts at 0 and userType at -1. -1 is UserType's code for UNKNOWN, so
	 * UserType.getCode on an unset type returns UserType.UNKNOWN.
	 */
	public ContactDetail() {
		isFriend = 0;
		userType = -1;
	}

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
	
	public String getPersonalizedMsg() {
		return personalizedMsg;
	}

	public void setPersonalizedMsg(String personalizedMsg) {
		this.personalizedMsg = personalizedMsg;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("contactNo=" + contactNo);
		sb.append(", isFriend=" + isFriend);
		sb.append(", userType=" + userType);
		sb.append(", personalizedMsg=" + personalizedMsg);
		sb.append(", contactType=" + contactType);
		return sb.toString();
	}
}
