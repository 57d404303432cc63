/*
 * Opens the news feed screen by configuring the base web fragment with its layout, screen tag,
 * title and page address, then lets the base class build the view. First it clears the news badge
 * and stores the current time as when notices were last read.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.app.App;
import com.solrivia.ui.fragment.FaqBaseFragment;
import com.solrivia.ui.util.NoticeBadges;

import org.apache.android.xmpp.R;

/**
 * Shows news feed
 */
public final class NoticesFragment extends FaqBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        configure(R.layout.notices_dialog, "news feed", R.string.title_notices, "https://www.messenger.example/notices/?type=android");

        // Clear the badge as the news feed is now seen
        NoticeBadges.setNoticeState(NoticeBadges.SectionId.NEWS, 0);

        // reset notice timestamp
        App.prefs.edit().putLong("notice_read_timestamp", System.currentTimeMillis()).apply();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
