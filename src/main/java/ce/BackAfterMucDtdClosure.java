package ce;

import android.app.Activity;
import android.app.Fragment;

import app.database.MucMemberTable;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.OnRefreshListener;

import java.util.Arrays;

/**
 * Watches the group a screen shows: once the last member row of that group is deleted, the screen
 * gets onRefresh() and, when goBack is set, the app navigates back from it.
 */
public final class BackAfterMucDtdClosure extends Trigger<OnRefreshListener> {

    private final boolean goBack;

    public BackAfterMucDtdClosure(String name, boolean goBack) {
        super(name, ColumnUtils.ClosureKind.DELETE, MucMemberTable.table.toString(), MucMemberTable.groupJidColumn.toString(), false);
        this.goBack = goBack;
    }

    @Override
    protected void onChanged(final OnRefreshListener screen, String[] groupJids) {
        if (jid == null || !Arrays.asList(groupJids).contains(jid) || !MucMemberTable.getInstance().getMembers(jid).isEmpty()) return;
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                screen.onRefresh();
                Activity activity = screen instanceof Fragment ? ((Fragment) screen).getActivity() : null;
                if (goBack && activity instanceof ChatActivity) ((ChatActivity) activity).onBackNavigate();
            }
        });
    }
}
