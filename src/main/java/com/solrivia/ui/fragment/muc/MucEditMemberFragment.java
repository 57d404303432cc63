/*
 * Lets the user select or deselect contacts for a group, then sends the resulting additions and
 * removals. onResume reads the "jid" argument, attaches to the closure registered in the static
 * block, clears the three jid lists and runs LoadMembersTask. That task records the already
 * selected contacts as currentMembers and fills the adapter. Each GroupTable event queues a jid in
 * membersToAdd or membersToRemove and recomputes memberCount, which enables saving at 3 or more.
 * SaveMembersTask sends additions, then removals, and goes back on success or toasts the error.
 */
package com.solrivia.ui.fragment.muc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import analytics.Analytics;

import app.chat.model.ContactRec;

import app.database.MucMemberTable;
import app.database.TriggerManager;

import app.profile.Jid;

import packets.MemberAddPacket;
import packets.MemberRemovePacket;

import events.GroupTable;

import ce.ColumnUtils;
import ce.BackAfterMucDtdClosure;

import chat.adapter.EventMemberAdapter;
import chat.adapter.GroupMemberAdapter;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.OnRefreshListener;
import com.solrivia.ui.fragment.SearchableListFragment;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;

public class MucEditMemberFragment extends SearchableListFragment implements View.OnClickListener, OnRefreshListener
{
	private Jid groupJid;

	/**
	 * Counts the own user plus the members after pending changes: 1 + current − removed + added.
	 * For example, with 4 current members and 2 marked for removal it is 3, so saving is enabled;
	 * marking a third for removal makes it 2 and disables the button.
	 */
	int memberCount = 0;

	private EventMemberAdapter memberListAdapter;

	private View footerView;

	JButton saveButton;

	/**
	 * The baseline of jids that were selected at load time; pending changes are measured against
	 * it.
	 */
	final List<String> currentMembers = new ArrayList<String>();

	final List<String> membersToRemove = new ArrayList<String>();

	final List<String> membersToAdd = new ArrayList<String>();

	/**
	 * Kept so repeated taps do not start a second save while one is still running.
	 */
	private SaveMembersTask saveTask;

	static
	{
		TriggerManager.register( new BackAfterMucDtdClosure( ColumnUtils.closureKey( "BackAfterMucDtdClosure", "MucEditMemberFragment" ), false ) );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Footerview for group member list
		footerView = inflater.inflate( R.layout.empty_row, null, false );

		// Inflate the view for this fragment
		return inflater.inflate( R.layout.group_member_layout, container, false );
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		setTitle( R.string.add_remove_members );

		this.memberListAdapter = new EventMemberAdapter( (ChatActivity) getActivity() );

		ListView lv = (ListView) view.findViewById( R.id.group_memberlist );
		// Add header & footer.
		lv.addHeaderView( headerView );
		lv.addFooterView( footerView );

		lv.setAdapter( memberListAdapter );

		// Saving group requires 3 or more members

		saveButton = (JButton) view.findViewById( R.id.edit_group_button );
		saveButton.setDrawable( ThemeHelper.getButtonBackground( getActivity() ) );
		saveButton.setOnClickListener( this );

		searchInput.setHint( getString( R.string.search_input_hint ) );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Get parameters from the fragment arguments
		String incomingJid = getArguments().getString( "jid" );

		// Every resume reloads from the table and clears the pending lists. LoadMembersTask
		// appends to currentMembers, so without this clear a second resume would duplicate its
		// entries.
		if ( AppUtils.isNotEmpty( incomingJid ) )
		{
			this.groupJid = new Jid( incomingJid );

			TriggerManager.getInstance().triggersByName.get( ColumnUtils.closureKey( "BackAfterMucDtdClosure", "MucEditMemberFragment" ) ).attach(this);
			TriggerManager.getInstance().triggersByName.get( ColumnUtils.closureKey( "BackAfterMucDtdClosure", "MucEditMemberFragment" ) ).jid = this.groupJid.toString();

			currentMembers.clear();
			membersToRemove.clear();
			membersToAdd.clear();

			new LoadMembersTask().execute();
		}
	}

	@Override
	public void onClick( View clickedView )
	{
		super.onClick( clickedView );

		switch ( clickedView.getId() )
		{
		case R.id.edit_group_button:
			// A finished task is simply replaced by a new one; only a task that is still running
			// blocks a new save.
			if ( saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING )
			{
				saveTask = new SaveMembersTask();
				saveTask.execute();
			}
			break;
		}
	}

	public void onEvent( GroupTable event )
	{
		// If the contact is deselected or the member count is below 100, update the add or remove list
		final boolean isSelected = event.contact.isSelected;
		// memberCount is read before posting. At 100 or more, new selections are ignored but
		// deselections are still applied; for example, at 100 a selection changes nothing while a
		// deselection drops the count to 99.
		if ( memberCount < 100 || !isSelected )
		{
			final String jid = event.contact.jid;
			AppUtils.postToMainThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( isSelected )
					{
						// Selecting an existing member cancels its pending removal, and selecting
						// anyone else queues an addition. Deselecting undoes this the opposite
						// way.
						if ( currentMembers.contains( jid ) )
						{
							membersToRemove.remove( jid );
						}
						else
						{
							membersToAdd.add( jid );
						}
					}
					else
					{
						if ( currentMembers.contains( jid ) )
						{
							membersToRemove.add( jid );
						}
						else
						{
							membersToAdd.remove( jid );
						}
					}

					memberCount = 1 + currentMembers.size() - membersToRemove.size() + membersToAdd.size();
					boolean enabled = ( memberCount >= 3 ) ? true : false;
					saveButton.setEnabled( enabled );
					if ( enabled )
					{
						saveButton.setDrawable( ThemeHelper.getButtonBackground( getActivity() ) );
					}
					else
					{
						saveButton.setDrawable( App.context.getResources().getDrawable( R.drawable.grey_button ) );
					}
					saveButton.setText( getString( R.string.save_group_members, AppUtils.formatInt( memberCount ), AppUtils.formatInt( 100 ) ) );
				}
			} );
		}
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count )
	{
		super.onTextChanged( s, start, before, count );

		// Filter memberlist.
		( (GroupMemberAdapter) memberListAdapter ).filterMembers( s.toString() );
	}


	private final class LoadMembersTask extends AsyncTask<Void, Void, Void>
	{
		private List<ContactRec> groupContacts;

		@Override
		protected Void doInBackground( Void... params )
		{
			// Load the group contacts and remember the selected ones as current members
			groupContacts = MucMemberTable.loadMembers( groupJid.toString() );
			for ( ContactRec rec : groupContacts )
			{
				if ( rec.isSelected )
				{
					currentMembers.add( rec.jid );
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			// A screen left before the load ended has nothing to show it on.
			if ( getActivity() == null ) return;

			if ( AppUtils.isCollectionNotEmpty( groupContacts ) )
			{
				((GroupMemberAdapter) memberListAdapter).updateMembers( groupContacts );
				// Set only when contacts were loaded. Otherwise memberCount keeps its previous
				// value, which is 0 at first, leaving the button disabled.
				memberCount = currentMembers.size() + 1;
			}

			boolean enabled = ( memberCount >= 3 ) ? true : false;
			saveButton.setEnabled( enabled );
			if ( enabled )
			{
				saveButton.setDrawable( ThemeHelper.getButtonBackground( getActivity() ) );
			}
			else
			{
				saveButton.setDrawable( App.context.getResources().getDrawable( R.drawable.grey_button ) );
			}
			saveButton.setText( getString( R.string.save_group_members, AppUtils.formatInt( memberCount ), AppUtils.formatInt( 100 ) ) );
		}
	}

	/**
	 * On an error message the screen stays open with the pending lists intact, so Save can be
	 * tapped again; with no error it navigates back.
	 */
	private final class SaveMembersTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			String errMsg = null;

			// do modification of the group members
			if ( AppUtils.isCollectionNotEmpty( membersToAdd ) )
			{
				GroupManager.getInstance();
				// The add error is kept first; the removal result replaces it only when the add
				// produced no error.
				errMsg = AppUtils.isCollectionNotEmpty( membersToAdd ) ? GroupManager.addMembers( new MemberAddPacket( membersToAdd ), groupJid ) : null;
			}
			if ( AppUtils.isCollectionNotEmpty( membersToRemove ) )
			{
				GroupManager.getInstance();
				if ( AppUtils.isCollectionNotEmpty( membersToRemove ) )
				{
					// A failed add keeps its error, whatever the removal gives.
					String removeErrMsg = GroupManager.removeMembers( new MemberRemovePacket( membersToRemove ), groupJid );
					if ( !AppUtils.isNotEmpty( errMsg ) ) errMsg = removeErrMsg;
				}
			}

			if ( !AppUtils.isNotEmpty( errMsg ) )
			{
				// Analytics are logged only when neither step returned an error.
				Analytics.logEvent2( "modify group chat", "added", Integer.toString( membersToAdd.size() ), "removed", Integer.toString( membersToRemove.size() ), "member count",
						Integer.toString( memberCount ) );
			}

			return errMsg;
		}

		@Override
		protected void onPostExecute( String errorMessage )
		{
			if ( AppUtils.isNotEmpty( errorMessage ) )
			{
				DialogUtils.showToast( errorMessage );
			}
			else
			{
				ChatActivity activity = (ChatActivity) getActivity();

				if ( activity == null ) return;

				activity.onBackNavigate();
			}
		}
	}

	@Override
	public void onRefresh()
	{
	}
}
