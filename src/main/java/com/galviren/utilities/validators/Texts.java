package com.galviren.utilities.validators;

import android.text.TextUtils;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Checks and conversions for the text the user types or the server sends.
 */
public class Texts {

    public static class Email {

        /**
         * True when the whole text is an e-mail address.
         */
        public static boolean isValid(String value) {
            return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }
    }

    public static class Phone {

        /**
         * True when the whole text looks like a phone number: digits, optionally with a leading
         * "+country" part, an area code in brackets and spaces, dashes or dots between groups.
         * Letters make it invalid.
         */
        public static boolean isValidSimple(String value) {
            return value != null && Patterns.PHONE.matcher(value).matches();
        }
    }

    public static class CustomText {

        /**
         * True when the whole value matches the regular expression. An empty or missing
         * expression means there is no rule, so every value passes.
         */
        public static boolean isValid(String value, String regex) {
            if (TextUtils.isEmpty(regex)) {
                return true;
            }
            return value != null && value.matches(regex);
        }
    }

    public static class Utilities {

        /**
         * Turns a 24-hour "HH:mm" time into the 12-hour form, "17:30" giving "5:30 PM". Anything
         * after the minutes is ignored. A text that is not such a time comes back unchanged.
         */
        public static String Convert24to12(String time24) {
            if (TextUtils.isEmpty(time24)) {
                return time24;
            }

            SimpleDateFormat format24 = new SimpleDateFormat("HH:mm", Locale.US);
            format24.setLenient(false);
            format24.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat format12 = new SimpleDateFormat("h:mm a", Locale.US);
            format12.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date time = format24.parse(time24.trim());
                return format12.format(time);
            } catch (ParseException e) {
                return time24;
            }
        }
    }
}
