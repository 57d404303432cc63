/*
 * Drives the sign-up flow through the app's real activities under Robolectric. register picks a
 * country and a national number on the registration screen, signUp adds the PIN step by calling
 * Servers.receiveSms, and both begin from newUser's signed-out state. Results are read back from
 * ChatServer (stored passwords, vCards, push registrations), HttpStandIn (uploaded files) and the
 * Servers SMS and call logs. Because the app works off the main thread, waitFor polls a condition
 * and ShadowLooper runs the main looper between taps. UserRec and XmppManager are singletons
 * shared across steps, so each test relies on newUser, then register, then verification happening
 * in that order.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Spinner;

import app.chat.model.UserRec;
import app.dialogs.VerificationDialog;
import app.upload.BucketNames;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.ChooseLanguageActivity;
import com.solrivia.ui.activity.InitialProfileActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.activity.WelcomeActivity;
import com.solrivia.ui.util.LocaleUtils;
import com.soundcloud.android.crop.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.vysper.xml.fragment.XMLElement;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;
import server.HttpStandIn;

/**
 * The account jobs, from the registration screen on, against the stand-ins of the chat server and
 * the HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTest {

  @Test
  public void registerCreatesTheAccountSendsThePinAndOpensVerification() throws Exception {
    // The country is picked as DEU and the number typed in national form, so the account's local
    // part is the calling code 49 followed by the typed digits.
    Intent verification = register("DEU", "17012345601");

    assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
    // The server's stored password must equal the one UserRec holds, and its first four characters
    // are the PIN the SMS carries.
    String password = ChatServer.accounts().password("4917012345601@im.chat.example");
    assertEquals(UserRec.getInstance().password, password);
    assertTrue(Servers.sms.toString(),
        Servers.sms.contains("4917012345601: Your verification code is " + password.substring(0, 4)));
  }

  @Test
  public void aMistakeInTheNumberShowsItsMessageALandlineShowsItsCountryCodeAndNeitherRegisters() throws Exception {
    // Reaches the registration screen through WelcomeActivity, as a fresh install does, after
    // clearing any account left by earlier steps.
    newUser();
    Activity welcome = Device.open(WelcomeActivity.class, null);
    RegistrationActivity screen = Device.open(RegistrationActivity.class, shadowOf(welcome).getNextStartedActivity());
    EditText number = screen.findViewById(R.id.phoneno);
    View register = screen.findViewById(R.id.register_btn);

    // Without a country the button stays disabled even for a plausible number; after picking SWE,
    // five digits are still too short while nine digits enable it.
    number.setText("701234599");
    assertFalse("registers without a country", register.isEnabled());
    pickCountry(screen, "SWE");
    number.setText("70123");
    assertFalse("registers a number too short", register.isEnabled());
    number.setText("701234599");
    assertTrue(register.isEnabled());
    // With the number cleared, the click must only show the welcome message toast: nothing is
    // started and the server has no account for the nine-digit number typed before.
    number.setText("");
    register.performClick();
    ShadowLooper.idleMainLooper();

    assertEquals(screen.getString(R.string.welcome_message), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertNull(ChatServer.accounts().password("46701234599@im.chat.example"));

    // a landline is shown with its country code, and "no" registers nothing
    pickCountry(screen, "FRA");
    // A French number beginning with 1 is a landline; the dialog must show it in international
    // form with spaces, and its negative button must start nothing.
    number.setText("142685300");
    register.performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog landline = ShadowAlertDialog.getLatestAlertDialog();
    String shown = shadowOf(landline).getMessage().toString();
    assertTrue(shown, shown.contains("+33 1 42 68 53 00"));
    landline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void verifyingWithThePinFromTheSmsLogsInAndOpensTheFirstProfile() throws Exception {
    // After signUp the next screen is the first profile, the user is marked verified, and the XMPP
    // connection is logged in under the account's bare JID.
    assertStarted(InitialProfileActivity.class, signUp("SWE", "701234502"));
    assertTrue(UserRec.getInstance().verified);
    assertTrue(XmppManager.getInstance().getConnection().isAuthenticated());
    assertEquals("46701234502@im.chat.example", StringUtils.parseBareAddress(XmppManager.getInstance().getConnection().getUser()));
  }

  @Test
  public void aWrongPinTakesTheFailurePathAndTheScreenStays() throws Exception {
    Intent verification = register("SWE", "701234503");
    VerificationActivity screen = Device.open(VerificationActivity.class, verification);
    String pin = UserRec.getInstance().password.substring(0, 4);
    EditText code = screen.findViewById(R.id.verification_code);
    // Types whichever of 1111 and 2222 differs from the real PIN, so the code is wrong whatever
    // the PIN is.
    code.setText(pin.equals("1111") ? "2222" : "1111");

    // The error arrives asynchronously, so the test waits for the message_dialog fragment; the
    // field must then be cleared and the user stay unverified.
    waitFor(() -> screen.getFragmentManager().findFragmentByTag("message_dialog") != null);
    assertEquals(screen.getString(R.string.invalid_vcode_header),
        screen.getFragmentManager().findFragmentByTag("message_dialog").getArguments().getString("message"));
    assertEquals("", code.getText().toString());
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertFalse(UserRec.getInstance().verified);
  }

  @Test
  public void didntGetTheCodeCallsSendsTheSmsAgainOrGoesBackToEditTheNumber() throws Exception {
    Intent verification = register("SWE", "701234504");
    VerificationActivity screen = Device.open(VerificationActivity.class, verification);
    // The text both the SMS and the call must carry: the account's local part, then the PIN taken
    // as the password's first four characters.
    String text = "46701234504: Your verification code is " + UserRec.getInstance().password.substring(0, 4);
    // Advancing the main looper by sixty seconds is what makes the option for not receiving the
    // code visible here.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.didnt_get_the_code).getVisibility());

    // Asking for a call must put the same text into the calls log and switch the wait message.
    troubleOption(screen, R.id.call_code);
    waitFor(() -> Servers.calls.contains(text));
    assertEquals(screen.getString(R.string.wait_for_call), screen.waitText.getText().toString());

    troubleOption(screen, R.id.resend_sms);
    // A second SMS shows as the text found at a later index than its first occurrence; indexOf and
    // lastIndexOf are equal while it appears only once.
    waitFor(() -> Servers.sms.lastIndexOf(text) > Servers.sms.indexOf(text));
    assertEquals(screen.getString(R.string.wait_for_sms_v2), screen.waitText.getText().toString());

    // Editing the number goes back to WelcomeActivity, finishes this screen and clears the stored
    // phone number.
    troubleOption(screen, R.id.edit_number);
    assertStarted(WelcomeActivity.class, shadowOf(screen).getNextStartedActivity());
    assertTrue(screen.isFinishing());
    assertNull(UserRec.getInstance().getPhoneNumber());
  }

  @Test
  public void recommendedLanguagesAreOfferedAfterVerificationThenTheSameRoutingFollows() throws Exception {
    // With a German number, verification leads to the language chooser instead of the first
    // profile.
    Intent next = signUp("DEU", "17012345606");
    assertStarted(ChooseLanguageActivity.class, next);
    ChooseLanguageActivity languages = Device.open(ChooseLanguageActivity.class, next);
    RadioGroup choices = languages.findViewById(R.id.set_language_radio_group);
    RadioButton german = null;
    // Finds the radio button labelled Deutsch; if none matches, german stays null and the click
    // below throws a NullPointerException.
    for (int i = 0; i < choices.getChildCount(); i++) {
      if ("Deutsch".equals(((RadioButton) choices.getChildAt(i)).getText().toString())) {
        german = (RadioButton) choices.getChildAt(i);
      }
    }
    german.performClick();
    // Choosing a language saves the locale as de and relaunches the chooser; the one-second looper
    // advance lets that happen before the checks.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals("de", LocaleUtils.getSavedLocale());
    Intent relaunch = shadowOf(languages).getNextStartedActivity();
    assertStarted(ChooseLanguageActivity.class, relaunch);

    languages = Device.open(ChooseLanguageActivity.class, relaunch);
    // In the relaunched chooser, continue opens the first profile with the extra that marks the
    // language step as already seen.
    languages.findViewById(R.id.set_language_continue).performClick();
    Intent profile = shadowOf(languages).getNextStartedActivity();
    assertStarted(InitialProfileActivity.class, profile);
    assertTrue(profile.getBooleanExtra("HAS_SEEN_CHOOSE_LANGAUGE_IN_REGISTRATION_FLOW", false));
  }

  @Test
  public void firstProfileUploadsTheAvatarAndSavesNameBirthdayAndAvatarInTheVcard() throws Exception {
    Intent next = signUp("SWE", "701234507");
    String jid = "46701234507@im.chat.example";
    InitialProfileActivity screen = Device.open(InitialProfileActivity.class, next);

    // Sets the birthday through the date picker dialog; DatePickerDialog counts months from zero,
    // and the check below only relies on the year.
    screen.findViewById(R.id.birthday_input).performClick();
    ShadowLooper.idleMainLooper();
    DatePickerDialog picker = (DatePickerDialog)
        ((DialogFragment) screen.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
    picker.updateDate(1990, 4, 17);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    // Picks the avatar from the gallery: the chooser's gallery item starts an ACTION_PICK, which
    // the test answers with the JPEG from photo().
    screen.findViewById(R.id.avatar).performClick();
    ShadowLooper.idleMainLooper();
    ((DialogFragment) screen.getFragmentManager().findFragmentByTag("tag_image_chooser"))
        .getDialog().findViewById(R.id.gallery_layout).performClick();
    Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
    // The app then starts the cropper on the picked image; its result is handed back to the
    // profile screen as the activity result.
    Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
    CropImageActivity cropper = Device.open(CropImageActivity.class, crop);
    View done = cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done);
    // performClick returns true only when a listener ran, so the poll repeats until the cropper is
    // ready and has finished.
    waitFor(() -> done.performClick() && cropper.isFinishing());
    shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

    // The upload writes a large and a small avatar into the bucket from BucketNames, in a folder
    // named after the account's local part.
    String bucket = BucketNames.getBucketName();
    // the upload is done when the app has taken the avatar's links, as the screen shows it
    waitFor(() -> HttpStandIn.get(HttpStandIn.S3_HOST, "/" + bucket + "/46701234507/avatarBig.jpg") != null
        && UserRec.getInstance().avatarLink != null && !UserRec.getInstance().avatarLink.isEmpty());
    assertNotNull(HttpStandIn.get(HttpStandIn.S3_HOST, "/" + bucket + "/46701234507/avatar.jpg"));

    // Calling the focus listener with false imitates leaving the field, which the screen needs
    // before confirm is tapped.
    EditText name = screen.findViewById(R.id.name);
    name.setText("Ann Example");
    name.getOnFocusChangeListener().onFocusChange(name, false);
    screen.findViewById(R.id.confirm).performClick();
    // Confirm saves the vCard on the server: the test waits for the name, then checks the birthday
    // matches UserRec, avatarbig holds the bucket-relative path and avatarlink the full HTTPS
    // link.
    waitFor(() -> "Ann Example".equals(vcardField(jid, "profilename")));
    assertEquals(UserRec.getInstance().birthday, vcardField(jid, "BDAY"));
    assertTrue(UserRec.getInstance().birthday, UserRec.getInstance().birthday.startsWith("1990"));
    assertEquals("46701234507/avatarBig.jpg", vcardField(jid, "avatarbig"));
    assertEquals("https://" + HttpStandIn.S3_HOST + "/" + bucket + "/46701234507/avatarBig.jpg",
        vcardField(jid, "avatarlink"));
    assertStarted(ChatActivity.class, shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void afterLoginTheTokenRosterAndOwnVcardLoadAndTheBannerFollowsTheConnection() throws Exception {
    // What the account keeps on the server from an earlier phone: its profile and a friend.
    Peer earlierPhone = Peer.signUp("46701234508", "Bea");
    // The vCard gets a profile name and both avatar paths, and the roster gets one named contact,
    // before that connection is closed.
    VCard card = new VCard();
    card.setField("profilename", "Bea");
    card.setField("avatarthumb", "46701234508/avatar.jpg");
    card.setField("avatarbig", "46701234508/avatarBig.jpg");
    card.save(earlierPhone.connection);
    earlierPhone.connection.getRoster().createEntry("46701234509@im.chat.example", "Cid", null);
    Device.disconnect(earlierPhone.connection);

    // Signing up again with the same number goes straight to the chat screen, with the name taken
    // from the stored vCard.
    Intent next = signUp("SWE", "701234508");
    assertStarted(ChatActivity.class, next);
    assertEquals("Bea", UserRec.getInstance().name);
    // The push token from FirebaseInstanceId must be the value the server keeps as the account's
    // push registration.
    assertEquals(FirebaseInstanceId.getInstance().getToken(),
        ChatServer.accounts().pushRegistration(earlierPhone.jid).get("value"));
    // The roster loaded after login must carry the contact under the name stored from the earlier
    // phone.
    assertEquals("Cid", XmppManager.getInstance().getConnection().getRoster()
        .getEntry("46701234509@im.chat.example").getName());

    ChatActivity chat = Device.open(ChatActivity.class, next);
    TextView banner = chat.findViewById(R.id.connection_status);
    network(false);
    // Both the device network and the server session are dropped, so the banner must show the
    // internet problem text; restoring the network must hide it and reconnect.
    ChatServer.drop(earlierPhone.jid);
    waitFor(() -> banner.getVisibility() == View.VISIBLE);
    assertEquals(chat.getString(R.string.internet_problem_header), banner.getText().toString());
    network(true);
    waitFor(() -> banner.getVisibility() == View.GONE);
    assertTrue(XmppManager.getInstance().isConnected());
  }

  /** The device loses or gets back its network, and tells the app as Android does. */
  static void network(boolean up) {
    // A null active network means no network at all; up gives a connected Wi-Fi network. The
    // CONNECTIVITY_ACTION broadcast afterwards lets the app's receivers notice the change.
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /** A photo in the gallery, as a JPEG file. */
  private static File photo() throws Exception {
    // Fills a 640 by 480 image with a gradient: red grows along x, green along y, blue stays
    // constant; for example x = 320 gives red 320 * 255 / 640 = 127, and x = 639 gives 254.
    BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 640; x++) {
      for (int y = 0; y < 480; y++) {
        image.setRGB(x, y, (x * 255 / 640) << 16 | (y * 255 / 480) << 8 | 0x60);
      }
    }
    // Written into the app's cache directory so the file URI handed back to the screen points at a
    // readable file.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-photo.jpg");
    ImageIO.write(image, "jpg", file);
    return file;
  }

  /** A field of the vCard the server keeps for a bare JID, or null. */
  static String vcardField(String jid, String field) {
    // Returns the text of the first element with the given name; an element without inner text
    // gives an empty string, a missing card or field gives null, and the loop returns on its first
    // pass, so later duplicates are ignored.
    XMLElement card = ChatServer.vcard(jid);
    if (card != null) {
      for (XMLElement element : card.getInnerElementsNamed(field)) {
        return element.getInnerText() == null ? "" : element.getInnerText().getText();
      }
    }
    return null;
  }

  /** Opens "didn't get the code" and taps one of its options. */
  private static void troubleOption(VerificationActivity screen, int option) throws Exception {
    // The looper runs after opening the dialog so its fragment exists, and again after the tap so
    // the option's work is processed.
    screen.findViewById(R.id.didnt_get_the_code).performClick();
    ShadowLooper.idleMainLooper();
    VerificationDialog dialog = (VerificationDialog) screen.getFragmentManager().findFragmentByTag("verificationActivityDialog");
    dialog.getDialog().findViewById(option).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Registers and verifies with the PIN from the SMS; returns the intent verification starts. */
  static Intent signUp(String iso3, String national) throws Exception {
    // receiveSms lets the PIN reach the verification screen; peeking waits without taking the
    // intent, Device.settle lets pending work finish, and only then is the started intent taken.
    Intent verification = register(iso3, national);
    VerificationActivity screen = Device.open(VerificationActivity.class, verification);
    Servers.receiveSms();
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    Device.settle();
    return shadowOf(screen).getNextStartedActivity();
  }

  /**
   * Registers a new user as the app leads one there, from the router to the registration screen;
   * returns the intent registration starts.
   */
  static Intent register(String iso3, String national) throws Exception {
    // Each registration begins from newUser, so no account carries over, and WelcomeActivity must
    // route to RegistrationActivity.
    newUser();
    Activity welcome = Device.open(WelcomeActivity.class, null);
    Intent registration = shadowOf(welcome).getNextStartedActivity();
    assertStarted(RegistrationActivity.class, registration);
    RegistrationActivity screen = Device.open(RegistrationActivity.class, registration);
    pickCountry(screen, iso3);
    ((EditText) screen.findViewById(R.id.phoneno)).setText(national);
    screen.findViewById(R.id.register_btn).performClick();
    // Registration contacts the servers off the main thread, so the test polls until an activity
    // is started, peeking so the intent can still be taken and returned.
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    return shadowOf(screen).getNextStartedActivity();
  }

  /** A device without an account: no profile, the sync state of a new install. */
  static void newUser() throws Exception {
    User.signedOut();
    UserRec.getInstance().vcardStatus = 1;
  }

  /**
   * Selects each entry whose label starts with the ISO3 code, so with several matches the last one
   * wins and with none the selection stays; the looper then runs any posted selection callbacks.
   */
  static void pickCountry(Activity screen, String iso3) {
    Spinner country = screen.findViewById(R.id.country_code);
    for (int i = 0; i < country.getCount(); i++) {
      if (country.getItemAtPosition(i).toString().startsWith(iso3)) {
        country.setSelection(i);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  /**
   * Fails with "nothing started" on a null intent, otherwise compares the target activity's class
   * name with the expected one.
   */
  static void assertStarted(Class<?> expected, Intent intent) {
    assertNotNull("nothing started", intent);
    assertEquals(expected.getName(), intent.getComponent().getClassName());
  }
}
