/*
 * Shows a friend's profile from the roster table, falling back to a stored vcard and then to
 * fetching one over the network. loadContact gets that data, passes it to setContact to fill the
 * views, and rebuilds the toolbar menu and icons from the contact's blocked, muted, favourite and
 * subscription state. Menu actions do their network work in the background and then call
 * loadContact on the main thread, so the screen and menu show the result. Roster changes arrive
 * through the Subscriptions registration in onItemSelected, which reloads only for the contact on
 * screen. The contact field is shared state, written by setContact and onItemSelected and read by
 * every menu action.
 */
package com.solrivia.ui.fragment.friends;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.UserVcard;

import app.database.RosterTable;
import app.database.VcardTable;

import app.profile.Jid;
import app.profile.UserProfileHelper;

import app.toolbar.ToolbarManager;

import ce.Subscriptions;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.BlockingManager;
import com.solrivia.comm.xmpp.managers.MuteManager;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.service.FriendService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.BaseProfileFragment;
import com.solrivia.ui.fragment.OnItemSelectedListener;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;

import org.apache.android.xmpp.R;

/**
 * Show fields from friend VCard/Roster.
 */
public final class FriendProfileFragment extends BaseProfileFragment implements Toolbar.OnMenuItemClickListener, 
    OnItemSelectedListener {

  /**
   * Maximum number of attempts to download a friend's vcard.
   */
  private static final int MAX_FETCH_RETRIES = 5;

  /**
   * Contact object to show.
   */
  ContactSummary contact;
  
  /**
   * Number of attempts to download the vcard info.
   */
  private int fetchRetries = 0;

  static {
    // Registers the roster table under the same key that onViewCreated later registers again,
    // there with this fragment as listener.
    Subscriptions.register("FriendProfile", RosterTable.getInstance());
  }
  
  @Override
  protected final void setContact(final ContactSummary currentContact) {
    // The base class is updated first, even for null; the rest runs only when a contact was found.
    super.setContact(currentContact);
    
    if (currentContact != null) {
      contact = currentContact;
      if (AppUtils.isNotEmpty(contact.coverUrl)) {
        final String coverUrl = UserProfileHelper.mixId(contact.coverUrl, String.valueOf(contact.visible));
        nameView.setText(coverUrl);
      }
      // The phone number is the user part of the jid, shown only when the contact is in the
      // phonebook.
      final String phone = contact.getJidUser();
      if (AppUtils.isNotEmpty(phone) && contact.inPhonebook) {
        phoneView.setText(AppUtils.formatPhoneNumber(phone));
        phoneView.setVisibility(View.VISIBLE);
      }
      // Any user type other than SOLRIVIA hides the friend button.
      if (RosterTable.getUserType(new Jid(jid)) != RosterTable.UserType.SOLRIVIA) {
        friendButton.setVisibility(View.GONE);
      }
    }
    
  }
  
  /**
   * Looks up the roster first, then the vcard table, then fetches a vcard in the background and
   * calls itself again afterwards. For example, with no roster row and no vcard, up to five
   * fetches run; on the sixth call nothing is fetched and setContact receives null. fetchRetries
   * is never reset, so the limit of five holds for the life of this instance.
   */
  final void loadContact() {
    // Posted callbacks can arrive after the fragment is removed; isAdded stops the reload then.
    if (isAdded()) {
      ContactSummary contactRec = RosterTable.getPerson(jid);
      if (contactRec == null) {
        UserVcard vcard = VcardTable.getVcard(jid);
        if (vcard == null && fetchRetries < MAX_FETCH_RETRIES) {
          fetchRetries++;
          AppUtils.runInBackgroundThenPost(new Runnable() {
            @Override
            public void run() {
              final ContactSummary contactSummary = VCardManager.fetchVCard(new Jid(jid));
              if (contactSummary != null) {
                new StringBuilder("PersonRec after fetching vcard =").append(contactSummary.toString());
              }
            }
          }, new Runnable() {
            @Override
            public void run() {
              loadContact();
            }
          });
          return;
        }
        if (vcard != null) {
          contactRec = VcardTable.toGroupInfo(vcard, new Jid(jid));
          new StringBuilder("PersonRec=").append(contactRec.toString());
        }
      }
      setContact(contactRec);
      final ChatActivity chatActivity = (ChatActivity) getActivity();
      if(chatActivity != null) {
        // The menu depends on the contact just loaded, so it is rebuilt after each load.
        updateToolbarMenu(chatActivity.toolbarHelper);
      }
    }
  }

  @Override
  public final void onItemSelected(final ContactRec item) {
    new StringBuilder("doContactUpdating(").append(item).append(")");
    // Only an update equal to the shown contact triggers a reload; the switch to the main thread
    // is needed because loadContact touches views.
    if (item instanceof ContactSummary && item.equals(contact)) {
      AppUtils.postToMainThread(new Runnable() {
        @Override
        public void run() {
          contact = (ContactSummary) item;
          loadContact();
        }
      });
    }
  }

  @Override
  public final void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    messageButton.setVisibility(View.VISIBLE);
    messageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AppUtils.isNotEmpty(jid)) {
          ChatNavigator.openConversation((ChatActivity) getActivity(), new Jid(jid), false);
        }
      }
    });
    profileLinkView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ((ChatActivity) getActivity()).updateStatusBar();
        AppUtils.openSenderProfile((ChatActivity) getActivity(), jid);
      }
    });
    avatarView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ((ChatActivity) getActivity()).updateStatusBar();
        AppUtils.openSenderAvatar((ChatActivity) getActivity(), jid);
      }
    });
    // Runs before the check below, since that check needs the contact it loads.
    loadContact();
    Subscriptions.register("FriendProfile", RosterTable.getInstance(), this);
    // The else branch runs after setContact, so a contact of another user type, or a missing one,
    // ends with the friend button INVISIBLE rather than GONE.
    if (contact != null && RosterTable.getUserType(new Jid(jid)) == RosterTable.UserType.SOLRIVIA) {
      showLoadingState();
      getLoaderManager().initLoader(0, null, this);
      friendButton.setVisibility(View.VISIBLE);
    } else {
      friendButton.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  public final void onResume() {
    super.onResume();
    // The vcard refresh is requested when arguments or their key set are missing, or the
    // start_chat_goes_back key is present; otherwise none is sent.
    if (getArguments() == null || getArguments().keySet() == null ||
            getArguments().keySet().contains("start_chat_goes_back")) {
      if (jid != null) {
        FriendService.startActionForJid("com.solrivia.service.profile.UPDATE_VCARD", new Jid(jid));
      }
    }
  }
  
  private void updateToolbarMenu(final ToolbarManager toolbarHelper) {
    // A blocked contact gets no menu and no unmute icon, only the unblock icon in the fourth slot;
    // tapping it unblocks and removes the icon.
    if (contact != null && contact.blocked) {
      final Resources resources = getResources();
      final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          setBlocked(false);
          toolbarHelper.removeFourthIcon();
        }
      };
      toolbarHelper.fourthIcon = toolbarHelper.addIcon(toolbarHelper.fourthIcon,
              clickListener,
              R.drawable.unblock, resources);
      toolbarHelper.toolbar.getMenu().clear();
      toolbarHelper.removeSecondIcon();
    } else {
      toolbarHelper.removeFourthIcon();
      // With FROM subscription status no menu is inflated and the second icon is left as it was.
      if (contact != null && !ContactRec.SubscriptionStatus.FROM.equals(contact.subscriptionStatus)
          && !contact.blocked) {
        toolbarHelper.inflateMenu(R.menu.friend_profile_menu, this);
        
        final Menu menu = toolbarHelper.toolbar.getMenu();
        // The two favourite items are shown as opposites, so exactly one is visible.
        menu.findItem(R.id.makeFavourite).setVisible(!contact.favourite);
        menu.findItem(R.id.unFavourite).setVisible(contact.favourite);
        
        if (RosterTable.getUserType(new Jid(jid)) == RosterTable.UserType.SOLRIVIA) {
          menu.setGroupVisible(R.id.mute_option, !MuteManager.isMuted(contact));
          menu.setGroupVisible(R.id.unmute_option, com.solrivia.comm.xmpp.managers.MuteManager.isMuted(contact));
          menu.setGroupVisible(R.id.block_option, !contact.blocked);
        } else {
          menu.setGroupVisible(R.id.mute_option, false);
          menu.setGroupVisible(R.id.unmute_option, false);
          menu.setGroupVisible(R.id.block_option, false);
          menu.findItem(R.id.report).setVisible(false);
        }
        // A muted contact also gets a toolbar unmute shortcut in the second slot.
        if (com.solrivia.comm.xmpp.managers.MuteManager.isMuted(contact)) {
          final Resources resources = getResources();
          final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              unmuteContact();
            }
          };
          toolbarHelper.secondIcon = toolbarHelper.addIcon(toolbarHelper.secondIcon, clickListener, R.drawable.unmute, resources);
        } else {
          toolbarHelper.removeSecondIcon();
        }
      }
    }
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // Removes the icons this fragment may have added; the null check covers the activity already
    // being gone.
    final ChatActivity chatActivity = (ChatActivity) getActivity();
    if (chatActivity != null) {
      chatActivity.toolbarHelper.removeSecondIcon();
      chatActivity.toolbarHelper.removeFourthIcon();
      chatActivity.updateStatusBar();
    }
  }
  
  @Override
  public final void configureToolbar(final ChatActivity activity) {
    super.configureToolbar(activity);
    if (contact != null) {
      // The contact's thumbnail text is used as the colour if set; otherwise the theme colour
      // becomes "#RRGGBB", the mask dropping alpha, e.g. 0xFF3366CC gives "#3366CC".
      String themeHexColor = null;
      if (AppUtils.isNotBlank(contact.thumbnail)) {
        themeHexColor = contact.thumbnail;
      } else {
        themeHexColor = String.format("#%06X", (0xFFFFFF & ThemeHelper.getThemeColor()));
      }
      try {
        // Text that parseColor cannot read throws IllegalArgumentException; the catch logs it to
        // Crashlytics and leaves the colours as they were.
        final int themeColor = Color.parseColor(themeHexColor);
        final ChatActivity chatActivity = (ChatActivity) getActivity();
        if (chatActivity != null) {
          chatActivity.setThemeColor(themeColor);
        }
        CoverLoader.getInstance();
        resetToolbarBackground(chatActivity, CoverLoader.resolveCoverRequest(jid, false, null));
        // This tint is replaced at the end of the block by the parsed colour.
        messageButton.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getThemeColor()));
        // setStatusBarColor exists only from API 21, and the flags make the window draw its own
        // status bar colour.
        if (chatActivity != null && Build.VERSION.SDK_INT >= 21) {
          final Window window = chatActivity.getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          window.setStatusBarColor(themeColor);
        }
        avatarView.setBackgroundColor(themeColor);
        messageButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
      } catch (IllegalArgumentException e) {
        com.crashlytics.android.Crashlytics.log("Cannot parse theme color " + e.getMessage());
        new StringBuilder("Cannot parse theme color ").append(e.getMessage());
      }
    }
    // Runs whether or not a contact or colour was found.
    updateToolbarMenu(activity.toolbarHelper);
  }
  
  private void setMuteUntil(final long nowTimeStamp, final MuteManager.MuteDuration muteDuration) {
    new StringBuilder("mute(").append(nowTimeStamp).append(", ").append(muteDuration).append(")");
    if (contact != null) {
      // The mute fields are set on the main thread first; if muteChat then fails, the background
      // step clears both.
      contact.muteTimeStamp = nowTimeStamp;
      contact.timeOffset = muteDuration;
      AppUtils.runInBackgroundThenPost(new Runnable() {
        @Override
        public void run() {
          if (!com.solrivia.comm.xmpp.managers.MuteManager.muteChat(contact.jid, 
              contact.muteTimeStamp, contact.timeOffset)) {
            contact.muteTimeStamp = null;
            contact.timeOffset = null;
          }
        }
      }, new Runnable() {
        @Override
        public void run() {
          // The toast is shown only when formatMuteTime returns non-empty text; the reload runs in
          // either case.
          if (AppUtils.isNotEmpty(contact.formatMuteTime())) {
            Toast.makeText(getActivity(), getString(R.string.muted_until, 
                contact.formatMuteTime()), Toast.LENGTH_SHORT).show();
          }
          loadContact();
        }
      });
      
    }
  }
  
  private void unmuteContact() {
    if (contact != null) {
      AppUtils.runInBackgroundThenPost(new Runnable() {
        @Override
        public void run() {
          // The toast and reload in the second runnable run after this call, whatever it returns.
          com.solrivia.comm.xmpp.managers.MuteManager.unmuteChat(contact.jid);
        }
      }, new Runnable() {

        @Override
        public void run() {
          Toast.makeText(getActivity(), getString(R.string.unmute_notification), 
              Toast.LENGTH_SHORT).show();
          loadContact();
        }
      });
    }
  }
  
  private void setBlocked(final boolean block) {
    new StringBuilder("block(").append(block).append(")");
    if (block) {
      // A one-element array carries the background result to the main-thread runnable, which
      // cannot write a captured local.
      final boolean[] created = new boolean[1];
      AppUtils.runInBackgroundThenPost(new Runnable() {
        @Override
        public void run() {
          created[0] = com.solrivia.comm.xmpp.managers.RosterManager.createRosterEntry(contact);
        }
      }, new Runnable() {
        @Override
        public void run() {
          // The block confirmation dialog is shown only when creating the roster entry returned
          // true.
          if (created[0]) {
            UserProfileHelper.showBlockConfirmDialog(FriendProfileFragment.this, new Jid(contact.jid));
          }
          loadContact();
        }
      });
    } else {
      AppUtils.runInBackgroundThenPost(new Runnable() {
        @Override
        public void run() {
          BlockingManager.unblock(contact.jid);
        }
      }, new Runnable() {
        @Override
        public void run() {
          loadContact();
        }
      });
    } 
  }
  
  private void setFavourite(final boolean favourite) {
    // Nothing reloads here, so the menu's favourite items keep their state until the next load.
    UserProfileHelper.setFavouriteById(jid, favourite);
  }
  
  @Override 
  public final boolean onMenuItemClick(final MenuItem item) {
    // One timestamp serves all three mute choices, which differ only in duration.
    final long nowTimeStamp = System.currentTimeMillis();
    switch(item.getItemId()) {
    case R.id.mute_one_week:
      setMuteUntil(nowTimeStamp, MuteManager.MuteDuration.INTERVAL_ONE_WEEK);
      break;
    case R.id.mute_eight_hour:
      setMuteUntil(nowTimeStamp, MuteManager.MuteDuration.INTERVAL_EIGHT_HOURS);
      break;
    case R.id.mute_one_hour:
      setMuteUntil(nowTimeStamp, MuteManager.MuteDuration.INTERVAL_ONE_HOUR);
      break;
    case R.id.unmute:
      unmuteContact();
      break;
    case R.id.rename:
      if (contact != null) {
        DialogUtils.showRenameDialog((ChatActivity) getActivity(), contact.username, 
                new DialogUtils.StringCallback() {
                  @Override
                  public void onResult(final String name) {
                    // The new name is set on the contact right away, but the roster table is
                    // written only when the server rename succeeds.
                    contact.username = name;
                    AppUtils.runInBackgroundThenPost(new Runnable() {
                      @Override
                      public void run() {
                        if (com.solrivia.comm.xmpp.managers.RosterManager
                            .updateRosterName(contact.jid, contact.username)) {
                          RosterTable.updateUsername(contact.jid, contact.username);
                        }
                      }
                    }, new Runnable() {
                      @Override
                      public void run() {
                        loadContact();
                      }
                    });
                  }
        });
      }
      break;
    case R.id.report:
      DialogUtils.showReportUserDialog((ChatActivity) getActivity(), jid);
      break;
    case R.id.makeFavourite:
      setFavourite(true);
      break;
    case R.id.block_user:
      setBlocked(true);
      break;
    case R.id.unFavourite:
      setFavourite(false);
      break;
    default:
      break;
    }
    // Returns true for every item, including ones the switch ignores.
    return true;
  }
}
