package com.obvovik.tt.model;

import com.obvovik.tt.Base.ContactItem;

/*
 * A contact in a list, with the letter of its section
 */
public class TextHolder
{
	public ContactItem info = new ContactItem();
	/**
	 * The section letter. It starts empty rather than null.
	 */
	public String text = "";

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
