/*
 * Robolectric job tests of the community features: people near the device, the filter, profile
 * pages, reactions, location sharing and the notices tile. Each test puts the device at its own
 * coordinates with deviceAt and peers at nearby points with near. near saves a vCard with gender
 * and birthday, then publishes a LocationPacket that the server must acknowledge. annNear signs
 * the user in with a birthday and opens the chat screen, and community switches the home pager to
 * the people page. Private app state such as listeners and selections is read through the
 * reflective field helper, and results are awaited with Device.waitFor and Device.settle.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.chat.model.UserRec;
import app.settings.AccountSettingsFragment;
import app.settings.NoticesFragment;
import app.ui.cursor.CursorFragmentPagerAdapter;
import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.CommunityFilterFragment;
import com.solrivia.ui.fragment.NotificationsFragment;
import com.solrivia.ui.fragment.PeopleOverviewFragment;
import com.solrivia.ui.fragment.ReactionMatchBarFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.friends.CommunityProfileFragment;
import com.solrivia.ui.fragment.friends.FriendProfileFragment;
import com.solrivia.ui.view.PeopleOverviewView;
import com.solrivia.ui.view.ReactionReplyView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import community.ReactionSetRequest;
import packets.LocationPacket;
import server.ChatServer;

/**
 * The jobs around the community: the people near the device, their profiles and the
 * reactions between them and the app's user. Each test has its own place on the map, far from the
 * others, so the nearest people are its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends JobTest {

  @Test
  public void theCommunityPageShowsThePeopleSharingTheirPlaceNearestFirstAndLoadsMoreOnScrollAndOnRefresh() throws Exception {
    // 0.1 degree of latitude is about 11.1 km, or 6.9 miles; the cell below shows "6 mi", the
    // whole miles under that value.
    Peer far = near("46702000120", "Cleo", "Female", "1990-01-01", 10.1, 20.0);
    Peer close = near("46702000121", "Dan", "Male", "1985-01-01", 10.01, 20.0);
    Peer gone = near("46702000122", "Eve", "Female", "1990-01-01", 10.0, 20.001);
    // An empty LocationPacket withdraws this peer's place, so it must not be listed.
    share(gone, new LocationPacket());
    ChatActivity chat = annNear("46702000123", 10.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(far.jid));
    List<String> shown = shown(overview);
    // Nearest first: the peer 0.01 degree away comes before the one 0.1 degree away.
    assertTrue(shown.indexOf(close.jid) < shown.indexOf(far.jid));
    assertFalse(shown.contains(gone.jid));
    assertTrue(prompt(overview, R.string.community_add_avatar).isShown());
    Locale phone = App.context.getResources().getConfiguration().locale;
    // The shared configuration is switched to the US locale so the cell formats miles, and finally
    // restores the phone's locale for the steps and tests that follow.
    App.context.getResources().getConfiguration().locale = Locale.US; // miles in the US
    try {
      View cell = overview.getGrid().getAdapter().getView(shown.indexOf(far.jid), null, overview.getGrid());
      assertEquals("6 mi", ((TextView) cell.findViewById(R.id.distance)).getText().toString());
    } finally {
      App.context.getResources().getConfiguration().locale = phone;
    }

    Peer later = near("46702000124", "Finn", "Male", "1980-01-01", 10.05, 20.0);
    // Calls the grid's private scroll listener directly, reporting that the view reaches the last
    // row. For example, with 4 rows, first 1 plus 3 visible ends at row 4, and the idle state then
    // loads the next batch.
    AbsListView.OnScrollListener scroll = field(AbsListView.class, overview.getGrid(), "mOnScrollListener");
    int rows = overview.getAdapter().getCount();
    scroll.onScroll(overview.getGrid(), 1, rows - 1, rows);
    scroll.onScrollStateChanged(overview.getGrid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    waitFor(() -> shown(overview).contains(later.jid));

    Peer latest = near("46702000125", "Gus", "Male", "1980-01-01", 10.02, 20.0);
    // The refresh layout's private listener fires a refresh as a pull-down would, and the peer
    // that shared its place since must appear.
    android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener refresh =
        field(android.support.v4.widget.SwipeRefreshLayout.class, overview.getRefreshLayout(), "mListener");
    refresh.onRefresh();
    waitFor(() -> shown(overview).contains(latest.jid));
  }

  @Test
  public void theCommunityPageAsksForABirthdayForTheLocationAndToTurnTheCommunityOn() throws Exception {
    deviceAt(11.0, 20.0);
    User.loggedIn("46702000126", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    PeopleOverviewView overview = community(chat);
    // After this login no birthday is set, and the page shows the add-birthday prompt.
    waitFor(() -> prompt(overview, R.string.community_add_birthday).isShown());

    UserRec.getInstance().birthday = "1990-02-03";
    // With a birthday set but the network provider off, the page moves to action type 3 and shows
    // its message.
    shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    waitFor(() -> overview.actionType == 3 && overview.messageView.isShown());

    // Writes the community switch off straight into the preferences file and re-enables the
    // provider, which brings action type 4.
    context().getSharedPreferences("DorneRen", 0).edit().putBoolean("community_enabled", false).commit();
    shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    waitFor(() -> overview.actionType == 4 && overview.messageView.isShown());
    // The enable prompt's button writes the switch back on.
    prompt(overview.messageView, R.string.community_enable).performClick();
    waitFor(() -> context().getSharedPreferences("DorneRen", 0).getBoolean("community_enabled", false));
  }

  @Test
  public void theFilterNarrowsTheCommunityToAGenderAndAnAgeRange() throws Exception {
    // Birthdays built from the current year give ages 25, 26 and 50 whenever the test runs.
    Peer young = near("46702000127", "Hanna", "Female", (year() - 25) + "-01-01", 12.01, 20.0);
    Peer man = near("46702000128", "Ivo", "Male", (year() - 26) + "-01-01", 12.02, 20.0);
    Peer older = near("46702000129", "Jill", "Female", (year() - 50) + "-01-01", 12.03, 20.0);
    ChatActivity chat = annNear("46702000130", 12.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(older.jid));

    // Opens the filter screen through the toolbar's menu item, as a tap would.
    chat.toolbarHelper.toolbar.getMenu().performIdentifierAction(R.id.filter, 0);
    waitFor(() -> chat.getCurrentFragment() instanceof CommunityFilterFragment);
    Device.settle();
    chat.findViewById(R.id.gender_female).performClick();
    RangeSeekBar<Integer> ages = chat.findViewById(R.id.age_range_seek_bar);
    // The seek bar's private padding is needed to turn an age into an x coordinate.
    float padding = field(RangeSeekBar.class, ages, "padding");
    float y = ages.getHeight() / 2f;
    // An age maps to padding + (age - 18) / 72 of the usable width; 40, for example, is padding +
    // 22/72 of it. The press at 65 and release at 40 leave the upper end at 40, as the assert
    // checks.
    ages.onTouchEvent(touch(MotionEvent.ACTION_DOWN, padding + (65 - 18) / 72f * (ages.getWidth() - 2 * padding), y));
    ages.onTouchEvent(touch(MotionEvent.ACTION_UP, padding + (40 - 18) / 72f * (ages.getWidth() - 2 * padding), y));
    assertEquals(40, (int) ages.getSelectedMaxValue());
    chat.onBackNavigate();
    // Back on the page, the filter keeps women aged 40 or under: the 50-year-old drops out, the
    // 25-year-old stays and the man is left out.
    waitFor(() -> !shown(overview).contains(older.jid) && shown(overview).contains(young.jid));
    assertFalse(shown(overview).contains(man.jid));
    Menu menu = chat.toolbarHelper.toolbar.getMenu(); // the page's filter and search are back
    assertTrue(menu.findItem(R.id.filter) != null && menu.findItem(R.id.search) != null);
  }

  @Test
  public void aCommunityProfileSwipesToTheNextPersonOpensAChatAndReportsTheUser() throws Exception {
    Peer first = near("46702000131", "Kim", "Female", "1990-01-01", 13.01, 20.0);
    Peer second = near("46702000132", "Lou", "Male", "1990-01-01", 13.02, 20.0);
    Peer third = near("46702000133", "Max", "Male", "1990-01-01", 13.03, 20.0);
    ChatActivity chat = annNear("46702000134", 13.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(third.jid));
    // The grid cell is rendered before opening so its distance text can be compared with the
    // profile page's.
    View cell = overview.getGrid().getAdapter().getView(shown(overview).indexOf(third.jid), null, overview.getGrid());

    openProfile(chat, overview, third.jid);
    assertEquals(((TextView) cell.findViewById(R.id.distance)).getText().toString(),
        ((TextView) shownPage(chat).findViewById(R.id.distance)).getText().toString());
    CommunityProfileFragment profile = (CommunityProfileFragment) chat.getCurrentFragment();
    ViewPager pager = profile.getView().findViewById(R.id.viewPager);
    waitFor(() -> pager.getAdapter() != null);
    // The pages follow the grid's nearest-first order, so one page back from the third peer lands
    // on the second.
    pager.setCurrentItem(pager.getCurrentItem() - 1);
    Device.settle();
    // The profile's private selectedJid follows the page that is shown.
    String swipedTo = field(CommunityProfileFragment.class, profile, "selectedJid");
    assertEquals(second.jid, swipedTo);

    chat.toolbarHelper.toolbar.getMenu().performIdentifierAction(R.id.report, 0);
    Device.run(0);
    // The report dialog is a DialogFragment tagged "reportUserDialog"; choosing its first item and
    // confirming sends the report.
    AlertDialog report = (AlertDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("reportUserDialog")).getDialog();
    shadowOf(report).clickOnItem(0);
    report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The server keeps each report as a line naming the reporter's JID, the reported JID's local
    // part and the reason.
    waitFor(() -> ChatServer.reports().contains(
        "46702000134@im.chat.example reported " + swipedTo.split("@")[0] + " (community, spam)"));

    // The floating button opens a chat with the person now shown, which is the JID swiped to.
    View fab = field(CommunityProfileFragment.class, profile, "floatingButton");
    fab.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    assertEquals(swipedTo, chat.getCurrentFragment().getArguments().getString("jid"));
  }

  @Test
  public void aReactionFromAProfileReachesThePersonAndIsTakenBackAndOneWithoutAConnectionGoesOnReconnecting() throws Exception {
    Peer nia = near("46702000135", "Nia", "Female", "1990-01-01", 14.01, 20.0);
    String ann = "46702000136@im.chat.example";
    // The collector is created before the reaction, so the peer's notice cannot be missed.
    PacketCollector reactions = nia.connection.createPacketCollector(new PacketExtensionFilter("reaction", "reaction"));
    ChatActivity chat = annNear("46702000136", 14.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(nia.jid));
    openProfile(chat, overview, nia.jid);
    View page = shownPage(chat);
    assertFalse(overview.getGrid().isShown()); // only the profile shows

    // A first tap on love sets it on the server, and the peer gets a notice with the sender's JID,
    // profile name and type; a second tap sets it back to none.
    page.findViewById(R.id.reaction_love).performClick();
    waitFor(() -> "love".equals(ChatServer.reaction(ann, nia.jid)));
    String told = reactions.nextResult(10000).toXML();
    assertTrue(told, told.contains("<user>" + ann + "</user>") && told.contains("<profilename>Ann</profilename>")
        && told.contains("<type>love</type>"));
    Device.settle();
    page.findViewById(R.id.reaction_love).performClick();
    waitFor(() -> "none".equals(ChatServer.reaction(ann, nia.jid)));

    // With the connection lost, the like waits in the outgoing queue in state 3 and reaches the
    // server after reconnecting.
    AccountJobsTest.network(false);
    ChatServer.drop(ann);
    waitFor(() -> XmppManager.getInstance().getConnection() == null); // the app heard of the loss
    page.findViewById(R.id.reaction_like).performClick();
    waitFor(() -> queued(nia.jid, 3));
    AccountJobsTest.network(true);
    waitFor(() -> "like".equals(ChatServer.reaction(ann, nia.jid)));
    // Back from the profile returns to the grid.
    chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(overview.getGrid().isShown());
  }

  @Test
  public void aReceivedReactionIsNotifiedListedWithItsSenderMarkedSeenAndCountedOnTheMeTab() throws Exception {
    Peer olga = near("46702000137", "Olga", "Female", "1990-01-01", 15.01, 20.0);
    String ann = "46702000138@im.chat.example";
    // This peer's conversation is open when the reaction arrives.
    Peer pia = Peer.signUp("46702000139", "Pia");
    ChatJobsTest.openConversation(annNear("46702000138", 15.0, 20.0), pia.jid);
    // The time is taken before the reaction so the listed timestamp can be matched against either
    // end of the window.
    long sent = System.currentTimeMillis();
    react(olga, "Olga", ann, 1);
    NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    waitFor(() -> shadowOf(notifications).size() == 1);
    Notification told = shadowOf(notifications).getAllNotifications().get(0);
    assertTrue(String.valueOf(shadowOf(told).getContentText()).contains("Olga"));

    // The screens are closed and the notification's intent is opened as a fresh chat screen, which
    // lands on the notifications list.
    Device.closeScreens();
    ChatActivity chat = Device.open(ChatActivity.class, shadowOf(told.contentIntent).getSavedIntent());
    waitFor(() -> chat.getCurrentFragment() instanceof NotificationsFragment);
    ListView list = chat.getCurrentFragment().getView().findViewById(R.id.notificationList);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    Device.settle();
    String at = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.timestamp)).getText().toString();
    // The timestamp is a short time in the app's locale; accepting either the time before sending
    // or now covers a minute boundary crossed in between.
    assertTrue(at, Arrays.asList(sent, System.currentTimeMillis()).stream() // today, at the time it came
        .anyMatch(time -> at.equals(DateFormat.getTimeInstance(DateFormat.SHORT, App.getLocale()).format(new Date(time)))));
    list.getAdapter().getView(0, null, list).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof FriendProfileFragment);
    assertEquals(olga.jid, chat.getCurrentFragment().getArguments().getString("jid"));
    // The sender's profile, opened from the list, shows no distance.
    assertEquals("", ((TextView) chat.getCurrentFragment().getView().findViewById(R.id.distance)).getText().toString());
    // The reaction still counts as unseen while the profile is open; only after both screens are
    // left does the count drop to 0.
    assertEquals(1, SocialContract.ReceivedReactions.countUnseen(context().getContentResolver()));
    chat.onBackNavigate();
    Device.settle();
    chat.onBackNavigate();
    waitFor(() -> SocialContract.ReceivedReactions.countUnseen(context().getContentResolver()) == 0);

    Device.settle();
    // Page 3 is the me tab, whose love tally then shows 1.
    chat.homeFragment.showPage(3);
    TextView loves = chat.homeFragment.getPage(3).getView().findViewById(R.id.reaction_love_tally);
    waitFor(() -> "1".equals(loves.getText().toString()) && loves.isShown());
  }

  @Test
  public void reactionsBothWaysShowInTheMatchBarWhoseTapOpensTheMatchChatWithItsCard() throws Exception {
    Peer quinn = near("46702000140", "Quinn", "Male", "1990-01-01", 16.01, 20.0);
    String ann = "46702000141@im.chat.example";
    ChatActivity chat = annNear("46702000141", 16.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(quinn.jid));
    openProfile(chat, overview, quinn.jid);
    // A love from the user and one back from the peer make a match.
    shownPage(chat).findViewById(R.id.reaction_love).performClick();
    waitFor(() -> "love".equals(ChatServer.reaction(ann, quinn.jid)));
    react(quinn, "Quinn", ann, 1);
    chat.onBackNavigate();
    Device.settle();
    chat.homeFragment.showPage(0);
    // The match bar is checked after the connection has been dropped and restored.
    AccountJobsTest.network(false);
    ChatServer.drop(ann);
    waitFor(() -> XmppManager.getInstance().getConnection() == null); // the app heard of the loss
    AccountJobsTest.network(true);

    ReactionMatchBarFragment bar = (ReactionMatchBarFragment) chat.getFragmentManager().findFragmentById(R.id.reaction_match_bar_fragment);
    RecyclerView.Adapter<RecyclerView.ViewHolder> matches = bar.mRecyclerView.getAdapter();
    waitFor(() -> matches.getItemCount() == 1);
    // Binds the first match into a fresh holder and clicks it, as a tap on the bar would.
    RecyclerView.ViewHolder match = matches.createViewHolder(bar.mRecyclerView, matches.getItemViewType(0));
    matches.bindViewHolder(match, 0);
    match.itemView.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    assertEquals(quinn.jid, chat.getCurrentFragment().getArguments().getString("jid"));
    ViewGroup help = chat.getCurrentFragment().getView().findViewById(R.id.help_container);
    // The match chat shows a reaction reply card in its help container, titled with
    // reaction_msg_3_title.
    waitFor(() -> help.getChildCount() > 0 && help.getChildAt(0) instanceof ReactionReplyView && help.getChildAt(0).isShown());
    assertEquals(context().getString(R.string.reaction_msg_3_title), ((ReactionReplyView) help.getChildAt(0)).title.getText().toString());
  }

  @Test
  public void theMainScreenSharesTheDevicesPlaceButOnlyAStatusUnder13AndNoneWithTheCommunityTurnedOff() throws Exception {
    String ann = "46702000142@im.chat.example";
    ChatActivity chat = annNear("46702000142", 17.0, 20.0);
    // The place reaches the server with the device's latitude of 17.0.
    waitFor(() -> ChatServer.place(ann) != null && ChatServer.place(ann)[0] == 17.0);

    // A birthday ten years back makes the user under 13; reopening the main screen removes the
    // shared place from the server.
    UserRec.getInstance().birthday = (year() - 10) + "-01-01";
    Device.open(ChatActivity.class, null);
    waitFor(() -> ChatServer.place(ann) == null);

    UserRec.getInstance().birthday = "1990-02-03";
    ChatActivity again = Device.open(ChatActivity.class, null);
    waitFor(() -> ChatServer.place(ann) != null);
    // Turning the community switch off in account settings removes the place and stores false in
    // the preferences.
    FriendJobsTest.openSettings(again, R.id.account, AccountSettingsFragment.class);
    CheckBox community = again.getCurrentFragment().getView().findViewById(R.id.community_switch);
    assertTrue(community.isShown() && community.isChecked());
    community.performClick();
    waitFor(() -> ChatServer.place(ann) == null);
    assertFalse(context().getSharedPreferences("DorneRen", 0).getBoolean("community_enabled", true));
  }

  @Test
  public void theNoticesTileCountsTheNewsSinceTheyWereLastReadAndTheNewsPageClearsIt() throws Exception {
    User.loggedIn("46702000143", "Ann");
    App.prefs.edit().remove("notice_read_timestamp").commit(); // the news never read on this phone
    ChatActivity chat = Device.open(ChatActivity.class, null);
    chat.homeFragment.showPage(3);
    View tile = chat.homeFragment.getPage(3).getView().findViewById(R.id.notices);
    waitFor(() -> tile.findViewById(R.id.badge_layout).isShown());
    // With no read time stored, the badge counts three notices.
    assertEquals("3", ((TextView) tile.findViewById(R.id.badge_text)).getText().toString());

    tile.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof NoticesFragment);
    WebView page = chat.getCurrentFragment().getView().findViewById(R.id.webview);
    // The tile opens the notices page in a web view; the test checks both the URL loaded and the
    // page served for it.
    assertEquals("https://www.messenger.example/notices/?type=android", shadowOf(page).getLastLoadedUrl());
    assertTrue(ChatJobsTest.fetch(shadowOf(page).getLastLoadedUrl()).contains("<h1>News</h1>"));
    chat.onBackNavigate();
    Device.settle();
    // Coming back clears the badge on the same tile.
    assertFalse(tile.findViewById(R.id.badge_layout).isShown());

    ChatActivity later = Device.open(ChatActivity.class, null);
    Device.settle();
    later.homeFragment.showPage(3);
    Device.settle();
    // A new chat screen keeps the badge hidden, so the read time was stored.
    assertFalse(later.homeFragment.getPage(3).getView().findViewById(R.id.notices).findViewById(R.id.badge_layout).isShown());
  }

  /**
   * A peer with its gender and birthday in its vCard, sharing its place.
   */
  static Peer near(String number, String name, String gender, String birthday, double latitude, double longitude) throws Exception {
    Peer peer = Peer.signUp(number, name);
    VCard card = new VCard();
    card.setField("profilename", name);
    card.setField("gender", gender);
    card.setField("BDAY", birthday);
    card.save(peer.connection);
    // share waits for the server's RESULT, so the place is stored before the caller goes on.
    share(peer, new LocationPacket(latitude, longitude));
    return peer;
  }

  /** Publishes a place (or that the peer shares none) and waits for the server to take it. */
  private static void share(Peer peer, LocationPacket location) {
    // The collector is created before sending, so a fast answer cannot be lost; it is cancelled
    // once the answer has come.
    PacketCollector answer = peer.connection.createPacketCollector(new PacketIDFilter(location.getPacketID()));
    peer.connection.sendPacket(location);
    // If nothing answers within 10000 ms, nextResult returns null and this line fails.
    assertEquals(IQ.Type.RESULT, ((IQ) answer.nextResult(10000)).getType());
    answer.cancel();
  }

  /** Ann, 36 years old, on the main screen of a device at the place given. */
  static ChatActivity annNear(String number, double latitude, double longitude) throws Exception {
    // The location is set before login, so it is already there when the main screen opens.
    deviceAt(latitude, longitude);
    User.loggedIn(number, "Ann");
    // A birthday is needed for the community page to list people, as the birthday prompt test
    // shows.
    UserRec.getInstance().birthday = "1990-02-03";
    return Device.open(ChatActivity.class, null);
  }

  /** The device's network location, on. */
  private static void deviceAt(double latitude, double longitude) {
    LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
  }

  /** The community page, shown. */
  static PeopleOverviewView community(ChatActivity chat) throws Exception {
    Device.run(0);
    // Page 2 of the home pager is the people overview.
    chat.homeFragment.showPage(2);
    Device.settle();
    return ((PeopleOverviewFragment) chat.homeFragment.getPage(2)).getView().findViewById(R.id.people_overview);
  }

  /** The JIDs of the people the grid shows, in its order. */
  static List<String> shown(PeopleOverviewView overview) {
    List<String> jids = new ArrayList<>();
    ListAdapter adapter = overview.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Column 1 of each cursor row holds the person's JID.
      jids.add(((Cursor) adapter.getItem(i)).getString(1));
    }
    return jids;
  }

  /** A peer's reaction to another account (1 love, 2 like, 3 smile, 0 none), once the server has it. */
  static void react(Peer peer, String name, String to, int type) {
    ReactionSetRequest reaction = new ReactionSetRequest(to, type, name);
    reaction.setType(IQ.Type.SET);
    // Sent to the reactions service on the target's domain, the part after "@".
    reaction.setTo("reactions." + to.split("@")[1]);
    PacketCollector answer = peer.connection.createPacketCollector(new PacketIDFilter(reaction.getPacketID()));
    peer.connection.sendPacket(reaction);
    assertEquals(IQ.Type.RESULT, ((IQ) answer.nextResult(10000)).getType());
    answer.cancel();
  }

  /** Whether the app's reaction to a person waits in its queue in the state given (3: failed). */
  private static boolean queued(String jid, int state) {
    // Queries the outgoing reaction queue for rows in the given state, then scans them for the
    // JID.
    try (Cursor queue = context().getContentResolver().query(SocialContract.OutgoingReactionQueue.contentUri,
        new String[] {"jid"}, "state=?", new String[] {String.valueOf(state)}, null)) {
      while (queue.moveToNext()) {
        if (jid.equals(queue.getString(0))) {
          return true;
        }
      }
      return false;
    }
  }

  /** The view of the community profile page shown. */
  static View shownPage(ChatActivity chat) throws Exception {
    CommunityProfileFragment profile = (CommunityProfileFragment) chat.getCurrentFragment();
    ViewPager pager = profile.getView().findViewById(R.id.viewPager);
    waitFor(() -> pager.getAdapter() != null);
    Device.settle();
    CursorFragmentPagerAdapter pages = (CursorFragmentPagerAdapter) pager.getAdapter();
    // The fragment of the pager's current item, so the view returned is the page on screen.
    return pages.getItemFragment(pager.getCurrentItem()).getView();
  }

  /** Taps a person in the community grid. */
  static void openProfile(ChatActivity chat, PeopleOverviewView overview, String jid) throws Exception {
    AbsListView grid = overview.getGrid();
    View cell = grid.getAdapter().getView(shown(overview).indexOf(jid), null, grid);
    // The tap goes on the cell's community_item view, which carries the click handler.
    cell.findViewById(R.id.community_item).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof CommunityProfileFragment);
    Device.settle();
  }

  /**
   * Depth-first search for a Button whose text equals the string resource, or null; a match inside
   * a group is searched for twice, once to test and once to return it.
   */
  private static Button prompt(ViewGroup parent, int text) {
    String wanted = context().getString(text);
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (child instanceof Button && wanted.contentEquals(((TextView) child).getText())) {
        return (Button) child;
      }
      if (child instanceof ViewGroup && prompt((ViewGroup) child, text) != null) {
        return prompt((ViewGroup) child, text);
      }
    }
    return null;
  }

  private static MotionEvent touch(int action, float x, float y) {
    // Down time and event time are both now; meta state is 0.
    return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
  }

  /** A private field's value, where the test reads what a user sees through the app's own state. */
  @SuppressWarnings("unchecked")
  static <T> T field(Class<?> type, Object owner, String name) throws Exception {
    // getDeclaredField works on the class passed, not the owner's runtime class, so a field
    // declared higher up, such as AbsListView's listener, is reached by passing that class.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(owner);
  }

  private static int year() {
    // The current year from the device calendar, used to build birthdays of a set age.
    return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }
}
