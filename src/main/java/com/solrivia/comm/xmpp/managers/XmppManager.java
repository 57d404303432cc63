/*
 * Keeps the app's single XMPP connection and everything tied to its life. checkConnection starts a
 * background thread that builds a TLS-required connection, registers the packet parsers in Smack's
 * global ProviderManager, connects, attaches this class's packet listeners, and logs in with the
 * stored phone number and password. On success, onConnectionEstablished stores the connection,
 * posts the status change, sends presence, enables carbons, runs the post-connect listeners in
 * order and then drains the queued Runnables. On a login failure or a close callback, the attached
 * packet listeners are detached and mConnection is cleared, so the next checkConnection starts
 * over with a fresh connection. Account creation and static send helpers use the same shared
 * connection.
 */
package com.solrivia.comm.xmpp.managers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import extensions.ArchiveExtension;
import extensions.ImageExtension;
import extensions.JoinedExtension;
import extensions.LeftExtension;
import extensions.MessageMetadata;
import extensions.ChangeInfoExtension;
import extensions.CreateExtension;
import extensions.DestroyExtension;
import extensions.GetExtension;
import extensions.KickedExtension;
import extensions.MucMetaDataExtension;
import extensions.ReactionExtension;
import extensions.SentFromExtension;
import extensions.StickerExtension;
import extensions.VideoExtension;
import extensions.YoutubeExtension;
import extensions.BirthdayExtension;
import extensions.CarbonExtension;
import extensions.GroupImageExtension;

import packets.PacketFilters;
import packets.PresencePacket;

import xmpp.handlers.ArchivedMessageListener;
import xmpp.handlers.BlockListRequester;
import xmpp.handlers.ChannelInfoListener;
import xmpp.handlers.NewConnectionListener;
import xmpp.handlers.FriendsRosterListener;
import xmpp.handlers.GroupChatListRequester;
import xmpp.handlers.GroupChatMessageListener;
import xmpp.handlers.InboundMessageListener;
import xmpp.handlers.MessageHistoryRequester;
import xmpp.handlers.MigrationRequester;
import xmpp.handlers.MutePacketListener;
import xmpp.handlers.PendingMessageResender;
import xmpp.handlers.PresencePacketListener;
import xmpp.handlers.ServiceConnectListener;
import xmpp.handlers.WelcomeBotSender;

import app.iq.AwsIqProvider;
import app.iq.ExtensionProvider;
import app.iq.OfficialIqProvider;
import app.iq.ReactionListIqProvider;
import app.iq.ReactionUsersIqProvider;
import app.iq.UserListIqProvider;

import app.muc.BriefListExtensionProvider;
import app.muc.InviteExtensionProvider;
import app.muc.KickExtensionProvider;
import app.muc.MemberExtensionProvider;

import app.iq2.CategoriesQueryProvider;
import app.iq2.CategoryQueryProvider;
import app.iq2.ResourcesQueryProvider;

import app.chat.model.UserRec;

import app.database.TriggerManager;
import app.database.UserProfileTable;

import events.ConnectionChangeEvent;
import events.ConnectionFailedEvent;

import ce.ClosureWrapper;
import ce.ColumnUtils;

import app.profile.UserProfileHelper;

import app.diagnostics.AuditLog;

import analytics.Analytics;

import de.greenrobot.event.EventBus;

import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.NetworkConnectivityReceiver;
import com.solrivia.app.RegistrationManager;
import com.solrivia.model.util.sticker.StickerManager;
import com.solrivia.ui.util.LocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;
import org.jivesoftware.smackx.search.UserSearch;

/**
 * Lazily created singleton that also receives Smack's connection callbacks once
 * onConnectionEstablished registers it on a live connection.
 */
public class XmppManager implements ConnectionListener
{
	/**
	 * Created and read only inside getInstance while holding the class lock.
	 */
	private static XmppManager instance = null;

	private static final String TAG = "XmppManager";

	/**
	 * Volatile because the connect, close and Smack callback threads all read and write it. It is
	 * assigned only in onConnectionEstablished once the connection is live, and it is set to null
	 * on a login failure, on a close, and on a failed reconnection.
	 */
	private volatile XMPPConnection mConnection;

	/**
	 * Guarded by its own monitor; queueItemOnConnected adds to it and runQueuedItems empties it
	 * once a connection is established.
	 */
	private final List<Runnable> queuedItems = new ArrayList<Runnable>();

	// 1 = connected, 2 = connecting, 3 = no connection
	private int status = 2;

	// Constants
	private final static String STR_COMMANDS = "http://jabber.org/protocol/commands";
	private final static String STR_QUERY = "query";
	private final static String STR_CHAT_STATES = "http://jabber.org/protocol/chatstates";

	static {
		// Runs once when the class loads, before any instance exists, and registers with
		// TriggerManager a ClosureWrapper keyed by the two given names.
		TriggerManager.register(new ClosureWrapper(ColumnUtils.closureKey("MessageNotificationClosure", "XmppManager")));
	}

	/**
	 * Private so that instances come only from getInstance; the settings below are process-wide
	 * Smack statics, so they apply to every connection built later.
	 */
	private XmppManager()
	{
		// With manual mode, Smack leaves incoming subscription requests to the app instead of
		// accepting or rejecting them itself.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

		// Thirty seconds, in milliseconds; sendAndWaitForResponse reads this same value back as
		// its wait limit.
		SmackConfiguration.setPacketReplyTimeout(30000);

		// Order matters: informListeners calls these in the order they are added, so
		// ServiceConnectListener runs first and LocationPublisher runs last on each new
		// connection.
		registerConnectionChangeListener(new ServiceConnectListener());
		registerConnectionChangeListener(new FriendsRosterListener());
		registerConnectionChangeListener(new WelcomeBotSender());
		registerConnectionChangeListener(new MigrationRequester());
		registerConnectionChangeListener(new GroupChatListRequester());
		registerConnectionChangeListener(new PendingMessageResender());
		registerConnectionChangeListener(new BlockListRequester());
		registerConnectionChangeListener(new MessageHistoryRequester());
		registerConnectionChangeListener(LocationPublisher.getInstance());
	}

	/**
	 * mConnectionChangeListeners is declared further down, but instance field initializers run
	 * before the constructor body, so the list already exists here.
	 */
	private void registerConnectionChangeListener(final NewConnectionListener listener)
	{
		mConnectionChangeListeners.add(listener);
	}

	/**
	 * Locking on the class object makes concurrent first calls produce exactly one instance.
	 */
	public static XmppManager getInstance()
	{
		synchronized (XmppManager.class) {
			if(instance == null) {
				instance = new XmppManager();
			}
			return instance;
		}
	}

	/**
	 * Does nothing without a stored phone number. An XMPPException from connecting or logging in
	 * propagates to the caller after connectAndAuth has cleaned up. newUser is true only when
	 * called through loginUser.
	 */
	public void initConnection(final boolean newUser) throws XMPPException
	{
		XMPPConnection connection;
		boolean authSuccess;

		// There must be a phone number associated with the account
		if(AppUtils.isNotEmpty(UserRec.getInstance().getPhoneNumber()))
		{
			// A connection object that exists but has dropped is reused; when mConnection is null
			// or still connected, a fresh connection is built instead.
			if ((mConnection != null) && !mConnection.isConnected()) {
				connection = mConnection;
				authSuccess = connectAndAuth(connection);
			} else {
				new StringBuilder("initConnection(): mConnection is ").append(mConnection == null ? "null" : "connected");
				connection = createNewConnection();
				authSuccess = connectAndAuth(connection);
			}

			// authSuccess is Smack's isAuthenticated after login, so a login that returns without
			// authenticating skips the whole post-connect sequence.
			if(authSuccess)
			{
				if(newUser) {
					// We can set the user account to verified
					final UserRec user = UserRec.getInstance();
					user.verified = true;
					user.reloadProfile();
				}

				onConnectionEstablished(connection);
			}
		}
	}

	/**
	 * Everything that must happen once a session is up, in a fixed order: store and announce the
	 * connection, send presence, enable carbons, inform the listeners, then run the deferred work.
	 */
	private void onConnectionEstablished(XMPPConnection connection)
	{
		// Connection immediate callback
		if(connection != null) {

			// These two start before the isConnected check, so they run even when the connection
			// has already dropped.
			PingManager.startPingAlarm();

			StickerManager.requestSync();

			if(connection.isConnected())
			{
				this.mConnection = connection;

				// Registering here is what routes connectionClosed and connectionClosedOnError
				// back into this class so it can clear its state.
				connection.addConnectionListener(this);

				// Posts only on a change; for example, when status is already 1, reconnecting does
				// not post a second "connected" event.
				if(status != 1) {
					status = 1;
					EventBus.getDefault().post(new ConnectionChangeEvent(status));
					AuditLog.log("xmpp-connection-state", "state", "connected");
					Analytics.logEvent2("login", "status", "connected");
				}

				UserProfileHelper.uploadPushToken();

				// If the connection drops partway through, sendPacket throws
				// IllegalStateException. The broadcast, the carbons step and the listeners are
				// then skipped, but the queued items below still run.
				try
				{
					// Presence has to be sent by hand because createNewConnection turns off
					// Smack's automatic presence on login.
					final PresencePacket presence = new PresencePacket(Presence.Type.available);
					presence.setOffline(false);
					connection.sendPacket(presence);
					this.broadcastConnected();

					// Enables carbons (the urn:xmpp:carbons:2 sent/received copies parsed in
					// configure) only when the manager does not already report them as enabled.
					final CarbonsManager carbonsManager = CarbonsManager.getInstance(connection);
					if (!carbonsManager.isEnabled()) {
						carbonsManager.sendCarbonsEnablePacket(true);
					}

					final CarbonsManager cm = CarbonsManager.getInstance(connection);
					final StringBuilder sb = new StringBuilder();
					sb.append("Carbons enabled: ").append(cm.isEnabled());

					// Runs after presence is sent, so each NewConnectionListener sees a session
					// that is already available.
					informListeners(connection);
				}
				catch(IllegalStateException ise) { /* Not connected yet; ignored */ }

				Crashlytics.log("client connected");

				// Drained last, so queued work runs after the listeners have set up their state.
				runQueuedItems();
			}
		}
	}

	/**
	 * When a live connection exists, the item goes to AppUtils.execute2 right away; otherwise it
	 * waits in queuedItems until the next successful connection.
	 */
	public void queueItemOnConnected(final Runnable item)
	{
		if(this.mConnection != null && this.mConnection.isConnected())
		{
			AppUtils.execute2(item);
		}
		else {
			synchronized(queuedItems) {
				queuedItems.add(item);
			}
		}
	}

	/**
	 * Hands each item to AppUtils.execute2 in the order it was queued and removes it through the
	 * iterator, so the list is empty afterwards. Holding the lock keeps new items from being added
	 * while it drains.
	 */
	private void runQueuedItems()
	{
		synchronized(queuedItems)
		{
			final Iterator<Runnable> iterator = queuedItems.iterator();
			while(iterator.hasNext()) {
				final Runnable item = iterator.next();
				AppUtils.execute2(item);
				iterator.remove();
			}
		}
	}

	/**
	 * Packet listeners are attached after connect but before login, so nothing sent right after
	 * authentication is missed. On any XMPPException the listeners are removed, the socket is
	 * closed and mConnection is cleared before the exception is rethrown, so the next attempt
	 * starts from nothing.
	 */
	private boolean connectAndAuth(XMPPConnection connection) throws XMPPException
	{
		boolean authenticated = false;
		final long startTime = System.nanoTime();

		Crashlytics.log("Authentication started");

		try
		{
			connection.connect();
			addPacketListeners(connection);
			Crashlytics.log("Will try to authenticate");
			auth(connection);
			final long duration = System.nanoTime() - startTime;
			// The nanoTime difference divided by 1000 twice gives milliseconds; for example,
			// 2,500,000,000 ns becomes 2500 before formatting.
			Analytics.logEvent2("connection authenticated", "duration", AppUtils.formatSeconds(duration / 1000 / 1000));
		}
		catch(XMPPException e)
		{
			final String duration = AppUtils.formatSeconds((System.nanoTime() - startTime) / 1000 / 1000);
			Crashlytics.log(String.format("authentication failed in %s seconds", duration));
			e.getStreamError();

			removePacketListeners(connection);

			if(connection.isConnected()) {
				connection.disconnect();
			}

			mConnection = null;

			throw(e);
		}

		Crashlytics.log("Authenticated successfully");
		authenticated = connection.isAuthenticated();

		return authenticated;
	}

	/**
	 * The account name is the phone number. A missing phone number or password fails before any
	 * network call. Every failure, including one from login itself, is posted as a
	 * ConnectionFailedEvent and then rethrown.
	 */
	private static void auth(XMPPConnection connection) throws XMPPException
	{
		try {
			final String username = UserRec.getInstance().getPhoneNumber();
			final String password = UserRec.getInstance().password;

			if(AppUtils.isNotEmpty(username))
			{
				if(AppUtils.isNotEmpty(password))
				{
					connection.login(username, password, App.getUserAgent());
				}
				else {
					XMPPException exception = new XMPPException("No password to authenticate with");
					Crashlytics.logException(exception);
					throw(exception);
				}
			}
			else {
				XMPPException exception = new XMPPException("No phone number or user id to authenticate with");
				Crashlytics.logException(exception);
				throw(exception);
			}
		} catch(final XMPPException e) {
			final ConnectionFailedEvent event = new ConnectionFailedEvent(e);
			EventBus.getDefault().post(event);

			throw(e);
		}
	}

	/**
	 * Sets status to 2 and posts it only when that is a change, then builds an unconnected
	 * XMPPConnection; callers must still call connect. The returned object is not stored in
	 * mConnection.
	 */
	private XMPPConnection createNewConnection()
	{
		XMPPConnection connection;
		final ConnectionConfiguration connConfig;

		if(status != 2) {
			status = 2;
			EventBus.getDefault().post(new ConnectionChangeEvent(status));
			AuditLog.log("xmpp-connection-state", "state", "connecting");
		}

		// Parsers are registered again on every new connection; ProviderManager is global, and a
		// registration for the same element and namespace replaces the earlier one.
		configure();

		final String domain = FederationUtils.getLocalDomainOrNull();
		// Debug builds connect to the host from getLocalDomain but keep the service name from
		// getLocalDomainOrNull; release builds use the same domain for both, always on port 443.
		if(App.isDebugBuild())
		{
			final String server = FederationUtils.getLocalDomain();

			connConfig = new ConnectionConfiguration(server, 443, domain);
		}
		else {
			connConfig = new ConnectionConfiguration(domain, 443, domain);
		}
		connConfig.setSocketFactory(new TimeoutSocketFactory());
		// Certificates are checked against the Android system CA store, and SecurityMode.required
		// makes the connection fail rather than continue without TLS.
		connConfig.setTruststoreType("AndroidCAStore");
		connConfig.setTruststorePassword(null);
		connConfig.setTruststorePath(null);

		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		// Smack's automatic reconnect is off; reconnecting is left to checkConnection and its
		// background thread.
		connConfig.setReconnectionAllowed(false);

		connConfig.setSendPresence(false);

		// Enable debugger
		connConfig.setDebuggerEnabled(App.isDebugBuild());

		connection = new XMPPConnection(connConfig);

		return (connection);
	}

	/**
	 * Maps each element name and namespace pair to the parser Smack uses for incoming IQs and
	 * packet extensions. Pairs that share an element name, such as the many "x" entries, are told
	 * apart by namespace.
	 */
	private static void configure()
	{
		final ProviderManager pm = ProviderManager.getInstance();

		pm.addExtensionProvider("joined", "joined", new JoinedExtension.Provider());

		pm.addExtensionProvider("left", "left", new LeftExtension.Provider());

		pm.addExtensionProvider("sentfrom", "sentfrom", new SentFromExtension.Provider());

		pm.addExtensionProvider("sticker", "sticker", new StickerExtension.Provider());

		// Private Data Storage
		pm.addIQProvider(STR_QUERY,
			"jabber:iq:private",
			new PrivateDataManager.PrivateDataIQProvider());

		pm.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new Forwarded.Provider());

		// Sent and received carbon copies share one parser class and differ only by element name.
		pm.addExtensionProvider("sent", "urn:xmpp:carbons:2", new CarbonExtension.Provider());

		pm.addExtensionProvider("received", "urn:xmpp:carbons:2", new CarbonExtension.Provider());

		pm.addExtensionProvider("bday", "solrivia:bday", new BirthdayExtension.Provider());

		pm.addExtensionProvider("youtube", "youtube", new YoutubeExtension.Provider());
		pm.addExtensionProvider("image", "image", new ImageExtension.Provider());
		pm.addExtensionProvider("video", "video", new VideoExtension.Provider());
		pm.addExtensionProvider("audio", "audio", new MessageMetadata.Provider());
		pm.addExtensionProvider("groupimage", "groupimage", new GroupImageExtension.Provider());
		pm.addExtensionProvider("reaction", "reaction", new ReactionExtension.Provider());

		// Roster Exchange
		pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());

		// Message Events
		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());

		// Chat State
		pm.addExtensionProvider("active", STR_CHAT_STATES, new ChatStateExtension.Provider());
		pm.addExtensionProvider("composing", STR_CHAT_STATES, new ChatStateExtension.Provider());
		pm.addExtensionProvider("paused", STR_CHAT_STATES, new ChatStateExtension.Provider());
		pm.addExtensionProvider("inactive", STR_CHAT_STATES, new ChatStateExtension.Provider());
		pm.addExtensionProvider("gone", STR_CHAT_STATES,
			new ChatStateExtension.Provider());

		// XHTML
		pm.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());

		// Delayed delivery
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());

		// Group chat
		pm.addExtensionProvider("x", "solrivia:muc:create", new CreateExtension.Provider());
		pm.addExtensionProvider("x", "solrivia:muc:meta-data", new MucMetaDataExtension.Provider());
		pm.addExtensionProvider("x", "solrivia:muc:get", new GetExtension.Provider());
		pm.addExtensionProvider("x", "solrivia:muc:leave", new MemberExtensionProvider());
		pm.addExtensionProvider("x", "solrivia:muc:destroy", new DestroyExtension.Provider());
		pm.addExtensionProvider("x", "solrivia:muc:invite", new InviteExtensionProvider());
		pm.addExtensionProvider("x", "solrivia:muc:kick", new KickExtensionProvider());
		pm.addExtensionProvider("x", "solrivia:muc:kicked", new KickedExtension.Provider());
		pm.addExtensionProvider("x", "solrivia:muc:change-info", new ChangeInfoExtension.Provider());
		pm.addExtensionProvider("x", "solrivia:muc:brief-list", new BriefListExtensionProvider());

		// Message Archive Management (XEP-0313)
		pm.addExtensionProvider("result", "urn:xmpp:mam:tmp", new ArchiveExtension.Provider());
		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());

		// Offline Message Requests
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
		// Offline Message Indicator
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());

		// Last Activity
		pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());

		pm.addIQProvider("query", "solrivia:awsop", new AwsIqProvider());

		// User Search
		pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());

		// Shop product categories
		pm.addIQProvider("query", "solrivia:shop:product-categories", new CategoriesQueryProvider());

		// Shop product catalog
		pm.addIQProvider("query", "solrivia:shop:product-catalog", new CategoryQueryProvider());

		// Shop product downloads
		pm.addIQProvider("query", "solrivia:shop:download-product", new ResourcesQueryProvider());

		// Community nearby users and reactions
		pm.addIQProvider("query", "solrivia:community:nearby", new UserListIqProvider());
		pm.addIQProvider("query", "solrivia:community:reactions:summary", new ReactionUsersIqProvider());
		pm.addIQProvider("query", "solrivia:community:reactions:details:received", new ReactionListIqProvider());

		// Support for DataForms
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());

		// Multiple addresses
		pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());

		// FileTransfer
		pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());

		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());

		// Ad hoc commands
		pm.addIQProvider("command", STR_COMMANDS, new AdHocCommandDataProvider());
		pm.addExtensionProvider("malformed-action", STR_COMMANDS, new AdHocCommandDataProvider.MalformedActionError());
		pm.addExtensionProvider("bad-locale", STR_COMMANDS, new AdHocCommandDataProvider.BadLocaleError());
		pm.addExtensionProvider("bad-payload", STR_COMMANDS, new AdHocCommandDataProvider.BadPayloadError());
		pm.addExtensionProvider("bad-sessionid", STR_COMMANDS, new AdHocCommandDataProvider.BadSessionIDError());
		pm.addExtensionProvider("session-expired", STR_COMMANDS, new AdHocCommandDataProvider.SessionExpiredError());

		// Block list manager provider
		pm.addIQProvider("blocklist", "urn:xmpp:blocking", new BlockingManager.BlocklistIQProvider());
		pm.addIQProvider("unblock", "urn:xmpp:blocking", new BlockingManager.UnblockIQProvider());
		pm.addIQProvider("block", "urn:xmpp:blocking", new BlockingManager.BlockIQProvider());

		// One OfficialIqProvider instance handles every official-account and mute namespace
		// registered below.
		final OfficialIqProvider offciailIqProvider = new OfficialIqProvider();
		pm.addIQProvider("query", "solrivia:official:register", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:official:unregister", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:official:list", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:official:get", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:official:list-registered", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:official:master:migrate:subscription", offciailIqProvider);

		pm.addIQProvider("query", "solrivia:mute", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:mute:get", offciailIqProvider);
		pm.addIQProvider("query", "solrivia:unmute", offciailIqProvider);

		pm.addExtensionProvider("hidden", "hidden", new ExtensionProvider());

		pm.addIQProvider("query", "solrivia:community:nearby", new UserListIqProvider());
	}

	/**
	 * False when there is no connection object; otherwise reports whether TLS is in use on the
	 * current one.
	 */
	public boolean getTLSStatus() {
		return ((mConnection != null) && mConnection.isUsingTLS());
	}

	public boolean getCompressionStatus() {
		return ((mConnection != null) && mConnection.isUsingCompression());
	}

	/**
	 * Uses mConnection if there is one, otherwise a new connection that is not kept afterwards.
	 * connect is called even on an existing connection. The account name is the phone number and
	 * the password comes from UserRec. RegistrationManager gets the server's IQ result or error
	 * replies.
	 */
	public void registerUser(final Map<String,String> attributes) throws XMPPException
	{
		XMPPConnection connection = null;

		if(mConnection == null) {
			connection = createNewConnection();
		} else {
			connection = mConnection;
		}

		connection.connect();

		// Removed first, so a repeated registration does not report its result twice.
		connection.removePacketListener(RegistrationManager.getInstance());
		final OrFilter orFilter = new OrFilter();
		orFilter.addFilter(new IQTypeFilter(IQ.Type.RESULT));
		orFilter.addFilter(new IQTypeFilter(IQ.Type.ERROR));
		connection.addPacketListener(RegistrationManager.getInstance(), orFilter);

		final AccountManager accountManager = connection.getAccountManager();
		final UserRec user = UserRec.getInstance();
		accountManager.createAccount(user.getPhoneNumber(), user.password, attributes);
	}

	/**
	 * Same steps as registerUser, but the account name is the local part of the stored identity
	 * JID; for example, "alice@example" gives "alice", and a value without "@" is used whole. The
	 * only attribute sent is the normalized device language under "lang".
	 */
	public void registerUserWithIdentity() throws XMPPException {
		XMPPConnection connection = null;

		if(mConnection == null) {
			connection = createNewConnection();
		} else {
			connection = mConnection;
		}

		// The signed-in connection the identity console runs on is used as it is; a second
		// connect would restart its stream under the session.
		if(!connection.isConnected()) {
			connection.connect();
		}

		// Removed first, so a repeated registration does not report its result twice.
		connection.removePacketListener(RegistrationManager.getInstance());
		final OrFilter orFilter = new OrFilter();
		orFilter.addFilter(new IQTypeFilter(IQ.Type.RESULT));
		orFilter.addFilter(new IQTypeFilter(IQ.Type.ERROR));
		connection.addPacketListener(RegistrationManager.getInstance(), orFilter);

		final AccountManager accountManager = connection.getAccountManager();
		final UserRec user = UserRec.getInstance();
		final Map<String,String> attributes = new HashMap<String,String>();
		attributes.put("lang", LocaleUtils.normalizeLanguageCode(RegistrationManager.getDeviceLanguage()));
		final String username = UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID).split("@")[0];
		accountManager.createAccount(username, user.password, attributes);
	}

	/**
	 * Passing true marks the stored user as verified and reloads the profile once login succeeds.
	 */
	public void loginUser() throws XMPPException
	{
		initConnection(true);
	}

	/**
	 * Listeners must be detached from the old connection before the reference is dropped, because
	 * mConnectionChangeListeners is unaffected but mPacketListeners is shared with the next
	 * connection's attach step.
	 */
	@Override
	public void connectionClosed()
	{
		removePacketListeners(mConnection);
		
		mConnection = null;
	}

	@Override
	public void connectionClosedOnError(final Exception e)
	{
		removePacketListeners(mConnection);
		
		mConnection = null;
	}

	@Override
	public void reconnectingIn(final int seconds) {}

	@Override
	public void reconnectionSuccessful() {}

	/**
	 * Clears only the reference; the packet listeners stay recorded until removePacketListeners is
	 * next called.
	 */
	@Override
	public void reconnectionFailed(final Exception e)
	{
		mConnection = null;
	}

	/**
	 * May return a connection that has dropped; getOpenConnection returns null in that case.
	 */
	public XMPPConnection getConnection()
	{
		return this.mConnection;
	}

	public XMPPConnection getOpenConnection()
	{
		if(this.mConnection != null && this.mConnection.isConnected())
			return this.mConnection;
		else
			return null;
	}

	/**
	 * LocalBroadcastManager delivers the intent only to receivers inside this app process.
	 */
	private void broadcastConnected()
	{
		LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.solrivia.intent.action.CONNECTED"));
	}

	/**
	 * Filled once in the constructor and never changed afterwards, so iterating it without a lock
	 * does not race with additions.
	 */
	private final List<NewConnectionListener> mConnectionChangeListeners = new ArrayList<NewConnectionListener>();

	private void informListeners(final XMPPConnection connection)
	{
		final Iterator<NewConnectionListener> iterator = mConnectionChangeListeners.iterator();
		while(iterator.hasNext()) {
			final NewConnectionListener l = iterator.next();
			l.newConnection(connection);
		}
	}

	/**
	 * Guards the two thread fields below, so that each of checkConnection and closeConnection has
	 * at most one live thread of its own kind at a time.
	 */
	private final Object connectionCheckLock = new Object();
	private CloseConnectionThread closeConnectionTask = null;
	private ConnectionManagerThread connectionManagerTask = null;

	private final List<PacketListener> mPacketListeners = new ArrayList<PacketListener>();

	/**
	 * With no active network, status becomes 3 and the event is posted on every call, not only on
	 * a change. Otherwise a connect thread is started only if the app is not connected and no
	 * earlier connect thread is still alive.
	 */
	public void checkConnection()
	{
		synchronized(connectionCheckLock)
		{
			if(!isNetworkConnected()) {
				status = 3;
				EventBus.getDefault().post(new ConnectionChangeEvent(status));
				AuditLog.log("xmpp-connection-state", "state", "no-connection");
				Analytics.logEvent2("xmpp connection", "status", "disconnected");

				Crashlytics.log("checking connection - no network connection");
			}
			else {
				if((!isConnected()) && ((connectionManagerTask == null) || !connectionManagerTask.isAlive()))
				{
					connectionManagerTask = new ConnectionManagerThread();
					connectionManagerTask.start();
				}
			}
		}
	}

	/**
	 * Starts a disconnect thread only while connected, and only if no earlier disconnect thread is
	 * still running.
	 */
	public void closeConnection()
	{
		synchronized(connectionCheckLock)
		{
			if(isConnected() && ((closeConnectionTask == null) || !closeConnectionTask.isAlive()))
			{
				closeConnectionTask = new CloseConnectionThread();
				closeConnectionTask.start();
			}
		}
	}

	/**
	 * Re-runs initConnection when the connection is missing, dropped or not authenticated, without
	 * marking the user as new. Only XMPPException is caught here.
	 */
	private final class ConnectionManagerThread extends Thread
	{
		@Override
		public final void run()
		{
			try
			{
				if((mConnection == null) || !mConnection.isConnected() || !mConnection.isAuthenticated()) {
					initConnection(false);
				}
			}
			catch(final XMPPException e)
			{
				final String msg = e.getMessage();
				// Unknown-host and no-response failures are logged as breadcrumbs together with
				// the current network state; other failures are reported as exceptions.
				if(AppUtils.isNotEmpty(msg) && ((msg.contains("UnknownHostException")) || (msg.contains("No response from ")))) {
					Crashlytics.log(msg);
					Crashlytics.log("Network availability: " + Boolean.toString(NetworkConnectivityReceiver.isNetworkConnected()));
					Crashlytics.log("WiFi state: " + NetworkConnectivityReceiver.getWifiNetworkInfo());
					Crashlytics.log("Mobile data state: " + ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
				} else {
					Crashlytics.logException(e);
				}

				e.toString();
			}
		}
	}

	/**
	 * Reads mConnection once, so the null check and disconnect act on the same object even if the
	 * field changes meanwhile.
	 */
	private final class CloseConnectionThread extends Thread
	{
		@Override
		public final void run()
		{
			XMPPConnection c = mConnection;
			if(c != null) {
				AuditLog.log("xmpp-connection-state", "state", "disconnecting");
				c.disconnect(new Presence(Presence.Type.unavailable));
				// Posts code 3 directly without assigning the status field, so getStatus keeps its
				// previous value until another path changes it.
				EventBus.getDefault().post(new ConnectionChangeEvent(3));
				AuditLog.log("xmpp-connection-state", "state", "no-connection");
				Analytics.logEvent2("xmpp connection", "status", "disconnected");
			}
		}
	}

	/**
	 * A null connection leaves the recorded list untouched; otherwise every recorded listener is
	 * removed and the list is emptied.
	 */
	private void removePacketListeners(XMPPConnection connection)
	{
		if(connection != null) {
			final Iterator<PacketListener> i = mPacketListeners.iterator();
			while(i.hasNext()) {
				final PacketListener l = i.next();
				connection.removePacketListener(l);
			}

			mPacketListeners.clear();
		}
	}

	/**
	 * A message matches each listener whose filter accepts it, so a normal-type message reaches
	 * both InboundMessageListener and ArchivedMessageListener. Group chat messages, and any
	 * message carrying a groupimage extension, go to GroupChatMessageListener.
	 * PresencePacketListener receives every presence.
	 */
	private void addPacketListeners(XMPPConnection connection)
	{
		PacketListener listener;

		listener = new GroupChatMessageListener();
		PacketFilter filter = PacketFilters.createOrFilter();
		((OrFilter) filter).addFilter(new MessageTypeFilter(Message.Type.groupchat));
		((OrFilter) filter).addFilter(new PacketExtensionFilter("groupimage", "groupimage"));
		addPacketListener(listener, filter, connection);

		listener = new InboundMessageListener();

		filter = PacketFilters.createOrFilter();
		((OrFilter) filter).addFilter(new MessageTypeFilter(Message.Type.chat));
		((OrFilter) filter).addFilter(new MessageTypeFilter(Message.Type.normal));
		((OrFilter) filter).addFilter(new PacketExtensionFilter ("paused", "http://jabber.org/protocol/chatstates"));
		((OrFilter) filter).addFilter(new PacketExtensionFilter ("composing", "http://jabber.org/protocol/chatstates"));
		addPacketListener(listener, filter, connection);

		addPacketListener(new ChannelInfoListener(), PacketFilters.createFilter(), connection);

		listener = new MutePacketListener();
		addPacketListener(listener, PacketFilters.createFilter(), connection);

		listener = new ArchivedMessageListener();
		filter = new MessageTypeFilter(Message.Type.normal);
		addPacketListener(listener, filter, connection);

		listener = new PresencePacketListener();
		filter = new PacketTypeFilter(Presence.class);
		addPacketListener(listener, filter, connection);
	}

	/**
	 * Records the listener so removePacketListeners can detach it later; a null connection or
	 * listener is silently skipped.
	 */
	private void addPacketListener(PacketListener listener, PacketFilter filter, XMPPConnection connection)
	{
		if((connection != null) && (listener != null)) {
			mPacketListeners.add(listener);
			connection.addPacketListener(listener, filter);
		}
	}

	/**
	 * Only checks that an active network exists; it does not check whether that network is
	 * actually connected.
	 */
	private static boolean isNetworkConnected() {
		final ConnectivityManager connectivityManager =
			(ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (connectivityManager.getActiveNetworkInfo() != null);
	}

	/**
	 * 1 means connected, 2 connecting and 3 no connection; the initial value is 2.
	 */
	public int getStatus() {
		return (this.status);
	}

	public boolean isConnected()
	{
		final XMPPConnection connection = this.mConnection;
		return ((connection != null) && connection.isConnected());
	}

	/**
	 * Checks only that a connection object exists. On a dropped connection, Smack's sendPacket
	 * throws IllegalStateException, which is caught here and reported as false.
	 */
	public static boolean sendIfConnected(Packet packet)
	{
		boolean messageSent = false;

		try {
			final XMPPConnection connection = XmppManager.getInstance().getConnection();
			if(connection != null)
			{
				connection.sendPacket(packet);
				messageSent = true;
			}
		} catch(final IllegalStateException e) {
			e.toString();
		}

		return messageSent;
	}

	// Call from non-ui thread
	public static Message sendAndWaitForResponse(Packet packet)
	{
		// Call from a background thread: it blocks for up to the 30-second reply timeout. The
		// collector is created before sending so that a fast reply is not missed. It returns null
		// on timeout or when not connected, and the reply is cast to Message.
		Message message = null;

		final XMPPConnection connection = XmppManager.getInstance().getConnection();
		if (connection != null && connection.isConnected())
		{
			final PacketCollector chatThreadCollector = connection.createPacketCollector(
				new PacketIDFilter(packet.getPacketID()));

			XmppManager.sendIfConnected(packet);
			message = (Message) chatThreadCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			chatThreadCollector.cancel();
		}

		return message;
	}

	/**
	 * Sends the push token and device details as a SET IQ to the local domain, and only if a
	 * connection exists. Attribute order in the XML differs from the parameter order: name is the
	 * third attribute and device the first.
	 */
	public static void sendPushIq(String name,
								  String device,
								  String token,
								  String country,
								  String language,
								  String carrier,
								  String timeZone,
								  String uniqueDeviceId,
								  int versionCode,
								  String pushProvider)
	{
		final IQ iq = new IQ() {
			@Override
			public final String getChildElementXML() {
				// Locale.US keeps versionCode in ASCII digits; for example, 1203 becomes
				// version="1203". Every string is XML-escaped, and the language is normalized
				// before escaping.
				return String.format(Locale.US,
					"<query xmlns=\"token\" dev=\"%1$s\" value=\"%2$s\" name=\"%3$s\" lang=\"%4$s\" country=\"%5$s\" carrier=\"%6$s\" timezone=\"%7$s\" device-id=\"%8$s\" version=\"%9$s\" provider=\"%10$s\"/>",
					StringUtils.escapeForXML(device),
					StringUtils.escapeForXML(token),
					StringUtils.escapeForXML(name),
					StringUtils.escapeForXML(LocaleUtils.normalizeLanguageCode(language)),
					StringUtils.escapeForXML(country),
					StringUtils.escapeForXML(carrier),
					StringUtils.escapeForXML(timeZone),
					StringUtils.escapeForXML(uniqueDeviceId),
					versionCode,
					StringUtils.escapeForXML(pushProvider));
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(FederationUtils.getLocalDomainOrNull());

		sendIfConnected(iq);
	}
}
