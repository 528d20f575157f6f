/*
 * Checks the Email, Phone and CustomText validators of Texts on accepted and rejected samples,
 * including a digits-only pattern and an empty pattern.
 */
package com.galviren.utilities.validators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The validators as the registration and additional-data forms use them. */
@RunWith(RobolectricTestRunner.class)
public class TextsTest {

    @Test
    public void emailPhoneAndCustomRules() {
        assertTrue(Texts.Email.isValid("elena@example.com"));
        assertFalse(Texts.Email.isValid("abc"));
        // A valid address followed by more text fails, so the whole string must match, not just
        // part of it.
        assertFalse(Texts.Email.isValid("elena@example.com extra"));
        assertFalse(Texts.Email.isValid(""));

        assertTrue(Texts.Phone.isValidSimple("04125550199"));
        assertTrue(Texts.Phone.isValidSimple("+58 (412) 555-0199"));
        assertFalse(Texts.Phone.isValidSimple("abc"));
        // Letters mixed in with the digits fail, even though the digit count would fit.
        assertFalse(Texts.Phone.isValidSimple("0412abc0199"));

        // The cédula rule the server sends; no rule lets any value pass.
        assertTrue(Texts.CustomText.isValid("15666777", "^[0-9]{6,10}$"));
        assertFalse(Texts.CustomText.isValid("12345", "^[0-9]{6,10}$"));
        assertFalse(Texts.CustomText.isValid("V-15666777", "^[0-9]{6,10}$"));
        assertTrue(Texts.CustomText.isValid("V-15666777", ""));
    }
}
