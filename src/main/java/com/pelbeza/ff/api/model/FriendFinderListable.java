/*
 * Supplies an image URL, a title and detail text for showing an item in a list.
 */
package com.pelbeza.ff.api.model;

public interface FriendFinderListable {
	public String getImageUrl();
	public String getTitle();
	public String getDetail();
}
