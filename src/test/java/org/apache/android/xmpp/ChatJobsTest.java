package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.database.LegacyChatTable;
import app.database.MessageTable;
import app.profile.Jid;

import com.solrivia.app.PushNotifications;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.MainPagerFragment;
import com.solrivia.ui.fragment.PeopleOverviewFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.fragment.friends.FriendsListFragment;
import com.solrivia.ui.fragment.profile.MeFragment;
import com.solrivia.ui.fragment.conversation.FaqFragment;
import com.solrivia.ui.util.ChatNavigator;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solrivia.comm.xmpp.managers.XmppManager;

import server.ChatServer;
import server.HttpStandIn;

/**
 * One-to-one chat between the app's user and a peer on the chat-server stand-in: the main screen,
 * the chat list, conversations, messages and what is done with them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends JobTest {

  @Test
  public void theMainScreenShowsItsFourPagesAndBackFromAPushedScreenReturnsHome() throws Exception {
    User.loggedIn("46702000001", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    Device.run(0);
    // The home pager's pages come in a fixed order: chat list, friends, people overview, me.
    assertTrue(chat.homeFragment.getPage(0) instanceof ConversationListFragment);
    assertTrue(chat.homeFragment.getPage(1) instanceof FriendsListFragment);
    assertTrue(chat.homeFragment.getPage(2) instanceof PeopleOverviewFragment);
    assertTrue(chat.homeFragment.getPage(3) instanceof MeFragment);

    // Pushes a screen onto the back stack so the back key has something to pop.
    chat.pushFragment(new FaqFragment());
    Device.run(0);
    assertTrue(chat.getCurrentFragment() instanceof FaqFragment);
    // The back key pops the pushed screen, and the main pager becomes current again.
    chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Device.run(0);
    assertTrue(chat.getCurrentFragment() instanceof MainPagerFragment);
  }

  @Test
  public void aConversationSendsATextThatGoesSentThenDeliveredAndShowsTheReplyAndTyping() throws Exception {
    Peer bea = Peer.signUp("46702000003", "Bea").online();
    User.loggedIn("46702000004", "Ann");
    String me = "46702000004@im.chat.example";
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openConversation(chat, bea.jid);
    // The info link opens a web view; the test checks the URL it loaded and that the page server
    // answers that URL with the expected text.
    chat.findViewById(R.id.more_info_link).performClick();
    Device.run(0);
    String page = "http://www.messenger.example/support/chat-for-free-with-all-contacts/";
    assertEquals(page, shadowOf((WebView) chat.getCurrentFragment().getView()
        .findViewById(R.id.webview)).getLastLoadedUrl());
    assertTrue(fetch(page).contains("Chat for free with all your contacts"));
    // Returns to the conversation before typing, since the input belongs to that screen.
    chat.onBackNavigate();
    Device.run(0);
    EditText input = chat.findViewById(R.id.conversation_input);

    // A blank text must not be sent: after two taps only one message is stored for the peer, so
    // the spaces were dropped.
    input.setText("   ");
    chat.findViewById(R.id.send).performClick();
    input.setText("hello Bea");
    chat.findViewById(R.id.send).performClick();
    Message got = bea.next();
    assertEquals("hello Bea", got.getBody());
    assertEquals(1, MessageTable.getChatMessages(bea.jid, 0).size());
    // The stored message's retryCount reads 2 after the send and 3 once the peer has returned a
    // receipt; each step is waited for, as both arrive on other threads.
    waitFor(() -> MessageTable.getMessageByAsmackId(got.getPacketID()).retryCount == 2);
    bea.receipt(got);
    waitFor(() -> MessageTable.getMessageByAsmackId(got.getPacketID()).retryCount == 3);

    // A composing chat state from the peer makes the typing label visible.
    bea.chatState(me, "composing");
    TextView typing = chat.findViewById(R.id.isTyping);
    waitFor(() -> typing.getVisibility() == View.VISIBLE);

    // send returns the packet id, by which the app's stored copy is looked up.
    String reply = bea.send(me, "hi Ann");
    waitFor(() -> MessageTable.getMessageByAsmackId(reply) != null);
    MessageRec received = MessageTable.getMessageByAsmackId(reply);
    assertEquals("hi Ann", received.message);
    // With the conversation open, the incoming message is marked read.
    waitFor(() -> MessageTable.getMessageByAsmackId(reply).isRead);
  }

  @Test
  public void historyComesFromTheArchiveAPageAtATimeAndANewMessageOffersTheJump() throws Exception {
    // Cid wrote to Ann's earlier phone; this phone gets the history from the server's archive.
    Peer earlierPhone = Peer.signUp("46702000006", "Ann").online();
    Peer cid = Peer.signUp("46702000005", "Cid").online();
    // All 80 messages are taken off the earlier phone's connection before that phone leaves.
    for (int i = 1; i <= 80; i++) {
      cid.send(earlierPhone.jid, "message " + i);
    }
    for (int i = 1; i <= 80; i++) {
      earlierPhone.next();
    }
    Device.disconnect(earlierPhone.connection);
    User.loggedIn("46702000006", "Ann");
    // After login only 30 of the 80 messages are stored locally; the rest come from the server
    // when the conversation asks for them.
    waitFor(() -> MessageTable.getChatMessages(cid.jid, 50).size() == 30);

    // Opened with unread history older than its first page, the chat goes up to it and reads it.
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openConversation(chat, cid.jid);
    // Opening with unread history beyond the local copy makes the screen load pages until all 80
    // show; only then does the unread marker clear.
    waitFor(() -> shownMessages((ConversationFragment) chat.getCurrentFragment()) == 80);
    waitFor(() -> MessageTable.getFirstUnreadMessageId(cid.jid).isEmpty());

    // Opened again, it shows the newest page; scrolled to the top, it loads the older one.
    chat.onBackNavigate();
    openConversation(chat, cid.jid);
    ConversationFragment conversation = (ConversationFragment) chat.getCurrentFragment();
    // Reopened, the conversation shows a single page of 50.
    assertEquals(50, shownMessages(conversation));
    ListView list = chat.findViewById(R.id.messages_list);
    // Selecting the first row is the scroll to the top that loads the older 30.
    list.setSelection(0);
    waitFor(() -> shownMessages(conversation) == 80);

    View jump = chat.findViewById(R.id.new_messages_indicator);
    // Staying at the top, away from the newest row, makes an incoming message show the jump
    // indicator instead of scrolling to it.
    list.setSelection(0);
    Device.run(0);
    cid.send("46702000006@im.chat.example", "one more");
    waitFor(() -> jump.getVisibility() == View.VISIBLE);
    chat.findViewById(R.id.new_messages_indicator_text).performClick();
    // Tapping the indicator's text hides it at once, with no wait.
    assertEquals(View.INVISIBLE, jump.getVisibility());
  }

  @Test
  public void theChatListShowsFriendsUnderMessagesOthersUnderRequestsWithLastMessageAndUnreadCount() throws Exception {
    Peer earlierPhone = Peer.signUp("46702000010", "Ann").online();
    Peer dan = Peer.signUp("46702000011", "Dan").online();
    Peer eve = Peer.signUp("46702000012", "Eve").online();
    // The friendship is made while the earlier phone is online, so it is on the server when the
    // account logs in again.
    earlierPhone.befriend(dan);
    Device.disconnect(earlierPhone.connection);
    // These messages are sent while no connection of the account is online.
    dan.send(earlierPhone.jid, "hi from Dan");
    Thread.sleep(1100); // the app keeps message times to the second
    dan.send(earlierPhone.jid, "are you there?");
    eve.send(earlierPhone.jid, "hello from Eve");
    User.loggedIn("46702000010", "Ann");
    waitFor(() -> MessageTable.getChatMessages(eve.jid, 0).size() == 1
        && MessageTable.getChatMessages(dan.jid, 0).size() == 2);
    // the app stores its friends when its friends page shows, and the chat list reads them when it opens
    Device.open(ChatActivity.class, null);
    // This first open only fills the friends table. The wait ends when the friend's chat row
    // records a BOTH subscription. The screens are then closed before the open that is checked.
    waitFor(() -> LegacyChatTable.getChat(dan.jid).subscriptionStatus == ContactRec.SubscriptionStatus.BOTH);
    Device.closeScreens();

    ChatActivity chat = Device.open(ChatActivity.class, null);
    ConversationListFragment chats = (ConversationListFragment) chat.homeFragment.getPage(0);
    ListView list = chats.getView().findViewById(R.id.listview);
    // rowOf looks only at visible children, so the check waits until the list has laid out the
    // friend's row.
    waitFor(() -> rowOf(list, dan.jid) != null);
    View danRow = rowOf(list, dan.jid);
    assertEquals("are you there?", ((TextView) danRow.findViewById(R.id.last_message)).getText().toString());
    // The unread count is 2 for the friend's two messages, and the non-friend is absent from this
    // first tab.
    assertEquals("2", ((TextView) danRow.findViewById(R.id.unread_count)).getText().toString());
    assertNull(rowOf(list, eve.jid));

    TabLayout tabs = chats.getView().findViewById(R.id.tabs);
    // The second tab lists chats with people who are not friends.
    tabs.getTabAt(1).select();
    // someone who is no friend shows under the number
    waitFor(() -> rowOf(list, eve.jid) != null
        && ((TextView) rowOf(list, eve.jid).findViewById(R.id.GMName)).getText().toString().contains(eve.number));
    assertEquals("hello from Eve",
        ((TextView) rowOf(list, eve.jid).findViewById(R.id.last_message)).getText().toString());
    assertNull(rowOf(list, dan.jid));

    // A query that matches no one empties the list; it is cleared afterwards so later steps see
    // every row again.
    chat.toolbarHelper.getSearchView().setQuery("nobody", false);
    waitFor(() -> rowOf(list, eve.jid) == null);
    chat.toolbarHelper.getSearchView().setQuery("", false);

    // The floating button switches the home pager to the friends page.
    chats.getView().findViewById(R.id.fab).performClick();
    waitFor(() -> chat.homeFragment.getPage(1).getUserVisibleHint());
  }

  @Test
  public void aMessageSentFromAnotherPhoneOfTheAccountShowsAsSentInTheConversation() throws Exception {
    Peer fay = Peer.signUp("46702000021", "Fay").online();
    User.loggedIn("46702000020", "Ann");
    // Logs a second session of the same account in with the password the app stored, acting as
    // another phone.
    Peer otherPhone = Peer.login("46702000020", UserRec.getInstance().password).online();
    String id = otherPhone.send(fay.jid, "sent from my tablet");
    assertEquals("sent from my tablet", fay.next().getBody());

    // The app stores the copy of that message under the same packet id, with the recipient's jid,
    // marked sent.
    waitFor(() -> MessageTable.getMessageByAsmackId(id) != null);
    MessageRec copy = MessageTable.getMessageByAsmackId(id);
    assertEquals(fay.jid, copy.jid);
    assertTrue(copy.isSent);
    assertEquals("sent from my tablet", copy.message);
    Device.disconnect(otherPhone.connection);
  }

  @Test
  public void aMessageWrittenWithoutAConnectionFailsAndIsSentOnceAfterReconnecting() throws Exception {
    Peer gus = Peer.signUp("46702000023", "Gus").online();
    ChatActivity chat = annChattingWith("46702000022", gus);

    // Turns the network off and drops the session on the server side so the app's connection is
    // lost.
    AccountJobsTest.network(false);
    ChatServer.drop("46702000022@im.chat.example");
    waitFor(() -> XmppManager.getInstance().getConnection() == null); // the app heard of the loss
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("written in a tunnel");
    chat.findViewById(R.id.send).performClick();
    // The message is stored even with no connection, with retryCount 0.
    waitFor(() -> MessageTable.getChatMessages(gus.jid, 0).size() == 1
        && MessageTable.getChatMessages(gus.jid, 0).get(0).retryCount == 0);

    AccountJobsTest.network(true);
    // After reconnecting, the stored message reaches the peer.
    assertEquals("written in a tunnel", receive(gus).getBody());
    String id = MessageTable.getChatMessages(gus.jid, 0).get(0).uniqueKey;
    // retryCount reaches 2, the value a normal send reaches in the earlier test.
    waitFor(() -> MessageTable.getMessageByAsmackId(id).retryCount == 2);
    Device.settle();
    // After settling, no second copy reaches the peer in the wait that follows, so the message
    // went out only once.
    assertNull(gus.nextWithin(1000));
  }

  @Test
  public void aMessageForAnotherChatPostsANotificationThatRepliesInlineAndOpensTheChat() throws Exception {
    Peer hank = Peer.signUp("46702000031", "Hank").online();
    Peer ivy = Peer.signUp("46702000032", "Ivy").online();
    ChatActivity chat = annChattingWith("46702000030", hank); // his profile is on the phone now, his name shows
    // With a conversation with another peer open, a message from the first peer belongs to a chat
    // not on screen.
    openConversation(chat, ivy.jid);
    NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);

    hank.send("46702000030@im.chat.example", "ping from Hank");
    waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    // The title is the sender's name and the text the message, and a sound is set while sound is
    // on.
    assertEquals("ping from Hank", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Hank", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertNotNull(notification.sound);

    // The first action carries a remote input keyed "reply_message"; the test fills it as the
    // system would and fires the action's intent with it.
    Notification.Action reply = notification.actions[0];
    Intent answer = new Intent();
    Bundle typed = new Bundle();
    typed.putCharSequence("reply_message", "on my way");
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
    reply.actionIntent.send(chat, 0, answer);
    assertEquals("on my way", receive(hank).getBody());

    // The notification's content intent, opened as a new chat screen, must land in the
    // conversation that holds the message.
    ChatActivity opened = Device.open(ChatActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
    waitFor(() -> opened.getCurrentFragment() instanceof ConversationFragment
        && ((ConversationFragment) opened.getCurrentFragment()).presenter.messages.stream()
            .anyMatch(message -> "ping from Hank".equals(message.message)));
  }

  @Test
  public void withTheSoundOffANotificationIsSilentAndUnreadMessagesShowAsLines() throws Exception {
    Peer jo = Peer.signUp("46702000034", "Jo").online();
    Peer kim = Peer.signUp("46702000035", "Kim").online();
    ChatActivity chat = annChattingWith("46702000033", kim);
    NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
    // With sound turned off, the notification's sound is null.
    PushNotifications.setSoundEnabled(false);

    jo.send("46702000033@im.chat.example", "one");
    waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    assertNull(shadowOf(notifications).getAllNotifications().get(0).sound);

    // Three more messages, each a second after the last so their stored times differ; the
    // notification's text follows the newest.
    for (String text : new String[] {"two", "three", "four"}) {
      Thread.sleep(1100); // the app keeps message times to the second
      jo.send("46702000033@im.chat.example", text);
    }
    waitFor(() -> "four".equals(String.valueOf(shadowOf(notifications).getAllNotifications().get(0)
        .extras.getCharSequence(Notification.EXTRA_TEXT))));
    CharSequence[] lines = shadowOf(notifications).getAllNotifications().get(0).extras
        .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    // The four unread messages show as the first two, an ellipsis and the newest.
    assertEquals("[one, two, ..., four]", Arrays.toString(lines));
  }

  /** The next message that reaches a peer, while the device runs. */
  static Message receive(Peer peer) throws Exception {
    // A one-element array lets the lambda hand back the message it polled.
    Message[] got = new Message[1];
    // Polls the peer with a short wait inside waitFor, so the app keeps working between polls.
    waitFor(() -> (got[0] = peer.nextWithin(25)) != null);
    return got[0];
  }

  /**
   * The row of a list that shows the chat or the contact of a JID, or null: found by the JID, as
   * earlier tests of a class leave peers of the same name in the app's database. A contact's row
   * is known by the contact (or JID) it is tagged with, which its taps act on; a chat's row, whose
   * taps go by position, by the list's item there.
   */
  static View rowOf(ListView list, String jid) {
    // Only the rows the list has laid out are searched, so rows scrolled out of view are not
    // found.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      View member = row.findViewById(R.id.memberLayout);
      // The memberLayout's tag comes first, then the row's own tag, and the adapter item only when
      // both are null.
      Object shown = member != null && member.getTag() != null ? member.getTag() : row.getTag();
      int position = list.getFirstVisiblePosition() + i;
      // The check against getCount keeps getItemAtPosition within the list's items.
      if (shown == null && position < list.getCount()) {
        shown = list.getItemAtPosition(position);
      }
      // A row matches when the value found is the JID string itself, or a ContactRec or ChatRec
      // with that jid.
      if (jid.equals(shown) || shown instanceof ContactRec && jid.equals(((ContactRec) shown).jid)
          || shown instanceof ChatRec && jid.equals(((ChatRec) shown).jid)) {
        return row;
      }
    }
    return null;
  }

  private static int shownMessages(ConversationFragment conversation) {
    int shown = 0;
    // Iterates over a copy, so changes to the presenter's list during the count cannot disturb the
    // loop.
    for (MessageRec message : new ArrayList<>(conversation.presenter.messages)) {
      // Messages of type 11 and 12 are left out of the count.
      if (message.type != 11 && message.type != 12) {
        shown++;
      }
    }
    return shown;
  }

  /** What a web server answers for a URL, as text. */
  static String fetch(String url) throws Exception {
    try (java.io.InputStream in = new java.net.URL(url).openStream()) {
      // Reads the whole response body and decodes it as UTF-8.
      return new String(HttpStandIn.readAll(in), java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  /** Ann, signed in on the device with the number given, with the app open on her chat with a peer. */
  static ChatActivity annChattingWith(String number, Peer peer) throws Exception {
    User.loggedIn(number, "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openConversation(chat, peer.jid);
    return chat;
  }

  /** Opens the conversation with a jid as the app does, and waits as a user does until it shows. */
  static void openConversation(ChatActivity chat, String jid) throws Exception {
    // Opens through the same navigator the app uses, then waits for the input field and settles
    // before returning.
    ChatNavigator.openConversation(chat, new Jid(jid), true);
    waitFor(() -> chat.findViewById(R.id.conversation_input) != null);
    Device.settle();
  }
}
