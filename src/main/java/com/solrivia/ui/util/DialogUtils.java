/*
 * Static helpers that show and dismiss the app's dialogs. The dismiss helpers ignore any exception
 * from dismiss and move the call to the main thread when needed. Most fragment dialogs are shown
 * under a fixed tag, and an existing fragment with that tag is removed in the same transaction so
 * only one copy is shown. Every show call catches IllegalStateException and logs it to Crashlytics
 * instead of crashing. ReportUserDialog builds and sends a moderation IQ on a background thread.
 */
package com.solrivia.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import app.dialogs.DeleteChatDialog;
import app.dialogs.LeaveGroupDialog;
import app.chat.model.MessageRec;
import app.profile.Jid;
import push.PushTokenSender;
import app.sticker.StickerPickerDialog;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.IqRequests;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.BusyProgressDialogFragment;
import com.solrivia.ui.fragment.conversation.MessageDetailsDialogFragment;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class DialogUtils {

  /** Dismisses a dialog fragment, ignoring any failure */
  static void dismissDialogFragment(DialogFragment fragment) {
    // Any exception from dismiss, for example when the fragment is no longer attached, is
    // swallowed.
    try {
      fragment.dismiss();
    } catch (Exception e) {
      // ignored
    }
  }

  public static void dismissDialogFragmentSafely(final DialogFragment dialogFragment) {
    if (dialogFragment != null) {
      // Comparing the current looper with the main looper tells whether this is the UI thread.
      // Otherwise the dismissal is posted, so it runs later and not before this method returns.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        // We are in the UI thread, call dismissDialog directly
        dismissDialogFragment(dialogFragment);
      } else {
        // We are not on the UI thread, post the dismissal to the main thread
        AppUtils.postToMainThread(new Runnable() {
          public void run() {
            dismissDialogFragment(dialogFragment);
          }
        });
      }
    }
  }

  /** Dismisses a dialog, ignoring any failure */
  static void dismissDialog(Dialog dialog) {
    try {
      dialog.dismiss();
    } catch (Exception e) {
      // ignored
    }
  }

  public static void dismissDialogSafely(final Dialog dialog) {
    if (dialog != null) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        // We are in the UI thread, call dismissDialog directly
        dismissDialog(dialog);
      } else {
        // We are not on the UI thread, post the dismissal to the main thread
        AppUtils.postToMainThread(new Runnable() {
          public void run() {
            dismissDialog(dialog);
          }
        });
      }
    }
  }

  /**
   * Displays a busy (spinning wheel) dialog.
   * 
   * @param activity
   * @return the Fragment showing the dialog.
   */
  public static DialogFragment showBusyDialog(Activity activity) {
    // Returns null when the activity or its FragmentManager is null. The fragment is still
    // returned when show threw and was logged.
    BusyProgressDialogFragment busyDlg = null;
    if (activity != null) {
      FragmentManager fm = activity.getFragmentManager();
      if (fm != null) {
        FragmentTransaction ft = fm.beginTransaction();
        // The "busyDialog" tag is shared with hideBusyDialog. Removing the previous fragment in
        // the same transaction keeps at most one busy dialog.
        Fragment prev = fm.findFragmentByTag("busyDialog");
        if (prev != null) {
          ft.remove(prev);
        }
        busyDlg = new BusyProgressDialogFragment();
        try {
          busyDlg.show(ft, "busyDialog");
        } catch (IllegalStateException e) {
          Crashlytics.logException(e);
        }
      }
    }
    return busyDlg;
  }

  /**
   * Hides the currently shown busy dialog.
   * 
   * @param activity
   */
  public static void hideBusyDialog(Activity activity) {
    // Unlike showBusyDialog, this needs a non-null activity. dismissAllowingStateLoss lets the
    // dismissal go through after the activity state is saved.
    FragmentManager fm = activity.getFragmentManager();
    BusyProgressDialogFragment busyDlg =
        (BusyProgressDialogFragment) fm.findFragmentByTag("busyDialog");
    if (busyDlg != null) {
      busyDlg.dismissAllowingStateLoss();
    }
  }

  public static void showToast(String text) {
    // Uses the application context, so a toast can be shown without an activity.
    Context con = App.context;
    Toast toast = Toast.makeText(con, text, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  public static void showSendErrorDialog(Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.video_send_error_header);
    builder
        .setMessage(R.string.video_send_error_message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          // No action is needed, because an AlertDialog button closes the dialog by default.
          public void onClick(DialogInterface dialog, int id) {

          }
        });
    AlertDialog alert = builder.create();
    try {
      alert.show();
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

  public static void showMessageDetail(Activity activity, MessageRec message) {

    FragmentManager fm = activity.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("message_detail");
    if (prev != null) {
      ft.remove(prev);
    }
    MessageDetailsDialogFragment messageDetailDlg = new MessageDetailsDialogFragment();
    // The message is set directly on the fragment's field before show, not passed through
    // arguments.
    messageDetailDlg.message = message;
    try {
      messageDetailDlg.show(ft, "message_detail");
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

  public static void showUnfollowConfirm(final String jid, Context context) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.unfollow_confirm_header);

    String message = App.context.getString(R.string.unfollow_confirm_message);
    // setCancelable(false) is later relaxed by setCanceledOnTouchOutside(true), which also makes
    // the dialog cancelable. Back and outside taps therefore close it without unfollowing.
    builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.unfollow_positive_button_text,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The unfollow only runs on the positive button, as an async task that gets only
                // the jid.
                new PushTokenSender.UnfollowTask().execute(jid);
              }
            });
    builder.setNegativeButton(R.string.negative_button_text, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

      }
    });

    AlertDialog alert = builder.create();
    alert.setCanceledOnTouchOutside(true);
    try {
      alert.show();
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }

  }

  public interface StringCallback {
    public void onResult(String result);
  }

  public static void showRenameDialog(final Activity activity, String currentGroupName,
      final StringCallback callback) {
    // A rename allows 2 to 18 characters, and the same string serves as title and confirm label.
    showTextInputDialog(activity, 2, 18, currentGroupName, callback, R.string.rename,
        R.string.rename);
  }

  public static void showTextInputDialog(final Activity activity, int minimumInputSize,
      int maximumInputSize, String oldValue, final StringCallback callback, int titleId,
      int okButtonId) {
    // Without an activity there is nothing to inflate into, so the call does nothing.
    if (activity == null) {
      return;
    }

    LayoutInflater inflater = activity.getLayoutInflater();
    final View view = inflater.inflate(R.layout.text_input_dialog, null, false);

    AlertDialog alert =
        new AlertDialog.Builder(activity)
            .setTitle(titleId)
            .setView(view)
            .setNegativeButton(activity.getString(R.string.negative_button_text),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
            .setPositiveButton(activity.getString(okButtonId),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    EditText groupNameView = (EditText) view.findViewById(R.id.text_input);
                    // The callback gets the trimmed text, so "  Team  " arrives as "Team".
                    String groupName = groupNameView.getText().toString().trim();
                    callback.onResult(groupName);
                    dialog.dismiss();
                  }
                }).create();

    alert.setCanceledOnTouchOutside(true);
    // show must run before findViewById and getButton, because the AlertDialog builds its content
    // and buttons while showing. That is also why a failed show returns early.
    try {
      alert.show();
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
      return;
    }

    final EditText textInput = (EditText) alert.findViewById(R.id.text_input);
    TextView textCounter = (TextView) alert.findViewById(R.id.chars_counter);
    Button button1 = alert.getButton(AlertDialog.BUTTON_POSITIVE);

    textInput.setText(oldValue);
    // Prefills the old value and places the cursor at its end.
    textInput.setSelection(textInput.getText().length());

    InputHelper.setMaxLength(textInput, maximumInputSize);
    // The counter gets the positive button along with both limits, so it can tie the button to the
    // input length.
    InputHelper.attachCharacterCounter(activity, textInput, textCounter, button1, maximumInputSize,
        minimumInputSize);
  }

  public static void showStickerPicker(ChatActivity activity) {
    // The whole transaction sits inside the try, so a failure anywhere in it is only logged.
    try {
      FragmentManager fm = activity.getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = activity.getFragmentManager().findFragmentByTag("stickerpicker");
      if (prev != null) {
        ft.remove(prev);
      }
      DialogFragment dialogFragment = StickerPickerDialog.newInstance();
      dialogFragment.show(ft, "stickerpicker");
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * Creates an indeterminate progress dialog with a customized theme.
   * 
   * @param context a context for the dialog.
   * @return the progress dialog.
   */
  public static ProgressDialog createProgressDialog(Context context) {
    // Only creates the themed dialog; the caller sets it up and shows it.
    return new ProgressDialog(context, R.style.SolriviaAppTheme_ProgressDialog);
  }

  public static void showReportUserDialog(ChatActivity activity, String jid) {
    if (activity == null)
      return;
    FragmentManager fm = activity.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ReportUserDialog reportUserDialog = new ReportUserDialog();
    Bundle bundle = new Bundle();
    // The jid goes in the arguments bundle, so it is still there when the fragment is recreated.
    bundle.putString("jid", jid);
    reportUserDialog.setArguments(bundle);
    try {
      reportUserDialog.show(ft, "reportUserDialog");
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

  public static final class ReportUserDialog extends DialogFragment {
    /**
     * Starts at 0 to match the item preselected in setSingleChoiceItems, and each click updates
     * it.
     */
    private int selectedIndex = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.report_inappropriate_content)
          .setSingleChoiceItems(R.array.report_user_choice_array_v2, 0,
              new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  selectedIndex = which;
                }
              })
          .setPositiveButton(R.string.report_button, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

              // The IQ round trip runs on a new thread so that the blocking send stays off the UI
              // thread.
              new Thread(new Runnable() {

                public void run() {
                  String user = getArguments().getString("jid");
                  // Only the user part of the jid is reported, and it is also used to pick the
                  // target domain.
                  final String name = new Jid(user).getUser();
                  String type = "spam";

                  IQ reportedAbuseIQ = new IQ() {
                    public String getChildElementXML() {

                      String reportType = "spam";
                      // Index 0 maps to "spam" and index 2 to "behavior". Index 1 and any other
                      // index map to "content".
                      switch (selectedIndex) {
                      case 0:
                        reportType = "spam";
                        break;
                      case 2:
                        reportType = "behavior";
                        break;
                      default:
                        reportType = "content";
                      }

                      // The name is XML-escaped before it is put into the query element.
                      return "<query xmlns=\"solrivia:moderation:reportabuse\"><username>"
                          + StringUtils.escapeForXML(name)
                          + "</username><origin>community</origin><type>" + reportType
                          + "</type></query>";
                    }
                  };

                  reportedAbuseIQ.setType(IQ.Type.SET);

                  try {

                    // The same index mapping is repeated here for the analytics reason.
                    switch (selectedIndex) {
                    case 0:
                      type = "spam";
                      break;
                    case 2:
                      type = "behavior";
                      break;
                    default:
                      type = "content";
                    }
                    Analytics.logEvent2("reported user", "source", "community", "reason", type);

                    // The IQ goes to "official." plus the domain for the user part and blocks
                    // until a reply. An interruption ends the thread silently.
                    IqRequests.sendIqAndWait(reportedAbuseIQ,
                        "official." + FederationUtils.getDomainForPhone(name));

                  } catch (InterruptedException ie) {
                    // ignored
                  }
                }
              }).start();
            }
          }).setNegativeButton(R.string.negative_button_text, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // User cancelled the dialog
            }
          });
      return builder.create();
    }
  }

  /**
   * Shows the dialog to confirm deleting or leaving a group.
   * 
   * @param chatActivity the activity that shows the dialog
   * @param groupJid the jid of the group
   * @param groupName the name of the group
   */
  public static void showDeleteOrLeaveGroupDialog(ChatActivity chatActivity, Jid groupJid,
      String groupName) {
    Bundle bundle = new Bundle();
    // The group jid and name travel as string arguments under these keys.
    bundle.putString("solrivia_param_jid", groupJid.toString());
    bundle.putString("solrivia_param_TEXT", groupName);
    LeaveGroupDialog deleteDialogFragment = new LeaveGroupDialog();
    deleteDialogFragment.setArguments(bundle);
    try {
      // Shown through the FragmentManager directly, with no removal of an earlier copy under the
      // same tag.
      deleteDialogFragment.show(chatActivity.getFragmentManager(),
          "DeleteOrLeaveGroupConfirmDialog");
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }

  }

  /**
   * Shows the dialog to confirm deleting a chat.
   * 
   * @param chatActivity the activity that shows the dialog
   * @param jid the jid of the chat
   * @param needGoBackAfterAction whether to go back once the chat is deleted
   */
  public static void showDeleteChatDialog(ChatActivity chatActivity, Jid jid,
      boolean needGoBackAfterAction) {
    Bundle bundle = new Bundle();
    bundle.putString("solrivia_param_jid", jid.toString());
    // The flag goes to the dialog so it can decide whether to go back after deleting.
    bundle.putBoolean("arg_need_go_back_after_action", needGoBackAfterAction);
    DeleteChatDialog deleteDialogFragment = new DeleteChatDialog();
    deleteDialogFragment.setArguments(bundle);
    try {
      deleteDialogFragment.show(chatActivity.getFragmentManager(), "DeleteChatConfirmDialog");
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

}
