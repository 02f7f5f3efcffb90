/*
 * Checks an ID number's format and, for the 18-character form, its check character.
 */
package com.jalsafen.zyt.util;

/** 身份证号校验。 */
public class ValidateUtils {

	/** 15 位数字，或 17 位数字加校验位（ISO 7064 MOD 11-2，X 大小写均可） */
	public static boolean isValidIdCard(String id) {
		if (id.matches("\\d{15}"))
			return true;
		if (!id.matches("\\d{17}[0-9Xx]"))
			return false;
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * weights[i];
		// sum % 11 picks the expected last character: remainder 0 expects '1' and remainder 2
		// expects 'X'.
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
