/*
 * Converts between strings and streams, both ways as UTF-8, so a string turned into a stream and
 * read back comes out the same.
 */
package com.quararex.lib.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MiscHelper {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static InputStream String2InputStream(String str) {
		return new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads to the end and leaves the stream open.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}
}
