/*
 * Checks sign-up fields: each validate method tests the field's text and, on failure, sets an
 * error message on the field and returns false. checkEmail throws instead of returning false, so
 * it also works on plain strings.
 */
package com.drabevan.app.notifymyandroid;

import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Sign-up field rules. Each validate method marks its field and returns false when the value is
 * wrong.
 */
final class FieldValidator {

	/**
	 * One letter, then up to 31 letters, digits, dots, underscores or dashes: "a.b_c" passes,
	 * while "1abc" and "" fail.
	 */
	private static final Pattern LOGIN = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{0,31}");

	static void setError(EditText field, String message) {
		field.setError(message);
	}

	static boolean validateLogin(EditText field) {
		if (LOGIN.matcher(field.getText().toString()).matches())
			return true;
		setError(field, "Username must have between 1 and 32 characters, must start with a letter and only contain letters, numbers, dash, dot or underscore.");
		return false;
	}

	static boolean validatePassword(EditText field) {
		// The range is inclusive: 6 and 50 characters pass, 5 and 51 fail.
		int length = field.getText().length();
		if (length >= 6 && length <= 50)
			return true;
		setError(field, "Password must have between 6 and 50 characters.");
		return false;
	}

	static boolean validateEmail(EditText field) {
		try {
			checkEmail(field.getText().toString());
			return true;
		} catch (IllegalArgumentException e) {
			setError(field, "Must be a valid e-mail.");
			return false;
		}
	}

	static void checkEmail(String email) {
		if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
			throw new IllegalArgumentException("Not an e-mail address: " + email);
	}
}
