package com.obvovik.tt.model;

/*
 * The group a user is listed in; the value is the group id kept by the server
 */
public enum FriendType
{
	/**
	 * getValue, not ordinal, gives the group id, so FRIEND is 1.
	 */
	FRIEND(1), STRANGER(2), BLACKLIST(3);

	private final int value;

	FriendType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
