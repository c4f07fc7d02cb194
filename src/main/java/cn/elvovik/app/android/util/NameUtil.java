/*
 * Turns a URL into a file name: the lowercase hex of the MD5 digest of its UTF-8 bytes, always 32
 * characters.
 */
package cn.elvovik.app.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 文件名工具 */
public class NameUtil {

	/**
	 * 由网址得到文件名(网址的MD5)
	 * 
	 * @param url
	 * @return
	 */
	public static String toFileName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps each byte to two digits, so 0x0a becomes "0a" and -1 becomes "ff".
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
