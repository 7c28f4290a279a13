package com.pelbeza.app.android.ff.util;

/**
 * Cleans phone numbers into the 60... (Malaysia) country-code form and fills nicks into
 * server messages.
 */
public class ValidationUtil {

	/** Where a server message names a user, it holds this mark. */
	public static final String NICK_MARK = "%nick%";

	private static final String COUNTRY_CODE = "60";

	private ValidationUtil() {
	}

	/**
	 * @param keepOnly false removes every character of chars from text; true keeps only them
	 * @return the cleaned text, "" for null
	 */
	public static String cleanUp(String text, String chars, boolean keepOnly) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ((chars.indexOf(c) != -1) == keepOnly) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Puts a number of digits into the country-code form: 0123456789 and 123456789 become
	 * 60123456789, a number that has the code keeps it. Anything else comes back as given.
	 */
	public static String validateMsisdn(String msisdn) {
		if (msisdn == null || !msisdn.matches("[0-9]+")) {
			return msisdn;
		}
		if (msisdn.startsWith(COUNTRY_CODE)) {
			return msisdn;
		}
		if (msisdn.startsWith("0")) {
			return "6" + msisdn;
		}
		return COUNTRY_CODE + msisdn;
	}

	/**
	 * The number as typed on the verification screen, without spaces, dashes, brackets and plus,
	 * in the country-code form; "" when nothing is left.
	 */
	public static String validateMsisdnForVerification(String msisdn) {
		String cleaned = cleanUp(msisdn, "-()+ ", false);
		if (cleaned.equals("")) {
			return "";
		}
		return validateMsisdn(cleaned);
	}

	/**
	 * Replaces the nick mark in a server message with the nick.
	 */
	public static String insertNickToMessage(String message, String nick) {
		if (message == null) {
			return "";
		}
		return message.replace(NICK_MARK, nick == null ? "" : nick);
	}
}
