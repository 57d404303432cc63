package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.chat.model.UserRec;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.CommunityFilterFragment;
import com.solrivia.ui.fragment.PeopleOverviewFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.friends.CommunityProfileFragment;
import com.solrivia.ui.view.PeopleOverviewView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import packets.LocationPacket;
import server.ChatServer;

/**
 * The jobs of issue 13 around the community: the people near the device, their profiles and the
 * reactions between them and the app's user. Each test has its own place on the map, far from the
 * others, so the nearest people are its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends JobTest {

  @Test
  public void theCommunityPageShowsThePeopleSharingTheirPlaceNearestFirstAndLoadsMoreOnScrollAndOnRefresh() throws Exception {
    Peer far = near("46702000120", "Cleo", "Female", "1990-01-01", 10.1, 20.0);
    Peer close = near("46702000121", "Dan", "Male", "1985-01-01", 10.01, 20.0);
    Peer gone = near("46702000122", "Eve", "Female", "1990-01-01", 10.0, 20.001);
    share(gone, new LocationPacket());
    ChatActivity chat = annNear("46702000123", 10.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(far.jid));
    List<String> shown = shown(overview);
    assertTrue(shown.indexOf(close.jid) < shown.indexOf(far.jid));
    assertFalse(shown.contains(gone.jid));
    assertTrue(prompt(overview, R.string.community_add_avatar).isShown());

    Peer later = near("46702000124", "Finn", "Male", "1980-01-01", 10.05, 20.0);
    AbsListView.OnScrollListener scroll = field(AbsListView.class, overview.getGrid(), "mOnScrollListener");
    int rows = overview.getAdapter().getCount();
    scroll.onScroll(overview.getGrid(), 1, rows - 1, rows);
    scroll.onScrollStateChanged(overview.getGrid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    waitFor(() -> shown(overview).contains(later.jid));

    Peer latest = near("46702000125", "Gus", "Male", "1980-01-01", 10.02, 20.0);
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
    waitFor(() -> prompt(overview, R.string.community_add_birthday).isShown());

    UserRec.getInstance().birthday = "1990-02-03";
    shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    waitFor(() -> overview.actionType == 3 && overview.messageView.isShown());

    context().getSharedPreferences("DorneRen", 0).edit().putBoolean("community_enabled", false).commit();
    shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    waitFor(() -> overview.actionType == 4 && overview.messageView.isShown());
    prompt(overview.messageView, R.string.community_enable).performClick();
    waitFor(() -> context().getSharedPreferences("DorneRen", 0).getBoolean("community_enabled", false));
  }

  @Test
  public void theFilterNarrowsTheCommunityToAGenderAndAnAgeRange() throws Exception {
    Peer young = near("46702000127", "Hanna", "Female", (year() - 25) + "-01-01", 12.01, 20.0);
    Peer man = near("46702000128", "Ivo", "Male", (year() - 26) + "-01-01", 12.02, 20.0);
    Peer older = near("46702000129", "Jill", "Female", (year() - 50) + "-01-01", 12.03, 20.0);
    ChatActivity chat = annNear("46702000130", 12.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(older.jid));

    chat.toolbarHelper.toolbar.getMenu().performIdentifierAction(R.id.filter, 0);
    waitFor(() -> chat.getCurrentFragment() instanceof CommunityFilterFragment);
    Device.settle();
    chat.findViewById(R.id.gender_female).performClick();
    RangeSeekBar<Integer> ages = chat.findViewById(R.id.age_range_seek_bar);
    float padding = field(RangeSeekBar.class, ages, "padding");
    float y = ages.getHeight() / 2f;
    ages.onTouchEvent(touch(MotionEvent.ACTION_DOWN, padding + (65 - 18) / 72f * (ages.getWidth() - 2 * padding), y));
    ages.onTouchEvent(touch(MotionEvent.ACTION_UP, padding + (40 - 18) / 72f * (ages.getWidth() - 2 * padding), y));
    assertEquals(40, (int) ages.getSelectedMaxValue());
    chat.onBackNavigate();
    waitFor(() -> !shown(overview).contains(older.jid) && shown(overview).contains(young.jid));
    assertFalse(shown(overview).contains(man.jid));
  }

  @Test
  public void aCommunityProfileSwipesToTheNextPersonOpensAChatAndReportsTheUser() throws Exception {
    Peer first = near("46702000131", "Kim", "Female", "1990-01-01", 13.01, 20.0);
    Peer second = near("46702000132", "Lou", "Male", "1990-01-01", 13.02, 20.0);
    Peer third = near("46702000133", "Max", "Male", "1990-01-01", 13.03, 20.0);
    ChatActivity chat = annNear("46702000134", 13.0, 20.0);
    PeopleOverviewView overview = community(chat);
    waitFor(() -> shown(overview).contains(third.jid));

    openProfile(chat, overview, third.jid);
    CommunityProfileFragment profile = (CommunityProfileFragment) chat.getCurrentFragment();
    ViewPager pager = profile.getView().findViewById(R.id.viewPager);
    waitFor(() -> pager.getAdapter() != null);
    pager.setCurrentItem(pager.getCurrentItem() - 1);
    Device.settle();
    String swipedTo = field(CommunityProfileFragment.class, profile, "selectedJid");
    assertEquals(second.jid, swipedTo);

    chat.toolbarHelper.toolbar.getMenu().performIdentifierAction(R.id.report, 0);
    Device.run(0);
    AlertDialog report = (AlertDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("reportUserDialog")).getDialog();
    shadowOf(report).clickOnItem(0);
    report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> ChatServer.reports().contains(
        "46702000134@im.chat.example reported " + swipedTo.split("@")[0] + " (community, spam)"));

    View fab = field(CommunityProfileFragment.class, profile, "floatingButton");
    fab.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    assertEquals(swipedTo, chat.getCurrentFragment().getArguments().getString("jid"));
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
    share(peer, new LocationPacket(latitude, longitude));
    return peer;
  }

  /** Publishes a place (or that the peer shares none) and waits for the server to take it. */
  private static void share(Peer peer, LocationPacket location) {
    PacketCollector answer = peer.connection.createPacketCollector(new PacketIDFilter(location.getPacketID()));
    peer.connection.sendPacket(location);
    assertEquals(IQ.Type.RESULT, ((IQ) answer.nextResult(10000)).getType());
    answer.cancel();
  }

  /** Ann, 36 years old, on the main screen of a device at the place given. */
  static ChatActivity annNear(String number, double latitude, double longitude) throws Exception {
    deviceAt(latitude, longitude);
    User.loggedIn(number, "Ann");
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
    chat.homeFragment.showPage(2);
    Device.settle();
    return ((PeopleOverviewFragment) chat.homeFragment.getPage(2)).getView().findViewById(R.id.people_overview);
  }

  /** The JIDs of the people the grid shows, in its order. */
  static List<String> shown(PeopleOverviewView overview) {
    List<String> jids = new ArrayList<>();
    ListAdapter adapter = overview.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      jids.add(((Cursor) adapter.getItem(i)).getString(1));
    }
    return jids;
  }

  /** Taps a person in the community grid. */
  static void openProfile(ChatActivity chat, PeopleOverviewView overview, String jid) throws Exception {
    AbsListView grid = overview.getGrid();
    View cell = grid.getAdapter().getView(shown(overview).indexOf(jid), null, grid);
    cell.findViewById(R.id.community_item).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof CommunityProfileFragment);
    Device.settle();
  }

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
    return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Class<?> type, Object owner, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(owner);
  }

  private static int year() {
    return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }
}
