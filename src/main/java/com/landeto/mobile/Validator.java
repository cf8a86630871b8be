package com.landeto.mobile;

import android.content.Context;

import com.landeto.mobile.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {
	private static Pattern invalidDomainRegex;
	private static Pattern domainWithTLDRegex;
	private static Pattern pwRegex;
	private static Pattern blankRegex;
	private static Pattern offPwRegex;
	private static Pattern offUsernameRegex;
	private static Pattern emailRegex;
	public static final int MAX_DOMAIN_LENGTH = 63;
	public static final int MINIMUM_DOMAIN_LENGTH = 1;
	public static final int MAX_TLD_LENGTH = 7;

	static {
		blankRegex = Pattern.compile("^\\s*$");
		invalidDomainRegex = Pattern.compile("[^a-zA-Z0-9-.]+"); // Invalid
																	// domain
																	// regex
																	// if it
																	// contains
																	// anything
																	// but:
																	// Alphanumeric,
																	// dash, or
																	// dot
		domainWithTLDRegex = Pattern.compile("^[a-zA-Z0-9-]{3,}(\\.[a-zA-Z]{2,4}){1,2}$");
		// Any characters, 5 to 25 long; for example, "abcde" passes and "abcd" fails.
		pwRegex = Pattern.compile("^.{5,25}$");
		// One or more letters, digits or the characters _@=#-+. ; an empty string fails.
		offUsernameRegex = Pattern.compile("^[a-zA-Z0-9_@=#\\-\\+\\.]+$");
		// 5 to 32 characters with no space, apostrophe or closing brace.
		offPwRegex = Pattern.compile("^[^ \\'}]{5,32}$");
		emailRegex = Pattern.compile("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$");
	}

	/**
	 * tests that there are no invalid characters, and that the part before the
	 * first dot is at most 63 characters.
	 */
	public static boolean validateDomain(String domain) {
		// Empty or null is rejected. Example: "abc.com" passes and "a_b" fails on the underscore.
		// Only the part before the first dot is length-checked.
		if (domain == null || domain.length() < MINIMUM_DOMAIN_LENGTH) {
			return false;
		}

		int idxDot = domain.indexOf('.');

		if (idxDot == -1) {
			if (domain.length() > MAX_DOMAIN_LENGTH) {
				return false;
			}

		} else {
			if (idxDot > MAX_DOMAIN_LENGTH) {
				return false;
			}
		}

		Matcher matcher = invalidDomainRegex.matcher(domain);

		return !matcher.find();
	}

	/**
	 * Validates that the string is a domain with a TLD and shorter than 63
	 * characters.
	 */
	public static boolean validateDomainWithTLD(String domain) {
		// Length must be 62 or less. Example: "abc.co.uk" passes; "ab.com" fails because the first
		// label needs 3 or more characters.
		if (domain == null || domain.length() >= MAX_DOMAIN_LENGTH) {
			return false;
		}

		Matcher matcher = domainWithTLDRegex.matcher(domain);

		return matcher.matches();
	}

	/**
	 * Method used to validate shopper password of accounts.
	 */
	public static boolean validatePassword(String pw) {

		// A null password throws NullPointerException from the matcher.
		Matcher matcher = pwRegex.matcher(pw);

		return matcher.matches();
	}

	/**
	 * Validates that the text contains something other than whitespace.
	 */
	public static boolean validateNotBlank(CharSequence text) {
		// Empty or whitespace-only text counts as blank; null throws.
		return !blankRegex.matcher(text).matches();
	}

	 /**
    * Method used to validate off service password requirements.
    */
   public static boolean validateOFFPassword(String pw) {

     Matcher matcher = offPwRegex.matcher(pw);

     return matcher.matches();
   }

   /**
    * Method used to validate OFF username requirements
    */
   public static boolean validateOFFUsername(String text) {
     return offUsernameRegex.matcher(text).matches();
   }

   /**
    * Method used to validate the format of an email address.
    */
   public static boolean validateEmail(String email) {
     return emailRegex.matcher(email).matches();
   }

	/**
	 * Method that returns the basic error for when a certain alert field was
	 * not provided by the user.
	 */
	public static String noFieldProvided(Context c, String alertFieldName) {
		// Inserts the field name into the localized message.
		return c.getString(R.string.alert_message_field_not_provided, alertFieldName);
	}

}
