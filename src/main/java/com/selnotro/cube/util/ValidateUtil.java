/*
 * Static checks for form input. Regex helpers test character classes, spacing, email, phone
 * numbers and names, and length helpers test bounds. Further helpers verify a member card checksum
 * and handle ID numbers: they convert 15-character IDs to 18 and read the sex and birthday
 * positions. whatKindPassenger sorts two yyyy-MM-dd dates into an age category, and isAdult,
 * isBaby, isEnfant and isNG compare its result. String.matches must cover the whole string, and
 * every method except isEmpty throws on null input.
 */
package com.selnotro.cube.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 功能描述:字段验证的工具类
 */
public class ValidateUtil {

	/**
	 * 字段是否为空
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		 // Null, "" and strings made only of whitespace all count as empty.
		 return str == null ? true : str.matches("^\\s*$");
	}

	/**
	 * 是否为数字
	 * @param str
	 * @return
	 */
	public static boolean isNumberic(String str) {
		return str.matches("^\\d+$");
	}

	/**
	 * 是否为数字或字母的组合
	 * @param str
	 * @return
	 */
	public static boolean isNumberLetteric(String str) {
		return str.matches("^[a-zA-Z0-9]+$");
	}

	/**
	 * 是否为字母的组合
	 * @param str
	 * @return
	 */
	public static boolean isLetteric(String str) {
		return str.matches("^[a-zA-Z]+$");
	}
	/**
	 * 是否为字母的组合包括空格
	 * @param str
	 * @return
	 */
	public static boolean isLettericSpace(String str) {
		return str.matches("^[A-Za-z ]+$");
	}
	
	/**
	 * 字符串中是否含有空白，空白前后只能是字母数字
	 * @param str
	 * @return
	 */
	public static boolean hasSpace(String str) {
		// \w covers letters, digits and underscore; "ab cd" and " ab" match, while "ab" (no
		// whitespace) and "a b c" (two gaps) do not.
		return str.matches("^\\w*\\s+\\w*$");
	}
	
/**
 * 是否有多个空格
 * @param str
 * @return
 */
public static boolean hasMoreSpace(String str) {
	// Needs whitespace, at least one character, then whitespace again, so "a b c" matches and "a
	// b" does not.
	return str.matches("^\\w*\\s+.+\\s+\\w*$");
}

/**
 * 是否有一个空格或是没有空格
 * @param str
 * @return
 */
public static boolean hasOneSpaceBetweenOrNot(String str) {
	// Both sides need at least one letter or slash, so the shortest match is 2 characters; at most
	// one whitespace character may sit between them.
	return str.matches("^[a-zA-Z/]+\\s?[a-zA-Z/]+$");
}

/**
 * 中间是否有空格
 * @param str
 * @return
 */
	public static boolean hasSpaceBetween(String str) {
		return str.matches("^\\w+\\s+\\w+$");
	}

	/**
	 * 功能描述：验证是否为邮箱 规则： <br>
	 * 1、必须含有@，且@前必须有长度不为0的字符串开头 <br>
	 * 2、只有字母和数字的组合：1中已满足<br>
	 * 3、@后长度不为0，只有字母数字，中间可以含有. 和 -（但是.和-不能相连，不能出现再开头和结尾）<br>
	 * 4、@后最后至少有1个.<br>
	 * @param str
	 * @return
	 */
	public static boolean isEmail(String str){
		//.+-这三个特殊字符在正则表达式中属于特殊字符且不构成逻辑表达式，需要转意来识别，否则无法成功和报错
		return str.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
	}
	
	/**
	 * @param str 手机号码
	 * @return true：匹配合法的手机号,false：非法的手机号
	 */
	public static boolean isMobile(String str){
		return str.matches("^1\\d{10}$");
	}


	public static boolean isTelePhone(String str){
		// With matches() the whole string must fit one alternative, so this accepts exactly 11
		// digits starting with 13, 15 or 18.
		return str.matches("^(13[0-9]{9})|(15[0-9]{9}|18[0-9]{9})$");
	}

	public static boolean isAllNumber(String str) {
		return str.matches("^([0-9]{12})$");
	}

	/**
	 * 功能描述 验证座机号码，格式为"数字（超过5个）"或者"数字-数字"<br>
	 * 合法： 02086930332、020-86930332<br>
	 * 非法：0208693033-、02086930332-、-02086930332<br>
	 * 
	 * @param str
	 *            未验证的字符串
	 * @return true 表示验证通过，false 表示验证失败
	 */
	public static boolean isTelephone(String str) {
		// Accepts 6 or more digits, or two digit runs joined by a single hyphen; "0208693033-2"
		// passes under the second rule.
		return str.matches("^\\d{6,}$") || str.matches("^\\d{1,}-\\d{1,}$");
	}


	/**
	 * 功能描述 验证是否为会员卡，规则为8或12位，当为12位时精确验证。
	 * 当为8位时，只进行长度验证，不进行校验和验证。<br>
	 */
	public static boolean isMemberCardNo(String str){
		if(str.matches("^\\d{8}$"))
			return true;
		if(str.matches("^\\d{12}$")){
			// Sums digits 2 to 12 and compares the sum mod 7 with the first digit; for
			// "370000000003", 7+3 = 10, 10 % 7 = 3, which equals the leading 3.
			int sum=0;
			for(int i=1;i<12;i++){
				char ch=str.charAt(i);
				sum+=(ch-'0');
			}
			if(sum%7 == str.charAt(0)-'0')
				return true;
		}
		return false;
	}

	/**
	 * 字符串是否是英文名
	 * @param str
	 * @return
	 */
	public static boolean isEnglishName(String str){
		// All three conditions must hold: a slash between two runs of at least 2 letters, an
		// optional letter part with one space at either end, and a total length of 2–55. So
		// "eng/lish" passes, while "english" and "english/" fail.
		return hasOneSpaceBetweenOrNot(str)
				&& str.matches("^[a-zA-Z]*\\s?[a-zA-Z]{2,}/[a-zA-Z]{2,}\\s?[a-zA-Z]*$")
				&& betweenLen(str, 2, 55);
	}
	
	/**
	 * 字符串是否是中文名
	 * 规则：不含空格(2-9)
	 * @param str
	 * @return
	 */
	public static boolean isChineseName(String str){
		// Only characters in the range U+4E00–U+9FA5, with between 2 and 9 of them; any space or
		// Latin letter fails.
		return str.matches("^[\u4e00-\u9fa5]+$") && betweenLen(str, 2, 9);
	}
	
	/**
	 * 中文+英文
	 * @param str
	 * @return
	 */
	public static boolean isChineseEnglishName(String str){
		// One to nine characters from that range, followed by Latin letters that may contain a
		// single space, with a total length of 3–55.
		return  str.matches("^[\u4e00-\u9fa5]{1,9}[a-zA-Z]+\\s?[a-zA-Z]+$")
				&& betweenLen(str, 3, 55);
	}
	
	/**
	 * 可用名称（包括中文名和英文名）判断
	 * @param str
	 * @return
	 */
	public static boolean isAvailableName(String str){
		return isEnglishName(str) || isChineseName(str) || isChineseEnglishName(str);
	}

	/**
	 * 名称是否OK，暂定规则为：要么纯中文，要么纯英文
	 * @param str
	 * @return
	 */
	public static boolean isNameOK(String str){
		// Either a run of that range, or Latin words each followed by at most one space, so a
		// single trailing space still matches.
		return str.matches("^([\\u4e00-\\u9fa5]+|([a-zA-Z]+\\s?)+)$");
	}
	
	/**
	 * 判断字符串的长度是否大于指定值
	 * 可用于密码，昵称等字段
	 * @param str
	 * @param maxCharLen
	 * @return
	 */
	public static boolean maxLen(String str, int maxCharLen){
		// True means the string is too long; minLen below returns true when the string is too
		// short.
		return str.length() > maxCharLen;
	}
	
	/**
	 * 判断字符串的长度是否小于指定值
	 * 可用于密码，昵称等字段
	 * @param str
	 * @param minCharLen
	 * @return
	 */
	public static boolean minLen(String str, int minCharLen){
		return str.length() < minCharLen;
	}
	
	/**
	 * 字符是否在某个长度范围内
	 * @param str
	 * @param minCharLen
	 * @param maxCharLen
	 * @return
	 */
	public static boolean betweenLen(String str, int minCharLen, int maxCharLen){
		return  str.length() >= minCharLen && str.length() <= maxCharLen;
	}
	
	/**
	 * 验证身份证
	 * @param idCard
	 * @return
	 */
	public static boolean isIdCard(String idCard) {
		try {
			// An empty result after trimming counts as valid; any other text, or a ParseException,
			// yields false.
			String result = IDCardValidator.validate(idCard).trim();
			Log.i("result-->", result);
			if("".equals(result)){
				return true;
			}else{
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * The four labels whatKindPassenger can return; NG also covers unparseable dates.
	 */
	public final static String ADULT="ADULT", ENFANT ="ENFANT", BABY ="BABY", NG ="NG";
	
	/**
	 * 获取乘客的类别，该方法不校验所有参数
	 * @param from_yyyy_MM_dd_date 出生日期
	 * @param to_yyyy_MM_dd_date 要判断的日期
	 * @return BABY,ENFANT,ADULT,NG
	 */
	public static String whatKindPassenger(String from_yyyy_MM_dd_date, String to_yyyy_MM_dd_date) {
		// A fresh formatter is built on each call rather than one of the shared ones.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			/**BABY*/
			Calendar case1Calendar=Calendar.getInstance();
			// The thresholds are the birth date plus 14 days, plus 2 years and plus 12 years; all
			// of them are local midnights.
			case1Calendar.setTime(formatter.parse(from_yyyy_MM_dd_date));
			case1Calendar.add(Calendar.DAY_OF_YEAR, 14);
			/**ENFANT*/
			Calendar case2Calendar=Calendar.getInstance();
			case2Calendar.setTime(formatter.parse(from_yyyy_MM_dd_date));
			case2Calendar.add(Calendar.YEAR, 2);
			/**ADULT*/
			Calendar case3Calendar=Calendar.getInstance();
			case3Calendar.setTime(formatter.parse(from_yyyy_MM_dd_date));
			case3Calendar.add(Calendar.YEAR, 12);

			/**要判断的日期*/ 
			Calendar todayCalendar=Calendar.getInstance();
			todayCalendar.setTime(formatter.parse(to_yyyy_MM_dd_date));

			int case1 = todayCalendar.compareTo(case1Calendar);
			int case2 = todayCalendar.compareTo(case2Calendar);
			int case3 = todayCalendar.compareTo(case3Calendar);
			// Checked from oldest to youngest. Only the 12-year test accepts equality, so a target
			// date exactly 2 years after birth gives BABY, and exactly 14 days gives NG.
			if(case3>=0){
				return ADULT;
			}else if(case2>0){
				return ENFANT;
			}else if(case1>0){
				return BABY;
			}else{
				return NG;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return NG;
	}

	public static boolean isAdult(String from_yyyy_MM_dd_date, String to_yyyy_MM_dd_date) {
		return whatKindPassenger(from_yyyy_MM_dd_date, to_yyyy_MM_dd_date).equals(ADULT);
	}
	public static boolean isBaby(String from_yyyy_MM_dd_date, String to_yyyy_MM_dd_date) {
		return whatKindPassenger(from_yyyy_MM_dd_date, to_yyyy_MM_dd_date).equals(BABY);
	}
	public static boolean isEnfant(String from_yyyy_MM_dd_date, String to_yyyy_MM_dd_date) {
		return whatKindPassenger(from_yyyy_MM_dd_date, to_yyyy_MM_dd_date).equals(ENFANT);
	}
	public static boolean isNG(String from_yyyy_MM_dd_date, String to_yyyy_MM_dd_date) {
		return whatKindPassenger(from_yyyy_MM_dd_date, to_yyyy_MM_dd_date).equals(NG);
	}
	
	/**
	 * Lookup table that lastNum indexes with its weighted sum mod 11.
	 */
	private static char[] checkCodes=new char[]{'1','0','X','9','8','7','6','5','4','3','2'};//部份值存于静态变量中以提高效率。
	
	public static boolean checkIsID(String id){
		int len = id.length();
		// Only the length is checked, not the characters.
		return len==18 || len==15;
	}
	
	public static String processID(String id){
		int len = id.length();
		if(len==18){
			return id;
		}else if(len==15){
			return make18ID(id);
		}else{
			// Any length other than 15 or 18 throws.
			throw new IllegalStateException("The count of id is not correct!");
		}
	}
	
	/**
	 * 性别在真实的18位身份证中的第17位，值为偶数标示女性，而
	 * 15位身份证中的对应位不具有这一功能。
	 * 
	 * @param c  表示性别的char值。
	 * @return
	 */
	public static String checkSex(char c){
		// Digit chars '0'–'9' have codes 48–57, so the parity of the code matches the digit's
		// parity; even returns the first literal and odd the second.
		int x = c%2;
		return (x==0) ? "女" : "男";
	}
	
	/**
	 * 检查身份证的性别
	 * 
	 * @param id
	 * @return
	 */
	public static String checkIDSex(String id){
		if(!checkIsID(id)){
			throw new IllegalStateException("The count of id is not correct!");
		}
		id = processID(id);
		// After conversion to 18 characters, index 16 is the 17th character.
		return checkSex(id.charAt(16));
	}
	
	/**
	 * 检查身份证的生日日期。
	 * 
	 * @param id
	 * @return
	 */
	public static String checkIDBirthday(String id){
		
		if(!checkIsID(id)){
			throw new IllegalStateException("The count of id is not correct!");
		}
		id = processID(id);
		// 先扣增加日期分割的杠-。
		StringBuilder sb = new StringBuilder(id.substring(6, 14));
		sb.insert(4, '-');
		sb.insert(7,'-');
		return sb.toString();
		
	}
	
	/**
	 * 计算身份证的最后一位验证码。<br>
	 * 
	 * @param s 一个字符串。
	 * @return    身份证的最后一位验证码。
	 */
	public static char lastNum(String s) {
		int sfz = 0;
		double wi;
		int ai;
		// Position i gets weight 2^(17-i) mod 11, so i=16 weighs 2 and i=0 weighs 7. Only the
		// first 17 characters are read, so the input must have at least 17.
		for (int i=16; i>=0; i--) {
			wi = Math.pow(2, 17 - i) % 11;
			ai = s.charAt(i) - '0';
			// The compound assignment truncates the double product back to int.
			sfz += (ai * wi);
		}
		sfz %= 11;

		return checkCodes[sfz];
	}
	
	/**
	 * 把15位身份证转换成18位。
	 * @param id_15   原15位身份证
	 * @return   转换后18位的身份证
	 */
	public static String make18ID(String id_15){
		StringBuffer sb = new StringBuffer(id_15);
		// Inserting "19" after the 6-character prefix gives 17 characters; the check digit is appended.
		sb.insert(6, "19");
		// The string is 17 characters long here, so inserting at 17 appends the check character.
		sb.insert(17, lastNum(sb.toString()));
		return sb.toString();
	}
	
	/**
	 * Prints the results of sample calls to standard output and checks none of them.
	 */
	public static void main(String[] args) {
		System.out.println("aa:"+ isEmpty(null));
		System.out.println(isMobile("13760879377"));
		System.out.println(isMobile("1376087937"));
		System.out.println(isMobile("137608793737"));
		System.out.println(isMobile("13760879377x"));
		System.out.println(isMobile(" 13760879377"));
		
		System.out.println("------------------------");
		
		System.out.println(isTelephone("02086930332"));
		System.out.println(isTelephone("02086930332-"));
		System.out.println(isTelephone("-02086930332"));
		System.out.println(isTelephone("020-86930332"));
		System.out.println(isTelephone("0208693033-2"));
		
		System.out.println("------------------------");
		
		System.out.println(isChineseName("中国"));
		System.out.println(isChineseName("中国 "));
		System.out.println(isChineseName("中x国"));
		System.out.println(isChineseName("中 国"));
		
		System.out.println("------------------------");
		
		System.out.println(isEnglishName("eng/lish"));
		System.out.println(isEnglishName("eng/ lish"));
		System.out.println(isEnglishName("english/"));
		System.out.println(isEnglishName("/english"));
		System.out.println(isEnglishName("english"));
		System.out.println(isEnglishName("english "));
		System.out.println(isEnglishName("eng是lish"));
		System.out.println(isEnglishName("eng lish"));
		
		System.out.println("------------------------");
		
		System.out.println(isMemberCardNo("370000000003"));
		
	}

}
