package com.obvovik.tt.model;

import java.io.Serializable;

/*
 * A team, as sl_team and the team list keep it
 */
public class TeamInfo implements Serializable
{
	/**
	 * Serializable with no serialVersionUID, so adding, removing or retyping fields breaks reading
	 * copies serialized before.
	 */
	public int id;
	public int adminId;
	public int time;
	public int type;
	public int joinStatus;								// 1: the current user is a member
	public int memberCount;
	public String name = "";
	public String icon = "";
	public String sign = "";
	public String notice = "";
	public String members = "";							// names of the members, for a preview
	public boolean noDisturb;
	public int maxMembers;
	public String account = "";
}
