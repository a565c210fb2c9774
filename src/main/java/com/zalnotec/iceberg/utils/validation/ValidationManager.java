/*
 * Validates one form value per call according to the type code given (name text, password or
 * e-mail), returning true or throwing a checked exception for the first check that fails. Within
 * each type the checks run in a fixed order: empty, then length, then format. A caller that
 * catches each exception separately can therefore show exactly one message per problem.
 */
package com.zalnotec.iceberg.utils.validation;

import android.util.Patterns;

import com.zalnotec.iceberg.utils.validation.exceptions.EmailEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.EmailFormatException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordFormatException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordShortException;
import com.zalnotec.iceberg.utils.validation.exceptions.TextEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.TextFormatException;

/** Checks form input; type 0 = name text, 1 = password, 2 = e-mail. */
public class ValidationManager {

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_PASSWORD = 1;
    private static final int TYPE_EMAIL = 2;

    private static final int PASSWORD_MIN_LENGTH = 6;

    /** Returns true when valid, else throws the exception naming the problem. */
    public boolean isValid(String value, int type) throws TextEmptyException, TextFormatException,
            PasswordEmptyException, PasswordShortException, PasswordFormatException,
            EmailEmptyException, EmailFormatException {
        // A null value is treated as empty text, so it raises the matching empty exception instead
        // of a NullPointerException.
        String text = value == null ? "" : value;
        switch (type) {
            case TYPE_TEXT:
                // The text is trimmed, so "   " counts as empty. The format check also uses the
                // trimmed text, so leading and trailing spaces are allowed.
                if (text.trim().isEmpty()) throw new TextEmptyException();
                // letters, spaces, hyphens and apostrophes
                if (!text.trim().matches("[\\p{L}\\p{M}' -]+")) throw new TextFormatException();
                return true;
            case TYPE_PASSWORD:
                // Passwords are not trimmed: six spaces pass the empty and length checks and then
                // fail the format check.
                if (text.isEmpty()) throw new PasswordEmptyException();
                // Length counts chars: "abc12" (5) throws PasswordShortException, while "abc123"
                // (6) goes on to the format check.
                if (text.length() < PASSWORD_MIN_LENGTH) throw new PasswordShortException();
                // no spaces or control characters
                if (!text.matches("[^\\s\\p{Cntrl}]+")) throw new PasswordFormatException();
                return true;
            case TYPE_EMAIL:
                if (text.trim().isEmpty()) throw new EmailEmptyException();
                if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) throw new EmailFormatException();
                return true;
            // Any other type code is reported valid without any check.
            default:
                return true;
        }
    }
}
