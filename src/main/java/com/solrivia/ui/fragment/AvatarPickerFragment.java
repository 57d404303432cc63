package com.solrivia.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solrivia.ui.util.CropOutputs;
import com.soundcloud.android.crop.Crop;

import app.chat.model.UserRec;

import org.apache.android.xmpp.R;

/**
 * Picker for the user's (or a group's) avatar, cropped to a square.
 */
public final class AvatarPickerFragment extends ProfileImageDialog {

  /** A picker whose picked file is reported under this request tag. */
  public static AvatarPickerFragment newInstance(String requestTag) {
    final AvatarPickerFragment fragment = new AvatarPickerFragment();
    final Bundle args = new Bundle();
    args.putString("jobTag", requestTag);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void setTitleText(TextView tv) {
    tv.setText(R.string.change_avatar);
  }

  @Override
  protected void cropImage(Intent data) {
    final Activity activity = getActivity();
    // A null intent or one without a Uri does nothing, so the dialog stays open.
    if (data != null && data.getData() != null) {
      new Crop(data.getData())
          .asSquare()
          .output(CropOutputs.create())
          .start(activity);
    }
  }

  @Override
  protected boolean hasAvatar() {
    // The remove option is shown only when an old avatar exists.
    return UserRec.getInstance().hasOldAvatar();
  }
}
