// Russian mobile numbers in the normalised form "+79991234567" (12 characters).
package util;

public final class PhoneFormatter {

    private PhoneFormatter() {
    }

    /** Keeps '+' and the digits: "+7 (999) 123-45-67" gives "+79991234567". */
    public static String stripPhone(String phone) {
        return phone.replaceAll("[^+\\d]", "");
    }

    /**
     * The normalised form of any way of writing a Russian number: a leading 8 of an 11-digit
     * number becomes +7 and a 10-digit number gets +7 in front, so "8 (999) 123-45-67" gives
     * "+79991234567". Anything else gives "+" and its digits, which is not 12 characters long.
     */
    public static String format(String phone) {
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 11 && digits.charAt(0) == '8') {
            digits = "7" + digits.substring(1);
        } else if (digits.length() == 10) {
            digits = "7" + digits;
        }
        return "+" + digits;
    }
}
