package com.obvovik.tt.model;

import java.io.Serializable;

/*
 * An official account
 */
public class OfficialMessage implements Serializable
{
	/**
	 * Serializable with no serialVersionUID, so changing fields breaks reading copies serialized
	 * before.
	 */
	public int id;
	public int type;									// a ContentType value
	public String title = "";
	public String icon = "";
	public String url = "";
}
