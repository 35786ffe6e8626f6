/*
 * Puts the delimiter between neighbours only: join(",", "a", "b") gives "a,b", and a null array
 * gives "[null]".
 */
package de.fentaro.gww.client_lib.util;

public class StringUtil {
	public static String join(String delimiter, String... pieces) {
		String trgt;
		if (pieces == null) {
			trgt = "[null]";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pieces.length; i++) {
				sb.append(pieces[i] + ((i != pieces.length - 1) ? delimiter : ""));
			}
			trgt = sb.toString();
		}
		return trgt;
	}
}
