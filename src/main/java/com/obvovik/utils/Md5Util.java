package com.obvovik.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	// MD5 of the UTF-8 bytes as 32 lowercase hex characters
	public static String md5(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return CodecUtils.bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
