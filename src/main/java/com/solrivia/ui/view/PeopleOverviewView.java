package com.solrivia.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.android.xmpp.R;

/**
 * The community screen's view: the people grid (with pull to refresh), a birthday and an avatar
 * prompt above it, a message with an action (location off, community off) and a state view
 * (loading, timed out, nobody found). Every action button reports its action type to the
 * ActionClickListener: 1 birthday, 2 avatar, 3 location settings, 4 enable community, 5 retry,
 * 6 filter.
 */
public final class PeopleOverviewView extends FrameLayout {

    public interface ActionClickListener {
        void onActionClick(int actionType);
    }

    /** The action type of the message view's button. */
    public int actionType = 0;
    public final MessageView messageView;
    public final StateView stateView;
    /** The grid with its pull-to-refresh layout. */
    public final View gridContainer;

    private final SwipeRefreshLayout refreshLayout;
    private final GridView grid;
    private final Button birthdayPrompt;
    private final Button avatarPrompt;
    private ActionClickListener listener;

    public PeopleOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        birthdayPrompt = actionButton(context, R.string.community_add_birthday, 1);
        avatarPrompt = actionButton(context, R.string.community_add_avatar, 2);
        birthdayPrompt.setVisibility(GONE);
        avatarPrompt.setVisibility(GONE);
        content.addView(birthdayPrompt);
        content.addView(avatarPrompt);
        grid = new GridView(context);
        grid.setNumColumns(3);
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gridContainer = refreshLayout;
        content.addView(refreshLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        messageView = new MessageView(context);
        messageView.setVisibility(GONE);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        stateView = new StateView(context);
        addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        stateView.showState(1);
    }

    private Button actionButton(Context context, int textRes, final int type) {
        final Button button = new Button(context);
        button.setText(textRes);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireAction(type == 0 ? actionType : type);
            }
        });
        return button;
    }

    private void fireAction(int type) {
        if (listener != null) {
            listener.onActionClick(type);
        }
    }

    public void setActionClickListener(ActionClickListener listener) {
        this.listener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        grid.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return grid.getAdapter();
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public AbsListView getGrid() {
        return grid;
    }

    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /** Shows the loading state while the grid is still empty; a loaded grid stays shown. */
    public void showLoading() {
        messageView.setVisibility(GONE);
        if (grid.getAdapter() == null || grid.getAdapter().isEmpty()) {
            gridContainer.setVisibility(INVISIBLE);
            stateView.showState(1);
        }
    }

    /** The community is switched off: its message, with the action that switches it on. */
    public void showCommunityDisabled() {
        actionType = 4;
        setPlaceholderMode(true);
        stateView.setVisibility(GONE);
        gridContainer.setVisibility(VISIBLE);
        messageView.setVisibility(VISIBLE);
        messageView.setMessage(R.drawable.ic_location_disabled, R.string.community_disabled, R.string.community_enable);
    }

    /** The grid shows mock-up rows: dimmed, and its cells can't be tapped. */
    public void setPlaceholderMode(boolean placeholder) {
        grid.setAlpha(placeholder ? 0.3f : 1f);
        grid.setEnabled(!placeholder);
        refreshLayout.setEnabled(!placeholder);
    }

    public void setAvatarPromptVisible(boolean visible) {
        avatarPrompt.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBirthdayPromptVisible(boolean visible) {
        birthdayPrompt.setVisibility(visible ? VISIBLE : GONE);
    }

    /** An icon, a title and a button that fires the view's current action type. */
    public final class MessageView extends LinearLayout {
        private final ImageView icon;
        private final TextView title;
        private final Button action;

        MessageView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            icon = new ImageView(context);
            title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            action = actionButton(context, R.string.community_retry, 0);
            addView(icon);
            addView(title);
            addView(action);
        }

        public void setMessage(int iconRes, int titleRes, int actionRes) {
            icon.setImageResource(iconRes);
            title.setText(titleRes);
            action.setText(actionRes);
        }
    }

    /**
     * State 0: hidden (content shown); 1: loading; 2: timed out, with retry; 3: nobody found,
     * with the filter.
     */
    public final class StateView extends LinearLayout {
        private final ProgressBar progress;
        private final TextView text;
        private final Button retry;
        private final Button filter;

        StateView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context);
            text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            retry = actionButton(context, R.string.community_retry, 5);
            filter = actionButton(context, R.string.community_change_filter, 6);
            addView(progress);
            addView(text);
            addView(retry);
            addView(filter);
        }

        public void showState(int state) {
            setVisibility(state == 0 ? GONE : VISIBLE);
            progress.setVisibility(state == 1 ? VISIBLE : GONE);
            retry.setVisibility(state == 2 ? VISIBLE : GONE);
            filter.setVisibility(state == 3 ? VISIBLE : GONE);
            text.setText(state == 1 ? R.string.community_loading : state == 2 ? R.string.community_timeout : R.string.community_empty);
        }
    }
}
