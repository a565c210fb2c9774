/*
 * Feeds bad and good values to ValidationManager.isValid for each field type. raises passes only
 * when the call throws an exception of the expected class. A call that returns normally fails
 * through fail, and any other exception is turned into an AssertionError that names it.
 */
package com.zalnotec.iceberg.utils.validation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnotec.iceberg.utils.validation.exceptions.EmailEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.EmailFormatException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordFormatException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordShortException;
import com.zalnotec.iceberg.utils.validation.exceptions.TextEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.TextFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The form rules of sign-up and sign-in: type 0 = name, 1 = password, 2 = e-mail
@RunWith(RobolectricTestRunner.class)
public class ValidationManagerTest {

    private final ValidationManager validation = new ValidationManager();

    @Test
    public void eachBadInputRaisesItsException() {
        // A single space counts as empty for a name.
        raises(TextEmptyException.class, " ", 0);
        // Digits make a name invalid.
        raises(TextFormatException.class, "R2D2", 0);
        raises(PasswordEmptyException.class, "", 1);
        // Five characters are too short, while the six characters of "anna12" pass below.
        raises(PasswordShortException.class, "abc12", 1);
        // A space is not allowed in a password.
        raises(PasswordFormatException.class, "anna 1234", 1);
        raises(EmailEmptyException.class, "", 2);
        raises(EmailFormatException.class, "anna.iceberg.example", 2);
        // An '@' with nothing after it is rejected.
        raises(EmailFormatException.class, "anna@", 2);
    }

    @Test
    public void goodInputsPass() throws Exception {
        // Hyphens, apostrophes and spaces are allowed in a name.
        assertTrue(validation.isValid("Anne-Marie O'Neil", 0));
        assertTrue(validation.isValid("anna12", 1));
        assertTrue(validation.isValid("anna@iceberg.example", 2));
    }

    /**
     * fail throws an AssertionError, which is an Error and not an Exception, so the catch below
     * does not swallow it.
     */
    private void raises(Class<? extends Exception> expected, String value, int type) {
        try {
            validation.isValid(value, type);
            fail("\"" + value + "\" (type " + type + ") should raise " + expected.getSimpleName());
        } catch (Exception e) {
            if (!expected.isInstance(e)) {
                throw new AssertionError("\"" + value + "\" raised " + e + ", not " + expected.getSimpleName());
            }
        }
    }
}
