package com.obvovik.tt.Base;

import java.io.Serializable;
import java.util.Date;

/**
 * A message of an official account, a row of sl_sysmessage.
 */
public class SysMessage implements Serializable {
	public int id;
	public int msgId;
	public int group;
	public int tid;
	public int fromId;
	public int toId;
	public int level;
	public int type;
	public String title = "";
	public String content = "";
	public String url = "";
	/**
	 * Starts at the epoch rather than null.
	 */
	public Date time = new Date(0);
	public boolean isRead;
}
