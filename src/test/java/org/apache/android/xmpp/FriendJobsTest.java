package org.apache.android.xmpp;

import static org.apache.android.xmpp.ChatJobsTest.rowOf;
import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.friends.FriendsListFragment;
import com.solrivia.ui.fragment.profile.UserProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of issue 11 around friends and profiles, between the app's user and peers on the
 * chat-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest extends JobTest {

  @Test
  public void theOwnProfileKeepsBioNameGenderBirthdayAndShownAgeInTheVcardAndAnEmptyNameCannotBeSaved() throws Exception {
    User.loggedIn("46702000075", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    chat.homeFragment.showPage(3);
    Device.run(0);
    chat.homeFragment.getPage(3).getView().findViewById(R.id.my_profile).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof UserProfileFragment);
    Device.settle();

    chat.findViewById(R.id.bio_text_view).performClick();
    AlertDialog bio = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) bio.findViewById(R.id.text_input)).setText("  likes tea  ");
    bio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "likes tea".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "bio")));

    chat.findViewById(R.id.display_name_input).performClick();
    AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    EditText name = rename.findViewById(R.id.text_input);
    name.setText("");
    assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    name.setText("Annie");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "Annie".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "profilename")));

    chat.findViewById(R.id.gender_input).performClick();
    Device.run(0);
    AlertDialog gender = (AlertDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("gender_option_dialog")).getDialog();
    shadowOf(gender).clickOnItem(1);
    waitFor(() -> "Female".equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "gender")));

    chat.findViewById(R.id.birthday_input).performClick();
    Device.run(0);
    DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) chat.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
    picker.updateDate(1991, 6, 2);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> String.valueOf(AccountJobsTest.vcardField("46702000075@im.chat.example", "BDAY")).startsWith("1991"));
    Switch showAge = chat.findViewById(R.id.show_age_check_box);
    waitFor(() -> showAge.getVisibility() == View.VISIBLE);
    String shown = showAge.isChecked() ? "no" : "yes";
    showAge.performClick();
    waitFor(() -> shown.equals(AccountJobsTest.vcardField("46702000075@im.chat.example", "agereveal")));
  }

  @Test
  public void theFriendsListShowsTheRosterByNameFiltersItAndALongPressMakesAFavourite() throws Exception {
    Peer earlierPhone = Peer.signUp("46702000070", "Ann").online();
    Peer leo = Peer.signUp("46702000071", "Leo").online();
    Peer mia = Peer.signUp("46702000072", "Mia").online();
    earlierPhone.befriend(leo);
    earlierPhone.befriend(mia);
    Device.disconnect(earlierPhone.connection);
    User.loggedIn("46702000070", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    chat.homeFragment.showPage(1);
    Device.run(0);
    FriendsListFragment friends = (FriendsListFragment) chat.homeFragment.getPage(1);
    ListView list = friends.getView().findViewById(R.id.solrivia_1_friends);
    waitFor(() -> rowOf(list, "Leo") != null && rowOf(list, "Mia") != null);

    TabLayout tabs = friends.getView().findViewById(R.id.tabs);
    tabs.getTabAt(1).select(); // groups: none yet
    waitFor(() -> friends.getView().findViewById(R.id.empty_placeholder).getVisibility() == View.VISIBLE);
    tabs.getTabAt(0).select();
    chat.toolbarHelper.getSearchView().setQuery("mi", false);
    waitFor(() -> rowOf(list, "Leo") == null && rowOf(list, "Mia") != null);
    chat.toolbarHelper.getSearchView().setQuery("", false);
    waitFor(() -> rowOf(list, "Leo") != null);

    rowOf(list, "Leo").performLongClick();
    Device.run(0);
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag("long_press_option")).getView()
        .findViewById(R.id.makeFavourite).performClick();
    waitFor(() -> rowOf(list, "Leo").findViewById(R.id.statusIcon).getVisibility() == View.VISIBLE);
  }
}
