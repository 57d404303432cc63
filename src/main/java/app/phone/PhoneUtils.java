package app.phone;

import ay.f_2;
import ay.g_2;
import ay.i_2;

import com.solrivia.app.AppUtils;

public final class PhoneUtils {
  /**
   * Returns false for null input and for any input the parser rejects with f_2.
   */
  public static boolean isValidNumber(String telephoneNumber, String countryCode) {
    if (null == telephoneNumber || null == countryCode) {
      return false;
    }
    i_2.a_2 phoneNumber;
    g_2 phoneUtil = g_2.a();
    boolean isValidNumber = false;
    try {
      phoneNumber = phoneUtil.a(telephoneNumber, countryCode);
      isValidNumber = phoneUtil.a(phoneNumber) == g_2.b_2.a;
    } catch (f_2 e) {
      /* ignore */
    }

    return isValidNumber;
  }

  public static String formatInternational(String phoneNumber) {
    // Returns null unless AppUtils.b accepts the input.
    if (!AppUtils.b(phoneNumber)) return null;

    g_2 phoneUtil = g_2.a();
    i_2.a_2 parsedNumber = null;

    try {
      // The input is read as the digits after a "+", with no default region, so it must begin with
      // its country code.
      parsedNumber = phoneUtil.a("+" + phoneNumber, null);
    } catch (f_2 e) {
      e.toString();
      return null;
    }

    return phoneUtil.b(parsedNumber);
  }

  /**
   * Parses the number and returns its formatted form with every "+" removed.
   *
   * @param rawNumber the raw input
   * @param countryCode the default region, ignored for numbers starting with "+"
   * @return the normalized number, or <code>null</code> if it cannot be parsed, is not valid
   * for its region, has six digits or fewer, or is not of an accepted number type
   */
  public static String normalizeNumber(String rawNumber, String countryCode) {
    if (rawNumber == null) return null;

    String normalized = null;

    i_2.a_2 parsedNumber;
    g_2 phoneUtil = g_2.a();
    // A leading "+" carries its own country code, so the default region is dropped.
    if (rawNumber.startsWith("+") || null == countryCode) {
      countryCode = null;
    }

    try {
      parsedNumber = phoneUtil.a(rawNumber, countryCode);
    } catch (f_2 e) {
      if(e.toString().contains("The string supplied is too long to be a phone number")) {
        new StringBuilder("Too long number ").append(rawNumber).append(": ").append(e.toString());
      } else {
        new StringBuilder("Failed to parse ").append(rawNumber).append(": ").append(e.toString());
      }
      return null;
    }

    if (null != parsedNumber && phoneUtil.a(parsedNumber, phoneUtil.b(parsedNumber))) {
      normalized = phoneUtil.a(parsedNumber, g_2.a_2.a);
      normalized = normalized.replace("+", "");

      // Six characters or fewer after "+" removal are rejected, e.g. "+123456" gives "123456",
      // length 6, so null.
      if (normalized.length() > 6) {
        int numberType = g_2.a().a(parsedNumber);
        // only these two number types are accepted
        if (g_2.b_2.b == numberType || g_2.b_2.c == numberType) {
          return normalized;
        }
      }
    }

    return null;
  }
}
