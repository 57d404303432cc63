/*
 * Smoke tests that open each activity, fragment and dialog the way the app does and check that it
 * inflated. An activity must have a child under its content view; a fragment must be added and
 * have a view; a dialog fragment that shows as a dialog must have its dialog showing; a plain
 * alert dialog must be the latest one and be showing. Before each test a verified user is set up,
 * and a friend's JID and a group's JID are built from the local domain; after each test every
 * screen is closed. Most checks idle the main looper first, so that pending fragment transactions
 * and posted work have run. Each test opens ChatActivity at most once and keeps it in a field for
 * the navigation and dialog calls.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.os.Bundle;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.dialogs.DeleteMessageDialog;
import app.dialogs.ForwardMessageDialog;
import app.dialogs.LockHelpDialog;
import app.dialogs.RateUsDialog;
import app.dialogs.ResetAppDialog;
import app.dialogs.ShareToChatDialog;
import app.dialogs.UnregisterDialog;
import app.identity.FacebookLoginFragment;
import app.identity.IdentityChoiceFragment;
import app.identity.LanguageFragment;
import app.passcode.PasscodeChangeFragment;
import app.passcode.PasscodeResetFragment;
import app.passcode.PasscodeSetFragment;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.settings.AccountSettingsFragment;
import app.settings.ChatBackgroundFragment;
import app.settings.ContactSettingsFragment;
import app.settings.DebugSettingsFragment;
import app.settings.FeedbackWebFragment;
import app.settings.FontSizeFragment;
import app.settings.NoticesFragment;
import app.settings.NotificationSettingsFragment;
import app.settings.PushLogFragment;
import app.settings.SettingsFragment;
import app.settings.SqlInspectorFragment;
import app.settings.SupportFragment;
import app.settings.ThemeListFragment;
import app.settings.ThemesAndFontsFragment;
import app.settings.UnregisterFragment;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.ChooseLanguageActivity;
import com.solrivia.ui.activity.IdentityRegistrationActivity;
import com.solrivia.ui.activity.InitialProfileActivity;
import com.solrivia.ui.activity.NewWelcomeActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.SplashActivity;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.activity.WelcomeActivity;
import com.solrivia.ui.fragment.AvatarPickerFragment;
import com.solrivia.ui.fragment.ChangeCoverDialog;
import com.solrivia.ui.fragment.ChatPlusDialogFragment;
import com.solrivia.ui.fragment.CommunityFilterFragment;
import com.solrivia.ui.fragment.FriendOptionsDialog;
import com.solrivia.ui.fragment.IdentityDebugFragment;
import com.solrivia.ui.fragment.ImageViewerFragment;
import com.solrivia.ui.fragment.ProfileImageViewerFragment;
import com.solrivia.ui.fragment.LockFragment;
import com.solrivia.ui.fragment.LongPressOptionsDialog;
import com.solrivia.ui.fragment.MainPagerFragment;
import com.solrivia.ui.fragment.NewInitialProfileFragment;
import com.solrivia.ui.fragment.ProfilePictureDialogFragment;
import com.solrivia.ui.fragment.SplashFragment;
import com.solrivia.ui.fragment.channel.ChannelWebFragment;
import com.solrivia.ui.fragment.conversation.FaqFragment;
import com.solrivia.ui.fragment.friends.BlockedContactsFragment;
import com.solrivia.ui.fragment.friends.FindFriendsFragment;
import com.solrivia.ui.fragment.muc.MucEditMemberFragment;
import com.solrivia.ui.fragment.profile.CountryChooserFragment;
import com.solrivia.ui.fragment.profile.GenderChooserFragment;
import com.solrivia.ui.fragment.profile.UserProfileFragment;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DatePickerHelper;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ForceUpdateRunnable;
import com.solrivia.ui.util.ImageChooser;
import com.solrivia.ui.util.MessageActions;
import com.solrivia.ui.util.ServerDownRunnable;
import com.solrivia.ui.util.StickerLoadTask;

import dialogs.DialogHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every screen, fragment and dialog of the app, opened the way the app opens it, inflates its
 * layout: each activity gets its content, each fragment its view, each dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  /** Closes the screens the test opened, so that nothing of it acts in the tests after it. */
  @After
  public void closeScreens() {
    // Runs after every test, even one that fails.
    Device.closeScreens();
  }

  private ChatActivity chat;
  private String friend;
  private String group;

  @Before
  public void verifiedUser() {
    // The user singleton is changed in place. Screens that read it see a verified account without
    // any sign-up.
    UserRec user = UserRec.getInstance();
    user.phoneNumber = "491701234567";
    user.password = "secret";
    user.verified = true;
    user.countryCode = "DE"; // a country with recommended languages, which ChooseLanguageActivity needs
    String domain = FederationUtils.getLocalDomain();
    // Both JIDs use the local domain, as the app's own users and groups do.
    friend = "491707654321@" + domain;
    // The group's local part ends with the user's own phone number.
    group = "12345491701234567@groupchat." + domain;
  }

  @Test
  public void activitiesInflateTheirLayouts() {
    App.prefs.edit().remove("app_previous_splash_time").apply(); // the splash shows on a day's first run
    // These activities open without an intent and are only checked for content.
    for (Class<? extends Activity> screen : java.util.Arrays.asList(SplashActivity.class,
        WelcomeActivity.class, ChooseLanguageActivity.class, RegistrationActivity.class,
        NewWelcomeActivity.class)) {
      assertContent(Device.open(screen, null));
    }
    VerificationActivity verification =
        Device.open(VerificationActivity.class, null);
    assertContent(verification);
    // The "didn't get the code" link must open the dialog tagged verificationActivityDialog.
    verification.findViewById(R.id.didnt_get_the_code).performClick();
    assertShown(verification, "verificationActivityDialog");

    InitialProfileActivity initial =
        Device.open(InitialProfileActivity.class, null);
    assertShown(initial.getFragmentManager().findFragmentById(R.id.initial_profile_fragment));

    IdentityRegistrationActivity identity =
        Device.open(IdentityRegistrationActivity.class, null);
    // find idles first, so the pager's fragments are added before the search.
    assertShown(find(identity, LanguageFragment.class));
    identity.pager.setCurrentItem(1);
    Fragment choice = find(identity, IdentityChoiceFragment.class);
    assertShown(choice);
    // Tapping join now must add the Facebook login page to the pager.
    choice.getView().findViewById(R.id.join_now).performClick();
    assertShown(find(identity, FacebookLoginFragment.class));
    // as LoginCallback does on a Facebook login
    identity.adapter.count = 4;
    // Without the change notice, the pager would not create the new fourth page that index 3
    // refers to.
    identity.adapter.notifyDataSetChanged();
    identity.pager.setCurrentItem(3);
    assertShown(find(identity, NewInitialProfileFragment.class));

    openChat();
    MainPagerFragment home = chat.homeFragment;
    // The home pager has four pages, 0 to 3. The looper is idled after each switch so the page's
    // view exists before the check.
    for (int page = 0; page < 4; page++) {
      home.showPage(page);
      idle();
      assertShown(home.getPage(page));
    }
    // The reaction match bar is a fixed fragment in the chat layout, found by its id.
    assertShown(chat.getFragmentManager().findFragmentById(R.id.reaction_match_bar_fragment));
  }

  @Test
  public void chatActivityFragmentsInflateTheirViews() throws InterruptedException {
    openChat();
    // Each navigation call is followed by assertTop. Its 250 ms wait keeps the next opening from
    // being dropped, and it checks the new top fragment by simple class name.
    ChatNavigator.openUserProfile(chat);
    assertTop("UserProfileFragment");
    ChatNavigator.openGroupSettings(chat);
    assertTop("FeedbackFragment");
    ChatNavigator.openRetentionMessage(chat);
    assertTop("LocaleFragment");
    ChatNavigator.openChannelList(chat);
    assertTop("ChannelListFragment");
    ChatNavigator.openContacts(chat);
    assertTop("CreateGroupFragment");
    ChatNavigator.openChat(chat, "msg-1");
    assertTop("SendToChatFragment");
    ChatNavigator.openSharePicker(chat, "hello https://youtu.be/x", null);
    assertTop("ConversationListFragment");
    ChatNavigator.openConversationWithSound(chat, new Jid(friend), true, true);
    assertTop("ConversationFragment");
    // Opening the conversation this way must also show the fragment tagged soundcandy.
    assertShown(chat, "soundcandy");
    ChatNavigator.openProfileForJid(chat, new Jid(group), false, ChatNavigator.OpenSource.CHAT);
    assertTop("GroupProfileFragment");
    ChatNavigator.openProfileForJid(chat, new Jid("news@official." + FederationUtils.getLocalDomain()),
        false, ChatNavigator.OpenSource.CHANNEL_LIST);
    assertTop("ChannelProfileFragment");
    ChatNavigator.openFriendProfile(chat, friend, ChatNavigator.OpenSource.FRIEND_LIST);
    assertTop("FriendProfileFragment");
    // A community row for the friend, with a distance and fresh times, so the community profile
    // has someone to show.
    ContentValues person = new ContentValues();
    person.put(SocialContract.Community.COLUMN_NAME_JID, friend);
    person.put(SocialContract.Community.COLUMN_NAME_PROFILE_NAME, "Anna");
    person.put(SocialContract.Community.COLUMN_NAME_DISTANCE, 2);
    person.put(SocialContract.Community.COLUMN_NAME_LAST_PRESENCE, System.currentTimeMillis());
    person.put(SocialContract.Community.COLUMN_NAME_UPDATED, System.currentTimeMillis());
    chat.getContentResolver().bulkInsert(SocialContract.Community.contentUri,
        new ContentValues[] {person});
    ChatNavigator.openOtherUserProfile(chat, friend, ChatNavigator.OpenSource.COMMUNITY);
    assertTop("CommunityProfileFragment");
    // The community profile must also have added the nested profile fragment of this type.
    assertShown(find(chat, userprofile.UserProfileFragment.class));
    ChatNavigator.openReactionMatch(chat, friend);
    assertTop("NotificationsFragment");
    LockFragment.showLock(chat);
    assertTop("LockFragment");

    Bundle web = new Bundle();
    web.putString("channel_name", "News");
    web.putString("channel_web_link", "http://localhost/");
    Bundle members = new Bundle();
    members.putString("jid", group);
    // These fragments are added directly, not through ChatNavigator. Those that need arguments get
    // them through with before they are attached.
    for (Fragment screen : new Fragment[] {new SettingsFragment(),
        new NotificationSettingsFragment(), new ContactSettingsFragment(),
        new BlockedContactsFragment(), new AccountSettingsFragment(), new PasscodeSetFragment(),
        new PasscodeChangeFragment(), new PasscodeResetFragment(), new UnregisterFragment(),
        new ThemesAndFontsFragment(), new ThemeListFragment(), new FontSizeFragment(),
        new ChatBackgroundFragment(), new SupportFragment(), new app.settings.FaqFragment(),
        new FeedbackWebFragment(), new NoticesFragment(), new DebugSettingsFragment(),
        new PushLogFragment(), new SqlInspectorFragment(), new FaqFragment(),
        with(new ChannelWebFragment(), web), ImageViewerFragment.newInstance("/none.jpg"),
        ProfileImageViewerFragment.newInstance(new Jid(friend), true),
        with(new MucEditMemberFragment(), members), FindFriendsFragment.createFragment(true, "anna"),
        CommunityFilterFragment.newInstance()}) {
      chat.addFragment(screen, false);
      assertShown(screen);
    }
    SplashFragment splash = new SplashFragment();
    // Waits out ChatActivity's 250 ms window, or this opening would be dropped.
    Thread.sleep(250);
    chat.showFragment(splash);
    assertShown(splash);
  }

  @Test
  public void dialogsShow() {
    openChat();
    FragmentManager fm = chat.getFragmentManager();
    MessageRec message = new MessageRec();
    message.jid = friend;
    // Each dialog is shown as the app shows it and then looked up in the fragment manager by the
    // tag it uses.
    DialogUtils.showBusyDialog(chat);
    assertShown(chat, "busyDialog");
    DialogUtils.showMessageDetail(chat, message);
    assertShown(chat, "message_detail");
    MessageActions.showMessageActions(chat, message);
    assertShown(chat, "message_long_action");
    DialogUtils.showStickerPicker(chat);
    assertShown(chat, "stickerpicker");
    DialogUtils.showReportUserDialog(chat, friend);
    assertShown(chat, "reportUserDialog");
    DialogUtils.showDeleteOrLeaveGroupDialog(chat, new Jid(group), "Band");
    assertShown(chat, "DeleteOrLeaveGroupConfirmDialog");
    DialogUtils.showDeleteChatDialog(chat, new Jid(friend), true);
    assertShown(chat, "DeleteChatConfirmDialog");
    DialogHelper.showMessageDialog("no connection", fm);
    assertShown(chat, "message_dialog");
    new ResetAppDialog().show(fm, "ConfirmAppResetDialog");
    assertShown(chat, "ConfirmAppResetDialog");
    new UnregisterDialog().show(fm, "UnregisterConfirmDialog");
    assertShown(chat, "UnregisterConfirmDialog");
    new LockHelpDialog().show(fm, "LockHelpDialog");
    assertShown(chat, "LockHelpDialog");
    new RateUsDialog().show(fm, "RateUsDialog");
    assertShown(chat, "RateUsDialog");
    Bundle delete = new Bundle();
    delete.putString("msg_id", "msg-1");
    with(new DeleteMessageDialog(), delete).show(fm, "DeleteMessageConfirmDialog");
    assertShown(chat, "DeleteMessageConfirmDialog");
    // Running the task on the test thread must end with the sticker dialog shown.
    new StickerLoadTask("sticker-1", chat).run();
    assertShown(chat, "sticker_dialog");
    DialogUtils.showSendErrorDialog(chat);
    // These dialogs are plain alert dialogs with no fragment, so they are checked through the
    // latest alert dialog instead of a tag.
    assertAlertShowing();
    DialogUtils.showUnfollowConfirm("news@official." + FederationUtils.getLocalDomain(), chat);
    assertAlertShowing();
    DialogUtils.showRenameDialog(chat, "Band", null);
    assertAlertShowing();
    new ForceUpdateRunnable(chat).run();
    assertAlertShowing();
    new ServerDownRunnable(chat).run();
    assertAlertShowing();

    Bundle share = new Bundle();
    share.putString("solrivia_param_jid", friend);
    share.putInt("arg_message_type", 0);
    share.putString("arg_message_data", "hello");
    with(new ShareToChatDialog(), share).show(fm, "ShareToChatDialog");
    assertShown(chat, "ShareToChatDialog");
    Bundle forward = new Bundle();
    forward.putString("solrivia_param_jid", friend);
    forward.putString("arg_message_asmack_msg_id", "msg-1");
    with(new ForwardMessageDialog(), forward).show(fm, "ForwardMessageDialog");
    assertShown(chat, "ForwardMessageDialog");
    Bundle contact = new Bundle();
    contact.putString("jid", friend);
    contact.putString("title", "Anna");
    with(new FriendOptionsDialog(), contact).show(fm, "long_press_option");
    assertShown(chat, "long_press_option");
    ChatPlusDialogFragment plus = with(new ChatPlusDialogFragment(), contact);
    // The style must be set before show so that the dialog is built with it.
    plus.setStyle(0, R.style.SolriviaDialogTheme);
    plus.show(fm, "media_option");
    assertShown(chat, "media_option");
    LongPressOptionsDialog channel = new LongPressOptionsDialog();
    channel.jid = "news@official." + FederationUtils.getLocalDomain();
    channel.name = "News";
    channel.show(fm, "channel_long_press_option");
    assertShown(chat, "channel_long_press_option");
    ProfilePictureDialogFragment picture = new ProfilePictureDialogFragment();
    picture.profileTarget = new Jid(group);
    picture.show(fm, "image_option_dialog");
    assertShown(chat, "image_option_dialog");
    DialogFragment debug = new IdentityDebugFragment();
    debug.setStyle(DialogFragment.STYLE_NORMAL, R.style.SolriviaDialogTheme);
    debug.show(fm, "identity_debugger");
    assertShown(chat, "identity_debugger");

    // A profile fragment is added first, because the dialogs below take a fragment as their host
    // or target.
    UserProfileFragment profile = new UserProfileFragment();
    chat.addFragment(profile, false);
    assertShown(profile);
    UserProfileHelper.showBlockConfirmDialog(profile, new Jid(friend));
    assertShown(chat, "BlockUserConfirmDialog");
    DatePickerHelper.showDatePicker(profile);
    assertShown(chat, "datePicker");
    // Both choosers are shown under the same tag.
    ImageChooser.showImageChooser(profile, new AvatarPickerFragment());
    assertShown(chat, "tag_image_chooser");
    ImageChooser.showImageChooser(profile, new ChangeCoverDialog());
    assertShown(chat, "tag_image_chooser");
    CountryChooserFragment country = new CountryChooserFragment();
    // The profile gets the chooser's result through the target fragment and its dismissal through
    // the listener.
    country.setDismissListener(profile);
    country.setTargetFragment(profile, 0);
    country.show(fm, "country_dialog");
    assertShown(chat, "country_dialog");
    GenderChooserFragment gender = new GenderChooserFragment();
    gender.setDismissListener(profile);
    gender.setTargetFragment(profile, 0);
    gender.show(fm, "gender_option_dialog");
    assertShown(chat, "gender_option_dialog");
  }

  /**
   * Idling after opening lets ChatActivity add its home fragments before they are used.
   */
  private void openChat() {
    chat = Device.open(ChatActivity.class, null);
    idle();
  }

  /**
   * Fails with a message that names both the expected fragment and the fragment actually on top.
   */
  private void assertTop(String name) throws InterruptedException {
    idle();
    Thread.sleep(250); // ChatActivity drops an opening within 250 ms (real time) of the last one
    Fragment top = chat.getCurrentFragment();
    assertTrue(name + " on top, not " + top, top != null && top.getClass().getSimpleName().equals(name));
    assertShown(top);
  }

  /**
   * Sets the arguments before the fragment is attached and returns the same fragment, so creation
   * and arguments fit in one expression.
   */
  private static <T extends Fragment> T with(T fragment, Bundle args) {
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Returns the first added fragment of the type, in the order the fragment manager lists them, or
   * fails if there is none.
   */
  private static Fragment find(Activity activity, Class<?> type) {
    idle();
    for (Fragment f : activity.getFragmentManager().getFragments()) {
      if (type.isInstance(f)) {
        return f;
      }
    }
    throw new AssertionError(type.getSimpleName() + " not added");
  }

  private static void assertAlertShowing() {
    idle();
    // Robolectric keeps the most recently shown alert dialog. The dismiss below makes a later
    // check that sees a showing dialog refer to a newer one.
    android.app.AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(latest.isShowing());
    latest.dismiss(); // so that the next check sees a new one
  }

  private static void assertShown(Activity activity, String tag) {
    idle();
    assertShown(activity.getFragmentManager().findFragmentByTag(tag));
  }

  /**
   * A dialog fragment that shows as a dialog has no view of its own, so its dialog is checked
   * instead. One added into a container, as addFragment does, shows embedded and is checked by its
   * view.
   */
  private static void assertShown(Fragment fragment) {
    idle();
    assertNotNull("no fragment", fragment);
    String name = fragment.getClass().getSimpleName();
    assertTrue(name + " added", fragment.isAdded());
    if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog()) {
      assertTrue(name + " dialog showing", ((DialogFragment) fragment).getDialog().isShowing());
    } else {
      assertNotNull(name + " view", fragment.getView());
    }
  }

  /**
   * setContentView puts the layout under android.R.id.content, so at least one child there means
   * the layout was inflated.
   */
  private static void assertContent(Activity activity) {
    idle();
    assertTrue(activity.getClass().getSimpleName() + " content",
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
  }

  /**
   * Runs the tasks on the main looper that are due now, such as fragment transactions and posted
   * runnables.
   */
  private static void idle() {
    ShadowLooper.idleMainLooper();
  }
}
