package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.database.ChannelTable;
import app.database.MessageTable;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.channel.ChannelListFragment;
import com.solrivia.ui.fragment.channel.ChannelProfileFragment;
import com.solrivia.ui.fragment.channel.ChannelWebFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import server.ChatServer;

/**
 * The jobs of issue 12 around groups and channels, on the group and channel services of the
 * chat-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends JobTest {

  private static final String FIKA = "fika@official.im.messenger.example";

  @Test
  public void theChannelListShowsTheChannelsOfTheUsersCountryAndAProfileOpensTheChannelsWebPage() throws Exception {
    User.loggedIn("46702000100", "Ann"); // in Sweden
    ChatActivity chat = Device.open(ChatActivity.class, null);
    ListView list = channelList(chat);
    waitFor(() -> channelRow(list, "Fika") != null);
    assertNull(channelRow(list, "Newsdesk")); // a Finnish channel

    openChannelProfile(chat, list);
    TextView link = chat.getCurrentFragment().getView().findViewById(R.id.weblink);
    waitFor(() -> "http://www.messenger.example/channels/fika/".equals(link.getText().toString()));
    Device.settle();
    link.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelWebFragment);
    Device.run(0);
    WebView page = chat.getCurrentFragment().getView().findViewById(R.id.webview);
    assertEquals(link.getText().toString(), shadowOf(page).getLastLoadedUrl());
    assertTrue(ChatJobsTest.fetch(link.getText().toString()).contains("A cake a day"));
  }

  @Test
  public void aChannelFollowedFromTheListOrItsProfileSendsItsPostsToItsChatUntilUnfollowed() throws Exception {
    String ann = "46702000101@im.chat.example";
    User.loggedIn("46702000101", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    ListView list = channelList(chat);
    waitFor(() -> channelRow(list, "Fika") != null);
    channelRow(list, "Fika").findViewById(R.id.follow_text_view).performClick();
    waitFor(() -> ChatServer.follows(ann, FIKA));
    ChatServer.post(FIKA, "Cinnamon buns today");
    waitFor(() -> MessageTable.getChatMessages(FIKA, 0).size() == 1);

    openChannelProfile(chat, list); // brings the channel's details from the service
    waitFor(() -> ChannelTable.getInstance().getChannel(FIKA).isAdmin);
    chat.onBackNavigate();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelListFragment);
    ListView again = chat.getCurrentFragment().getView().findViewById(R.id.listview);
    waitFor(() -> channelRow(again, "Fika") != null);
    openChannelProfile(chat, again);
    View unfollow = chat.getCurrentFragment().getView().findViewById(R.id.unfollow_button);
    waitFor(() -> unfollow.getVisibility() == View.VISIBLE);
    unfollow.performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> !ChatServer.follows(ann, FIKA));
    ChatServer.post(FIKA, "Carrot cake tomorrow");

    chat.getCurrentFragment().getView().findViewById(R.id.follow_button).performClick();
    waitFor(() -> ChatServer.follows(ann, FIKA) && chat.getCurrentFragment() instanceof ConversationFragment);
    ChatServer.post(FIKA, "Apple pie on Friday");
    waitFor(() -> ((ConversationFragment) chat.getCurrentFragment()).presenter.messages.stream()
        .filter(message -> message.message != null && message.message.contains(" ")).count() == 2);
    assertTrue(MessageTable.getChatMessages(FIKA, 0).stream().noneMatch(message -> message.message.startsWith("Carrot")));
  }

  /** Opens the channel list from the me tab. */
  private static ListView channelList(ChatActivity chat) throws Exception {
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
    channelRow(list, "Fika").findViewById(R.id.channel_icon).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof ChannelProfileFragment);
    Device.settle();
  }

  /** The row of the channel list that shows the name, or null. */
  private static View channelRow(ListView list, String name) {
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView title = list.getChildAt(i).findViewById(R.id.channel_row_Name);
      if (title != null && name.equals(title.getText().toString())) {
        return list.getChildAt(i);
      }
    }
    return null;
  }
}
