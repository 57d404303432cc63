/*
 * Keeps the Smack roster of the open XMPP connection in step with the local RosterTable and
 * VcardTable, and sends the presence and profile stanzas that go with friendship changes. Most
 * methods start from getRoster and skip their roster work when it returns null because no open
 * connection exists. Creating an entry sends a subscribed presence, then a subscribe presence,
 * then a profile request. sendFriendRequest and acceptFriendRequest go on to store the contact as
 * TO or BOTH. syncRoster pushes phonebook contacts to the server roster. reconcileRoster removes
 * entries whose numbers do not normalize or whose vCard is gone, and refreshRoster copies every
 * entry into the database through updateDbFromEntry. Removal deletes the local rows and cached
 * vCard before the server entry.
 */
package com.solrivia.comm.xmpp.managers;

import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.UserRec;
import app.database.RosterTable;
import app.database.VcardTable;
import app.phone.PhoneUtils;
import app.profile.AccountJid;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import adapters.FriendListAdapter;
import analytics.Analytics;
import packets.ProfileRequest;
import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.service.FriendService;
import com.solrivia.service.contacts.ContactSyncService;
import com.solrivia.service.roster.RosterJanitorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

public final class RosterManager
{

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private RosterManager()
    {
    }

    /**
     * Synchronized on the class, and so locked against the block in updateRosterName. Returns true
     * only when the contact is a person, is not the user's own contact, a roster is available, and
     * the calls that follow do not throw. An XMPPException or an unset JID is logged to
     * Crashlytics and gives false. Other runtime exceptions reach the caller, which is why
     * syncRoster catches IllegalStateException.
     */
    public static synchronized boolean createRosterEntry(final ContactRec contactRec)
    {
        boolean addedContact = false;

        if (contactRec != null)
        {
            new StringBuilder().append("cr: ").append(contactRec.jid)
                               .append(" un: ").append(contactRec.username)
                               .append(" nick: ").append(contactRec.nickName);
            try
            {
                Roster roster = getRoster();
                if (contactRec.isPerson()
                        && !UserProfileHelper.isOwnContact(contactRec)
                        && roster != null)
                {
                    String nameForEntryCreation = contactRec.getNameOrNickname();

                    // A null or empty name is replaced by "", so createEntry always gets a
                    // non-null name.
                    if (!AppUtils.isNotEmpty(nameForEntryCreation))
                    {
                        nameForEntryCreation = "";
                    }

                    // The order is the entry, then subscribed to approve the contact's
                    // subscription, then subscribe to request ours, then the profile request. Both
                    // presences go through sendPresence, which skips the user's own number.
                    roster.createEntry(contactRec.jid, nameForEntryCreation, null);
                    sendPresence(contactRec.jid, new Presence(Presence.Type.subscribed));
                    sendSubscribe(contactRec.jid);

                    sendProfileRequest(contactRec.jid);

                    addedContact = true;
                }
            }
            catch (XMPPException | UserRec.JidNotSetException e)
            {
                Crashlytics.logException(e);
                new StringBuilder().append("failed to create roster entry: ").append(contactRec.toString());
                e.toString();
            }
        }

        return addedContact;
    }

    /**
     * Returns true only when an existing roster entry was renamed. It gives false on an empty JID
     * or name, the user's own JID, no roster, no entry for the JID, an unset own JID, or an
     * IllegalStateException from the roster.
     */
    public static boolean updateRosterName(String jid, String username)
    {
        Roster roster = getRoster();
        try
        {
            if (AppUtils.isNotEmpty(jid)
                    && AppUtils.isNotEmpty(username)
                    && !UserProfileHelper.isOwnJid(jid)
                    && roster != null)
            {
                // Uses the same monitor as the synchronized createRosterEntry, so a rename never
                // interleaves with entry creation.
                synchronized (RosterManager.class)
                {
                    RosterEntry rosterEntry = roster.getEntry(jid);
                    if (rosterEntry != null)
                    {
                        rosterEntry.setName(username);

                        return true;
                    }
                }
            }
        }
        catch (UserRec.JidNotSetException e)
        {
            Crashlytics.log("Unable to update name: " + e.toString());
            new StringBuilder().append("Unable to update name: ").append(e.toString());
        }
        catch (IllegalStateException e)
        {
            Crashlytics.log("Unable to update name: " + e.toString());
            new StringBuilder().append("Unable to update name: ").append(e.toString());
        }
        return false;
    }

    /**
     * Only persons are handled. The RosterTable row is inserted only when a roster exists and
     * lacks the JID. With a null roster the else branch sets the flag to true, so nothing is
     * inserted.
     */
    public static void ensureRosterMember(ContactSummary contactSummary)
    {
        if (contactSummary.isPerson())
        {
            String jid = contactSummary.jid;
            boolean isContactInRosterTable = false;
            Roster roster = getRoster();
            if (roster != null && !roster.contains(jid))
            {
            }
            else
            {
                isContactInRosterTable = true;
            }
            if (!isContactInRosterTable)
            {
                RosterTable.insertPerson(contactSummary);
            }
        }
    }

    /**
     * Does nothing when there is no roster or the JID is not in it. Otherwise it removes the entry
     * and may throw XMPPException from the server call.
     */
    public static void removeRosterEntry(ContactRec contactRec) throws XMPPException
    {
        Roster roster = getRoster();
        if (roster != null)
        {
            if (roster.contains(contactRec.jid))
            {
                RosterEntry rosterEntry = roster.getEntry(contactRec.jid);
                new StringBuilder().append("removing entry from roster: ").append(rosterEntry.toString());
                removeRosterItem(roster, rosterEntry);
            }
            else
            {
                new StringBuilder().append("cannot remove ").append(contactRec.jid).append(" as it is not in the roster");
            }
        }
    }

    /**
     * Acts only on a non-null item and roster while the manager is connected and the connection is
     * authenticated; otherwise it returns without any change.
     */
    private static void removeRosterItem(final Roster roster, final RosterEntry item) throws XMPPException
    {
        final XmppManager xmppManager = XmppManager.getInstance();
        xmppManager.checkConnection();
        if (item != null && roster != null && xmppManager.isConnected() && xmppManager.getConnection().isAuthenticated())
        {
            // The local row and cached vCard are deleted before removeEntry, so an XMPPException
            // from the server call leaves them already gone.
            RosterTable.deleteContact(item.getUser());

            VcardTable.deleteVcard(item.getUser());

            roster.removeEntry(item);
        }
    }


    /**
     * For each phonebook contact: the user's own JID is marked synced and skipped, and a contact
     * is skipped when the own JID is not set. A contact already in the roster gets subscription
     * presences resent if needed, and any other contact gets a new roster entry.
     */
    public static void syncRoster()
    {
        Roster roster = getRoster();

        if (roster != null)
        {
            List<ContactRec> contactRecs = RosterTable.getPhonebookContacts();
            for (ContactRec contactRec : contactRecs)
            {
                try
                {
                    if (UserProfileHelper.isOwnJid(contactRec.jid))
                    {
                        RosterTable.setSynchedWithServer(contactRec.jid, true);
                        continue;
                    }
                }
                catch (UserRec.JidNotSetException e)
                {
                    e.toString();
                    continue;
                }

                if (roster.contains(contactRec.jid))
                {
                    RosterEntry rosterEntry = roster.getEntry(contactRec.jid);
                    // The entry counts as having no status only when nothing is pending and its
                    // type is none. In that case subscribe and subscribed are sent again, in the
                    // reverse order to createRosterEntry.
                    boolean rosterEntryHasStatus = !(rosterEntry.getStatus() == null && rosterEntry.getType() == RosterPacket.ItemType.none);

                    if (!rosterEntryHasStatus)
                    {
                        sendSubscribe(contactRec.jid);
                        sendPresence(contactRec.jid, new Presence(Presence.Type.subscribed));
                    }
                }
                else
                {
                    try
                    {
                        // createRosterEntry catches XMPPException itself, so only an
                        // IllegalStateException gets here. It marks the contact unsynced and
                        // clears the ContactSyncService sync flag.
                        createRosterEntry(contactRec);
                    }
                    catch (IllegalStateException e)
                    {
                        RosterTable.setSynchedWithServer(contactRec.jid, false);
                        ContactSyncService.clearSyncFlag();
                    }
                }
            }

            // Clear a roster name that is identical to the JID's display name.
            for (RosterEntry entry : roster.getEntries())
            {
                Jid jid = new Jid(entry.getUser());
                String displayName = jid.getDisplayName();
                // For example, an entry whose name equals its JID's display name ends up with ""
                // both on the server and in RosterTable. The table is updated even when setName
                // threw IllegalStateException.
                if (displayName != null && displayName.equals(entry.getName()))
                {
                    new StringBuilder().append("setting name ").append(displayName).append(" for jid ").append(jid)
                                       .append(" to empty string");
                    try
                    {
                        entry.setName("");
                    }
                    catch (IllegalStateException ise)
                    {
                    }
                    RosterTable.updateUsername(jid.toString(), "");
                }
            }
        }
    }

    /**
     * Runs two passes over a non-null roster: first it drops entries whose username is not the own
     * number and does not normalize as "+" plus the username in the user's region, then it drops
     * JIDs whose vCard sync reports NO_VCARD.
     */
    public static void reconcileRoster()
    {
        Roster roster = getRoster();

        if (roster != null)
        {
            String ownNumber = UserRec.getInstance().getPhoneNumber();
            String ownCountry = PhoneUtils.getRegionCode(UserRec.getInstance().phoneNumber);
            List<RosterEntry> invalidItems = new ArrayList<RosterEntry>();
            for (RosterEntry entry : roster.getEntries())
            {
                Jid jid = new Jid(entry.getUser());
                // Delete items with numbers that are invalid
                if (jid.getUsername() != null && !jid.getUsername().equals(ownNumber)
                    && PhoneUtils.normalizeNumber("+" + jid.getUsername(), ownCountry) == null)
                {
                    // Such an entry is kept only when the first matching friend row has
                    // subscription BOTH; an empty result or any other status marks it for removal.
                    List<ContactRec> friendWithThisJid = RosterTable.getFriendsAndGroups(new String[]{jid.toString()});
                    if (friendWithThisJid.isEmpty() || !ContactRec.SubscriptionStatus.BOTH.getLabel().equals(friendWithThisJid.get(0).subscriptionStatus))
                    {
                        invalidItems.add(entry);
                    }
                    else
                    {
                        if (!friendWithThisJid.isEmpty() && ContactRec.SubscriptionStatus.BOTH.getLabel().equals(friendWithThisJid.get(0).subscriptionStatus))
                        {
                            new StringBuilder().append("subscription=both for invalid jid: ").append(jid);
                        }
                    }
                }
            }
            // Removals run after the scan, not during iteration over roster.getEntries().
            for (RosterEntry item : invalidItems)
            {
                try
                {
                    // A failed removal is only logged, and the entry stays in the roster and the
                    // table.
                    removeRosterItem(roster, item);
                }
                catch (XMPPException xe)
                {
                    new StringBuilder().append("Could not delete a roster item, item=").append(item == null ? "null" : item.toString());
                }
            }

            // Delete all JIDs that do not exist on the server.
            List<String> possiblyInaccessibleJids = RosterTable.getJidsToInspectForViability();
            int jidsToInspect = possiblyInaccessibleJids.size();
            new StringBuilder().append("starting jid sync with this many jids ").append(jidsToInspect);
            for (String jid : possiblyInaccessibleJids)
            {
                // NO_VCARD leads to removal; any other result, or a failed removal, records a new
                // last-checked time. A JID with no roster entry gives a null item, which
                // removeRosterItem ignores.
                VCardManager.SyncResult result = VCardManager.syncVCard(new Jid(jid));

                if (VCardManager.SyncResult.NO_VCARD.equals(result))
                {
                    RosterEntry item = roster.getEntry(jid);
                    try
                    {
                        removeRosterItem(roster, item);
                    }
                    catch (XMPPException xe)
                    {
                        RosterTable.updateLastChecked(jid);
                    }
                }
                else
                {
                    RosterTable.updateLastChecked(jid);
                }
            }
        }
    }

    /**
     * Copies every roster entry into the database and then starts RosterJanitorService; does
     * nothing without a roster.
     */
    public static void refreshRoster()
    {
        Roster roster = getRoster();
        if (roster != null)
        {
            for (RosterEntry rosterEntry : roster.getEntries())
            {
                updateDbFromEntry(rosterEntry);
            }
            RosterJanitorService.start();
        }
    }

    /**
     * An entry of type none is only marked synced when it has a pending status. Any other type is
     * stored as a SOLRIVIA contact with a subscription status mapped from its type.
     */
    public static void updateDbFromEntry(RosterEntry rosterEntry)
    {
        if (rosterEntry != null)
        {

            // An entry counts as a Solrivia user unless its type is none (Smack 3.2.1 roster items
            // carry no country code).
            boolean isSolriviaUser =  !(rosterEntry == null || rosterEntry.getType() == RosterPacket.ItemType.none);

            if (!isSolriviaUser)
            {
                new StringBuilder().append("updateAppDbWithRoster: not a Solrivia user, item=")
                                   .append(rosterEntry.getUser());
                if (rosterEntry.getStatus() != null)
                {
                    RosterTable.setSynchedWithServer(rosterEntry.getUser(), true);
                }
            }
            else
            {
                ContactSummary newContact = new ContactSummary();
                newContact.username = rosterEntry.getName();
                newContact.jid = rosterEntry.getUser();
                newContact.userType = RosterTable.UserType.SOLRIVIA;
                ContactRec.SubscriptionStatus subscriptionStatus = ContactRec.SubscriptionStatus.NON;

                if (rosterEntry != null)
                {
                    switch (rosterEntry.getType())
                    {
                        case none:
                            if (rosterEntry.getStatus() != null)
                            {
                                subscriptionStatus = rosterEntry.getStatus().toString().equals("subscribe") ? ContactRec.SubscriptionStatus.TO : ContactRec.SubscriptionStatus.FROM;
                            }
                            break;
                        case to:
                            // A "to" entry also gets a subscribed presence approving the contact's
                            // side and is stored as TO.
                            sendPresence(rosterEntry.getUser(), new Presence(Presence.Type.subscribed));
                            subscriptionStatus = ContactRec.SubscriptionStatus.TO;
                            break;
                        case from:
                            subscriptionStatus = ContactRec.SubscriptionStatus.FROM;
                            break;
                        case both:
                            subscriptionStatus = ContactRec.SubscriptionStatus.BOTH;
                            break;
                        // A "remove" entry gets a subscribe presence only when nothing is pending,
                        // and its status stays NON.
                        case remove:
                            if (rosterEntry.getStatus() == null)
                            {
                                sendSubscribe(rosterEntry.getUser());
                            }
                            break;
                        default:
                            break;
                    }
                }

                newContact.subscriptionStatus = subscriptionStatus;
                newContact.synchedWithServer = true;
                // Update first and insert when no row changed; for example, a JID not yet in the
                // table gives 0 from updatePerson, so insertPerson adds it.
                if (RosterTable.updatePerson(newContact) <= 0)
                {
                    RosterTable.insertPerson(newContact);
                }
            }
        }
    }

    /**
     * Adds a minimal Solrivia friend with subscription status NON.
     *
     * @param jid JID of friend
     */
    public static void addStubContact(final String jid)
    {
        final ContactSummary contact = new ContactSummary();
        contact.jid = jid;
        contact.userType = RosterTable.UserType.SOLRIVIA;
        contact.synchedWithServer = true;
        contact.online = true;
        contact.subscriptionStatus = ContactRec.SubscriptionStatus.NON;
        RosterTable.insertPerson(contact);
    }

    /**
     * @param cr
     *         - the intended recipient of the subscribe request
     */
    private static void sendSubscribe(String cr)
    {
        sendPresence(cr, new Presence(Presence.Type.subscribe));
    }

    /**
     * Skipped when the own phone number is unknown. Also skipped when the target JID's username
     * equals it, which keeps presences from being sent to the user's own JID.
     */
    private static void sendPresence(String cr, Presence presence)
    {
        String userName = UserRec.getInstance().getPhoneNumber();
        if (userName != null && !userName.equals(new Jid(cr).getUsername()))
        {
            // The recipient is set on the caller's Presence object, which is sent only while
            // connected.
            presence.setTo(cr);
            XmppManager.sendIfConnected(presence);
        }
    }

    /**
     * Searches the given domain with a submit form whose "profilename" field holds query, which
     * must be non-null because its length is logged. Returns null when there is no connection or
     * the search throws, and otherwise returns one joined JID string per result row.
     */
    public static List<String> searchUsers(String query, final String domain)
    {
        final List<String> searchResult;

        Form searchForm = new Form("submit");

        FormField usernameField = new FormField("profilename");
        usernameField.setType("text-single");
        usernameField.addValue(query);

        searchForm.addField(usernameField);

        Analytics.logEvent2("search users", "query length", Integer.toString(query.length()));

        ReportedData userSearchResults;
        try
        {
            XMPPConnection connection = XmppManager.getInstance().getConnection();
            if (connection == null)
            {
                return null;
            }

            UserSearchManager userSearchManager = new UserSearchManager(connection);
            userSearchResults = userSearchManager.getSearchResults(searchForm, domain);
        }
        catch (XMPPException xmppe)
        {
            new StringBuilder().append("Search failed due to XMPPException: ").append(xmppe).append(" domain: ").append(domain);
            return null;
        }
        catch (RuntimeException re)
        {
            Crashlytics.logException(re);
            new StringBuilder().append("Search failed due to a RuntimeException: ").append(re).append(" domain: ").append(domain);
            return null;
        }

        searchResult = new ArrayList<String>();
        for (Iterator<ReportedData.Row> userSearchResultsIterator = userSearchResults.getRows(); userSearchResultsIterator.hasNext(); )
        {
            ReportedData.Row userSearchResult = userSearchResultsIterator.next();
            // Each row must have at least one value in both "username" and "profilename"; only the
            // first value of each is used.
            String username = userSearchResult.getValues("username").next().toString();
            String nickname = userSearchResult.getValues("profilename").next().toString();
            searchResult.add(FriendListAdapter.joinJid(username, nickname));
        }

        Analytics.logEvent2("search results received", "result count", Integer.toString(searchResult.size()), "query length", Integer.toString(query.length()));

        return searchResult;
    }

    /**
     * Sends nothing when the user's own JID is not set or when the target is an account JID.
     */
    public static void sendProfileRequest(final String adrJid)
    {
        String localJid = "";
        try
        {
            localJid = UserRec.getInstance().getJid();
        }
        catch (UserRec.JidNotSetException e)
        {
            return;
        }

        if (!AccountJid.isAccountJid(adrJid))
        {
            ProfileRequest profileRequest = new ProfileRequest();
            profileRequest.setTo(adrJid);
            profileRequest.setFrom(localJid);
            XmppManager.sendIfConnected(profileRequest);
        }
    }

    /**
     * Overwrites the contact's status and type and sets countryCode to "". It tries an insert and
     * falls back to an update when the insert returns less than 1, then asks FriendService to
     * refresh the contact's vCard.
     */
    private static void saveFriendState(ContactSummary withContact, final ContactRec.SubscriptionStatus status)
    {
        withContact.subscriptionStatus = status;
        withContact.userType = RosterTable.UserType.SOLRIVIA;
        withContact.countryCode = "";

        long result = RosterTable.insertPerson(withContact);
        if (result < 1)
        {
            RosterTable.updatePerson(withContact);
        }

        FriendService.startActionForJid("com.solrivia.service.profile.UPDATE_VCARD",
                new Jid(withContact.jid));
    }

    /**
     * The TO state is saved and the event logged only when createRosterEntry returned true.
     */
    public static void sendFriendRequest(final ContactSummary contact)
    {
        boolean rosterEntryCreated = createRosterEntry(contact);

        if (rosterEntryCreated)
        {
            saveFriendState(contact, ContactRec.SubscriptionStatus.TO);
            Analytics.logEvent2("sent friend request");
        }
    }

    /**
     * As with sendFriendRequest, but the contact is saved as BOTH.
     */
    public static void acceptFriendRequest(final ContactSummary contact)
    {
        boolean rosterEntryCreated = createRosterEntry(contact);

        if (rosterEntryCreated)
        {
            saveFriendState(contact, ContactRec.SubscriptionStatus.BOTH);
            Analytics.logEvent2("accepted friend request");
        }
    }

    /**
     * Returns null when XmppManager has no open connection; callers check for null before touching
     * the roster.
     */
    public static Roster getRoster()
    {
        Roster roster = null;
        XMPPConnection connection = XmppManager.getInstance().getOpenConnection();
        if (connection != null)
        {
            roster = connection.getRoster();
        }
        return roster;
    }
}
