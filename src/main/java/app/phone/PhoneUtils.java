package app.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.solrivia.app.AppUtils;

public final class PhoneUtils {
  /**
   * Returns false for null input and for any input the parser rejects with NumberParseException.
   */
  public static boolean isFixedLineNumber(String telephoneNumber, String countryCode) {
    if (null == telephoneNumber || null == countryCode) {
      return false;
    }
    Phonenumber.PhoneNumber phoneNumber;
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    boolean isFixedLine = false;
    try {
      phoneNumber = phoneUtil.parse(telephoneNumber, countryCode);
      isFixedLine = phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE;
    } catch (NumberParseException e) {
      /* ignore */
    }

    return isFixedLine;
  }

  public static String getRegionCode(String phoneNumber) {
    // Returns null unless AppUtils.isNotEmpty accepts the input.
    if (!AppUtils.isNotEmpty(phoneNumber)) return null;

    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber parsedNumber = null;

    try {
      // The input is read as the digits after a "+", with no default region, so it must begin with
      // its country code.
      parsedNumber = phoneUtil.parse("+" + phoneNumber, null);
    } catch (NumberParseException e) {
      e.toString();
      return null;
    }

    return phoneUtil.getRegionCodeForNumber(parsedNumber);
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

    Phonenumber.PhoneNumber parsedNumber;
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    // A leading "+" carries its own country code, so the default region is dropped.
    if (rawNumber.startsWith("+") || null == countryCode) {
      countryCode = null;
    }

    try {
      parsedNumber = phoneUtil.parse(rawNumber, countryCode);
    } catch (NumberParseException e) {
      if(e.toString().contains("The string supplied is too long to be a phone number")) {
        new StringBuilder("Too long number ").append(rawNumber).append(": ").append(e.toString());
      } else {
        new StringBuilder("Failed to parse ").append(rawNumber).append(": ").append(e.toString());
      }
      return null;
    }

    if (null != parsedNumber && phoneUtil.isValidNumberForRegion(parsedNumber, phoneUtil.getRegionCodeForNumber(parsedNumber))) {
      normalized = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
      normalized = normalized.replace("+", "");

      // Six characters or fewer after "+" removal are rejected, e.g. "+123456" gives "123456",
      // length 6, so null.
      if (normalized.length() > 6) {
        PhoneNumberUtil.PhoneNumberType numberType = PhoneNumberUtil.getInstance().getNumberType(parsedNumber);
        // only these two number types are accepted
        if (PhoneNumberUtil.PhoneNumberType.MOBILE == numberType || PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == numberType) {
          return normalized;
        }
      }
    }

    return null;
  }
}
