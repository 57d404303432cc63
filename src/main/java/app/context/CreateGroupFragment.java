/*
 * Screen for building a group chat: a member list with a search box filters contacts, and a create
 * button counts and enables selections. Opening the view starts a background task that copies
 * roster friends into contacts. Tapping create runs a task that collects the selected jids,
 * creates the group under a numbered default name, advances the stored counter and opens the new
 * conversation. A busy dialog covers the task, and a toast reports failure.
 */
package app.context;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import app.chat.model.ContactRec;
import app.chat.model.UserRec;
import app.profile.Jid;

import chat.adapter.GroupMemberAdapter;
import chat.adapter.LimitedMemberAdapter;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.SearchableListFragment;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.ChatScrollListener;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPException;

public final class CreateGroupFragment extends SearchableListFragment implements View.OnClickListener
{
    /**
     * Set on each onViewCreated. Being weak, it lets other code reach the current screen without
     * keeping a destroyed fragment alive.
     */
    public static WeakReference<CreateGroupFragment> activeInstance;

    /**
     * ContactsRunnable compares contact jids against this value to preselect one.
     */
    public String searchText = "";
    LimitedMemberAdapter adapter;
    private JButton createButton;
    private View footerView;
    /**
     * Kept so a second tap can tell whether the previous creation is still running.
     */
    private CreateGroupTask createTask;
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState)
    {
        // Inflated without a parent because it is attached later as the list footer, not to the
        // container.
        footerView = inflater.inflate(R.layout.empty_row, null, false);
        
        return inflater.inflate(R.layout.create_group_layout, container, false);
    }
    
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        final ChatActivity activity = (ChatActivity) getActivity();
        setTitle(R.string.group_create_title);
        
        activeInstance = new WeakReference<CreateGroupFragment>(this);
        adapter = new LimitedMemberAdapter(activity);
        createButton = (JButton) view.findViewById(R.id.create_group_button);
        // The label starts at 1 of a 100-member cap before any contact is selected.
        createButton.setText(getString(R.string.create_group_btn, AppUtils.formatInt(1),
            AppUtils.formatInt(100)));
        createButton.setOnClickListener(this);
        // The button starts disabled; updateCreateButton enables it once enough members are
        // selected.
        ThemeHelper.setButtonState(getActivity(), createButton, false);
        
        final ListView memberList = (ListView) view.findViewById(R.id.group_memberlist);
        memberList.addHeaderView(headerView);
        memberList.setOnScrollListener(new ChatScrollListener(activity));
        memberList.addFooterView(footerView);
        memberList.setAdapter(adapter);

        // Runs on AsyncTask's default executor, separate from AppUtils.executor used for creation.
        new InitTask().execute();
        
        searchInput.setHint(getString(R.string.search_input_hint));
        applySearchStyle();
    }
    
    @Override
    public final void onClick(final View v)
    {
        super.onClick(v);
        
        switch (v.getId())
        {
            case R.id.create_group_button:
                
                // While a task is RUNNING, extra taps are ignored, so repeated taps cannot create
                // duplicate groups. A finished task is replaced by a new one, because an AsyncTask
                // can only execute once.
                if (createTask == null || createTask.getStatus() != AsyncTask.Status.RUNNING)
                {
                    createTask = new CreateGroupTask();
                    createTask.executeOnExecutor(AppUtils.executor);
                }
            
                break;
        }
    }
    
    private final class InitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected final Void doInBackground(final Void... arg)
        {
            app.database.RosterTable.addFriendsToContacts();
            
            return null;
        }
    }

    private final class CreateGroupTask extends AsyncTask<Void, Void, Boolean>
    {
        private String groupJid;
        
        @Override
        protected final Boolean doInBackground(final Void... arg0)
        {
            return createGroup();
        }
    
        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // The fragment may have been detached while the task ran. In that case getActivity()
            // returns null, and the dialog and navigation are skipped.
            final ChatActivity activity = (ChatActivity) getActivity();
            
            if (activity != null)
            {
                DialogUtils.hideBusyDialog(activity);

                // groupJid is set by createGroup before it returns true, so the conversation opens
                // on the new group.
                if (result)
                {
                    ChatNavigator.openConversation(activity, new Jid(groupJid), false);
                }
                else
                {
                    Toast.makeText((ChatActivity) getActivity(), getString(R.string.generic_error),
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    
        @Override
        protected final void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the busy dialog is visible for the
            // whole network call.
            DialogUtils.showBusyDialog((ChatActivity) getActivity());
        }
        
        private Boolean createGroup()
        {
            try
            {
                final List<String> selectedJids = new ArrayList<String>();
                
                // Only records flagged isSelected are sent, whether selected by the user or
                // preselected by ContactsRunnable.
                for (final ContactRec rec : adapter.getMembers())
                {
                    if (rec.isSelected)
                    {
                        selectedJids.add(rec.jid);
                    }
                }
                
                final String creator;

                try
                {
                    creator = UserRec.getInstance().getJid();
                }
                catch (final UserRec.JidNotSetException e)
                {
                    // Without the user's own jid the group cannot name a creator, so the task
                    // fails and the toast is shown.
                    return false;
                }

                GroupManager.getInstance();
                // The default name uses the current counter. With no stored "count", getGroupCount
                // gives 1, so the first group is numbered 1 and 2 is then saved for the next.
                groupJid = GroupManager.createGroup(
                    App.context.getString(R.string.solrivia_group_template, AppUtils.formatLong(getGroupCount())), selectedJids, creator);
                // Each created group advances the counter used for default group names
                App.prefs.edit().putLong("count", getGroupCount() + 1).apply();
                
                return true;
            }
            catch (final XMPPException e)
            {
                // The counter is advanced only after a successful create, so a failed attempt
                // reuses the same number.
                return false;
            }
        }
        
    }
    
    private static long getGroupCount()
    {
        // Defaults to 1 so the first group created gets number 1.
        return App.prefs.getLong("count", 1);
    }

    public final void updateCreateButton(final int memberCount)
    {
        // Posting to the main thread lets callers on any thread update the button, since views may
        // only be touched there.
        AppUtils.postToMainThread(new Runnable(){

            @Override
            public void run()
            {
                // The posted work can run after the fragment leaves its activity, so detached
                // fragments skip the update.
                if (!isDetached())
                {
                    try
                    {
                        createButton.setText(App.context.getResources().getString(R.string.create_group_btn, AppUtils.formatInt(memberCount), AppUtils.formatInt(100)));
                        // The button enables only at 3 or more selected members; for example, 2
                        // leaves it disabled and 3 enables it.
                        ThemeHelper.setButtonState(getActivity(), createButton, memberCount < 3 ? false : true);
                    }
                    catch (IllegalStateException e)
                    {
                        // The exception is logged rather than thrown, so a late update cannot
                        // crash the app.
                        Crashlytics.logException(e);
                    }
                }
            }
        });
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before,
        final int count)
    {
        // Each keystroke refilters the member list with the full current text.
        super.onTextChanged(s, start, before, count);
    
        ((GroupMemberAdapter) adapter).filterMembers(s.toString());
    }
}
