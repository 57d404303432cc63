/*
 * Runs profile and roster sync work on a background thread. Static starters build an Intent whose
 * action picks a task and whose extras carry a jid or a user-initiated flag, and Android queues it
 * to this IntentService. onHandleIntent reads the action and either hands off to RosterManager,
 * VCardManager or GroupManager, or builds and saves the user's own vcard from the shared UserRec
 * singleton. Intents are handled one at a time on the service's worker thread, so tasks never
 * overlap inside this service.
 */
package com.solrivia.service;

import android.app.IntentService;
import android.content.Intent;

import app.chat.model.UserRec;

import app.database.VcardTable;

import app.profile.Jid;

import app.upload.BucketNames;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class FriendService extends IntentService {

    /**
     * Starts the given background action, marked as not initiated by the user
     */
    public synchronized static void startAction(String action) {
        // Delegates so that every intent started here carries the user-initiated extra set to
        // false.
        startActionNotUserInitiated(action);
    }

    /**
     * Starts the given action for the given jid
     */
    public synchronized static void startActionForJid(String action, Jid jid) {
        // A null jid starts nothing. Otherwise the jid travels as its string form under
        // PROFILE_JID and is rebuilt with new Jid on the worker thread. No user-initiated extra is
        // added on this path.
        if (jid != null) {
            Intent intent = new Intent(action, null, App.context, FriendService.class);
            intent.putExtra(PROFILE_JID, jid.toString());
            App.context.startService(intent);
        }
    }

    private static synchronized void startActionNotUserInitiated(String action) {
        // A null action is dropped here, before it can reach the switch in onHandleIntent.
        if (action != null) {
            Intent intent = new Intent(action, null, App.context, FriendService.class);
            intent.putExtra(EXTRA_WAS_INITIATED_BY_USER, false);
            App.context.startService(intent);
        }
    }


    private static final String SYNCHROSTER = "com.solrivia.service.profile.SYNCHROSTER";
    private static final String EXTRA_WAS_INITIATED_BY_USER = "extra_user_initiated";

    private static final String FETCH_VCARD = "com.solrivia.service.profile.FETCH_VCARD";
    private static final String LIMITEDVCARD = "com.solrivia.service.profile.LIMITEDVCARD";
    private static final String PROFILE_JID = "profile.JID";

    private static final String UPDATE_VCARD = "com.solrivia.service.profile.UPDATE_VCARD";

    /**
     * Uploads the current values in {@code UserRec.getInstance()} as the user's own vcard
     */
    private static final String UPLOAD = "com.solrivia.service.profile.UPLOAD";
    private static final String DOWNLOAD = "com.solrivia.service.profile.DOWNLOAD";

    /**
     * Construct IntentService
     */
    public FriendService() {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("SessionService");
    }

    /**
     * Handle the user request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted after its process was
        // gone, and there is nothing to do then.
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();

            // A null action makes the string switch throw NullPointerException, which the
            // RuntimeException handler below catches.
            switch (action) {
                case SYNCHROSTER:
                    RosterManager.refreshRoster();
                    break;

                case FETCH_VCARD:
                    String jid = intent.getStringExtra(PROFILE_JID);
                    // Skips null or empty jids and jids that already have a row in VcardTable, so
                    // FETCH_VCARD only fills gaps in the cache. UPDATE_VCARD below refreshes
                    // without this check.
                    if (AppUtils.isNotEmpty(jid) && !VcardTable.hasVcard(jid))
                        processFriend(new Jid(jid));
                    break;

                case LIMITEDVCARD:
                    jid = intent.getStringExtra(PROFILE_JID);
                    // Unlike FETCH_VCARD, this goes straight to VCardManager.fetchVCard, with no
                    // cache check and no group/user split.
                    VCardManager.fetchVCard(new Jid(jid));
                    break;

                case UPLOAD:
                    // Builds the user's own vcard from the current UserRec values. String fields
                    // go through nullToEmpty before being set, and showAge is written as yes or
                    // no.
                    VCard vCard = new VCard();
                    UserRec userRec = UserRec.getInstance();
                    vCard.setField("BDAY",          AppUtils.nullToEmpty(userRec.birthday));
                    vCard.setField("gender",        AppUtils.nullToEmpty(userRec.gender));
                    vCard.setField("profilename",   AppUtils.nullToEmpty(userRec.name));
                    vCard.setField("countrycode",   AppUtils.nullToEmpty(userRec.countryCode));
                    // The country name goes into the home address CTRY field rather than into a
                    // plain field like the others.
                    vCard.setAddressFieldHome("CTRY",AppUtils.nullToEmpty(userRec.countryName));
                    vCard.setField("bio",           AppUtils.nullToEmpty(userRec.bio));
                    vCard.setField("agereveal",     userRec.showAge ? "yes" : "no");
                    vCard.setField("themecolor",    AppUtils.nullToEmpty(userRec.theme));
                    vCard.setField("bucketname",    BucketNames.getBucketName());
                    vCard.setField("avatarthumb",   AppUtils.nullToEmpty(userRec.avatarOldS3PathThumb));
                    vCard.setField("ROLE",          Integer.toString(1023));
                    vCard.setField("avatarbig",     AppUtils.nullToEmpty(userRec.avatarOldS3PathBig));
                    vCard.setField("avatardigest",  AppUtils.nullToEmpty(userRec.avatarOldDigest));
                    vCard.setField("avatarlink",    AppUtils.nullToEmpty(userRec.avatarLink));
                    vCard.setField("avatarthumblink",AppUtils.nullToEmpty(userRec.avatarThumbLink));

                    vCard.setField("coverthumb",    AppUtils.nullToEmpty(userRec.coverOldS3PathThumb));
                    vCard.setField("coverbig",      AppUtils.nullToEmpty(userRec.coverOldS3PathBig));
                    vCard.setField("coverdigest",   AppUtils.nullToEmpty(userRec.coverOldDigest));
                    vCard.setField("coverlink",     AppUtils.nullToEmpty(userRec.coverLink));
                    vCard.setField("coverthumblink",AppUtils.nullToEmpty(userRec.coverThumbLink));

                    // With no open connection nothing is sent and UserRec is left unchanged.
                    XMPPConnection con = XmppManager.getInstance().getOpenConnection();
                    if (con != null) {
                        try {
                            vCard.save(con);
                            // vcardStatus and the profile reload change only after save returns.
                            // An XMPPException leaves both as they were.
                            userRec.vcardStatus = 0;
                            userRec.reloadProfile();
                        } catch (XMPPException e) {
                            // the vcard stays unsaved
                        }
                    }
                    break;

                case DOWNLOAD:
                    VCardManager.syncOwnVCard();
                    break;

                case UPDATE_VCARD:
                    processFriend(new Jid(intent.getStringExtra(PROFILE_JID)));
                    break;

                default:
                    break;

            }

        } catch (RuntimeException e) {
            // Debug builds rethrow so failures surface. Release builds drop the error, and the
            // service goes on to the next queued intent.
            if (App.isDebugBuild())
                throw e;
        }
    }

    /**
     * Refreshes the info of a group or user by its jid.
     *
     * @param jid the current jid that is processed
     */
    private static void processFriend(Jid jid) {
        // Groups get both room info and the room vcard, and users get their vcard. A jid that is
        // neither is left alone.
        if (jid.isGroup()) {
            GroupManager.requestRoomInfo(jid);
            VCardManager.syncRoomVCard(jid);
        } else if (jid.isUser())
            VCardManager.syncVCard(jid);
    }

}
