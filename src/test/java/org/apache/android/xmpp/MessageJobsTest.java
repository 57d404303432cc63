/*
 * Drives the chat screen the way a user would, using clicks, long presses, picked files and shared
 * intents, and checks the result in three places: what the peer receives through `receive`, what
 * `HttpStandIn` stores, and which rows the message list shows. Each test signs up an online peer,
 * logs the user in, opens `ChatActivity`, and then alternates UI actions with `Device.run(0)` or
 * `waitFor`, so that fragment transactions, uploads and incoming packets finish before anything is
 * checked. The helpers `longPress`, `shownRow`, `confirm`, `shareTo` and `pickVideo` need the
 * right screen to be showing already. `picture` and `video` write their files into the app's files
 * directory. `Gallery` resolves content URIs back to files in that same directory, so it must be
 * registered before `pickVideo` runs.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.ChatJobsTest.annChattingWith;
import static org.apache.android.xmpp.ChatJobsTest.openConversation;
import static org.apache.android.xmpp.ChatJobsTest.receive;
import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import adapters.SendToChatAdapter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.chat.model.MessageRec;
import app.database.LegacyChatTable;
import app.database.MessageTable;
import app.database.StickerLibDao;
import app.events.PlaybackProgress;
import app.upload.BucketNames;

import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.MainPagerFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.fragment.conversation.SendToChatFragment;

import extensions.ImageExtension;
import extensions.VideoExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.HttpStandIn;

/**
 * The jobs around single messages, between the app's user and a peer on the chat-server
 * stand-in: the kinds of message (stickers, photos, videos, YouTube and other links, voice clips),
 * what can be done with a message, and what other apps share into a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends JobTest {

  @Test
  public void aStickerPickedInTheConversationReachesThePeerAndThePeersStickerShows() throws Exception {
    // The peer is online before the user logs in, so the sticker sent later has a connected
    // recipient to arrive at.
    Peer bea = Peer.signUp("46702000051", "Bea").online();
    User.loggedIn("46702000050", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    // The test waits for at least one visible sticker library before opening the conversation.
    // Otherwise the picker could list no pack, and the later wait for exactly one group would time
    // out.
    waitFor(() -> !StickerLibDao.getVisibleLibs().isEmpty());
    openConversation(chat, bea.jid);

    // Tapping the stickers button commits the picker dialog fragment. Running the queue lets that
    // transaction finish, so `findFragmentByTag` can find the fragment by its `stickerpicker` tag.
    chat.findViewById(R.id.activate_stickers).performClick();
    Device.run(0);
    DialogFragment picker = (DialogFragment) chat.getFragmentManager().findFragmentByTag("stickerpicker");
    ExpandableListView packs = picker.getDialog().findViewById(R.id.list);
    ExpandableListAdapter adapter = packs.getExpandableListAdapter();
    // Only one pack is expected. Clicking its group header expands it, and its stickers load after
    // that, which is why there is a second wait for one child row.
    waitFor(() -> adapter.getGroupCount() == 1);
    packs.performItemClick(adapter.getGroupView(0, false, null, packs), 0, 0);
    waitFor(() -> adapter.getChildrenCount(0) == 1);
    // `getChildView` builds a fresh row for the first child. Its first sticker cell is clicked,
    // and the peer must then receive the element naming `shapes_0`.
    adapter.getChildView(0, 0, true, null, packs).findViewById(R.id.sticker1).performClick();
    Message sent = receive(bea);
    assertTrue(sent.toXML(), sent.toXML().contains("<sticker xmlns=\"sticker\">shapes_0</sticker>"));

    // `sendContent` returns the packet id of the reply. That id is the key used to find both the
    // stored message and its row in the list.
    String id = bea.sendContent("46702000050@im.chat.example", "<sticker xmlns='sticker'>shapes_1</sticker>");
    waitFor(() -> MessageTable.getMessageByAsmackId(id) != null);
    // A received sticker must be stored with type 3.
    assertEquals(3, MessageTable.getMessageByAsmackId(id).type);
    ListView list = chat.findViewById(R.id.messages_list);
    // the row's placeholder makes way for the sticker's picture (ImageLoader tags a view with the
    // hash of the picture it shows)
    waitFor(() -> UiSlipsTest.rowOf(list, id) != null && UiSlipsTest.rowOf(list, id)
        .findViewById(R.id.message_content_image_thumbnail).getTag(523124046) != null);
  }

  @Test
  public void aPhotoFromTheGalleryGoesUpToThePeerAndThePeersPhotoDownloadsAndOpensWhenTapped() throws Exception {
    Peer bea = Peer.signUp("46702000053", "Bea").online();
    ChatActivity chat = annChattingWith("46702000052", bea);

    // The attachments icon commits the `media_option` fragment. After the queue runs, its gallery
    // button starts a pick activity for a result, and the shadow activity records that pick.
    chat.findViewById(R.id.attachments_icon).performClick();
    Device.run(0);
    chat.getFragmentManager().findFragmentByTag("media_option").getView().findViewById(R.id.gallery_idean).performClick();
    Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // Answers the pick as a gallery would, with a 640x480 JPEG file, so that the upload path runs
    // on a real picture.
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("picked.jpg", 640, 480))));
    ImageExtension sent = (ImageExtension) receive(bea).getExtension("image", "image");
    String bucket = BucketNames.getFileBucket();
    String prefix = "https://" + HttpStandIn.S3_HOST + "/" + bucket + "/";
    // The permalink must lie under the file bucket on the storage host, in a folder that begins
    // with `Android/` and the sender's own number.
    assertTrue(sent.getPermalink(), sent.getPermalink().startsWith(prefix + "Android/46702000052/"));
    // Removing scheme and host from the permalink leaves the path that `HttpStandIn` keys its
    // contents by. A decoded width of 640 shows the full-size picture was uploaded, not a
    // thumbnail.
    byte[] uploaded = HttpStandIn.get(HttpStandIn.S3_HOST, sent.getPermalink().substring(("https://" + HttpStandIn.S3_HOST).length()));
    assertEquals(640, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

    String key = "Android/46702000053/1765800000000";
    byte[] photo = Files.readAllBytes(picture("bea.jpg", 320, 240).toPath());
    // The photo has to be in storage before the message arrives, because the app downloads it from
    // the permalink. The body carries the key, then the literal `THUMBNAIL`, then a base64 32x24
    // JPEG.
    HttpStandIn.put(HttpStandIn.S3_HOST, "/" + bucket + "/" + key, photo);
    String id = bea.sendContent("46702000052@im.chat.example", "<image xmlns='image' permalink='" + prefix + key + "'>" + key
        + "THUMBNAIL" + Base64.getEncoder().encodeToString(Files.readAllBytes(picture("thumb.jpg", 32, 24).toPath())) + "</image>");
    ListView list = chat.findViewById(R.id.messages_list);
    waitFor(() -> UiSlipsTest.rowOf(list, id) != null);
    // Clears earlier started activities, so the next one recorded is the viewer opened by this
    // tap.
    shadowOf(chat).clearNextStartedActivities();
    UiSlipsTest.rowOf(list, id).performClick();
    waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
    Intent view = shadowOf(chat).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("image/*", view.getType());
    // The viewer opens a local file whose bytes equal the stored photo byte for byte, which proves
    // the full picture was downloaded.
    assertArrayEquals(photo, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

    // The save action writes to the public Pictures directory under the message id with a `.png`
    // name. The assertion requires those bytes to be the downloaded JPEG unchanged.
    longPress(chat, id, R.id.saveContent);
    File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Solrivia/" + id + ".png");
    waitFor(saved::isFile);
    assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void linksFromThePeerShowTheYoutubeThumbnailAndThePagePreview() throws Exception {
    Peer bea = Peer.signUp("46702000057", "Bea").online();
    ChatActivity chat = annChattingWith("46702000056", bea);
    // Serves the thumbnail at the path for this video id. The row is waited for until its
    // thumbnail view has a drawable.
    HttpStandIn.put("i.ytimg.com", "/vi/M7lc1UVf-VE/mqdefault.jpg", Files.readAllBytes(picture("video.jpg", 320, 180).toPath()));

    String video = bea.sendContent("46702000056@im.chat.example",
        "<youtube xmlns='youtube'>https://www.youtube.com/watch?v=M7lc1UVf-VE</youtube>");
    // A plain text body that contains a URL, not a content element. The preview image only becomes
    // visible once the app has built a preview for the link.
    String page = bea.send("46702000056@im.chat.example", "see https://www.messenger.example/support/chat-for-free-with-all-contacts/");
    ListView list = chat.findViewById(R.id.messages_list);
    waitFor(() -> UiSlipsTest.rowOf(list, video) != null && ((ImageView) UiSlipsTest.rowOf(list, video)
        .findViewById(R.id.message_content_youtube_thumbnail)).getDrawable() != null);
    waitFor(() -> UiSlipsTest.rowOf(list, page) != null
        && UiSlipsTest.rowOf(list, page).findViewById(R.id.link_preview_image).getVisibility() == View.VISIBLE);
    View preview = UiSlipsTest.rowOf(list, page);
    assertEquals("Chat for free with all your contacts", ((TextView) preview.findViewById(R.id.link_preview_title)).getText().toString());
    assertEquals("Write to anyone in your phone book.", ((TextView) preview.findViewById(R.id.link_preview_description)).getText().toString());
    // Only the host of the link is shown as the preview's URL, without the scheme or path.
    assertEquals("www.messenger.example", ((TextView) preview.findViewById(R.id.link_preview_url)).getText().toString());

    shadowOf(chat).clearNextStartedActivities();
    // Tapping the preview opens the full link, path included, in a VIEW intent.
    preview.performClick();
    Intent view = shadowOf(chat).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://www.messenger.example/support/chat-for-free-with-all-contacts/", view.getDataString());
  }

  @Test
  public void aVoiceClipFromThePeerDownloadsAndPlaysWhenTapped() throws Exception {
    Peer bea = Peer.signUp("46702000059", "Bea").online();
    ChatActivity chat = annChattingWith("46702000058", bea);
    // Every media source is reported with a duration of 3200 ms and no preparation delay, which
    // matches the message's duration of 3.20 seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3200, 0)); // what the speaker plays
    Heard heard = new Heard();
    EventBus.getDefault().register(heard);

    String path = "/" + BucketNames.getFileBucket() + "/Android/46702000059/1765800000001";
    // 12000 zero bytes; the content is never decoded by the shadowed player. The length matches
    // the `bytes` attribute in the message.
    byte[] clip = new byte[12000];
    HttpStandIn.put(HttpStandIn.S3_HOST, path, clip);
    // The element text is the path from `Android` onward, for example
    // `Android/46702000059/1765800000001`.
    String id = bea.sendContent("46702000058@im.chat.example", "<audio xmlns='audio' duration='3.20' filter='vanilla' bytes='12000'"
        + " version='1.0' permalink='https://" + HttpStandIn.S3_HOST + path + "'>" + path.substring(path.indexOf("Android")) + "</audio>");
    ListView list = chat.findViewById(R.id.messages_list);
    waitFor(() -> UiSlipsTest.rowOf(list, id) != null);
    UiSlipsTest.rowOf(list, id).performClick();
    // `-1` marks the end of playback. `Device.settle` lets any late events arrive before
    // unregistering, so the checks see every position: at least one above zero, and exactly one
    // end.
    waitFor(() -> heard.positions.contains(-1));
    Device.settle();
    EventBus.getDefault().unregister(heard);
    assertTrue(heard.positions.toString(), heard.positions.stream().anyMatch(position -> position > 0));
    assertEquals("played once", 1, Collections.frequency(heard.positions, -1));
    // After playback, the stored message's `mediaUrl` is a local file path that holds exactly the
    // clip's bytes, so the download kept the whole clip.
    assertArrayEquals(clip, Files.readAllBytes(new File(MessageTable.getMessageByAsmackId(id).mediaUrl).toPath()));
  }

  /** What the app tells of a clip that plays: the positions reached, -1 at the end. */
  public static final class Heard {
    /**
     * Events may be added from the posting thread while the test thread reads the list in
     * `waitFor`, so a copy-on-write list keeps those reads consistent.
     */
    final List<Integer> positions = new CopyOnWriteArrayList<>();

    /**
     * The greenrobot `EventBus` used here finds subscriber methods by the name `onEvent` and the
     * event type, so renaming this method would stop delivery.
     */
    public void onEvent(PlaybackProgress progress) {
      positions.add(progress.percent);
    }
  }

  @Test
  public void aPickedVideoOfUpToTenMegabytesIsSentAndALargerOneIsRefused() throws Exception {
    Peer bea = Peer.signUp("46702000055", "Bea").online();
    ChatActivity chat = annChattingWith("46702000054", bea);
    // Registers `Gallery` under the `media` authority, so the content URIs built in `pickVideo`
    // resolve to files in the app's files directory.
    Robolectric.setupContentProvider(Gallery.class, "media");

    // An 11 MB file is 11 × 1048576 = 11534336 bytes, over the limit. Sending it is refused with a
    // dialog titled by `video_send_error_header`, and nothing reaches the peer.
    pickVideo(chat, video("long.mp4", 11));
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals(chat.getString(R.string.video_send_error_header),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

    pickVideo(chat, video("short.mp4", 1));
    // Only the 1 MB video reaches the peer, so the next message received is that one.
    Message message = receive(bea);
    VideoExtension sent = (VideoExtension) message.getExtension("video", "video");
    byte[] uploaded = HttpStandIn.get(HttpStandIn.S3_HOST, sent.getPermalink().substring(("https://" + HttpStandIn.S3_HOST).length()));
    // At least 1048576 bytes in storage shows the whole 1 MB file was uploaded. The viewer's local
    // file below is checked the same way.
    assertTrue(uploaded.length >= 1048576);

    ListView list = chat.findViewById(R.id.messages_list);
    waitFor(() -> UiSlipsTest.rowOf(list, message.getPacketID()) != null);
    shadowOf(chat).clearNextStartedActivities();
    UiSlipsTest.rowOf(list, message.getPacketID()).performClick();
    Intent view = shadowOf(chat).getNextStartedActivity();
    assertEquals("video/*", view.getType());
    assertTrue(new File(view.getData().getPath()).length() >= 1048576);
  }

  /**
   * Needs the conversation open. The URI's last segment is the file name, which `Gallery.query`
   * turns back into a path, so the file must be in the files directory, as `video` creates it.
   */
  private static void pickVideo(ChatActivity chat, File file) throws Exception {
    chat.findViewById(R.id.attachments_icon).performClick();
    Device.run(0);
    chat.getFragmentManager().findFragmentByTag("media_option").getView().findViewById(R.id.video).performClick();
    Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
    assertEquals("video/*", pick.getType());
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/external/video/media/" + file.getName())));
  }

  @Test
  public void aLongPressedMessageIsCopiedShownInDetailDeletedAndForwardedToAFriend() throws Exception {
    Peer bea = Peer.signUp("46702000063", "Bea").online();
    Peer cid = Peer.signUp("46702000064", "Cid").online();
    ChatActivity chat = annWithFriends("46702000062", bea, cid);
    // At this point the only stored message from the peer is the `hi Ann` written in
    // `annWithFriends`, so index 0 is that message.
    String id = MessageTable.getChatMessages(bea.jid, 0).get(0).uniqueKey;
    // A second message is used for the deletion, so the first message is still there to be
    // forwarded at the end.
    String other = bea.send("46702000062@im.chat.example", "see you at noon");
    waitFor(() -> MessageTable.getMessageByAsmackId(other) != null);
    openConversation(chat, bea.jid);

    // Copying puts the message body, and nothing else, on the primary clip.
    longPress(chat, id, R.id.copyMessage);
    ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("hi Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    longPress(chat, id, R.id.showDetails);
    Dialog details = ((DialogFragment) chat.getFragmentManager().findFragmentByTag("message_detail")).getDialog();
    // The details dialog shows the stored `creationDate` text unchanged.
    assertEquals(MessageTable.getMessageByAsmackId(id).creationDate, ((TextView) details.findViewById(R.id.time_info)).getText().toString());
    // Dismissing the dialog stops it from covering the next long press.
    details.dismiss();

    // Deletion only happens after confirmation. The wait requires the message to be gone from the
    // table and from the visible list.
    longPress(chat, other, R.id.deleteMessage);
    confirm(chat, "DeleteMessageConfirmDialog");
    waitFor(() -> MessageTable.getMessageByAsmackId(other) == null && shownRow(chat, other) == null);

    longPress(chat, id, R.id.forwardMessage);
    waitFor(() -> chat.getCurrentFragment() instanceof SendToChatFragment);
    RecyclerView chats = chat.getCurrentFragment().getView().findViewById(R.id.recycler_view);
    // Both friends' chats must be listed. `Device.settle` lets layout finish, so each child view
    // maps to an adapter position.
    waitFor(() -> chats.getChildCount() == 2);
    Device.settle();
    for (int i = 0; i < chats.getChildCount(); i++) {
      View row = chats.getChildAt(i);
      // Each child view is mapped to its adapter position and so to its chat jid. Only the second
      // friend's row is clicked.
      if (cid.jid.equals(((SendToChatAdapter) chats.getAdapter()).chats.get(chats.getChildAdapterPosition(row)))) {
        row.performClick();
      }
    }
    // Running the queue lets the forward dialog appear, so `confirm` finds it by its tag.
    Device.run(0);
    confirm(chat, "ForwardMessageDialog");
    Message forwarded = receive(cid);
    assertEquals("hi Ann", forwarded.getBody());
    // After forwarding, the app returns to a conversation screen.
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
  }

  @Test
  public void theHistoryOfADeletedGroupIsDeletedFromItsConversation() throws Exception {
    User.loggedIn("46702000065", "Ann");
    // The messages are saved straight into `MessageTable`, with no server involved. This gives the
    // group's conversation a history to delete.
    String group = "1234546702000066@groupchat.im.chat.example";
    for (String id : new String[] {"group-1", "group-2"}) {
      MessageRec message = new MessageRec();
      message.jid = group;
      message.uniqueKey = id;
      message.setMessage("before the group was deleted");
      MessageTable.saveMessage(message);
    }
    ChatActivity chat = Device.open(ChatActivity.class, null);
    openConversation(chat, group);

    View mask = chat.findViewById(R.id.deleted_mask);
    // The conversation must cover the group with the deleted mask. Tapping the mask offers to
    // delete the chat, and the deletion goes through `DeleteChatConfirmDialog`.
    assertEquals(View.VISIBLE, mask.getVisibility());
    mask.performClick();
    Device.run(0);
    confirm(chat, "DeleteChatConfirmDialog");
    // Deleting empties the group's stored history and returns to `MainPagerFragment`.
    waitFor(() -> MessageTable.getChatMessages(group, 0).isEmpty() && chat.getCurrentFragment() instanceof MainPagerFragment);
  }

  /**
   * Ann, signed in on the device with the number given, has the peers as friends, and each wrote
   * her "hi Ann": the app is open, and knows them as friends by their names.
   */
  private static ChatActivity annWithFriends(String number, Peer... friends) throws Exception {
    // The user's full jid is built from the number and the domain that `FederationUtils` gives for
    // that number.
    ChatActivity chat = FriendJobsTest.annWithFriends(number, friends);
    for (Peer friend : friends) {
      friend.send(number + "@" + FederationUtils.getDomainForPhone(number), "hi Ann");
      // The wait ends once the chat exists with `BOTH` subscription and a display name that is
      // neither empty nor led by the friend's number. While `known` is null the name is the empty
      // string, which keeps the check null-safe.
      waitFor(() -> {
        ChatRec known = LegacyChatTable.getChat(friend.jid);
        String name = known == null ? "" : known.getDisplayName();
        return known != null && known.subscriptionStatus == ContactRec.SubscriptionStatus.BOTH
            && !name.isEmpty() && !name.startsWith(friend.number);
      });
    }
    return chat;
  }

  /** Long-presses the row of a message in the open conversation and taps one of its actions. */
  private static void longPress(ChatActivity chat, String id, int action) throws Exception {
    // Precondition: a conversation showing the message is the current screen. The first queue run
    // lets `message_long_action` appear, and the second lets the chosen action start.
    waitFor(() -> shownRow(chat, id) != null);
    shownRow(chat, id).performLongClick();
    Device.run(0);
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag("message_long_action")).getDialog().findViewById(action).performClick();
    Device.run(0);
  }

  /** The row of a message in the conversation on screen, or null. */
  private static View shownRow(ChatActivity chat, String id) {
    // Each step yields null when the screen lacks a fragment, a view or a message list. This lets
    // waits poll it safely while screens change.
    View screen = chat.getCurrentFragment() == null ? null : chat.getCurrentFragment().getView();
    ListView list = screen == null ? null : screen.findViewById(R.id.messages_list);
    return list == null ? null : UiSlipsTest.rowOf(list, id);
  }

  /** Taps the yes of the confirmation a dialog fragment shows. */
  static void confirm(ChatActivity chat, String tag) throws Exception {
    ((AlertDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag(tag)).getDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void aYoutubeLinkSharedIntoTheRunningAppOrAPhotoSharedFromAnotherAppGoesToTheFriendPickedAndAnImLinkOpensTheirChat() throws Exception {
    Peer bea = Peer.signUp("46702000061", "Bea").online();
    ChatActivity chat = annWithFriends("46702000060", bea);
    // Waiting for home page 0 makes sure the app is on its home screen before the share intent
    // arrives.
    waitFor(() -> chat.homeFragment.getPage(0) != null);

    // the app still runs, on its home screen, behind the other app, which shares a link into it
    Device.newIntent(chat, new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "watch this https://www.youtube.com/watch?v=M7lc1UVf-VE"));
    // The shared text is sent only after a chat is picked in the share picker.
    shareTo(chat, bea.jid);
    Message video = receive(bea);
    // Only the YouTube URL is sent, as a `youtube` element. The surrounding words of the shared
    // text are not part of that element.
    assertTrue(video.toXML(), video.toXML().contains("<youtube xmlns=\"youtube\">https://www.youtube.com/watch?v=M7lc1UVf-VE</youtube>"));
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationFragment);
    // Closes the open screens, so the next share starts the activity fresh from another app's
    // intent.
    Device.closeScreens();

    ChatActivity again = Device.open(ChatActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("shared.jpg", 640, 480))));
    shareTo(again, bea.jid);
    ImageExtension sent = (ImageExtension) receive(bea).getExtension("image", "image");
    byte[] uploaded = HttpStandIn.get(HttpStandIn.S3_HOST, sent.getPermalink().substring(("https://" + HttpStandIn.S3_HOST).length()));
    // As with a gallery pick, the shared 640-wide picture is uploaded at full width.
    assertEquals(640, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    Device.closeScreens();

    ChatActivity imLink = Device.open(ChatActivity.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://jabber/" + bea.jid)));
    waitFor(() -> imLink.getCurrentFragment() instanceof ConversationFragment && ((ConversationFragment) imLink
        .getCurrentFragment()).presenter.messages.stream().anyMatch(message -> "hi Ann".equals(message.message)));
  }

  /** Picks a chat in the share picker that a share from another app opens, and confirms. */
  private static void shareTo(ChatActivity chat, String jid) throws Exception {
    waitFor(() -> chat.getCurrentFragment() instanceof ConversationListFragment && chat.getCurrentFragment().getView() != null);
    // Selection mode on the conversation list adapter marks it as the share picker rather than the
    // ordinary chat list.
    assertTrue(((ConversationListFragment) chat.getCurrentFragment()).adapter.selectionMode);
    ListView list = chat.getCurrentFragment().getView().findViewById(R.id.listview);
    waitFor(() -> ChatJobsTest.rowOf(list, jid) != null);
    View row = ChatJobsTest.rowOf(list, jid);
    // `rowOf` returns a child view, so its adapter position is the first visible position plus its
    // index among the children.
    list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
    Device.run(0);
    confirm(chat, "ShareToChatDialog");
  }

  /** A video file of the size given, in the app's files (its content does not matter here). */
  static File video(String name, int megabytes) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      // The long multiplier keeps the byte count from overflowing int. For example, 11 gives
      // 11534336, but 2048 megabytes would wrap negative in int arithmetic.
      out.setLength(megabytes * 1048576L);
    }
    return file;
  }

  /** The phone's media store, as far as a gallery's pick needs it: the file behind an item. */
  public static class Gallery extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
      cursor.addRow(new Object[] {new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
      return cursor;
    }

    @Override
    public boolean onCreate() {
      // Returning true reports the provider as loaded, so queries reach it.
      return true;
    }

    @Override
    public String getType(Uri uri) {
      // The provider holds no data of its own, so it reports no type and its write methods change
      // nothing.
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** A JPEG picture of the size given, in the app's files. */
  static File picture(String name, int width, int height) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    // A solid ARGB bitmap of exactly the given size, compressed to JPEG at quality 90. Tests check
    // the width after decoding, which JPEG compression keeps.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(0, 131, 143));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }
}
