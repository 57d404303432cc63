/*
 * Maps phone numbers and the stored account id to server domains, and checks whether a parsed
 * Jid's domain fits the number in its local part. getDomainForPhone chooses by the first digit,
 * and the two local-domain methods prefer the stored XMPP id and fall back to the phone.
 * isValidJid reuses getDomainForPhone for both users and groups.
 */
package com.solrivia.comm.xmpp.managers;

import app.database.UserProfileTable;
import app.chat.model.UserRec;
import app.profile.AccountJid;
import app.profile.Jid;

import com.solrivia.app.AppUtils;

/**
 * Utility class handling functionality related to server federation, specifically
 * computing domains based on phone numbers.
 */
public final class FederationUtils {
  public synchronized static String getDomainForPhone(final String phone) {
    String domain;
    if (AppUtils.isNotEmpty(phone)) {
      // The value is the character minus '0', so a leading '+' gives 43 - 48 = -5 and takes the
      // default branch, as does any non-digit. For example, 5215... hits case 5 and, since it
      // starts with 52, maps like a leading 1, while 5511... gets the other case-5 domain.
      int prefix = phone.charAt(0) - '0';
      switch (prefix) {
      case 1:
        domain = "na.chat.example";
        break;
      case 2:
      case 3:
      case 4:
      case 7:
        domain = "im.chat.example";
        break;
      case 5:
        domain = phone.startsWith("52") ? "na.chat.example" : "sa.chat.example";
        break;
      default:
        domain = "sp.chat.example";
      }
    } else {
      // Null or empty input is not parsed: the call site is logged and a fixed invalid domain is
      // returned, so callers never get null.
      StringBuilder sb = new StringBuilder("getDomain(): ");
      sb.append("DANGER! phone is ");
      sb.append(phone == null ? "null" : "empty string");
      sb.append(". ");
      sb.append("Avoiding crash by not trying to process it and returning an ");
      sb.append("invalid domain. Call stack follows:");
      AppUtils.logCallSite("FederationUtils", "getDomain()");
      domain = "invalid.chat.example";
    }
    return domain;
  }

  public synchronized static String getLocalDomain() {
    String domain;

    UserRec.getInstance();
    String jid = UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID);
    if (jid != null) {
      Jid parsedJid = new Jid(jid);
      domain = parsedJid.domain;
      if ("im.chat.example".equals(domain)) {
        domain = "meu.chat.example";
      }
    } else {
      // The stored id wins when present. Otherwise this branch reads the first character directly,
      // so the phone number must be non-empty here; the table parallels getDomainForPhone but
      // yields a separate set of domains.
      int prefix =
          UserRec.getInstance().getPhoneNumber().charAt(0) - '0';
      switch (prefix) {
      case 1:
        domain = "mna.chat.example";
        break;
      case 2:
      case 3:
      case 4:
      case 7:
        domain = "meu.chat.example";
        break;
      case 5:
        if (UserRec.getInstance().getPhoneNumber().startsWith("52")) {
          domain = "mna.chat.example";
        } else {
          domain = "msa.chat.example";
        }
        break;
      default:
        domain = "msp.chat.example";
      }
    }

    return domain;
  }

  /**
   * Unlike getLocalDomain, the stored id's domain is returned unchanged and the phone fallback
   * goes through getDomainForPhone. Null is returned only when neither an id nor a phone number is
   * stored.
   */
  public synchronized static String getLocalDomainOrNull() {
    String domain;

    UserRec.getInstance();
    String jid = UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID);
    if (jid != null) {
      Jid parsedJid = new Jid(jid);
      domain = parsedJid.domain;
    } else {

      // first check if the phone number is valid
      String phoneNumber = UserRec.getInstance().getPhoneNumber();
      if (AppUtils.isNotEmpty(phoneNumber)) {
        domain = getDomainForPhone(phoneNumber);
      } else {
        domain = null;
      }
    }

    return domain;
  }

  public synchronized static boolean isValidJid(Jid jid) {
    boolean isValid = false;
    if (jid.valid) {
      if (jid.isGroup()) {
        String domain = "@" + jid.domain;
        isValid = matchesGroupDomain(jid.user, domain);
      } else if (jid.isUser()) {
        // The system account's local part is no phone number, so its domain follows no prefix.
        isValid = matchesDomain(jid.user, jid.domain) || AccountJid.isAccountJid(jid);
      } else if (jid.isDomainOnly() || jid.isChannel()) {
        // Domain-only and channel jids need no number check, and any other valid kind is rejected.
        isValid = true;
      }
    }
    StringBuilder sb = new StringBuilder("jid=");
    sb.append(jid);
    sb.append(" isValid=");
    sb.append(isValid);
    return isValid;
  }

  private synchronized static boolean matchesGroupDomain(String groupName, String domain) {
    // Drops the first five characters, the random lead that GroupManager.createGroup puts in front
    // of the phone, then compares against groupchat. plus that phone's domain. A name shorter than
    // five characters throws StringIndexOutOfBoundsException.
    return ("@groupchat." + getDomainForPhone(groupName.substring(5, groupName.length())))
        .equals(domain);
  }

  private synchronized static boolean matchesDomain(String phoneNumber, String domain) {
    return getDomainForPhone(phoneNumber).equals(domain);
  }

  /**
   * Tests if the domain is not one of the known domains.
   */
  public synchronized static boolean isCustomDomain(String domain) {
    // True for any non-null string other than the four known domains; null counts as not custom.
    return domain == null ? false : !isKnownDomain(domain);
  }

  private synchronized static boolean isKnownDomain(String domain) {
    return !(domain == null) && (domain.equals("im.chat.example") || domain.equals("sp.chat.example")
        || domain.equals("na.chat.example") || domain.equals("sa.chat.example"));
  }
}
