package com.obvovik.utils;

public class StringUtils {
	// null, "" and whitespace-only count as empty
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
