package com.obvovik.tt.model;

import com.obvovik.tt.Base.ConfigState;

/*
 * An official account in a list, with the letter of its section
 */
public class LabelHolder
{
	public ConfigState detail = new ConfigState();
	/**
	 * The section letter. It starts empty rather than null.
	 */
	public String label = "";

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
