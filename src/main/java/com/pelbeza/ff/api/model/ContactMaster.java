/*
 * Represents one named contact, with its phone entries in an array of ContactDetail and
 * master-level values for friendship, user type and personalized message. The defaults mirror
 * ContactDetail: 0 for the friend flag and -1 for the user type. toString numbers each entry by
 * its array index.
 */
package com.pelbeza.ff.api.model;

import java.io.Serializable;

public class ContactMaster implements Serializable {
	
	private static final long serialVersionUID = -6829931145381180936L;

	private String name;
	
	/**
	 * Has no access modifier, so it is package-private and classes in com.pelbeza.ff.api.model can
	 * reach the array directly as well as through the accessors.
	 */
	ContactDetail[] contactDetails;
	
	private int masterIsFriend;
	private int masterUserType;
	private String masterPersonalizedMsg;

	public ContactMaster() {
		masterIsFriend = 0;
		masterUserType = -1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMasterIsFriend() {
		return masterIsFriend;
	}

	public void setMasterIsFriend(int masterIsFriend) {
		this.masterIsFriend = masterIsFriend;
	}

	public int getMasterUserType() {
		return masterUserType;
	}

	public void setMasterUserType(int masterUserType) {
		this.masterUserType = masterUserType;
	}

	public String getMasterPersonalizedMsg() {
		return masterPersonalizedMsg;
	}

	public void setMasterPersonalizedMsg(String masterPersonalizedMsg) {
		this.masterPersonalizedMsg = masterPersonalizedMsg;
	}

	public ContactDetail[] getContactDetails() {
		return contactDetails;
	}

	public void setContactDetails(ContactDetail[] contactDetails) {
		this.contactDetails = contactDetails;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name=" + name);
		sb.append(", masterIsFriend=" + masterIsFriend);
		sb.append(", masterUserType=" + masterUserType);
		sb.append(", masterPersonalizedMsg=" + masterPersonalizedMsg);
		// A null array adds nothing. Each entry prints as contactDetails[i]={...}, and a null
		// element prints as {null}.
		if (contactDetails != null) {
			for (int i = 0; i < contactDetails.length; i ++) {
				sb.append(", contactDetails[" + i + "]={" + contactDetails[i] + "}");
			}
		}
		return sb.toString();
	}
}
