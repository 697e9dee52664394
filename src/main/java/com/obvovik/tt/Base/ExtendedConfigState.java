/*
 * Serializable holder pairing a TeamInfo with its avatar bytes, avatar path and hidden flag.
 */
package com.obvovik.tt.Base;

import com.obvovik.tt.model.TeamInfo;

import java.io.Serializable;

/**
 * A team with its avatar bytes.
 */
public class ExtendedConfigState implements Serializable {
	public TeamInfo config = new TeamInfo();
	public byte[] data = null;
	public String avatarPath = "";
	public boolean hidden = false;
}
