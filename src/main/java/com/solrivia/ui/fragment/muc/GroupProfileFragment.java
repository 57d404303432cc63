/*
 * Shows a group chat's profile (avatar, cover, member list and mute state) and a toolbar menu to
 * edit members, rename, mute, unmute, leave or delete the group. onResume and configureToolbar
 * both call loadArguments. Only its first call with a non-empty "jid" argument sets groupJid,
 * attaches this fragment to the member-table subscription and to the closure registered in the
 * static block, requests a vcard update and starts loadGroupAsync. loadGroupAsync reads the group
 * record and members in its first runnable and fills the header views in its posted runnable;
 * onItemSelected repeats that fill for an updated record. The fields group and members are written
 * by those runnables and read by the menu, mute and unmute code.
 */
package com.solrivia.ui.fragment.muc;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;

import app.chat.model.ContactRec;
import app.chat.model.UserRec;

import app.database.MucMemberTable;
import app.database.TriggerManager;
import app.database.VcardTable;

import app.dialogs.LeaveGroupDialog;

import app.profile.Jid;
import app.profile.UserProfileHelper;

import packets.GroupConfigMessage;

import events.ProfileChangedEvent;

import ce.ColumnUtils;
import ce.BackAfterMucDtdClosure;
import ce.Subscriptions;

import chat.adapter.ProfileMemberAdapter;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.MuteManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.service.FriendService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.OnItemSelectedListener;
import com.solrivia.ui.fragment.OnRefreshListener;
import com.solrivia.ui.fragment.ProfilePictureDialogFragment;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import java.util.List;

import org.apache.android.xmpp.R;

import org.jivesoftware.smack.packet.Message;

public class GroupProfileFragment extends AbstractBaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener, OnItemSelectedListener, OnRefreshListener
{
	/**
	 * Stays null until loadArguments sees a non-empty "jid" argument. Once it is set, later
	 * loadArguments calls skip the registration and the load, so a single instance only ever shows
	 * one group.
	 */
	Jid groupJid;
	/**
	 * Null until loadGroupAsync finds a row, and replaced by onItemSelected. updateMenu and the
	 * menu actions do nothing while it is null.
	 */
	ContactRec group;
	/**
	 * Assigned only when the group record reports isGroupChat(). While it is null or empty, the
	 * posted load step and onItemSelected stop right after the title is set.
	 */
	private List<ContactRec> members;
	private TextView memberCountView;
	private ImageView coverImage;
	private ImageView avatarView;
	private ListView memberList;
	private ProfileMemberAdapter memberAdapter;
	/**
	 * Cleared by onRefresh, and nothing here sets it back. From then on, the posted load step and
	 * onItemSelected return before touching the header views.
	 */
	private boolean isActive = true;
	private TextView muteTimeView;
	private JButton unmuteButton;
	/**
	 * Re-read from the arguments on every loadArguments call. It decides whether the start-chat
	 * button goes back via onBackNavigate or opens the conversation.
	 */
	private boolean startChatGoesBack;

	/**
	 * Runs once at class load, before any instance exists. loadArguments later fetches this
	 * closure from triggersByName by the same closureKey pair, so the two key strings here and
	 * there must stay identical.
	 */
	static
	{
		Subscriptions.register("GroupProfileFragment", MucMemberTable.getInstance() );
		TriggerManager.register( new BackAfterMucDtdClosure( ColumnUtils.closureKey( "BackAfterMucDtdClosure", "GroupProfileFragment" ), false ) );
	}

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The header and footer are added to the list here, before onViewCreated calls setAdapter,
		// the order older ListView versions require.
		View view = inflater.inflate( R.layout.group_profile, container, false );

		memberList = (ListView) view.findViewById( R.id.group_memberlist );

		// Headerview for group member list
		View headerView = inflater.inflate( R.layout.group_profile_header, memberList, false );
		memberList.addHeaderView( headerView );

		// Footerview for group member list
		View v = inflater.inflate(R.layout.empty_row, memberList, false);
		memberList.addFooterView(v);

		return view;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		this.screenTag = "group profile";

		// The host activity must be a ChatActivity; any other host fails this cast.
		memberAdapter = new ProfileMemberAdapter( (ChatActivity) getActivity() );

		memberList.setAdapter( memberAdapter );

		memberCountView = (TextView) view.findViewById( R.id.member_count );

		coverImage = (ImageView) view.findViewById( R.id.group_cover_image );
		coverImage.setOnClickListener( this );

		avatarView = (ImageView) view.findViewById( R.id.group_avatar_view );
		avatarView.setOnClickListener( this );

		ImageView cameraIcon = (ImageView) view.findViewById( R.id.group_camera_icon );
		cameraIcon.setOnClickListener( this );

		ThemeHelper.setTintedImage( cameraIcon, R.drawable.themeable_camera_icon, ThemeHelper.getThemeColor() );

		JButton startChatButton = (JButton) view.findViewById( R.id.group_start_chat_button );
		startChatButton.setDrawable( ThemeHelper.getButtonBackground( getActivity() ) );
		startChatButton.setOnClickListener( this );

		unmuteButton = (JButton) view.findViewById( R.id.unMuteBtn );
		unmuteButton.setOnClickListener( this );
		unmuteButton.setDrawable( ThemeHelper.getButtonBackground( getActivity() ) );

		muteTimeView = (TextView) view.findViewById( R.id.muteTime );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Because loadArguments only loads while groupJid is null, returning to this screen just
		// re-reads startChatGoesBack and does not reload the group.
		loadArguments();
	}

	@Override
	public void onClick( View clickedView )
	{
		ChatActivity activity = (ChatActivity) getActivity();

		// getActivity() is null once the fragment is detached, so late clicks are dropped.
		if ( activity == null ) return;

		switch ( clickedView.getId() )
		{
		case R.id.group_avatar_view:
			AppUtils.openSenderProfile( activity, groupJid.toString() );
			break;
		case R.id.group_camera_icon:
			// Any earlier dialog under the same tag is removed in the same transaction that shows
			// the new one, so at most one image-option dialog is attached.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag( "image_option_dialog" );
			if ( prev != null )
			{
				ft.remove( prev );
			}
			ProfilePictureDialogFragment pdf = new ProfilePictureDialogFragment();
			// Points the picture dialog at the group rather than at the user.
			pdf.profileTarget = groupJid;
			pdf.show( ft, "image_option_dialog" );
			break;
		case R.id.group_cover_image:
			AppUtils.openSenderAvatar( activity, groupJid.toString() );
			break;
		case R.id.group_start_chat_button:
			if( startChatGoesBack )
			{
				activity.onBackNavigate();
			}
			else
			{
				ChatNavigator.openConversation( activity, groupJid, false );
			}
			break;
		case R.id.unMuteBtn:
			unmuteGroup();
			break;
		default:
			break;
		}
	}

	/**
	 * Reacts to every ProfileChangedEvent without checking which profile changed, and reloads
	 * avatar and cover on the main thread.
	 */
	public void onEvent( final ProfileChangedEvent event )
	{
		AppUtils.postToMainThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( groupJid.isGroup() )
				{
					AvatarUtils.loadLargeAvatar( groupJid.toString(), avatarView );
					CoverLoader.getInstance();
					CoverLoader.showCover( groupJid.toString(), coverImage, false, null );
				}
			}
		} );
	}

	/**
	 * Returns true only when this call started a load. For example, the first call with jid "g"
	 * returns true and loads; any later call returns false. applyTheme relies on this return value
	 * to avoid loading twice.
	 */
	private boolean loadArguments()
	{
		this.startChatGoesBack = getArguments().getBoolean( "start_chat_goes_back", false );

		boolean loadingData = false;

		// Get parameters from the fragment arguments
		String incomingJid = getArguments().getString( "jid" );

		if ( this.groupJid == null && AppUtils.isNotEmpty( incomingJid ) )
		{
			loadingData = true;

			this.groupJid = new Jid( incomingJid );

			// Registers this instance under the same name the static block used for the
			// class-level registration.
			Subscriptions.register("GroupProfileFragment", MucMemberTable.getInstance(), this );
			// Attaches this fragment to the closure created in the static block and gives it this
			// group's jid, so its state follows the most recently loaded group.
			TriggerManager.getInstance().triggersByName.get( ColumnUtils.closureKey( "BackAfterMucDtdClosure", "GroupProfileFragment" ) ).attach(this);
			TriggerManager.getInstance().triggersByName.get( ColumnUtils.closureKey( "BackAfterMucDtdClosure", "GroupProfileFragment" ) ).jid = groupJid.toString();
			// request a vcard update for the group
			FriendService.startActionForJid( "com.solrivia.service.profile.UPDATE_VCARD", this.groupJid );
			loadGroupAsync();
		}
		return ( loadingData );
	}

	private void loadGroupAsync()
	{
		AppUtils.runInBackgroundThenPost( new Runnable()
		{
			@Override
			public void run()
			{
				// With no row for the jid, group stays null and the posted step only sets the
				// default group title.
				group = MucMemberTable.getContactByJid( groupJid.toString() );

				if ( group != null )
				{
					// Get list of members if group
					if ( group.isGroupChat() )
					{
						members = MucMemberTable.getInstance().getMembers( groupJid.toString() );
					}
					// updateMenu posts its own work to the main thread, so calling it from this
					// first runnable is allowed; it does nothing if group is null or getActivity()
					// has returned null.
					updateMenu( (ChatActivity) getActivity() );
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				if ( group != null )
				{
					// Only the title field is set here. The toolbar text is updated further down,
					// and only if the early-return check passes.
					title = group.username;
				}
				else
				{
					setTitle( R.string.solrivia_group );
				}

				if ( group == null || !AppUtils.isCollectionNotEmpty( members ) || !isActive ) { return; }

				ChatActivity activity = (ChatActivity) getActivity();

				if ( activity == null ) return;

				// Both mute views are hidden first and shown again only for a muted group, so a
				// stale mute display from an earlier load is cleared.
				muteTimeView.setVisibility( View.GONE );
				unmuteButton.setVisibility( View.GONE );

				if ( !members.isEmpty() )
				{
					memberCountView.setText( getString( R.string.members, AppUtils.formatInt( members.size() ) ) );
					memberAdapter.updateMembers( members );
				}

				if ( group != null )
				{
					title = group.username;
					activity.toolbarHelper.setTitle( getTitle() );

					if ( groupJid.isGroup() )
					{
						if ( MuteManager.isMuted( group ) )
						{
							unmuteButton.setVisibility( View.VISIBLE );

							// formatMuteTime may return an empty value. In that case only the
							// unmute button is shown, without a "muted until" line.
							String seconds = group.formatMuteTime();

							if ( AppUtils.isNotEmpty( seconds ) )
							{
								muteTimeView.setVisibility( View.VISIBLE );
								muteTimeView.setText( getString( R.string.muted_until, seconds ) );
							}
						}
					}
				}

				if ( groupJid.isGroup() )
				{
					// A light grey placeholder fills the cover until showCover loads the real
					// image.
					coverImage.setImageDrawable( new ColorDrawable( App.context.getResources().getColor( R.color.lighter_gray ) ) );
					AvatarUtils.loadLargeAvatar( groupJid.toString(), avatarView );
					CoverLoader.getInstance();
					CoverLoader.showCover( groupJid.toString(), coverImage, false, null );
				}

				updateMenu( activity );
			}

		} );
	}

	/**
	 * This can run before onResume, so loadArguments is tried to obtain groupJid.
	 * resolveCoverRequest dereferences groupJid, so by that point the arguments must carry a jid.
	 */
	@Override
	public void configureToolbar( ChatActivity target )
	{
		super.configureToolbar( target );

		if ( groupJid == null )
		{
			loadArguments();
		}

		target.toolbarHelper.inflateMenu( R.menu.muc_profile_menu, GroupProfileFragment.this );
		// If the group record has not loaded yet, this returns without changes; loadGroupAsync
		// calls updateMenu again once it has data.
		updateMenu( target );

		if ( groupJid == null )
		{
			loadArguments();
		}

		CoverLoader.getInstance();
		resetToolbarBackground( target, CoverLoader.resolveCoverRequest( groupJid.toString(), false, null ) );
	}

	/**
	 * After a 500 ms delay, the group is reloaded unless loadArguments has just started a load.
	 * For example, with groupJid already set, loadArguments returns false and loadGroupAsync runs
	 * again to redraw with the new theme. With no jid at all, nothing runs.
	 */
	@Override
	public void applyTheme( ChatActivity chatActivity )
	{
		super.applyTheme( chatActivity );

		AppUtils.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				if ( !loadArguments() && groupJid != null )
					loadGroupAsync();
			}
		}, 500 );
	}

	/**
	 * canEdit is whatever isSameContact returns for the group jid and the own address. Edit and
	 * delete are shown when it is true, and leave is shown otherwise. Exactly one of the mute and
	 * unmute groups is visible, based on MuteManager.isMuted. If the own jid is not set, the menu
	 * is left unchanged.
	 */
	private void updateMenu( final ChatActivity target )
	{
		if ( group == null || target == null )
		{
			return;
		}

		try
		{
			final Jid ownJid = UserRec.getAddress();
			final boolean canEdit = UserProfileHelper.isSameContact( groupJid, ownJid );

			AppUtils.postToMainThread( new Runnable()
			{
				@Override
				public void run()
				{
					Menu myMenu = target.toolbarHelper.toolbar.getMenu();

					// Show/Hide edit option from menu
					myMenu.setGroupVisible( R.id.item_edit_group, canEdit );
					myMenu.setGroupVisible( R.id.mute_option, !MuteManager.isMuted( group ) );
					myMenu.setGroupVisible( R.id.unmute_option, MuteManager.isMuted( group ) );
					myMenu.setGroupVisible( R.id.item_delete_group, canEdit );
					myMenu.setGroupVisible( R.id.item_leave_group, !canEdit );
				}
			} );
		}
		catch ( UserRec.JidNotSetException e )
		{
		}
	}

	@Override
	public boolean onMenuItemClick( MenuItem item )
	{
		// Every branch ends by returning false.
		switch ( item.getItemId() )
		{
		// Delete and leave open the same confirmation dialog. It receives the group's jid and name
		// as arguments.
		case R.id.delete_group:
		case R.id.leave_group:
			if ( group != null )
			{
				Bundle bdl = new Bundle();
				bdl.putString( "solrivia_param_jid", group.jid );
				bdl.putString( "solrivia_param_TEXT", group.username );
				LeaveGroupDialog deleteDialog = new LeaveGroupDialog();
				deleteDialog.setArguments( bdl );
				deleteDialog.show( getFragmentManager(), "DeleteOrLeaveGroupConfirmDialog" );
			}
			break;
		case R.id.edit_group:
			ChatActivity activity = (ChatActivity) getActivity();
			if ( activity != null && groupJid != null )
			{
				// The "jid" argument is what MucEditMemberFragment.onResume reads to load the
				// member list.
				MucEditMemberFragment fragment = new MucEditMemberFragment();
				Bundle args = new Bundle();
				args.putString( "jid", groupJid.toString() );
				fragment.setArguments( args );

				activity.addFragment( fragment, true );
			}
			break;
		case R.id.rename:
			if ( group != null )
			{
				DialogUtils.showRenameDialog( (ChatActivity) getActivity(), group.username,
						new DialogUtils.StringCallback()
						{
							@Override
							public void onResult( final String newName )
							{
								// The new name is set on the record immediately, before sending.
								// The vcard row is updated only when sendIfConnected returns true,
								// but the posted step shows the new title either way.
								group.username = newName;

								AppUtils.runInBackgroundThenPost( new Runnable()
								{
									@Override
									public void run()
									{
										if ( group.isGroupChat() )
										{
											Jid jid = new Jid( group.jid );

											// A groupchat-type config message to the group's jid
											// carries the "name" field with the new value.
											GroupConfigMessage msg = new GroupConfigMessage( "name", group.username, null );
											msg.setTo( jid.toString() );
											msg.setType( Message.Type.groupchat );

											if ( XmppManager.sendIfConnected( msg ) )
											{
												Analytics.logEvent2( "modify group chat", "field", "name" );
												VcardTable.updateUsername( groupJid.toString(), newName );
											}
										}
									}
								}, new Runnable()
								{
									@Override
									public void run()
									{
										ChatActivity activity = (ChatActivity) getActivity();
										if ( activity != null )
										{
											title = group.username;
											activity.toolbarHelper.setTitle( group.username );
										}
									}
								} );
							}
						} );
			}
			break;
		case R.id.mute_one_hour:
			muteGroup( MuteManager.MuteDuration.INTERVAL_ONE_HOUR );
			break;
		case R.id.mute_eight_hour:
			muteGroup( MuteManager.MuteDuration.INTERVAL_EIGHT_HOURS );
			break;
		case R.id.mute_one_week:
			muteGroup( MuteManager.MuteDuration.INTERVAL_ONE_WEEK );
			break;
		case R.id.unmute:
			unmuteGroup();
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Stores the current time in milliseconds and the chosen duration on the record, then passes
	 * both to MuteManager.muteChat. The views and menu are updated only if isMuted then reports
	 * the group as muted.
	 */
	private void muteGroup( final MuteManager.MuteDuration duration )
	{
		AppUtils.runInBackgroundThenPost( new Runnable()
		{
			@Override
			public void run()
			{
				if ( group != null )
				{
					group.muteTimeStamp = System.currentTimeMillis();
					group.timeOffset = duration;
					MuteManager.muteChat( group.jid, group.muteTimeStamp.longValue(), group.timeOffset );
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				// A screen left before the step ended has nothing to show it on.
				if ( getActivity() == null ) return;

				if ( groupJid.isGroup() )
				{
					if ( MuteManager.isMuted( group ) )
					{
						unmuteButton.setVisibility( View.VISIBLE );

						String seconds = group.formatMuteTime();

						if ( AppUtils.isNotEmpty( seconds ) )
						{
							muteTimeView.setVisibility( View.VISIBLE );
							muteTimeView.setText( getString( R.string.muted_until, seconds ) );
							Toast.makeText( getActivity(), getString( R.string.muted_until, seconds ), Toast.LENGTH_SHORT ).show();
						}
						updateMenu( (ChatActivity) getActivity() );
					}
				}
			}
		} );
	}

	/**
	 * muteTimeStamp is cleared only when unmuteChat returns true. The posted step hides the mute
	 * views, toasts and refreshes the menu whatever the result.
	 */
	private void unmuteGroup()
	{
		AppUtils.runInBackgroundThenPost( new Runnable()
		{
			@Override
			public void run()
			{
				if ( group != null )
				{
					if ( MuteManager.unmuteChat( group.jid ) )
					{
						group.muteTimeStamp = null;
					}
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				if ( getActivity() == null ) return;

				muteTimeView.setVisibility( View.GONE );
				unmuteButton.setVisibility( View.GONE );
				Toast.makeText( getActivity(), getString( R.string.unmute_notification ), Toast.LENGTH_SHORT ).show();
				updateMenu( (ChatActivity) getActivity() );
			}
		} );
	}

	@Override
	public void onItemSelected( final ContactRec contact )
	{
		// Only a record equal to the shown group is taken. It replaces group and is rendered like
		// the posted load step, but members is not reloaded.
		if ( contact != null && contact.equals( group ) )
		{
			AppUtils.postToMainThread( new Runnable()
			{
				@Override
				public void run()
				{
					new StringBuilder( "doing contact updating muteTimestamp=" ).append( contact.muteTimeStamp );

					group = contact;

					if ( group == null || !AppUtils.isCollectionNotEmpty( members ) || !isActive )
						return;

					ChatActivity activity = (ChatActivity) getActivity();

					if ( activity == null ) return;

					muteTimeView.setVisibility( View.GONE );
					unmuteButton.setVisibility( View.GONE );

					if ( !members.isEmpty() )
					{
						memberCountView.setText( getString( R.string.members, AppUtils.formatInt( members.size() ) ) );
						memberAdapter.updateMembers( members );
					}

					if ( group != null )
					{
						title = group.username;
						activity.toolbarHelper.setTitle( getTitle() );

						if ( groupJid.isGroup() )
						{
							if ( MuteManager.isMuted( group ) )
							{
								unmuteButton.setVisibility( View.VISIBLE );

								String seconds = group.formatMuteTime();

								if ( AppUtils.isNotEmpty( seconds ) )
								{
									muteTimeView.setVisibility( View.VISIBLE );
									muteTimeView.setText( getString( R.string.muted_until, seconds ) );
								}
							}
						}
					}

					if ( groupJid.isGroup() )
					{
						coverImage.setImageDrawable( new ColorDrawable( App.context.getResources().getColor( R.color.lighter_gray ) ) );
						AvatarUtils.loadLargeAvatar( groupJid.toString(), avatarView );
						CoverLoader.getInstance();
						CoverLoader.showCover( groupJid.toString(), coverImage, false, null );

					}

					updateMenu( activity );
				}
			} );
		}
	}

	@Override
	public void onRefresh()
	{
		// Stops later loads and contact updates from redrawing this screen.
		this.isActive = false;
	}
}
