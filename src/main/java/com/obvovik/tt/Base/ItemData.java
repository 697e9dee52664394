package com.obvovik.tt.Base;

import android.graphics.Bitmap;

/**
 * A user found by a search or by a phone number.
 */
public class ItemData {
	public int count;			// user id
	public String key = "";		// icon URL
	public String title = "";	// display name
	public String subtitle = "";	// account
	public String summary = "";	// sign
	public String remark = "";	// phone number
	public String tag = "";		// name in the phone book
	public String note = "";	// section letter
	public Bitmap avatar;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * A shallow copy: the avatar Bitmap is shared, not duplicated.
	 */
	public ItemData copy() {
		ItemData item = new ItemData();
		item.count = count;
		item.key = key;
		item.title = title;
		item.subtitle = subtitle;
		item.summary = summary;
		item.remark = remark;
		item.tag = tag;
		item.note = note;
		item.avatar = avatar;
		return item;
	}
}
