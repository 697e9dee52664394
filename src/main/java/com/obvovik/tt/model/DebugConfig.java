package com.obvovik.tt.model;

/*
 * Switches for debugging aids
 */
public class DebugConfig
{
	/**
	 * Not among the settings load reads, so only code can change it.
	 */
	public static boolean logEnabled = false;
}
