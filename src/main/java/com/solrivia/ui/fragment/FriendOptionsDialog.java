/*
 * Long-press options dialog for a friend. It adds a favourite or unfavourite button for user
 * contacts to the options that ContactOptionsFragment provides. Either favourite button updates
 * the contact through UserProfileHelper and then closes the dialog. Every other click goes to the
 * superclass.
 */
package com.solrivia.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;

import app.database.RosterTable;

import org.apache.android.xmpp.R;

import app.profile.UserProfileHelper;

public final class FriendOptionsDialog extends ContactOptionsFragment implements View.OnClickListener {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.long_press_options_friends, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Favourite controls appear only when isUser is true. Exactly one is shown, chosen from
    // the contact's current roster state.
    if (contact.isUser()) {
      int vid = R.id.makeFavourite;
      if (RosterTable.isFavorite(contact)) {
        vid = R.id.unFavourite;
      }
      View btn = view.findViewById(vid);
      btn.setOnClickListener(this);
      btn.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Tells the shared options that the profile is being opened from the friend list.
   */
  @Override
  ChatNavigator.OpenSource getProfileSource() {
    return ChatNavigator.OpenSource.FRIEND_LIST;
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.makeFavourite:
      UserProfileHelper.setFavourite(contact, true);
      DialogUtils.dismissDialogFragmentSafely(this);
      break;
    case R.id.unFavourite:
      UserProfileHelper.setFavourite(contact, false);
      DialogUtils.dismissDialogFragmentSafely(this);
      break;
    default:
      // Clicks on the inherited options are handled by ContactOptionsFragment.
      super.onClick(view);
    }
  }
}
