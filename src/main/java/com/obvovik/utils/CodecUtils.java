/*
 * Converts between ints and little-endian four-byte arrays, between byte arrays and lowercase hex
 * text, and from a Bitmap to Base64 JPEG text. The hex pair round-trips. bytesToHex writes two
 * lowercase digits per byte. hexToBytes accepts either case because it uppercases the text before
 * looking each digit up in hexCharToByte.
 */
package com.obvovik.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CodecUtils {
	// ======整形数值转换成四字节byte数组，小端模式=========
	// 0x04030201 --〉01,02,03,04
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		// For -1 (0xFFFFFFFF) all four bytes are 0xFF. The byte cast drops the sign bits that the
		// arithmetic shift copies in.
		bytes[3] = (byte) ((value & 0xFF000000) >> 24);
		bytes[2] = (byte) ((value & 0x00FF0000) >> 16);
		bytes[1] = (byte) ((value & 0x0000FF00) >> 8);
		bytes[0] = (byte) ((value & 0x000000FF));
		return bytes;
	}
	
	// 四字节byte数组转换成整形数值，小端模式
	// 01,02,03,04 --〉0x04030201
	public static int bytesToInt(byte[] bytes) {
		int num = 0;
		if (bytes.length > 0) {
			// Each byte is masked after shifting so sign extension of a negative byte cannot spill
			// into higher bits: {0xFF, 0, 0, 0} gives 255, not -1. An empty array returns 0.
			num = bytes[0] & 0xFF | (bytes[1] << 8) & 0xFF00
					| (bytes[2] << 16) & 0xFF0000 | (bytes[3] << 24)
					& 0xFF000000;
		}
		return num;
	}
	
	// 图片转base64字符串
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// Encodes as JPEG at quality 60 out of 100. Base64.DEFAULT inserts line breaks
				// into the output. A null bitmap returns null.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	// byte[]转16进制字符串(HEX) 
	public static String bytesToHex(byte[] src) {
		String hexString = null;
		if (src != null && src.length > 0) {
			StringBuilder stringBuilder = new StringBuilder("");

			for (int i = 0; i < src.length; i++) {

				// Masking with 0xFF maps a negative byte into 0 to 255, and one-digit values get a
				// leading zero, so byte 0x0A becomes "0a". Null or empty input returns null, not
				// an empty string.
				String hv = Integer.toHexString(src[i] & 0xFF);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			hexString = stringBuilder.toString();
		}

		return hexString;
	}
	
	// 16进制字符串(HEX)转byte[]
	public static byte[] hexToBytes(String hexString) {
		byte[] result = null;
		if (hexString != null && !hexString.equals("")) {
			hexString = hexString.toUpperCase();
			// Each output byte uses two characters, so an odd trailing character is ignored: "ABC"
			// gives the single byte 0xAB.
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
			result = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				result[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
			}
		}

		return result;
	}
	
	private static byte hexCharToByte(char ch) {
		// Returns 0 to 15 for an uppercase hex digit and -1, the not-found value of indexOf, for
		// any other character.
		return (byte) "0123456789ABCDEF".indexOf(ch);
	}
}
