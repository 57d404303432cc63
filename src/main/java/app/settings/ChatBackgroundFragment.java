/*
 * Lets the user pick the chat background hue with a slider and previews it live on a sample
 * message bubble. The slider starts from the stored ChatBackground hue state, and each progress
 * change writes the hue back and redraws the preview. Opening the screen also marks the
 * chat-background badge as seen.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import analytics.Analytics;
import app.theme.ChatBackground;
import app.theme.ChatBackground.HueState;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.MessageBubble;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.util.NoticeBadges.BadgeType;

import org.apache.android.xmpp.R;

public final class ChatBackgroundFragment extends AbstractBaseFragment {
    private SeekBar hueSeekBar;

    MessageBubble simulator;

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater,
            final ViewGroup viewGroup, final Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.settings_background, viewGroup, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views:
        hueSeekBar = (SeekBar)view.findViewById(R.id.seekBar);
        simulator = new MessageBubble(view.findViewById(R.id.simulator));
        simulator.setMessageText(R.string.background_explanation_text);
        setTitle(R.string.settings_background_title);
        // configure slider and its listener
        final HueState hueState = ChatBackground.getHueState();
        hueSeekBar.setProgressDrawable(hueState.getDrawable());
        // Progress runs from 0 to 360 inclusive and is passed unchanged to ChatBackground.setHue.
        hueSeekBar.setMax(360);
        hueSeekBar.setProgress(hueState.getProgress());
        // The listener is attached after setProgress, so restoring the saved position neither
        // calls setHue nor redraws the preview.
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignore
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Logged once per touch release, not per step: a drag from 0 to 120 calls setHue
                // many times but logs one event.
                Analytics.logEvent2("changed chat ui", new String [] { "bg colour" });
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ChatBackground.setHue(progress);
                simulator.updateBackground();
            }
        });
        NoticeBadges.markSeen(BadgeType.CHAT_BACKGROUND);
        refreshConnectionStatus();
        screenTag = "chat background settings";
    }
}
