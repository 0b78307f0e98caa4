/*
 * Static string helpers: one reads a classpath resource into a single string, and the other cuts
 * out the text between two optional markers.
 */
package com.fd.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Tools {
	/**
	 * 获取apk包中文本内容
	 */
	public static String getApkFile(String filename, Context context) {
		// Lines are joined with no separator because readLine drops terminators, so "a\nb" becomes
		// "ab"; null is returned when the resource is missing or reading fails.
		String result = null;
		ClassLoader classLoader = context.getClass().getClassLoader();
		InputStream is = classLoader.getResourceAsStream(filename);
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
			} catch (IOException e) {
				return result;
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * str = "abc_123_abc"; start = "abc_"; end = "_abc"; return String "123";
	 */
	public static String substring(String str, String start, String end) {
		if (str == null) {
			return null;
		}
		if (start == null && end == null) {
			return str;
		}

		if (start != null && end == null) {
			int startLocation = str.indexOf(start);

			if (startLocation >= 0) {
				return str.substring(startLocation + start.length());
			}
		}

		if (start == null && end != null) {
			int endLocation = str.indexOf(end);

			if (endLocation >= 0) {
				return str.substring(0, endLocation);
			}
		}

		if (start != null && end != null) {
			int startLocation = str.indexOf(start);

			if (startLocation >= 0) {
				int endLocation = str.indexOf(end, startLocation
						+ start.length());

				// When the end marker is "\r" and not found, a "\n" is searched instead, so text
				// with bare line feeds still ends at the line break.
				if ((endLocation == -1)&&(end.equalsIgnoreCase("\r"))) {
					endLocation = str.indexOf("\n", startLocation + start.length());
				}

				// A missing end marker returns everything after the start marker.
				if (endLocation == -1) {
					return str.substring(startLocation + start.length());
				}

				if (endLocation >= 0) {
					return str.substring(startLocation + start.length(),
							endLocation);
				}
			}
		}
		
		// Reached when a given marker is not found, so the input is returned unchanged; for
		// example, start "x_" in "abc" gives "abc".
		return str;
	}
}
