package com.obvovik.tt.model;

/*
 * What a QR code or link points at; the code stands in the link's "%a"
 */
public enum TargetType
{
	CONTACT("u"), TEAM("t"), OFFICAL("o"), PAY("p");

	private final String code;

	TargetType(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * String concatenation therefore puts the code ("u", "t", "o" or "p") into a link.
	 */
	@Override
	public String toString()
	{
		return code;
	}
}
