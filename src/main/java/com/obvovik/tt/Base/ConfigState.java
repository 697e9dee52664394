package com.obvovik.tt.Base;

import com.obvovik.tt.model.OfficialMessage;

import java.io.Serializable;

/**
 * An official account with its icon bytes.
 */
public class ConfigState implements Serializable {
	public OfficialMessage config = new OfficialMessage();
	public byte[] data = null;
	/**
	 * Null until set, whereas ExtendedConfigState starts with an empty path.
	 */
	public String avatarPath = null;
	public boolean hidden = false;
}
