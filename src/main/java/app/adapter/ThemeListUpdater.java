/*
 * Runnable that merges a result list into a ThemeListAdapter. It appends each ThemeRec not already
 * present, judged by contains, in list order, then notifies the adapter. Items that are not
 * ThemeRec throw ClassCastException.
 */
package app.adapter;

import app.chat.model.ThemeRec;

import java.util.List;

public final class ThemeListUpdater implements Runnable {
    final ThemeListAdapter adapter;
    final List items;

    public ThemeListUpdater(ThemeListAdapter contactListAdapter, final List results) {
        adapter = contactListAdapter;
        items = results;
    }

    @Override
    public final void run() {
        // Add the themes that are not in the list yet
        for (Object aResult : items) {
            ThemeRec newUser = (ThemeRec) aResult;
            if (!adapter.items.contains(newUser)) {
                adapter.items.add(newUser);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
