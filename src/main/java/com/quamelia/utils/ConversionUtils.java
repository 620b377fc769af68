package com.quamelia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConversionUtils {

	private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

	/**
	 * convert InputStream to a String, one "\n" after each line.
	 * The InputStream is closed by this method.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * encrypt the input string by adding the key characters
	 */
	public static String encryptPassword(String pwd) {
		StringBuffer returnValue = new StringBuffer();
		char[] key = ENCRYPT_KEY.toCharArray();
		int index = 0;
		for (char ch1 : pwd.toCharArray()) {
			returnValue.append((char) (ch1 + key[index % key.length]));
			index++;
		}
		return returnValue.toString();
	}

	/**
	 * decrypt the input string for passwords by subtracting the key characters
	 */
	public static String decryptPassword(String pwd) {
		StringBuffer returnValue = new StringBuffer();
		char[] key = ENCRYPT_KEY.toCharArray();
		int index = 0;
		for (char ch1 : pwd.toCharArray()) {
			returnValue.append((char) (ch1 - key[index % key.length]));
			index++;
		}
		return returnValue.toString();
	}
	/**
	 * escapes HTML value
	 * case : 0 : replaces the HTML non-breaking space &#160; with &nbsp;, then escapes every &amp; as &amp;amp;
	 * case : 1 : wraps the HTML in Character Data <![CDATA[<html>]]>
	 * other : returns the string unchanged
	 */
	public static String escapedHTML(String string, int case_type){
		String out;
		switch (case_type){
		case 0 : out = string.replaceAll("&#160;", "&nbsp;").replaceAll("&", "&amp;");
				 break;
		case 1 : out = "<![CDATA[" + string + "]]>";
				 break;
		default : out = string;
		}
		
		return out;
	}
}
