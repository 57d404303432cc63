/*
 * Downloads vCards over an XMPP connection with Smack's VCard.load and turns them into local
 * records. syncVCard and fetchVCard both run a loaded card through parseVcard and upsert the
 * resulting UserVcard into VcardTable. They then pass the card to storeAvatarInfo and
 * storeCoverInfo, which drop cached image sessions when a digest has changed. syncContacts drives
 * syncVCard for roster friends that have no stored vCard, while syncOwnVCard fills the UserRec
 * singleton from the user's own card. Every network step needs an open connection from
 * XmppManager, and results are announced through EventBus and, after a successful sync, an IQ to
 * the push service.
 */
package com.solrivia.comm.xmpp.managers;

import events.OwnVCardLoadedEvent;
import events.RefreshEvent;
import events.VCardUpdatedEvent;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.UserImageInfo;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.database.RosterTable;
import app.database.VcardTable;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.profile.VCardUtils;
import storage.JobExecutor;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.LocaleUtils;
import com.solrivia.ui.util.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;

public final class VCardManager {
    /**
     * Outcome of syncVCard. NO_VCARD still means the empty card was parsed and stored.
     */
    public static enum SyncResult {
        SYNC_FAILED,
        NO_VCARD_GROUP_OR_CHANNEL,
        NO_VCARD,
        SYNC_SUCCEEDED
    }

    /**
     * Maps vCard fields onto UserVcard members, many of which have names that differ from the
     * field, e.g. gender goes into city and bio into group. Members filled straight from getField
     * are null when the field is absent.
     */
    private static UserVcard parseVcard(final VCard card) {
        final UserVcard contact = new UserVcard(card.getTo());
        final String profileName = card.getField("profilename");
        final String nickName = card.getNickName();
        // Name priority is profilename, then jonglausername, then the nickname, then the localized
        // unnamed string. For example, an empty profilename with jonglausername set to sam gives
        // resource and nick the value sam.
        if (AppUtils.isNotEmpty(profileName)) {
            contact.resource = profileName;
        } else {
            final String solriviaUserName = card.getField("jonglausername");
            if (AppUtils.isNotEmpty(solriviaUserName)) {
                contact.resource = solriviaUserName;
            } else if (AppUtils.isNotEmpty(nickName)) {
                contact.resource = nickName;
            } else {
                contact.resource = App.context.getString(R.string.unnamed_contact);
            }
        }
        contact.nick = contact.resource;
        final String countryCode = card.getField("countrycode");
        if (AppUtils.isNotEmpty(countryCode)) {
            contact.country = LocaleUtils.getLocalizedCountryName(countryCode);
        } else {
            // Without a country code, the home address country is used, with null turned into
            // empty.
            contact.country = AppUtils.nullToEmpty(card.getAddressFieldHome("CTRY"));
        }
        final String birthday = card.getField("BDAY");
        // region keeps the raw BDAY value and website keeps the age string derived from it. Both
        // are left untouched when there is no birthday.
        if (birthday != null) {
            contact.region = birthday;
            contact.website = UserProfileHelper.getAgeString(birthday);
        }
        final String ageReveal = card.getField("agereveal");
        // This is an exact, case-sensitive match, so Yes and an absent field both give false.
        contact.starred = (ageReveal != null) && ageReveal.equals("yes");
        contact.city = card.getField("gender");
        contact.group = card.getField("bio");
        contact.bioShort = card.getField("themecolor");
        contact.email = card.getField("bucketname");
        contact.mood = card.getField("coverthumb");
        contact.timezone = card.getField("coverdigest");
        contact.school = card.getField("avatarbig");
        contact.hobbies = card.getField("coverbig");
        contact.avatarLink= card.getField("avatarlink");
        contact.avatarThumbLink= card.getField("avatarthumblink");
        contact.coverLink= card.getField("coverlink");
        contact.coverThumbLink= card.getField("coverthumblink");
        contact.feature = card.getField("ROLE");
        contact.online = true;
        // jonglausername alone does not set this flag. It is stored as the first status flag by
        // setSolriviaUserStatus.
        contact.blocked = AppUtils.isNotEmpty(profileName) ||
                AppUtils.isNotEmpty(nickName) ||
                AppUtils.isNotEmpty(contact.feature) ||
                AppUtils.isNotEmpty(countryCode);
        new StringBuilder("parseVcard: ").append(card.toString());
        new StringBuilder("parseVcard: ")
                .append("isSolriviaUser='").append(contact.blocked)
                .append(" countryCode='").append(countryCode)
                .append("' openSolriviaFlagFromServer=").append(card.getField("openSolrivia"));
        new StringBuilder("raw vcard: ").append(card.toString());
        // parseBoolean yields true only for true in any letter case, and a missing field gives
        // false.
        contact.hidden = Boolean.parseBoolean(card.getField("openSolrivia"));
        return contact;
    }

    /**
     * Friends are checked one by one inside the Runnable handed to AppUtils.execute2. Each sync
     * result is ignored, and a friend whose sync fails keeps no vCard, so a later call tries it
     * again.
     */
    public static void syncContacts() {
        AppUtils.execute2(new Runnable() {
            @Override
            public void run() {
                final List<ContactRec> contacts = RosterTable.getFriends();
                for (ContactRec contact : contacts) {
                    if (!VcardTable.hasVcard(contact.jid)) {
                        syncVCard(new Jid(contact.jid));
                    }
                }
            }
        });

    }

    /**
     * Checks run in order. A null jid or no open connection gives SYNC_FAILED, a group or channel
     * gives NO_VCARD_GROUP_OR_CHANNEL without any request, and a failed load returns SYNC_FAILED
     * before anything is stored.
     */
    public static SyncResult syncVCard(final Jid jid) {
        final XMPPConnection connection = XmppManager.getInstance().getOpenConnection();
        SyncResult result;
        if ((jid == null) || (connection == null)) {
            result = SyncResult.SYNC_FAILED;
        } else {
            if (jid.isGroup() || jid.isChannel()) {
                result = SyncResult.NO_VCARD_GROUP_OR_CHANNEL;
            } else {
                final VCard card = new VCard();
                try {
                    new StringBuilder("Requesting server for vcard of '").append(jid).append('\'');
                    card.load(connection, jid.toString());
                    new StringBuilder("loaded vcard has this jid=").append(card.getJabberId());
                    if (!AppUtils.isNotEmpty(card.getJabberId())) {
                        new StringBuilder("loaded vcard with null JabberId: ").append(card.toString());
                    }
                } catch (XMPPException e) {
                    return SyncResult.SYNC_FAILED;
                } catch (RuntimeException e) {
                    return SyncResult.SYNC_FAILED;
                }
                // An empty card still falls through and is stored, so the contact gets the
                // fallback name and its roster flags are written from that card.
                if (VCardUtils.isEmptyVcard(card.getChildElementXML())) {
                    result = SyncResult.NO_VCARD;
                } else {
                    result = SyncResult.SYNC_SUCCEEDED;
                }
                final UserVcard basic = parseVcard(card);
                // away is false for cards stored here and true for those stored by fetchVCard.
                basic.away = false;
                RosterTable.setSolriviaUserStatus(jid.toString(), basic.blocked, basic.hidden);
                // This is an upsert: an update that touches no row means the contact is new, so it
                // is inserted.
                if (VcardTable.updateVcard(basic) < 1) {
                    VcardTable.insertVcard(basic);
                }
                storeAvatarInfo(jid.toString(), card);
                storeCoverInfo(jid.toString(), card);
                // Only a non-empty card triggers the VcardUpdateIq, a GET that names the contact
                // and is sent to the push service jid.
                if (result == SyncResult.SYNC_SUCCEEDED) {
                    final String jidString = jid.toString();
                    final MuteManager.VcardUpdateIq vcardUpdate = new MuteManager.VcardUpdateIq(jidString);
                    vcardUpdate.setType(IQ.Type.GET);
                    vcardUpdate.setTo(MuteManager.getPushServiceJid());
                    XmppManager.sendIfConnected(vcardUpdate);
                }
            }
        }
        return result;
    }

    /**
     * Avatar and cover are handled separately. With no stored bucket, the session is closed only
     * if the basic vCard has a value in status or mood (mood holds coverthumb, per parseVcard).
     * With a bucket, the avatar session is closed, while the cover session is looked up and waited
     * on.
     */
    public static void refreshAvatar(final Jid jid) {
        final UserImageInfo info = VcardTable.getAvatarInfo(jid.toString());
        if (info == null || !AppUtils.isNotEmpty(info.bucket)) {
            final UserVcard vcard = VcardTable.getVcardBasic(jid.toString());
            if (vcard != null && AppUtils.isNotEmpty(vcard.status)) {
                AvatarUtils.getInstance().closeSession(jid.toString());
            }
        } else {
            AvatarUtils.getInstance().closeSession(jid.toString());
        }
        final UserImageInfo coverInfo = VcardTable.getCoverInfo(jid.toString());
        if (coverInfo == null || !AppUtils.isNotEmpty(coverInfo.bucket)) {
            final UserVcard vcard = VcardTable.getVcardBasic(jid.toString());
            if (vcard != null && AppUtils.isNotEmpty(vcard.mood)) {
                CoverLoader.getInstance().closeSession(jid.toString());
            }
        } else {
            JobExecutor.submitAndWait(CoverLoader.getInstance().lookupSessionById(jid.toString()));
        }
    }

    /**
     * Groups keep no vCard on the server (requestRoomInfo brings their info); this refreshes the
     * group's avatar and cover from what is stored for it.
     */
    public static void syncRoomVCard(final Jid jid) {
        refreshAvatar(jid);
    }

    /**
     * Masking the sign bit keeps the remainder non-negative, so the result is 1 to 3. For example,
     * a hashCode of -5 masks to 2147483643, which is divisible by 3, giving index 1.
     */
    public static int getAvatarIndex(final String jid) {
        int hash = (jid.hashCode() & 0x7fffffff) % 3;
        return hash + 1;
    }

    /**
     * For example, a jid with index 2 maps to Android/Avatar/thumb2.png.
     */
    public static String getAvatarThumbPath(final String jid) {
        return "Android/Avatar/thumb" + getAvatarIndex(jid) + ".png";
    }

    /**
     * Does nothing unless the user is verified and a connection is open. If getJid or the load
     * throws, no UserRec field changes and no event is posted.
     */
    public static void syncOwnVCard() {
        if (UserRec.getInstance().verified) {
            final XMPPConnection connection = XmppManager.getInstance().getOpenConnection();
            if (connection != null) {
                VCard card = new VCard();
                try {
                    final UserRec user = UserRec.getInstance();
                    card.load(connection, user.getJid());
                    user.birthday = card.getField("BDAY");
                    user.age = UserProfileHelper.getAgeString(user.birthday);
                    user.showAge = "yes".equals(card.getField("agereveal"));
                    user.gender = card.getField("gender");
                    user.bio = card.getField("bio");
                    user.theme = card.getField("themecolor");
                    user.avatarOldS3PathThumb = card.getField("avatarthumb");
                    user.avatarOldS3PathBig = card.getField("avatarbig");
                    user.avatarOldDigest = card.getField("avatardigest");
                    user.coverOldS3PathThumb = card.getField("coverthumb");
                    user.coverOldS3PathBig = card.getField("coverbig");
                    user.coverOldDigest = card.getField("coverdigest");
                    final String countryCode = card.getField("countrycode");
                    if (AppUtils.isNotEmpty(countryCode)) {
                        user.countryName = LocaleUtils.getLocalizedCountryName(countryCode);
                    } else {
                        // Unlike in parseVcard, this fallback may leave countryName null.
                        user.countryName = card.getAddressFieldHome("CTRY");
                    }
                    user.name = AppUtils.nullToEmpty(card.getField("profilename"));
                    // set when the name or the theme had to be replaced locally
                    boolean profileModified = false;
                    // An empty profile name is replaced locally and marks the profile as modified.
                    if (!AppUtils.isNotEmpty(user.name)) {
                        profileModified = true;
                        user.name = UserProfileHelper.getPrimaryEmail(App.context);
                    }
                    // The theme #acda47, in any letter case, is swapped for the default color. A
                    // sticky RefreshEvent is posted so that subscribers registering later still
                    // receive it.
                    if (AppUtils.isNotEmpty(user.theme) && user.theme.equalsIgnoreCase("#acda47")) {
                        user.theme = ThemeHelper.getDefaultColorHex();
                        EventBus.getDefault().postSticky(new RefreshEvent());
                        profileModified = true;
                    }
                    // 2 marks a locally replaced name or theme, and 0 marks a card used as loaded.
                    user.vcardStatus = profileModified ? 2 : 0;
                    user.reloadProfile();
                    EventBus.getDefault().post(new OwnVCardLoadedEvent());
                } catch (XMPPException e) {
                    // ignore
                } catch (UserRec.JidNotSetException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Image fields are filled only when bucketname is present. Otherwise the UserImageInfo passed
     * to updateAvatarInfo is empty.
     */
    private static void storeAvatarInfo(final String jid, final VCard card) {
        final UserImageInfo image = new UserImageInfo();
        if (card.getField("bucketname") != null) {
            image.bucket = card.getField("bucketname");
            image.thumbImage = card.getField("avatarthumb");
            image.bigImage = card.getField("avatarbig");
            image.digest = card.getField("avatardigest");
            image.link = card.getField("avatarlink");
            image.thumbLink = card.getField("avatarthumblink");
            final UserImageInfo existing = VcardTable.getAvatarInfo(jid);
            if (existing != null) {
                // Sessions are released and the avatar resolved synchronously only when a stored
                // record exists and the new digest is non-empty and differs ignoring case. This
                // runs before the new info is written below.
                if (AppUtils.isNotEmpty(image.digest)) {
                    if (!image.digest.equalsIgnoreCase(existing.digest)) {
                        AvatarUtils.getInstance().releaseSessions(jid);
                        AvatarUtils.getInstance();
                        JobExecutor.submitAndWait(AvatarUtils.resolveAvatar(jid, false, null));
                    }
                }
            }
        }
        new StringBuilder("imageFileName: ").append(image.thumbImage);
        new StringBuilder(" big image file name ").append(image.bigImage)
                .append(' ').append(image.digest);
        VcardTable.updateAvatarInfo(jid, image);
    }

    /**
     * Releases cached cover sessions when both the stored and the new digest are non-empty and
     * differ. The comparison is case-sensitive, unlike the avatar digest check, and nothing is
     * written to VcardTable.
     */
    private static void storeCoverInfo(final String jid, final VCard card) {
        final UserImageInfo existing = VcardTable.getCoverInfo(jid);
        if (existing != null) {
            if (AppUtils.isNotEmpty(existing.digest)) {
                final String newDigest = card.getField("coverdigest");
                if (AppUtils.isNotEmpty(newDigest)) {
                    if (!newDigest.equals(existing.digest)) {
                        CoverLoader.getInstance().releaseSessions(jid);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a non-individual or invalid jid, a missing connection or a failed load.
     * Unlike syncVCard, it skips the empty-card check, the roster flags and the push IQ, and it
     * posts VCardUpdatedEvent after storing.
     */
    public static ContactSummary fetchVCard(final Jid jid) {
        ContactSummary groupInfo = null;
        final XMPPConnection connection = XmppManager.getInstance().getOpenConnection();
        if (!jid.individual || !jid.isValid() || connection == null) {
            // ignore
        } else {
            final VCard card = new VCard();
            try {
                card.load(connection, jid.toString());
            } catch (XMPPException e) {
                return groupInfo;
            } catch (RuntimeException e) {
                return groupInfo;
            }
            final UserVcard basic = parseVcard(card);
            basic.away = true;
            // The summary is built from the parsed card before that card is stored.
            groupInfo = VcardTable.toGroupInfo(basic, jid);
            if (VcardTable.updateVcard(basic) < 1) {
                VcardTable.insertVcard(basic);
            }
            storeAvatarInfo(jid.toString(), card);
            storeCoverInfo(jid.toString(), card);
            EventBus.getDefault().post(new VCardUpdatedEvent(jid.toString()));
        }
        return groupInfo;
    }
}
