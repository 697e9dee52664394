package com.obvovik.tt.model;

/** 
 *
 * A name with a count
 *
 */
public class NameCount 
{
	/**
	 * Name paired with its count; both start empty.
	 */
	public String name = null ;
	public int count = 0;
}
