/*
 * Base dialog for changing a profile image. It offers camera, gallery and, when hasAvatar is true,
 * removal. Subclasses supply the title, the existing-image check and the crop step. Results come
 * back through ChatMediaHelper, which the dialog joins on attach. A camera or gallery result is
 * passed to cropImage, and the cropped file arrives in handleIntent, which uploads it through
 * ProfileImageService. While the dialog is not resumed, dismissal is postponed until onResume.
 */
package com.solrivia.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.service.ProfileImageService;
import com.solrivia.ui.util.ActivityResultHandler;
import com.solrivia.ui.util.ChatMediaHelper;

import de.greenrobot.event.EventBus;
import events.UploadStateEvent;

import org.apache.android.xmpp.R;

import app.profile.Jid;

public abstract class ProfileImageDialog extends DialogFragment implements View.OnClickListener, ActivityResultHandler {

  /**
   * Target of both removal and upload. When it is null, neither one happens.
   */
  public Jid jid;

  /**
   * Saved by handleResult for handleIntent, which uploads with this field rather than getActivity.
   * dismiss clears it.
   */
  private Activity activity;

  /**
   * Records a dismissal requested while the dialog was not resumed, and onResume carries it out.
   */
  private boolean pendingDismiss;

  @Override
  public void onAttach(Activity activity) {
    // Reset on every attach so a flag left over from an earlier attachment cannot close the new
    // dialog.
    pendingDismiss = false;
    super.onAttach(activity);
    // Registered so ChatMediaHelper can deliver results here. dismiss and onDetach remove it again.
    ChatMediaHelper.addListener(this);
  }

  @Override
  public void onDetach() {
    ChatMediaHelper.removeListener(this);
    super.onDetach();
  }

  @Override
  public void dismiss() {
    // super.dismiss can throw at an unsuitable lifecycle moment. The exception is logged, and
    // activity then stays set.
    try {
      super.dismiss();
      activity = null;
    } catch (IllegalStateException ex) {
      Crashlytics.logException(ex);
    } catch (NullPointerException ex) {
      Crashlytics.logException(ex);
    }
    // Done even if dismissal failed, so the dialog receives no more results.
    ChatMediaHelper.removeListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.dialog_profile_camera_or_gallery, container);
    view.findViewById(R.id.gallery_layout).setOnClickListener(this);
    view.findViewById(R.id.camera_layout).setOnClickListener(this);
    final TextView title = (TextView) view.findViewById(R.id.dialog_title);
    setTitleText(title);
    // The remove option stays hidden unless the subclass reports an existing image.
    if (hasAvatar()) {
      final View removeLayout = view.findViewById(R.id.remove_image_layout);
      removeLayout.setOnClickListener(this);
      removeLayout.setVisibility(View.VISIBLE);
    }
    return view;
  }

  protected abstract void setTitleText(TextView title);

  protected abstract boolean hasAvatar();

  @Override
  public void onClick(View v) {
    final Activity activity = getActivity();
    if (activity != null) {
      switch (v.getId()) {

      case R.id.camera_layout:
        ChatMediaHelper.startCamera(activity);
        break;

      case R.id.gallery_layout:
        ChatMediaHelper.pickImage(activity);
        break;

      case R.id.remove_image_layout:
        if (jid != null) {
          // isAvatar is true only for AvatarPickerFragment, so ChangeCoverDialog sends false.
          EventBus.getDefault().post(new UploadStateEvent(0, this instanceof AvatarPickerFragment));
          final Intent i = new Intent(activity, ProfileImageService.class);
          i.putExtra("JID", jid.toString());
          i.putExtra("isAvatar", this instanceof AvatarPickerFragment);
          i.putExtra("action_remove", true);
          activity.startService(i);
          dismiss();
        }
        break;
      }
    }
  }

  @Override
  public final void handleCancel() {
    // A cancel can arrive while the dialog is paused, so dismissal may wait for onResume.
    dismissOrDefer();
  }

  @Override
  public final void handleResult(int requestCode, Intent data) {
    final Activity activity = getActivity();
    if (activity != null) {
      // Saved because handleIntent uploads using this field.
      this.activity = activity;
      switch (requestCode) {
      case 1:
        // picture taken with the camera
        if (ChatMediaHelper.filePath != null) {
          // The camera path is wrapped in an intent so cropImage gets the same form as a gallery
          // result. The media scan then runs on the same URI.
          final Uri imageUri = Uri.parse(ChatMediaHelper.filePath);
          final Intent imageData = new Intent();
          imageData.setData(imageUri);
          cropImage(imageData);
          ChatMediaHelper.scanMediaFile(activity, imageUri);
        }
        break;
      case 2:
        // picture picked from the gallery
        cropImage(data);
        break;
      }
    }
  }

  protected abstract void cropImage(Intent data);

  @Override
  public final void handleIntent(Intent intent) {
    if (intent != null) {
      final Bundle bundle = intent.getExtras();
      if (bundle != null) {
        // The cropped file's location is taken from the MediaStore.EXTRA_OUTPUT extra.
        final Uri target = bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
        if (target != null) {
          final String filePath = target.getPath();
          // If handleResult never saved an activity, or jid is null, uploadImage does nothing.
          uploadImage(activity, jid, getJobTag(), filePath, this);
        }
      }
    }
    // Runs whether or not a cropped file was found.
    dismissOrDefer();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (pendingDismiss) {
      pendingDismiss = false;
      dismiss();
    }
  }

  private void dismissOrDefer() {
    if (isResumed()) {
      dismiss();
    } else {
      pendingDismiss = true;
    }
  }

  private String getJobTag() {
    final Bundle arguments = getArguments();
    // The job tag is optional and is null when there are no arguments or no such key.
    return arguments == null ? null : arguments.getString("jobTag", null);
  }

  /**
   * Static so callers without a dialog can upload. A null dialog counts as an avatar: null or
   * AvatarPickerFragment gives isAvatar true, while ChangeCoverDialog gives false.
   */
  public static void uploadImage(Context context, Jid jid, String jobTag, String filePath, DialogFragment dialog) {
    if (context != null && jid != null) {
      EventBus.getDefault().post(new UploadStateEvent(0, dialog == null || dialog instanceof AvatarPickerFragment));
      Intent i = new Intent(context, ProfileImageService.class);
      i.putExtra("JID", jid.toString());
      i.putExtra("isAvatar", dialog == null || dialog instanceof AvatarPickerFragment);
      i.putExtra("filePath", filePath);

      // The job tag is added only when it is non-empty.
      if (AppUtils.isNotEmpty(jobTag)) {
        i.putExtra("jobTag", jobTag);
      }

      context.startService(i);
      // The dialog is dismissed only after the service has been started.
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }
}
