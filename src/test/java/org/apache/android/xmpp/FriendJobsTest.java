/*
 * Drives friend and profile features of the chat app end to end under Robolectric and JUnit. Each
 * test signs a user in, opens ChatActivity, works its fragments and dialogs by clicking views, and
 * then checks the result in vCard fields, local tables, ChatServer, HttpStandIn or a peer's own
 * connection. Peers made with Peer.signUp hold their own XMPP connections and send presences and
 * messages to the app. The helpers at the end reach home pages by index (1 friends, 3 the me tab)
 * and pick gallery photos. After navigation they call Device.run(0) or Device.settle() before
 * reading the fragments. Each test uses its own phone numbers.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.ChatJobsTest.rowOf;
import static org.apache.android.xmpp.Device.waitFor;
import static org.apache.android.xmpp.MessageJobsTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import adapters.ChatListAdapter;
import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.chat.model.UserRec;
import app.database.MessageTable;
import app.database.RosterTable;
import app.database.VcardTable;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.settings.ContactSettingsFragment;
import app.settings.SettingsFragment;
import app.settings.ThemeListFragment;
import app.upload.BucketNames;
import com.solrivia.comm.xmpp.managers.MuteManager;
import com.soundcloud.android.crop.CropImageActivity;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.ProfileImageViewerFragment;
import com.solrivia.ui.fragment.SearchableListFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.fragment.friends.BlockedContactsFragment;
import com.solrivia.ui.fragment.friends.FindFriendsFragment;
import com.solrivia.ui.fragment.friends.FriendProfileFragment;
import com.solrivia.ui.fragment.friends.FriendsListFragment;
import com.solrivia.ui.fragment.profile.UserProfileFragment;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import server.ChatServer;
import server.HttpStandIn;

/**
 * The jobs around friends and profiles, between the app's user and peers on the
 * chat-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest extends JobTest {

  @Test
  public void theOwnProfileKeepsBioNameGenderBirthdayShownAgeCountryAndThemeInTheVcardAndAnEmptyNameCannotBeSaved() throws Exception {
    User.loggedIn("46702000075", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openOwnProfile(chat);

    // The bio is typed with spaces at both ends, and the check below expects them trimmed before
    // the vCard is saved.
    chat.findViewById(R.id.bio_text_view).performClick();
    AlertDialog bio = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) bio.findViewById(R.id.text_input)).setText("  likes tea  ");
    bio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "likes tea".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "bio")));

    chat.findViewById(R.id.display_name_input).performClick();
    AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    EditText name = rename.findViewById(R.id.text_input);
    // An empty name must leave the positive button disabled, so it can't be saved. The button is
    // enabled again once a name is typed.
    name.setText("");
    assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    name.setText("Annie");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "Annie".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "profilename")));

    chat.findViewById(R.id.gender_input).performClick();
    // DialogFragment.show commits a fragment transaction that runs later, so the tag lookup below
    // finds the fragment only after the queued work has run.
    Device.run(0);
    AlertDialog gender = (AlertDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("gender_option_dialog")).getDialog();
    // Picks the second row of the gender list, which the check expects to be stored as "Female".
    shadowOf(gender).clickOnItem(1);
    waitFor(() -> "Female".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "gender")));

    chat.findViewById(R.id.birthday_input).performClick();
    Device.run(0);
    DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
    // DatePicker months are zero-based, so 6 is July. Only the year prefix is checked, which
    // leaves the stored date format open.
    picker.updateDate(1991, 6, 2);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> String.valueOf(AccountJobsTest.vcardField("46702000075@im.chat.example", "BDAY")).startsWith("1991"));
    Switch showAge = chat.findViewById(R.id.show_age_check_box);
    // The show-age switch is waited for until visible, which happens once a birthday is set.
    waitFor(() -> showAge.getVisibility() == View.VISIBLE);
    // Expects the opposite of the switch's present state: a checked switch is unchecked by the
    // click and should store "no", an unchecked one should store "yes".
    String shown = showAge.isChecked() ? "no" : "yes";
    showAge.performClick();
    waitFor(() -> shown.equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "agereveal")));

    chat.findViewById(R.id.country_input).performClick();
    Device.run(0);
    ListView countries = (ListView) shadowOf((AlertDialog) ((DialogFragment) chat.getFragmentManager()
        .findFragmentByTag("country_dialog")).getDialog()).getView();
    // Country rows are found by their tag, read as "Name;…". The first row starting with "Norway;"
    // is clicked and the scan stops. If no row matches, nothing is clicked and the wait below is
    // never met.
    for (int i = 0; i < countries.getAdapter().getCount(); i++) {
      View row = countries.getAdapter().getView(i, null, countries);
      if (((String) row.getTag()).startsWith("Norway;")) {
        row.performClick();
        break;
      }
    }
    waitFor(() -> "NO".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "countrycode")));

    Device.settle();
    chat.findViewById(R.id.theme_button).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ThemeListFragment);
    ListView themes = chat.getCurrentFragment().getView().findViewById(R.id.themes_list);
    // More than one row is needed because row index 1 is the one clicked.
    waitFor(() -> themes.getChildCount() > 1);
    themes.getChildAt(1).performClick(); // Sun
    waitFor(() -> "#FFB300".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "themecolor")));
    ChatActivity again = Device.open(ChatActivity.class, null); // the home screen starts in the theme
    // The fresh activity is done once its first home page has a view.
    waitFor(() -> again.homeFragment.getPage(0).getView() != null);
  }

  /**
   * The share icon should start a chooser whose send intent holds text with the user's name and a
   * square picture file.
   */
  @Test
  public void sharingTheOwnProfileHandsTheComposedPictureAndTextToTheShareChooser() throws Exception {
    User.loggedIn("46702000084", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openOwnProfile(chat);
    chat.toolbarHelper.firstIcon.performClick();
    Intent chooser = shadowOf(chat).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Ann"));
    Bitmap picture = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    // Width must be positive and equal to height, so a decoded picture of 0×0 or 640×480 would
    // fail.
    assertTrue(picture.getWidth() > 0 && picture.getWidth() == picture.getHeight());
  }

  @Test
  public void aPickedAvatarAndCoverAreCroppedUploadedAndLinkedInTheVcardAndRemovingTheAvatarDeletesIt() throws Exception {
    String jid = "46702000085@im.chat.example";
    User.loggedIn("46702000085", "Ann");
    // Both pictures of the user go under the bucket name and the user's number, as in
    // "/<bucket>/46702000085/".
    String folder = "/" + BucketNames.getBucketName() + "/46702000085/";
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openOwnProfile(chat);

    pickPicture(chat, R.id.avatar_image);
    waitFor(() -> String.valueOf(AccountJobsTest.vcardField(jid, "avatarlink")).endsWith(folder + "avatarBig.jpg"));
    assertNotNull(HttpStandIn.get(HttpStandIn.S3_HOST, folder + "avatar.jpg"));
    Device.settle();
    // The cover goes through the same chooser, gallery and crop steps as the avatar.
    pickPicture(chat, R.id.cover_image);
    waitFor(() -> String.valueOf(AccountJobsTest.vcardField(jid, "coverlink")).endsWith(folder + "coverBig.jpg"));
    assertNotNull(HttpStandIn.get(HttpStandIn.S3_HOST, folder + "cover.jpg"));

    Device.settle();
    chat.getCurrentFragment().getView().findViewById(R.id.avatar_image).performClick();
    Device.run(0);
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag("tag_image_chooser"))
        .getDialog().findViewById(R.id.remove_image_layout).performClick();
    // Removing the avatar must clear the link and delete the big file. The small avatar.jpg is not
    // checked here.
    waitFor(() -> "".equals(AccountJobsTest.vcardField(jid, "avatarlink"))
        && HttpStandIn.get(HttpStandIn.S3_HOST, folder + "avatarBig.jpg") == null);
  }

  /**
   * Puts a photo of known colour on Leo's card, then checks the friend profile and the full-screen
   * viewer both show it.
   */
  @Test
  public void aFriendsAvatarShowsOnTheProfileAndOpensInTheFullScreenViewer() throws Exception {
    Peer leo = Peer.signUp("46702000087", "Leo").online();
    // A 600×600 picture file made by MessageJobsTest is read into bytes and uploaded twice below.
    byte[] photo = Files.readAllBytes(MessageJobsTest.picture("leo.jpg", 600, 600).toPath());
    String bucket = BucketNames.getBucketNameForJid(new Jid(leo.jid));
    VCard card = new VCard();
    // Loading Leo's existing card first means the save below keeps the fields he already has.
    card.load(leo.connection);
    // With "" the loop uploads avatar.jpg and links it as avatarthumb, and with "Big" it uploads
    // avatarBig.jpg and links it as avatarbig.
    for (String size : new String[] {"", "Big"}) { // as the app uploads a picture of Leo's
      HttpStandIn.put(HttpStandIn.S3_HOST, "/" + bucket + "/46702000087/avatar" + size + ".jpg", photo);
      card.setField(size.isEmpty() ? "avatarthumb" : "avatarbig", "46702000087/avatar" + size + ".jpg");
    }
    card.setField("avatardigest", "first");
    card.save(leo.connection);
    ChatActivity chat = annWithFriends("46702000086", leo);
    waitFor(() -> VcardTable.getAvatarInfo(leo.jid) != null); // the friend's card has come
    openFriendProfile(chat, leo.jid);

    ImageView picture = chat.getCurrentFragment().getView().findViewById(R.id.avatar);
    waitFor(() -> showsThePhoto(picture));
    picture.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ProfileImageViewerFragment);
    ImageView full = chat.getCurrentFragment().getView().findViewById(R.id.image_to_view);
    waitFor(() -> showsThePhoto(full));
  }

  /**
   * A friend whose BDAY falls on today should get the birthday notice, with their name, in their
   * chat.
   */
  @Test
  public void onAFriendsBirthdayTheNoticeShowsInTheirChat() throws Exception {
    Peer bo = Peer.signUp("46702000094", "Bo");
    VCard card = new VCard();
    card.setField("profilename", "Bo");
    // Today's month and day with the year 1996. As 1996 is a leap year, withYear keeps 29 February
    // on that date, and toString gives ISO yyyy-MM-dd.
    card.setField("BDAY", java.time.LocalDate.now().withYear(1996).toString());
    card.save(bo.connection);
    ChatActivity chat = annWithFriends("46702000095", bo);
    ChatJobsTest.openConversation(chat, bo.jid);
    ConversationFragment conversation = (ConversationFragment) chat.getCurrentFragment();
    // The presenter must first hold a message of type 13 before the list rows are scanned for the
    // notice text.
    waitFor(() -> conversation.presenter.messages.stream().anyMatch(message -> message.type == 13));
    ListView rows = conversation.getView().findViewById(R.id.messages_list);
    String notice = chat.getString(R.string.birthday_message_chat, "Bo");
    waitFor(() -> IntStream.range(0, rows.getChildCount()).mapToObj(i -> rows.getChildAt(i).findViewById(R.id.message))
        .anyMatch(text -> text instanceof TextView && notice.equals(((TextView) text).getText().toString())));
  }

  /**
   * Two peers send a subscribe presence and a message. Zoe is accepted and ends with a two-way
   * subscription, while ignoring Max puts him on Ann's blocklist.
   */
  @Test
  public void aRequestShowsUnderRequestsAndInItsChatAcceptMakesFriendsBothWaysAndIgnoreBlocks() throws Exception {
    String ann = "4670200008@im.chat.example"; // a number that Zoe's holds
    Peer zoe = Peer.signUp("46702000089", "Zoe").online();
    Peer max = Peer.signUp("46702000090", "Max").online();
    User.loggedIn("4670200008", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    // Each peer asks to subscribe and then writes, so each has one stored message in its chat.
    for (Peer peer : new Peer[] {zoe, max}) {
      Presence ask = new Presence(Presence.Type.subscribe);
      ask.setTo(ann);
      peer.connection.sendPacket(ask);
      peer.send(ann, "may I be your friend?");
    }
    waitFor(() -> MessageTable.getChatMessages(zoe.jid, 0).size() == 1 && MessageTable.getChatMessages(max.jid, 0).size() == 1);
    ConversationListFragment chats = (ConversationListFragment) chat.homeFragment.getPage(0);
    ListView list = chats.getView().findViewById(R.id.listview);
    // the tab shows the list only if it holds requests when it opens: wait until both chats are in
    waitFor(() -> CommunityJobsTest.<List<ChatRec>>field(ChatListAdapter.class.getSuperclass(), chats.adapter, "allItems").stream()
        .filter(known -> zoe.jid.equals(known.jid) || max.jid.equals(known.jid)).count() == 2);
    ((TabLayout) chats.getView().findViewById(R.id.tabs)).getTabAt(1).select();
    waitFor(() -> rowOf(list, zoe.jid) != null && rowOf(list, max.jid) != null);

    // The collector is made before accepting, so any presence Ann sends in answer is caught and
    // none slips past.
    PacketCollector asked = zoe.connection.createPacketCollector(new PacketTypeFilter(Presence.class));
    answerRequest(chat, list, zoe.jid, R.id.accept);
    // Reads Zoe's presences until a subscribe arrives. nextResult returns null after 10000 ms
    // without a packet, and that also ends the loop, so the wait below is the real check.
    for (Packet packet; (packet = asked.nextResult(10000)) != null && ((Presence) packet).getType() != Presence.Type.subscribe; ) {
      // Ann's approval comes first, then her own request, which Zoe approves
    }
    // Zoe approves Ann's request, which should make both rosters show a two-way subscription.
    Presence approve = new Presence(Presence.Type.subscribed);
    approve.setTo(ann);
    zoe.connection.sendPacket(approve);
    waitFor(() -> zoe.connection.getRoster().getEntry(ann) != null
        && zoe.connection.getRoster().getEntry(ann).getType() == RosterPacket.ItemType.both
        && UserProfileHelper.getSubscription(new Jid(zoe.jid)) == ContactRec.SubscriptionStatus.BOTH);

    // Goes back from the chat to the home fragment before Max's row is used.
    chat.onBackNavigate();
    waitFor(() -> chat.getCurrentFragment() == chat.homeFragment);
    Device.settle();
    answerRequest(chat, list, max.jid, R.id.ignore);
    Device.run(0);
    // Ignoring asks for a block confirmation, and only confirming it puts Max on the server
    // blocklist.
    confirm(chat, "BlockUserConfirmDialog");
    waitFor(() -> ChatServer.blocklist(ann).contains(max.jid));
  }

  /**
   * Resyncing the phone book should subscribe to numbers that have an account and list the others
   * as friends as well. A message to one without an account goes out as an SMS.
   */
  @Test
  public void thePhoneBookMakesFriendsOfNumbersWithAnAccountAndAMessageToAnotherNumberInvitesItBySms() throws Exception {
    Peer leo = Peer.signUp("46702000092", "Leo").online();
    // The collector is made before Ann signs in, so her first subscribe can't come before it
    // exists.
    PacketCollector asked = leo.connection.createPacketCollector(new PacketTypeFilter(Presence.class));
    User.loggedIn("46702000091", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    // Registers PhoneBook as the contacts provider that the resync reads.
    Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    openContactSettings(chat);
    chat.getCurrentFragment().getView().findViewById(R.id.resync_address_book).performClick();

    // pollResult returns null once no packet is waiting, so each check drains what has come so far
    // and reports whether a subscribe was among it.
    waitFor(() -> { // Ann's phone asks every number that has an account
      for (Packet packet; (packet = asked.pollResult()) != null; ) {
        if (((Presence) packet).getType() == Presence.Type.subscribe) {
          return true;
        }
      }
      return false;
    });
    Presence approve = new Presence(Presence.Type.subscribed);
    approve.setTo("46702000091@im.chat.example");
    leo.connection.sendPacket(approve);
    // Two steps back, from contact settings and then from settings, reach the home screen.
    chat.onBackNavigate();
    chat.onBackNavigate();
    ListView friends = friendsList(chat, leo.jid, "46702000093@im.chat.example"); // and Zed, who has no account
    // Zed has no account, yet his row is expected in the friends list and his profile opens from
    // it.
    rowOf(friends, "46702000093@im.chat.example").performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof FriendProfileFragment);
    Device.settle();
    chat.getCurrentFragment().getView().findViewById(R.id.fab).performClick();
    waitFor(() -> chat.findViewById(R.id.conversation_input) != null);
    Device.settle();
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("join me here");
    chat.findViewById(R.id.send).performClick();
    // The SMS record is expected as "<number>: <text>", with the number in its plain
    // national-prefix form.
    waitFor(() -> Servers.sms.contains("46702000093: join me here"));
  }

  /** The phone book: one number with an account on the stand-in, one without. */
  public static final class PhoneBook extends MessageJobsTest.Gallery {
    /**
     * Ignores the uri, selection, arguments and order, so every query returns both rows. Each
     * requested column gets the name, the number or null. The numbers use two formats, local
     * "070-200 00 92" and international "+46 70 200 00 93". The tests expect them to match the
     * accounts 46702000092 and 46702000093.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      for (String[] entry : new String[][] {{"Leo from school", "070-200 00 92"}, {"Zed", "+46 70 200 00 93"}}) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
          row.add(Phone.DISPLAY_NAME.equals(column) ? entry[0] : Phone.NUMBER.equals(column) ? entry[1] : null);
        }
      }
      return cursor;
    }
  }

  /**
   * Checks the friends list rows, the empty groups tab, name filtering and marking a favourite by
   * long press.
   */
  @Test
  public void theFriendsListShowsTheRosterByNameFiltersItAndALongPressMakesAFavourite() throws Exception {
    Peer leo = Peer.signUp("46702000071", "Leo").online();
    Peer mia = Peer.signUp("46702000072", "Mia").online();
    ChatActivity chat = annWithFriends("46702000070", leo, mia);
    ListView list = friendsList(chat, leo.jid, mia.jid);
    waitFor(() -> rowOf(list, mia.jid) != null // with her name from her card, which the filter reads
        && "Mia".contentEquals(((TextView) rowOf(list, mia.jid).findViewById(R.id.GMName)).getText()));
    // Page 1 of the home fragment is the FriendsListFragment whose views are used below.
    FriendsListFragment friends = (FriendsListFragment) chat.homeFragment.getPage(1);

    TabLayout tabs = friends.getView().findViewById(R.id.tabs);
    tabs.getTabAt(1).select(); // groups: none yet
    waitFor(() -> friends.getView().findViewById(R.id.empty_placeholder).getVisibility() == View.VISIBLE);
    tabs.getTabAt(0).select();
    // "mi" keeps "Mia" and drops "Leo", so the filter matches regardless of case: lower-case "mi"
    // matches "Mi".
    chat.toolbarHelper.getSearchView().setQuery("mi", false);
    waitFor(() -> rowOf(list, leo.jid) == null && rowOf(list, mia.jid) != null);
    // An empty query brings back the full list.
    chat.toolbarHelper.getSearchView().setQuery("", false);
    waitFor(() -> rowOf(list, leo.jid) != null);

    // After the long press the option dialog is looked up by tag once Device.run(0) has run its
    // transaction. Favourite status shows as the status icon.
    rowOf(list, leo.jid).performLongClick();
    Device.run(0);
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag("long_press_option")).getView()
        .findViewById(R.id.makeFavourite).performClick();
    waitFor(() -> rowOf(list, leo.jid).findViewById(R.id.statusIcon).getVisibility() == View.VISIBLE);
  }
  /**
   * A community search for "quent" should find both "Quentin Blue" and "Quentina". A second search
   * with no match shows the failure view and clears the old rows.
   */
  @Test
  public void findFriendsFromTheCommunitySearchFindsPeersByTheirProfileNameOrShowsNobodyFound() throws Exception {
    Peer blue = Peer.signUp("46702000076", "Quentin Blue");
    Peer quentina = Peer.signUp("46702000077", "Quentina");
    User.loggedIn("46702000078", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    // Page 2 holds the search that opens FindFriendsFragment when the query is submitted with
    // true.
    chat.homeFragment.showPage(2);
    Device.run(0);
    chat.toolbarHelper.getSearchView().setQuery("quent", true);
    waitFor(() -> chat.getCurrentFragment() instanceof FindFriendsFragment);
    View found = chat.getCurrentFragment().getView();
    ListView list = found.findViewById(R.id.listview);
    waitFor(() -> rowOf(list, blue.jid) != null && rowOf(list, quentina.jid) != null);

    ((EditText) found.findViewById(R.id.searchTitle)).setText("Nobody by this name");
    found.findViewById(R.id.search_bt).performClick();
    waitFor(() -> found.findViewById(R.id.failure_mimi_container).getVisibility() == View.VISIBLE);
    assertNull(rowOf(list, blue.jid));
  }

  /**
   * Blocks a friend through the long-press dialog, unblocks through the blocked-contacts screen,
   * and checks which messages reach the app.
   */
  @Test
  public void aBlockedFriendsMessagesStopOnTheServerUntilTheBlockedListUnblocksThem() throws Exception {
    String ann = "46702000079@im.chat.example";
    Peer leo = Peer.signUp("46702000080", "Leo").online();
    ChatActivity chat = annWithFriends("46702000079", leo);
    ListView friends = friendsList(chat, leo.jid);
    rowOf(friends, leo.jid).performLongClick();
    Device.run(0);
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag("long_press_option")).getView()
        .findViewById(R.id.blockItem).performClick();
    Device.run(0);
    confirm(chat, "BlockUserConfirmDialog");
    waitFor(() -> ChatServer.blocklist(ann).contains(leo.jid));
    leo.send(ann, "blocked words");

    openContactSettings(chat);
    chat.getCurrentFragment().getView().findViewById(R.id.blocked_contacts).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof BlockedContactsFragment);
    View blocked = chat.getCurrentFragment().getView();
    ListView list = blocked.findViewById(R.id.blocklist);
    waitFor(() -> rowOf(list, leo.jid) != null);
    // Tapping a row marks it, and the save button label then ends with the count of marked rows,
    // here "(1)".
    rowOf(list, leo.jid).findViewById(R.id.memberLayout).performClick();
    waitFor(() -> ((TextView) blocked.findViewById(R.id.save_button)).getText().toString().endsWith("(1)"));
    blocked.findViewById(R.id.save_button).performClick();
    waitFor(() -> ChatServer.blocklist(ann).isEmpty());
    leo.send(ann, "welcome back");
    // The message after unblocking arrives, and that also shows the blocked one had its chance to
    // come first.
    waitFor(() -> MessageTable.getChatMessages(leo.jid, 0).stream().anyMatch(m -> "welcome back".equals(m.message)));
    assertFalse(MessageTable.getChatMessages(leo.jid, 0).stream().anyMatch(m -> "blocked words".equals(m.message)));

    // Saving goes back to contact settings, and a null from getBlockedContacts stands for no
    // blocked contacts left.
    waitFor(() -> chat.getCurrentFragment() instanceof ContactSettingsFragment && RosterTable.getBlockedContacts() == null);
    Device.settle();
    chat.getCurrentFragment().getView().findViewById(R.id.blocked_contacts).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof BlockedContactsFragment
        && chat.getCurrentFragment().getView().findViewById(R.id.empty_block_list_message).isShown());
    // With an empty blocklist the empty message shows and the private progress view, read by
    // reflection, is gone.
    assertEquals(View.GONE, CommunityJobsTest.<View>field(SearchableListFragment.class, chat.getCurrentFragment(), "progress").getVisibility());
  }

  /**
   * Works each action of a friend's profile menu and checks its effect on the mute table,
   * notifications, the server roster, favourites, reports and navigation.
   */
  @Test
  public void aFriendsProfileMutesAndUnmutesOnTheServerRenamesMakesAFavouriteReportsAndOpensTheChat() throws Exception {
    String ann = "46702000081@im.chat.example";
    Peer leo = Peer.signUp("46702000082", "Leo").online();
    Peer mia = Peer.signUp("46702000083", "Mia").online();
    ChatActivity chat = annWithFriends("46702000081", leo, mia);
    openFriendProfile(chat, leo.jid);
    Menu menu = chat.toolbarHelper.toolbar.getMenu();
    // The menu item is waited for until it exists and is visible, which happens only once the
    // profile's menu is set up.
    waitFor(() -> menu.findItem(R.id.mute_eight_hour) != null && menu.findItem(R.id.mute_eight_hour).isVisible());

    menu.performIdentifierAction(R.id.mute_eight_hour, 0);
    waitFor(() -> VcardTable.getMuteEntry(leo.jid) != null
        && VcardTable.getMuteEntry(leo.jid).duration == MuteManager.MuteDuration.INTERVAL_EIGHT_HOURS);
    ChatJobsTest.openConversation(chat, mia.jid); // where another chat's message notifies
    leo.send(ann, "while muted");
    // The muted friend's message is stored, yet no notification is posted for it.
    waitFor(() -> MessageTable.getChatMessages(leo.jid, 0).size() == 1);
    Device.settle();
    NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    chat.onBackNavigate();
    waitFor(() -> chat.getCurrentFragment() instanceof FriendProfileFragment);
    Device.settle();
    menu.performIdentifierAction(R.id.unmute, 0);
    waitFor(() -> VcardTable.getMuteEntry(leo.jid) == null);

    // The new name is checked from a second login as Ann, so the rename must reach the server
    // roster and not just local storage.
    menu.performIdentifierAction(R.id.rename, 0);
    AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) rename.findViewById(R.id.text_input)).setText("Leonardo");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Peer otherPhone = Peer.login("46702000081", UserRec.getInstance().password);
    waitFor(() -> "Leonardo".equals(otherPhone.connection.getRoster().getEntry(leo.jid).getName()));
    // The second login is disconnected so it doesn't stay signed in for the rest of the test.
    Device.disconnect(otherPhone.connection);

    menu.performIdentifierAction(R.id.makeFavourite, 0);
    waitFor(() -> RosterTable.isFavorite(new Jid(leo.jid)));

    menu.performIdentifierAction(R.id.report, 0);
    Device.run(0);
    AlertDialog report = (AlertDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("reportUserDialog")).getDialog();
    // The second reason is chosen, and the server's report line is expected to carry "community,
    // content".
    shadowOf(report).clickOnItem(1);
    report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> ChatServer.reports().contains(ann + " reported 46702000082 (community, content)"));

    // The floating button on the profile opens the conversation with that friend.
    chat.getCurrentFragment().getView().findViewById(R.id.fab).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
  }

  /** Opens a friend's profile from the friends list, as a user taps the row. */
  static void openFriendProfile(ChatActivity chat, String jid) throws Exception {
    // friendsList first waits for the row, so rowOf here isn't null.
    rowOf(friendsList(chat, jid), jid).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof FriendProfileFragment);
    Device.settle();
  }

  /** Ann, signed in on the device with the number given, after an earlier phone of hers befriended the peers. */
  static ChatActivity annWithFriends(String number, Peer... friends) throws Exception {
    // The earlier phone signs up and befriends each peer, then disconnects before the device signs
    // in with the same number. The roster is then already on the server when ChatActivity opens.
    Peer earlierPhone = Peer.signUp(number, "Ann").online();
    for (Peer friend : friends) {
      earlierPhone.befriend(friend);
    }
    Device.disconnect(earlierPhone.connection);
    User.loggedIn(number, "Ann");
    return Device.open(ChatActivity.class, null);
  }

  /** The friends page, shown once the rows of the JIDs given are there. */
  private static ListView friendsList(ChatActivity chat, String... jids) throws Exception {
    // Waits for the rows of every JID given. With no JIDs, allMatch is true at once.
    chat.homeFragment.showPage(1);
    Device.run(0);
    ListView list = chat.homeFragment.getPage(1).getView().findViewById(R.id.solrivia_1_friends);
    waitFor(() -> Arrays.stream(jids).allMatch(jid -> rowOf(list, jid) != null));
    return list;
  }

  /** Opens the own profile from the me tab. */
  private static void openOwnProfile(ChatActivity chat) throws Exception {
    // Page 3 is the me tab, whose my_profile row opens UserProfileFragment.
    chat.homeFragment.showPage(3);
    Device.run(0);
    chat.homeFragment.getPage(3).getView().findViewById(R.id.my_profile).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof UserProfileFragment);
    Device.settle();
  }

  /** Taps a picture of the own profile and picks a photo for it. */
  private static void pickPicture(ChatActivity chat, int picture) throws Exception {
    // The tapped picture opens the chooser tagged "tag_image_chooser", which pickFromGallery then
    // uses.
    chat.getCurrentFragment().getView().findViewById(picture).performClick();
    Device.run(0);
    pickFromGallery(chat, "tag_image_chooser");
  }

  /** Picks a photo from the gallery in the picture chooser shown, and crops it as it comes. */
  static void pickFromGallery(ChatActivity chat, String chooser) throws Exception {
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag(chooser))
        .getDialog().findViewById(R.id.gallery_layout).performClick();
    // The gallery result hands back a 640×480 picture file from MessageJobsTest. The app then
    // starts the cropper, whose intent is taken next.
    Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
    shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(MessageJobsTest.picture("profile.jpg", 640, 480))));
    Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
    // The crop intent is run in its own activity, and its result is given back to the chat as the
    // activity result.
    CropImageActivity cropper = Device.open(CropImageActivity.class, crop);
    View done = cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done);
    // The done button is clicked again on each check until the cropper is finishing, as it may not
    // react before the image has loaded.
    waitFor(() -> done.performClick() && cropper.isFinishing());
    shadowOf(chat).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
  }

  /** Whether a view shows the colour of MessageJobsTest's pictures. */
  private static boolean showsThePhoto(ImageView view) {
    // A view without a bitmap, such as an empty ImageView, counts as not showing the photo.
    if (!(view.getDrawable() instanceof BitmapDrawable)) {
      return false;
    }
    Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
    // Only the centre pixel is read, so borders or rounded corners added by the view don't matter.
    int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    // Green must lie within 124 to 138 and blue within 136 to 150, since the difference must be
    // under 8. Red isn't checked.
    return Math.abs(Color.green(pixel) - 131) < 8 && Math.abs(Color.blue(pixel) - 143) < 8;
  }

  /** Opens a chat from the list and taps accept or ignore on its friend request. */
  private static void answerRequest(ChatActivity chat, ListView list, String jid, int answer) throws Exception {
    // performItemClick is called with the row's position so that the list's item-click listener
    // runs, which clicking the row view alone wouldn't do.
    View row = rowOf(list, jid);
    list.performItemClick(row, list.getPositionForView(row), 0);
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    View bar = chat.getCurrentFragment().getView().findViewById(R.id.accept_or_ignore);
    // The accept-or-ignore bar is waited for until visible before the answer button is clicked.
    waitFor(() -> bar.getVisibility() == View.VISIBLE);
    Device.settle();
    bar.findViewById(answer).performClick();
  }

  /** Opens the contact settings from the me tab. */
  private static void openContactSettings(ChatActivity chat) throws Exception {
    openSettings(chat, R.id.contact, ContactSettingsFragment.class);
  }

  /** Opens a settings screen from its row in the settings, reached from the me tab. */
  static void openSettings(ChatActivity chat, int row, Class<?> screen) throws Exception {
    // Each screen is reached in turn from the me tab through settings, with a settle after each
    // step so the next fragment's views exist before they are clicked.
    chat.homeFragment.showPage(3);
    Device.run(0);
    chat.homeFragment.getPage(3).getView().findViewById(R.id.settings).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof SettingsFragment);
    Device.settle();
    chat.getCurrentFragment().getView().findViewById(row).performClick();
    waitFor(() -> screen.isInstance(chat.getCurrentFragment()));
    Device.settle();
  }
}
