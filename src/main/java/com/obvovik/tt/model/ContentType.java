package com.obvovik.tt.model;

/*
 * Kind of content: of an official account (NEWSPAPER, WEBURL) and of shared content
 */
public enum ContentType
{
	NEWSPAPER(1), WEBURL(2), TextOnly(3), TextUrl(4), ImageOnly(5), ImageUrl(6), RedPackage(7), RedPackageUrl(8);

	private final int value;

	ContentType(int value)
	{
		this.value = value;
	}

	public int value()
	{
		return value;
	}

	/**
	 * The constant whose name is the given one in lower case, or null.
	 */
	public static ContentType fromLowerName(String name)
	{
		for (ContentType type : values())
		{
			// Compares with the lower-case name, so "textonly" matches TextOnly but "TextOnly"
			// does not. A null name gives null.
			if (type.name().toLowerCase().equals(name)) return type;
		}
		return null;
	}
}
