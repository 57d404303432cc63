package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.model.MessageRec;
import app.database.MessageTable;
import app.profile.Jid;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.MainPagerFragment;
import com.solrivia.ui.fragment.PeopleOverviewFragment;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.fragment.friends.FriendsListFragment;
import com.solrivia.ui.fragment.profile.MeFragment;
import com.solrivia.ui.fragment.conversation.FaqFragment;
import com.solrivia.ui.util.ChatNavigator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solrivia.comm.xmpp.managers.XmppManager;

/**
 * One-to-one chat between the app's user and a peer on the chat-server stand-in: the main screen,
 * the chat list, conversations, messages and what is done with them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

  @Before
  public void standIns() throws Exception {
    Servers.up();
  }

  @After
  public void disconnect() {
    Device.closeScreens();
    XMPPConnection connection = XmppManager.getInstance().getConnection();
    if (connection != null) {
      connection.disconnect();
    }
  }

  @Test
  public void theMainScreenShowsItsFourPagesAndBackFromAPushedScreenReturnsHome() throws Exception {
    User.loggedIn("46702000001", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    Device.run(0);
    assertTrue(chat.homeFragment.getPage(0) instanceof ConversationListFragment);
    assertTrue(chat.homeFragment.getPage(1) instanceof FriendsListFragment);
    assertTrue(chat.homeFragment.getPage(2) instanceof PeopleOverviewFragment);
    assertTrue(chat.homeFragment.getPage(3) instanceof MeFragment);

    chat.pushFragment(new FaqFragment());
    Device.run(0);
    assertTrue(chat.getCurrentFragment() instanceof FaqFragment);
    chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Device.run(0);
    assertTrue(chat.getCurrentFragment() instanceof MainPagerFragment);
  }

  @Test
  public void aConversationSendsATextThatGoesSentThenDeliveredAndShowsTheReplyAndTyping() throws Exception {
    Peer bea = Peer.signUp("46702000003").online();
    User.loggedIn("46702000004", "Ann");
    String me = "46702000004@im.chat.example";
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openConversation(chat, bea.jid);
    EditText input = chat.findViewById(R.id.conversation_input);

    input.setText("   ");
    chat.findViewById(R.id.send).performClick();
    input.setText("hello Bea");
    chat.findViewById(R.id.send).performClick();
    Message got = bea.next();
    assertEquals("hello Bea", got.getBody());
    assertEquals(1, MessageTable.getChatMessages(bea.jid, 0).size());
    waitFor(() -> MessageTable.getMessageByAsmackId(got.getPacketID()).retryCount == 2);
    bea.receipt(got);
    waitFor(() -> MessageTable.getMessageByAsmackId(got.getPacketID()).retryCount == 3);

    bea.chatState(me, "composing");
    TextView typing = chat.findViewById(R.id.isTyping);
    waitFor(() -> typing.getVisibility() == View.VISIBLE);
    assertTrue(typing.getText().toString(), typing.getText().toString().contains(bea.number));

    String reply = bea.send(me, "hi Ann");
    waitFor(() -> MessageTable.getMessageByAsmackId(reply) != null);
    MessageRec received = MessageTable.getMessageByAsmackId(reply);
    assertEquals("hi Ann", received.message);
    waitFor(() -> MessageTable.getMessageByAsmackId(reply).isRead);
  }

  /** Opens the conversation with a jid as the app does, and waits as a user does until it shows. */
  static void openConversation(ChatActivity chat, String jid) throws Exception {
    ChatNavigator.openConversation(chat, new Jid(jid), true);
    waitFor(() -> chat.findViewById(R.id.conversation_input) != null);
    Device.settle();
  }
}
