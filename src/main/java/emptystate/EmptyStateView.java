package emptystate;

import android.content.res.ColorStateList;
import android.view.View;

import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.util.ThemeHelper;

import org.apache.android.xmpp.R;

/** The chat list's placeholder (R.id.empty_placeholder), shown while the shown tab has no chat. */
public final class EmptyStateView extends EmptyState {
    private final ConversationListFragment fragment;

    public EmptyStateView(View root, ConversationListFragment fragment) {
        this.view = root.findViewById(R.id.empty_placeholder);
        this.fragment = fragment;
    }

    @Override
    public boolean isEmpty() {
        return fragment.adapter == null || fragment.adapter.getCount() == 0;
    }

    /** Tints the placeholder's button in the theme colour. */
    @Override
    public void refresh() {
        view.findViewById(R.id.empty_placeholder_button).setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getThemeColor()));
    }
}
