/*
 * Drives the app's screens under Robolectric. Each test sets up a verified user, opens
 * ChatActivity or a registration screen through Device, and acts on views with clicks, long
 * clicks, editor actions, the back key or activity results. It then checks the fragments, started
 * intents, toasts, database rows or pager positions that follow. Work posted to the main looper
 * runs only when ShadowLooper.idleMainLooper is called, so an idle follows each action before its
 * effect is checked, and work that finishes later is polled through DataSlipsTest.waitFor. The
 * rowOf and findList helpers walk view trees depth first to reach rows or lists that have no fixed
 * id.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.database.MessageTable;
import app.database.VcardTable;
import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.app.RegistrationManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.IdentityRegistrationActivity;
import com.solrivia.ui.activity.NewWelcomeActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.fragment.NewInitialProfileFragment;
import com.solrivia.ui.fragment.friends.FindFriendsFragment;
import com.solrivia.ui.fragment.profile.CountryChooserFragment;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.LocaleUtils;

import de.greenrobot.event.EventBus;

import events.UnregisterEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens and their handlers, opened the way the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class UiSlipsTest {

  /** Closes the screens the test opened, so that nothing of it acts in the tests after it. */
  @After
  public void closeScreens() {
    Device.closeScreens();
  }

  /**
   * PICTURE_FRIEND is a second contact, so the picture test's count of exactly one message is not
   * touched by rows that message() saves under FRIEND.
   */
  private static final String OWN = "491701234567";
  private static final String FRIEND = "4915100000010@im.chat.example";
  private static final String PICTURE_FRIEND = "4915100000011@im.chat.example";

  private UserRec user;

  /**
   * Runs before every test on the shared UserRec singleton, resetting the number, password,
   * verified flag and country code so that a test changing them does not carry them into the next
   * one; fields such as name or countryName set by a test are not reset here.
   */
  @Before
  public void verifiedUser() {
    user = UserRec.getInstance();
    user.setPhoneNumber(OWN);
    user.password = "secret";
    user.verified = true;
    user.countryCode = "XX";
  }

  /**
   * Opens ChatActivity without an intent and idles the main looper once, so the work the activity
   * posts while starting has run before the test touches its views.
   */
  private static ChatActivity chat() {
    ChatActivity chat = Device.open(ChatActivity.class, null);
    ShadowLooper.idleMainLooper();
    return chat;
  }

  /**
   * Saves a conversation row for FRIEND straight into MessageTable; the progress argument is
   * stored in senderId, and the test below passes 50 for the type 4 row and then expects that
   * row's progress wheel to be visible.
   */
  private static MessageRec message(String key, int type, String text, int progress) {
    MessageRec message = new MessageRec();
    message.jid = FRIEND;
    message.uniqueKey = key;
    message.type = type;
    message.setMessage(text);
    message.senderId = progress;
    MessageTable.saveMessage(message);
    return message;
  }

  @Test
  public void conversationRowsTapForTheActionLongPressForTheMenuAndVideoRowsShowProgress() throws Exception {
    message("text-1", 0, "hello", 0);
    message("video-1", 4, "video", 50);
    ChatActivity chat = chat();
    ChatNavigator.openConversation(chat, new Jid(FRIEND), true);
    // The conversation list is filled after openConversation returns, so the test polls until the
    // list exists and holds the tagged view of the video row.
    DataSlipsTest.waitFor(() -> chat.findViewById(R.id.messages_list) != null
        && rowOf(chat.findViewById(R.id.messages_list), "video-1") != null);
    ListView list = chat.findViewById(R.id.messages_list);

    View video = rowOf(list, "video-1");
    // The progress wheel sits beside the tagged view rather than inside it, so it is looked up
    // from the row's parent.
    View wheel = ((View) video.getParent()).findViewById(R.id.transferProgress);
    assertEquals(View.VISIBLE, wheel.getVisibility());

    // A short tap must open the message detail fragment and not the long-press menu; the long
    // press that follows must then add that menu.
    rowOf(list, "text-1").performClick();
    ShadowLooper.idleMainLooper();
    assertNotNull(chat.getFragmentManager().findFragmentByTag("message_detail"));
    assertNull(chat.getFragmentManager().findFragmentByTag("message_long_action"));

    rowOf(list, "text-1").performLongClick();
    ShadowLooper.idleMainLooper();
    assertNotNull(chat.getFragmentManager().findFragmentByTag("message_long_action"));
  }

  /** The view a message row's handlers are set on: the one tagged with the message. */
  static View rowOf(ViewGroup group, String key) {
    // Depth first over the children: a view counts only if its tag is a MessageRec with this
    // uniqueKey and it has a click listener, so a tagged view without handlers is passed over and
    // its children are searched instead; returns null when nothing matches.
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child.getTag() instanceof MessageRec && key.equals(((MessageRec) child.getTag()).uniqueKey)
          && child.hasOnClickListeners()) {
        return child;
      }
      if (child instanceof ViewGroup) {
        View found = rowOf((ViewGroup) child, key);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void pickedImageIsSavedAsAMessageOfTheChat() throws Exception {
    // Writes a 40 by 30 PNG into the app's files dir; its file Uri is returned below as the result
    // of the gallery pick.
    File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // A vcard row for PICTURE_FRIEND is inserted before the conversation opens, so the
    // conversation has a contact to load.
    UserVcard friend = new UserVcard();
    friend.jid = PICTURE_FRIEND;
    VcardTable.insertVcard(friend);
    ChatActivity chat = chat();
    ChatNavigator.openConversation(chat, new Jid(PICTURE_FRIEND), true);
    // The attachments button answers once the conversation has loaded its contact.
    DataSlipsTest.waitFor(() -> {
      // Each poll idles, clicks the attachments icon if it is on screen, idles again, and stops
      // once the media options fragment has been added.
      ShadowLooper.idleMainLooper();
      View attach = chat.findViewById(R.id.attachments_icon);
      if (attach != null) {
        attach.performClick();
      }
      ShadowLooper.idleMainLooper();
      return chat.getFragmentManager().findFragmentByTag("media_option") != null;
    });
    Fragment options = chat.getFragmentManager().findFragmentByTag("media_option");
    options.getView().findViewById(R.id.gallery_idean).performClick();
    // The gallery option must start an ACTION_PICK for a result; that same intent is then answered
    // with RESULT_OK and the PNG's Uri.
    Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());

    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

    // Storing the picked image does not finish synchronously, so the test waits until the contact
    // has exactly one message and its type is 1.
    DataSlipsTest.waitFor(() -> {
      List<MessageRec> messages = MessageTable.getChatMessages(PICTURE_FRIEND, 0);
      return messages.size() == 1 && messages.get(0).type == 1;
    });
  }

  @Test
  public void searchActionOnTheFindFriendsFieldStartsTheSearch() {
    ChatActivity chat = chat();
    chat.showFragment(FindFriendsFragment.newInstance());
    ShadowLooper.idleMainLooper();
    // The query holds punctuation; after the search action the field must read abc, e.g. a!b(c)
    // becomes abc, and with no network the no-internet toast must be the latest one.
    EditText field = chat.findViewById(R.id.searchTitle);
    field.setText("a!b(c)");

    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

    assertEquals("abc", field.getText().toString());
    assertEquals(chat.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void countryChooserHighlightsTheUsersOwnCountry() {
    // countryName is set to the part before the semicolon of country list entry 1, so adapter row
    // 1 must carry the highlight colour and row 0 must not.
    String[] countries = LocaleUtils.getCountryList();
    user.countryName = countries[1].split(";")[0];
    ChatActivity chat = chat();
    CountryChooserFragment chooser = new CountryChooserFragment();
    chooser.show(chat.getFragmentManager(), "countries");
    ShadowLooper.idleMainLooper();
    // The dialog's list has no id to look up, so findList searches the dialog's decor view for it.
    ListAdapter adapter = findList(chooser.getDialog().getWindow().getDecorView()).getAdapter();

    int highlight = chat.getResources().getColor(R.color.white_pressed);
    assertEquals(highlight, background(adapter.getView(1, null, null)));
    assertNotEquals(highlight, background(adapter.getView(0, null, null)));
  }

  /**
   * Reads the colour of the row_content view's background, or 0 when that background is not a
   * ColorDrawable.
   */
  private static int background(View row) {
    View content = row.findViewById(R.id.row_content);
    return content.getBackground() instanceof ColorDrawable
        ? ((ColorDrawable) content.getBackground()).getColor() : 0;
  }

  /**
   * Depth first search that returns the first ListView, the given view included, or null when the
   * tree has none.
   */
  private static ListView findList(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ListView found = findList(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void signInPagesLeadToFacebookLoginThenProfileAndBackStepsBack() {
    // An unverified user with country DE; the intent the welcome screen starts is the one used to
    // open the sign-in pages.
    user.countryCode = "DE";
    user.verified = false;
    Activity welcome = Device.open(NewWelcomeActivity.class, null);
    IdentityRegistrationActivity pages = Device.open(IdentityRegistrationActivity.class,
        shadowOf(welcome).getNextStartedActivity());
    // Continue on the language page moves the pager to page 1; sign in then moves it to page 2
    // with the login button, and adapter page 3 is the initial profile fragment.
    pages.findViewById(R.id.set_language_continue).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(1, pages.pager.getCurrentItem());

    pages.findViewById(R.id.sign_in).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(2, pages.pager.getCurrentItem());
    assertNotNull(pages.findViewById(R.id.login_button));
    assertTrue(pages.adapter.getItem(3) instanceof NewInitialProfileFragment);

    // Back is consumed: onKeyDown returns true and steps the pager from page 2 to page 1 instead
    // of finishing the activity.
    assertTrue(pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, pages.pager.getCurrentItem());
    assertFalse(pages.isFinishing());
  }

  @Test
  public void secondVerificationScreenMovesOnOnceTheCodeIsAccepted() throws Exception {
    // Without a phone number the login has nothing to connect, so the code counts as accepted.
    user.setPhoneNumber(null);
    user.name = "Ann";
    // The screen is opened twice to check that a second VerificationActivity also moves on: each
    // opening must start a next activity and finish itself.
    for (int i = 0; i < 2; i++) {
      VerificationActivity screen = Device.open(VerificationActivity.class, null);
      ((EditText) screen.findViewById(R.id.verification_code)).setText("1234");
      // Setting the code text is what triggers the check; the next activity is not started
      // synchronously, hence the polling.
      DataSlipsTest.waitFor(() -> shadowOf(screen).getNextStartedActivity() != null);
      assertTrue(screen.isFinishing());
    }
  }

  @Test
  public void registrationReplyMovesOnToVerificationOrShowsTheError() throws Exception {
    // A result IQ for the register query, handed straight to RegistrationManager's packet handler,
    // must start VerificationActivity and finish the registration screen.
    RegistrationActivity accepted = Device.open(RegistrationActivity.class, null);
    RegistrationManager.getInstance().processPacket(XmppSlipsTest.parse(
        "<iq type='result' id='r1' from='im.chat.example'><query xmlns='jabber:iq:register'/></iq>"));
    Intent next = shadowOf(accepted).getNextStartedActivity();
    assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(accepted.isFinishing());

    // An error IQ with code 500 must start nothing and instead show a message_dialog fragment
    // whose message argument is the generic error string; the idle lets that dialog be added
    // first.
    RegistrationActivity refused = Device.open(RegistrationActivity.class, null);
    RegistrationManager.getInstance().processPacket(XmppSlipsTest.parse(
        "<iq type='error' id='r2' from='im.chat.example'><query xmlns='jabber:iq:register'/>"
            + "<error code='500' type='wait'><internal-server-error"
            + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"));
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(refused).getNextStartedActivity());
    assertEquals(refused.getString(R.string.generic_error), refused.getFragmentManager()
        .findFragmentByTag("message_dialog").getArguments().getString("message"));
  }
}
