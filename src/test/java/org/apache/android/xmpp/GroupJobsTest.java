/*
 * Drives the app's group and channel screens under Robolectric against ChatServer. Peers are
 * signed up and online, and their groupchat messages are collected to check what the app sent.
 * Each test builds its state through the UI: annWithFriends sets up the friend list, newGroup and
 * ownGroup make groups, then openGroupProfile and groupMenu reach a group's profile and its menu.
 * Device.waitFor polls a condition while the device runs. next takes the following message from a
 * collector that groupInbox opened, so the collector must exist before the action it is meant to
 * catch. The channel tests log a user in directly and work with the channel FIKA.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.ChatJobsTest.rowOf;
import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.model.ContactRec;
import app.context.CreateGroupFragment;
import app.database.ChannelTable;
import app.database.MessageTable;
import app.database.VcardTable;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.channel.ChannelListFragment;
import com.solrivia.ui.fragment.channel.ChannelProfileFragment;
import com.solrivia.ui.fragment.channel.ChannelWebFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.muc.GroupProfileFragment;
import com.solrivia.ui.fragment.muc.MucEditMemberFragment;

import java.util.Arrays;
import java.util.HashSet;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import packets.ChatMessagePacket;
import server.ChatServer;

/**
 * The jobs around groups and channels, on the group and channel services of the
 * chat-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends JobTest {

  /**
   * JID of the channel that the channel list shows under the title "Fika". The same key is used
   * for its vcard, its channel record, the server's posts and the stored chat messages.
   */
  private static final String FIKA = "fika@official.im.messenger.example";

  @Test
  public void aGroupMadeFromTheFriendsListReachesEveryMemberAndItsTextsGoToAllWithTheirAuthor() throws Exception {
    // The app's own JID, built from the number passed to annWithFriends below. The server's member
    // set is compared against it.
    String ann = "46702000104@im.chat.example";
    Peer leo = Peer.signUp("46702000102", "Quinn").online();
    Peer mia = Peer.signUp("46702000103", "Quincy").online();
    ChatActivity chat = FriendJobsTest.annWithFriends("46702000104", leo, mia);
    // Both collectors are opened before the group exists, because a collector only sees packets
    // that arrive after it is created and would miss the invitations.
    PacketCollector toLeo = groupInbox(leo);
    PacketCollector toMia = groupInbox(mia);
    // newGroup types "Quin" into the search field. The waits that follow check that both friends'
    // rows are still laid out under that filter.
    ListView members = newGroup(chat, "Quin", leo, mia);
    View create = chat.getCurrentFragment().getView().findViewById(R.id.create_group_button);
    waitFor(() -> rowOf(members, leo.jid) != null && rowOf(members, mia.jid) != null);
    rowOf(members, leo.jid).findViewById(R.id.memberLayout).performClick();
    // Lets the work posted by the click run, so the button's state reflects the single pick before
    // it is asserted.
    Device.run(0);
    assertFalse(create.isEnabled()); // two in a group are too few
    rowOf(members, mia.jid).findViewById(R.id.memberLayout).performClick();
    waitFor(create::isEnabled);
    create.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    // The first groupchat message to leo is the invitation, carrying the create extension. The
    // bare part of its sender is the room's JID, which the rest of the test uses.
    Message invited = next(toLeo);
    assertNotNull(invited.getExtension("x", "solrivia:muc:create"));
    assertNotNull(next(toMia).getExtension("x", "solrivia:muc:create"));
    String room = StringUtils.parseBareAddress(invited.getFrom());
    // The server's member set holds the creator and both picked friends, and no one else.
    assertEquals(new HashSet<>(Arrays.asList(ann, leo.jid, mia.jid)), ChatServer.groupMembers(room));

    // Settles the device so the conversation screen is fully set up before text is typed into its
    // input.
    Device.settle();
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("hello group");
    chat.findViewById(R.id.send).performClick();
    Message got = next(toLeo);
    assertEquals("hello group", got.getBody());
    assertEquals(room, StringUtils.parseBareAddress(got.getFrom()));
    assertEquals("hello group", next(toMia).getBody());
    // Looks up the stored copy of the sent message by its packet ID and waits until its retryCount
    // is 2.
    waitFor(() -> MessageTable.getMessageByAsmackId(got.getPacketID()).retryCount == 2);

    // A message from leo to the room's bare JID. The server relays it to mia, and the app stores
    // it with leo's JID in previewText, which the wait below checks.
    Message fromLeo = new Message(room, Message.Type.groupchat);
    fromLeo.setBody("hi all");
    leo.connection.sendPacket(fromLeo);
    assertEquals("hi all", next(toMia).getBody());
    // Scans the conversation presenter's message list rather than its views, so rows that are not
    // laid out still count.
    waitFor(() -> ((ConversationFragment) chat.getCurrentFragment()).presenter.messages.stream()
        .anyMatch(message -> "hi all".equals(message.message) && leo.jid.equals(message.previewText)));
  }

  @Test
  public void leavingAGroupDropsTheMemberForAllAndDeletingAnOwnGroupEndsItForAll() throws Exception {
    String ann = "46702000105@im.chat.example";
    Peer leo = Peer.signUp("46702000106", "Quade").online();
    Peer mia = Peer.signUp("46702000107", "Quella").online();
    ChatActivity chat = FriendJobsTest.annWithFriends("46702000105", leo, mia);
    PacketCollector toLeo = groupInbox(leo);
    String picnic = "1234546702000106@groupchat.im.chat.example"; // Leo's, made as the app makes one
    // leo makes the group himself by sending a create element that lists the app's user and mia as
    // members, the same form the app's invitations carry.
    ChatMessagePacket make = new ChatMessagePacket();
    make.setTo(picnic);
    make.setType(Message.Type.groupchat);
    make.setSubElement("<x xmlns='solrivia:muc:create'><name>Picnic</name><members><member jid='" + ann
        + "'/><member jid='" + mia.jid + "'/></members></x>");
    leo.connection.sendPacket(make);
    // Consumes the first groupchat message leo gets after the creation, so the next call to next
    // reads the leave notice.
    next(toLeo);

    // Leaving goes through the profile's menu and the confirm dialog tagged
    // DeleteOrLeaveGroupConfirmDialog. The server then drops the app's user, and leo is told with
    // a leave extension.
    groupMenu(chat, picnic, R.id.leave_group);
    MessageJobsTest.confirm(chat, "DeleteOrLeaveGroupConfirmDialog");
    waitFor(() -> !ChatServer.groupMembers(picnic).contains(ann));
    assertNotNull(next(toLeo).getExtension("x", "solrivia:muc:leave"));

    // A group of the app's own user is made with leo first, so its JID comes from leo's
    // invitation. Deleting it makes the server forget the group (groupMembers gives null) and
    // sends leo a destroy extension.
    String own = ownGroup(chat, toLeo, "Qu", leo, mia);
    groupMenu(chat, own, R.id.delete_group);
    MessageJobsTest.confirm(chat, "DeleteOrLeaveGroupConfirmDialog");
    waitFor(() -> ChatServer.groupMembers(own) == null);
    assertNotNull(next(toLeo).getExtension("x", "solrivia:muc:destroy"));
  }

  @Test
  public void aGroupsProfileShowsItsMembersRenamesItChangesItsPictureMutesItAndStartsItsChat() throws Exception {
    Peer leo = Peer.signUp("46702000112", "Yana").online();
    Peer mia = Peer.signUp("46702000113", "Yara").online();
    ChatActivity chat = FriendJobsTest.annWithFriends("46702000114", leo, mia);
    PacketCollector toLeo = groupInbox(leo);
    // ownGroup returns with the chat list showing, which openGroupProfile needs.
    String room = ownGroup(chat, toLeo, "Ya", leo, mia);

    openGroupProfile(chat, room);
    ListView members = chat.getCurrentFragment().getView().findViewById(R.id.group_memberlist);
    waitFor(() -> rowOf(members, leo.jid) != null && rowOf(members, mia.jid) != null);
    Device.settle();
    // The profile's actions are invoked through the toolbar menu by ID rather than by clicking
    // views.
    Menu menu = chat.toolbarHelper.toolbar.getMenu();
    menu.performIdentifierAction(R.id.rename, 0);
    // The rename dialog is the latest alert dialog. Its positive button sends the new name, which
    // leo receives. The check only looks for the name somewhere in the packet's XML.
    AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) rename.findViewById(R.id.text_input)).setText("Yard party");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Message renamed = next(toLeo);
    assertTrue(renamed.toXML(), renamed.toXML().contains("Yard party"));

    // Muting stores a mute entry for the room. Unmuting removes it, and the removal is awaited
    // only after the profile is left.
    menu.performIdentifierAction(R.id.mute_one_hour, 0);
    waitFor(() -> VcardTable.getMuteEntry(room) != null);
    menu.performIdentifierAction(R.id.unmute, 0);
    chat.onBackNavigate(); // the profile is left before the unmute ends
    waitFor(() -> VcardTable.getMuteEntry(room) == null);
    Device.settle();
    // The profile is opened again, because the back navigation above left it.
    openGroupProfile(chat, room);

    // For each picture, the camera icon opens image_option_dialog, the avatar or cover item is
    // picked, and an image is chosen from the gallery under the chooser tag pic_chooser. leo then
    // gets a change-info extension whose XML names avatar.jpg or cover.jpg.
    for (String picture : new String[] {"avatar", "cover"}) {
      // Settles on each pass so the previous pass's dialog and upload have ended before the icon
      // is tapped again.
      Device.settle();
      chat.getCurrentFragment().getView().findViewById(R.id.group_camera_icon).performClick();
      Device.run(0);
      ((DialogFragment) chat.getFragmentManager().findFragmentByTag("image_option_dialog")).getDialog()
          .findViewById("avatar".equals(picture) ? R.id.change_avatar : R.id.change_cover).performClick();
      Device.run(0);
      FriendJobsTest.pickFromGallery(chat, "pic_chooser");
      Message pictured = next(toLeo);
      assertNotNull(pictured.getExtension("x", "solrivia:muc:change-info"));
      assertTrue(pictured.toXML(), pictured.toXML().contains(picture + ".jpg"));
    }

    Device.settle();
    // The start-chat button on the profile opens the group's conversation.
    chat.getCurrentFragment().getView().findViewById(R.id.group_start_chat_button).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
  }

  @Test
  public void editingAGroupsMembersAddsAndRemovesThemOnTheServerButNeverBelowThree() throws Exception {
    String ann = "46702000108@im.chat.example";
    Peer leo = Peer.signUp("46702000109", "Zana").online();
    Peer mia = Peer.signUp("46702000110", "Zander").online();
    // kim is a friend outside the group, used to test adding a member. The collector toKim is
    // opened before the edit so that kim's invitation is caught.
    Peer kim = Peer.signUp("46702000111", "Zanna").online();
    ChatActivity chat = FriendJobsTest.annWithFriends("46702000108", leo, mia, kim);
    PacketCollector toLeo = groupInbox(leo);
    PacketCollector toKim = groupInbox(kim);
    String room = ownGroup(chat, toLeo, "Zan", leo, mia);

    openGroupProfile(chat, room);
    chat.toolbarHelper.toolbar.getMenu().performIdentifierAction(R.id.edit_group, 0);
    // Runs the pending transaction so the editor fragment is really attached before it is left.
    chat.getFragmentManager().executePendingTransactions();
    chat.onBackNavigate(); // the editor is left before its members have loaded
    Device.settle();
    // The second back step leaves the profile for the home screen, where groupMenu's
    // openGroupProfile waits to start.
    chat.onBackNavigate();
    groupMenu(chat, room, R.id.edit_group);
    waitFor(() -> chat.getCurrentFragment() instanceof MucEditMemberFragment);
    ListView members = chat.getCurrentFragment().getView().findViewById(R.id.group_memberlist);
    View save = chat.getCurrentFragment().getView().findViewById(R.id.edit_group_button);
    // Waits until the adapter holds kim, whether or not the row is laid out, before typing the
    // search text.
    waitFor(() -> listed(members, kim.jid));
    ((EditText) ((ViewGroup) members.getChildAt(0)).getChildAt(0)).setText("Zan");
    waitFor(() -> rowOf(members, kim.jid) != null);
    // The existing members start out picked, so clicking leo and mia unpicks them and leaves the
    // app's user alone.
    rowOf(members, leo.jid).findViewById(R.id.memberLayout).performClick();
    rowOf(members, mia.jid).findViewById(R.id.memberLayout).performClick();
    waitFor(() -> !save.isEnabled()); // Ann alone is too few
    // Picking mia again and adding kim gives three members, the app's user, mia and kim, which
    // enables save.
    rowOf(members, mia.jid).findViewById(R.id.memberLayout).performClick();
    rowOf(members, kim.jid).findViewById(R.id.memberLayout).performClick();
    waitFor(save::isEnabled);
    save.performClick();
    // The server's set must become exactly the app's user, mia and kim, so leo is removed and kim
    // is added.
    waitFor(() -> new HashSet<>(Arrays.asList(ann, mia.jid, kim.jid)).equals(ChatServer.groupMembers(room)));
    // The added member is told with an invite extension.
    assertNotNull(next(toKim).getExtension("x", "solrivia:muc:invite"));
  }

  @Test
  public void theChannelListShowsTheChannelsOfTheUsersCountryAndAProfileOpensTheChannelsWebPage() throws Exception {
    User.loggedIn("46702000100", "Ann"); // in Sweden
    ChatActivity chat = Device.open(ChatActivity.class, null);
    ListView list = channelList(chat);
    // The list's rows are filtered by the user's country, so Fika shows and the channel checked
    // next does not.
    waitFor(() -> channelRow(list, "Fika") != null);
    assertNull(channelRow(list, "Newsdesk")); // a Finnish channel
    // the row shows before the list's details of the channel, its web link among them, are stored
    waitFor(() -> VcardTable.getVcard(FIKA) != null && VcardTable.getVcard(FIKA).city != null);

    // The channel profile shows the web link, which is awaited as text before it is tapped.
    openChannelProfile(chat, list);
    TextView link = chat.getCurrentFragment().getView().findViewById(R.id.weblink);
    waitFor(() -> "http://www.messenger.example/channels/fika/".equals(link.getText().toString()));
    Device.settle();
    link.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelWebFragment);
    Device.run(0);
    WebView page = chat.getCurrentFragment().getView().findViewById(R.id.webview);
    // The web fragment's WebView loads exactly the link's text.
    assertEquals(link.getText().toString(), shadowOf(page).getLastLoadedUrl());
    // Fetches the same URL directly and checks that the page served there holds the expected text.
    assertTrue(ChatJobsTest.fetch(link.getText().toString()).contains("A cake a day"));
  }

  @Test
  public void aChannelFollowedFromTheListOrItsProfileSendsItsPostsToItsChatUntilUnfollowed() throws Exception {
    String ann = "46702000101@im.chat.example";
    User.loggedIn("46702000101", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    ListView list = channelList(chat);
    waitFor(() -> channelRow(list, "Fika") != null);
    // Following from the list row is recorded on the server. A post made then is stored once in
    // the channel's chat messages.
    channelRow(list, "Fika").findViewById(R.id.follow_text_view).performClick();
    waitFor(() -> ChatServer.follows(ann, FIKA));
    ChatServer.post(FIKA, "Cinnamon buns today");
    waitFor(() -> MessageTable.getChatMessages(FIKA, 0).size() == 1);

    openChannelProfile(chat, list); // brings the channel's details from the service
    // Waits until the channel record's isAdmin is true.
    waitFor(() -> ChannelTable.getInstance().getChannel(FIKA).isAdmin);
    chat.onBackNavigate();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelListFragment);
    // After going back, the list view is looked up again from the current fragment rather than
    // reusing list.
    ListView again = chat.getCurrentFragment().getView().findViewById(R.id.listview);
    waitFor(() -> channelRow(again, "Fika") != null);
    openChannelProfile(chat, again);
    // Unfollowing waits for the button to show, then confirms the latest alert dialog. The post
    // that follows is made while the server no longer records the follow.
    View unfollow = chat.getCurrentFragment().getView().findViewById(R.id.unfollow_button);
    waitFor(() -> unfollow.getVisibility() == View.VISIBLE);
    unfollow.performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> !ChatServer.follows(ann, FIKA));
    ChatServer.post(FIKA, "Carrot cake tomorrow");

    // The follow button on the profile both follows again and opens the channel's conversation.
    chat.getCurrentFragment().getView().findViewById(R.id.follow_button).performClick();
    waitFor(() -> ChatServer.follows(ann, FIKA) && chat.getCurrentFragment() instanceof ConversationFragment);
    ChatServer.post(FIKA, "Apple pie on Friday");
    // Only posts contain a space here. "Cinnamon buns today" and "Apple pie on Friday" make a
    // count of 2, so the post made while unfollowed did not arrive.
    waitFor(() -> ((ConversationFragment) chat.getCurrentFragment()).presenter.messages.stream()
        .filter(message -> message.message != null && message.message.contains(" ")).count() == 2);
    // Also checks the stored messages, so the unfollowed post is missing from storage and not only
    // from the screen.
    assertTrue(MessageTable.getChatMessages(FIKA, 0).stream().noneMatch(message -> message.message.startsWith("Carrot")));
  }

  /**
   * Opens a new group from the friends list's groups tab and searches its member list, once it
   * holds the friends given.
   */
  private static ListView newGroup(ChatActivity chat, String search, Peer... friends) throws Exception {
    // Home page 1 is the friends list. Its tab 1 holds groups, whose floating button opens
    // CreateGroupFragment.
    chat.homeFragment.showPage(1);
    Device.run(0);
    View page = chat.homeFragment.getPage(1).getView();
    ((TabLayout) page.findViewById(R.id.tabs)).getTabAt(1).select();
    Device.settle();
    page.findViewById(R.id.fab).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof CreateGroupFragment);
    ListView members = chat.getCurrentFragment().getView().findViewById(R.id.group_memberlist);
    // Waits until the adapter holds every friend given, before the search text filters the rows.
    waitFor(() -> Arrays.stream(friends).allMatch(friend -> listed(members, friend.jid)));
    ((EditText) ((ViewGroup) members.getChildAt(0)).getChildAt(0)).setText(search); // the search field heads the list
    return members;
  }

  /**
   * Makes a group of Ann's with the friends given, found in the member list by the search, and
   * goes back from its chat; the group's JID is where the first friend's invitation came from.
   */
  private static String ownGroup(ChatActivity chat, PacketCollector toFirst, String search, Peer first,
      Peer second) throws Exception {
    // Picks both friends and creates the group. toFirst must be open and hold no unread groupchat
    // message, or next returns an older message instead of the invitation.
    ListView picked = newGroup(chat, search, first, second);
    for (Peer friend : new Peer[] {first, second}) {
      waitFor(() -> rowOf(picked, friend.jid) != null);
      rowOf(picked, friend.jid).findViewById(R.id.memberLayout).performClick();
    }
    View create = chat.getCurrentFragment().getView().findViewById(R.id.create_group_button);
    waitFor(create::isEnabled);
    create.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    String room = StringUtils.parseBareAddress(next(toFirst).getFrom());
    // Going back leaves the conversation, so a following openGroupProfile finds the home fragment
    // current.
    chat.onBackNavigate();
    return room;
  }

  /** Opens a group's profile from the chat list (a long press) and taps an item of its menu. */
  private static void groupMenu(ChatActivity chat, String room, int item) throws Exception {
    openGroupProfile(chat, room);
    chat.toolbarHelper.toolbar.getMenu().performIdentifierAction(item, 0);
    // Lets the menu action post its dialog or screen before the caller goes on.
    Device.run(0);
  }

  /** Opens a group's profile from the chat list (a long press). */
  private static void openGroupProfile(ChatActivity chat, String room) throws Exception {
    // Precondition: the home fragment is current. Page 0 is the chat list, and the group's row is
    // found by its room JID.
    waitFor(() -> chat.getCurrentFragment() == chat.homeFragment);
    chat.homeFragment.showPage(0);
    Device.settle();
    ListView chats = chat.homeFragment.getPage(0).getView().findViewById(R.id.listview);
    waitFor(() -> rowOf(chats, room) != null);
    View row = rowOf(chats, room);
    // Calls the list's long-click listener directly, with the row's position from
    // getPositionForView and an item ID of 0.
    chats.getOnItemLongClickListener().onItemLongClick(chats, row, chats.getPositionForView(row), 0);
    waitFor(() -> chat.getCurrentFragment() instanceof GroupProfileFragment);
    Device.settle();
  }

  /** Whether a list holds the contact of a jid, shown or not. */
  private static boolean listed(ListView list, String jid) {
    // Walks the adapter's items rather than child views, so a contact counts even when its row is
    // not laid out. Items that are not a ContactRec, such as the search row, are skipped.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof ContactRec && jid.equals(((ContactRec) item).jid)) {
        return true;
      }
    }
    return false;
  }

  /** What a peer gets of groups, from now on. */
  private static PacketCollector groupInbox(Peer peer) {
    // The collector only keeps messages of type groupchat.
    return peer.connection.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
  }

  /** The next message of an inbox, while the device runs. */
  private static Message next(PacketCollector inbox) throws Exception {
    // A one-element array carries the result out of the lambda, which cannot assign a local.
    // pollResult does not block and gives null while the collector is empty, so waitFor keeps the
    // device running between polls.
    Message[] got = new Message[1];
    waitFor(() -> (got[0] = (Message) inbox.pollResult()) != null);
    return got[0];
  }

  /** Opens the channel list from the me tab. */
  private static ListView channelList(ChatActivity chat) throws Exception {
    // Home page 3 holds the channel item that opens ChannelListFragment.
    chat.homeFragment.showPage(3);
    Device.run(0);
    chat.homeFragment.getPage(3).getView().findViewById(R.id.channel).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelListFragment);
    Device.settle();
    return chat.getCurrentFragment().getView().findViewById(R.id.listview);
  }

  /** Taps the Fika row's picture, which opens its profile. */
  private static void openChannelProfile(ChatActivity chat, ListView list) throws Exception {
    Device.settle();
    // Always opens the Fika row, whatever list is passed in.
    channelRow(list, "Fika").findViewById(R.id.channel_icon).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelProfileFragment);
    Device.settle();
  }

  /** The row of the channel list that shows the name, or null. */
  private static View channelRow(ListView list, String name) {
    // Looks only at laid-out child rows, unlike listed. Rows without a title view are skipped.
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView title = list.getChildAt(i).findViewById(R.id.channel_row_Name);
      if (title != null && name.equals(title.getText().toString())) {
        return list.getChildAt(i);
      }
    }
    return null;
  }
}
