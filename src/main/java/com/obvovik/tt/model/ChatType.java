/*
 * Conversation kinds, each with the integer code that getValue returns.
 */
package com.obvovik.tt.model;

/*
 * Kind of a conversation
 */
public enum ChatType
{
	CONTACT(1), TEAM(2), OFFICAL(3);

	private final int value;

	ChatType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
