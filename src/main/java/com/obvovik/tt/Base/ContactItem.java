/*
 * Serializable holder for one contact: its profile packet, its avatar as bytes or a path, and
 * public flags for selected, visible, enabled and checked state.
 */
package com.obvovik.tt.Base;

import android.content.Context;

import com.obvovik.tt.model.UserInfoPacket;

import java.io.Serializable;

public class ContactItem implements Serializable {
	public byte[] avatar = null;
	public String avatarPath = null;
	public Boolean isSelected = false;
	public Boolean isVisible = false;
	public Boolean isEnabled = false;
	public Boolean isChecked = false;

	public UserInfoPacket userInfo = new UserInfoPacket();

	public Context appContext = null;

}
