/*
 * Checks a 15- or 18-character resident ID number one step at a time and returns the message of
 * the first check that fails, or an empty string when all pass. A birth date that cannot be parsed
 * escapes as ParseException instead of a message.
 */
package com.selnotro.cube.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 居民身份证号码校验：15位或18位。
 */
public class IDCardValidator {

	private static final String REGIONS = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * @return 合法时为""，否则为错误说明
	 * @throws ParseException 出生日期无法解析时
	 */
	public static String validate(String idCard) throws ParseException {
		if (idCard == null || (idCard.length() != 15 && idCard.length() != 18)) {
			return "身份证号码长度应该为15位或18位。";
		}
		// In the 18-character form the last character is the check character and may be a letter,
		// so only the first 17 must be digits.
		String body = idCard.length() == 18 ? idCard.substring(0, 17) : idCard;
		if (!body.matches("\\d+")) {
			return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。";
		}
		if (!REGIONS.contains("," + body.substring(0, 2) + ",")) {
			return "身份证地区编码错误。";
		}
		// The 15-character form has a two-digit year, read as 19xx; for example, digits "850312"
		// at positions 6 to 11 become "19850312".
		String birth = idCard.length() == 18 ? body.substring(6, 14) : "19" + body.substring(6, 12);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing makes impossible dates such as month 13 throw instead of rolling over
		// into the next year.
		format.setLenient(false);
		Date date = format.parse(birth);
		Calendar earliest = Calendar.getInstance();
		earliest.add(Calendar.YEAR, -150);
		if (date.after(new Date()) || date.before(earliest.getTime())) {
			return "身份证生日不在有效范围。";
		}
		if (idCard.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (body.charAt(i) - '0') * WEIGHTS[i];
			}
			// The weighted digit sum mod 11 picks the expected last character; for example, a
			// remainder of 2 expects 'X'. A lower-case 'x' also passes because of toUpperCase.
			if (Character.toUpperCase(idCard.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
				return "身份证无效，不是合法的身份证号码。";
			}
		}
		return "";
	}
}
