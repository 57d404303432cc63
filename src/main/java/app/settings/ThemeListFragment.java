/*
 * Shows the list of themes. The list gets an adapter first. Themes are then loaded through
 * ThemeHelper, and when there are any, a ThemeListUpdater is posted to the main thread with that
 * adapter and the loaded list.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.adapter.ThemeListUpdater;
import app.adapter.ThemeListAdapter;
import app.chat.model.ThemeRec;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.ThemeHelper;

import java.util.List;

import org.apache.android.xmpp.R;

public final class ThemeListFragment extends AbstractBaseFragment {
    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        return layoutinflater.inflate(R.layout.theme_layout, viewgroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setTitle(R.string.select_theme_title);
        screenTag = "themes";
        // The adapter takes the hosting activity cast to ChatActivity, so this screen expects that
        // host.
        ThemeListAdapter adapter = new ThemeListAdapter((ChatActivity) getActivity());
        ((ListView) view.findViewById(R.id.themes_list)).setAdapter(adapter);
        List<ThemeRec> themes = ThemeHelper.loadThemes();
        // When the loaded list is empty, nothing is posted and the list keeps the adapter's first
        // state.
        if (AppUtils.isCollectionNotEmpty(themes)) {
            AppUtils.postToMainThread(new ThemeListUpdater(adapter, themes));
        }
    }
}
