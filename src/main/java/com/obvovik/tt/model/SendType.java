package com.obvovik.tt.model;

/*
 * Kind of a red packet: to one person, random shares, equal shares
 */
public enum SendType
{
	/**
	 * getValue, not ordinal, gives the kind's number, so SEND_TYP_PERSON is 1.
	 */
	SEND_TYP_PERSON(1), SEND_TYP_LUCK(2), SEND_TYP_AVERAGE(3);

	private final int value;

	SendType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
