package org.apache.android.xmpp;

import static org.apache.android.xmpp.ChatJobsTest.openConversation;
import static org.apache.android.xmpp.ChatJobsTest.receive;
import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import app.database.MessageTable;
import app.database.StickerLibDao;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of issue 10 around single messages, between the app's user and a peer on the chat-server
 * stand-in: the kinds of message (stickers, photos, videos, YouTube and other links, voice clips),
 * what can be done with a message, and what other apps share into a chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageJobsTest {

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
  public void aStickerPickedInTheConversationReachesThePeerAndThePeersStickerShows() throws Exception {
    Peer bea = Peer.signUp("46702000051", "Bea").online();
    User.loggedIn("46702000050", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    waitFor(() -> !StickerLibDao.getVisibleLibs().isEmpty());
    openConversation(chat, bea.jid);

    chat.findViewById(R.id.activate_stickers).performClick();
    Device.run(0);
    DialogFragment picker = (DialogFragment) chat.getFragmentManager().findFragmentByTag("stickerpicker");
    ExpandableListView packs = picker.getDialog().findViewById(R.id.list);
    ExpandableListAdapter adapter = packs.getExpandableListAdapter();
    waitFor(() -> adapter.getGroupCount() == 1);
    packs.performItemClick(adapter.getGroupView(0, false, null, packs), 0, 0);
    waitFor(() -> adapter.getChildrenCount(0) == 1);
    adapter.getChildView(0, 0, true, null, packs).findViewById(R.id.sticker1).performClick();
    Message sent = receive(bea);
    assertTrue(sent.toXML(), sent.toXML().contains("<sticker xmlns=\"sticker\">shapes_0</sticker>"));

    String id = bea.sendContent("46702000050@im.chat.example", "<sticker xmlns='sticker'>shapes_1</sticker>");
    waitFor(() -> MessageTable.getMessageByAsmackId(id) != null);
    assertEquals(3, MessageTable.getMessageByAsmackId(id).type);
    ListView list = chat.findViewById(R.id.messages_list);
    waitFor(() -> UiSlipsTest.rowOf(list, id) != null && ((ImageView) UiSlipsTest.rowOf(list, id)
        .findViewById(R.id.message_content_image_thumbnail)).getDrawable() != null);
  }
}
