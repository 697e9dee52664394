package com.obvovik.tt.model;

/*
 * Requests of the user data service; the code goes in the header
 */
public enum SyncOperation
{
	/**
	 * getCode, not ordinal, goes in the header, so USERDATA_DOWN is 1.
	 */
	USERDATA_DOWN(1), FRIENDDATA_DOWN(2), USERDATA_GET(3), USERDATA_EDIT(4), USERDATA_DELETE(5);

	private final int code;

	SyncOperation(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
