/*
 * Lets the user pick the chat text size on a nine-step seek bar and previews the result in a
 * sample message bubble. Each bar position maps through fontSizes to a size option. Moving the bar
 * stores that option through FontSize and refreshes the bubble, and releasing the bar logs the
 * size group that is stored. On view creation the bar is placed at the position of the current
 * size, and the font-size notice badge is marked seen.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import analytics.Analytics;

import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.FontSize;
import com.solrivia.ui.util.MessageBubble;
import com.solrivia.ui.util.NoticeBadges;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.android.xmpp.R;

public final class FontSizeFragment extends AbstractBaseFragment {

    /**
     * Maps bar positions 0 to 8 to size options, ordered from smallest to largest, and is wrapped
     * unmodifiable so it cannot change at run time. The keys must stay contiguous from 0, because
     * the bar's maximum is derived from the map's size.
     */
    static final Map<Integer, FontSize.FontSizeOption> fontSizes;

    static {
        final Map<Integer, FontSize.FontSizeOption> map = new HashMap<>();
        map.put(0, FontSize.FontSizeOption.SMALL1);
        map.put(1, FontSize.FontSizeOption.SMALL2);
        map.put(2, FontSize.FontSizeOption.SMALL3);
        map.put(3, FontSize.FontSizeOption.MEDIUM1);
        map.put(4, FontSize.FontSizeOption.MEDIUM2);
        map.put(5, FontSize.FontSizeOption.MEDIUM3);
        map.put(6, FontSize.FontSizeOption.LARGE1);
        map.put(7, FontSize.FontSizeOption.LARGE2);
        map.put(8, FontSize.FontSizeOption.LARGE3);
        fontSizes = Collections.unmodifiableMap(map);
    }

    private SeekBar seekBar;

    /**
     * Preview bubble built in onViewCredated; the listener calls updateTextSize on it after every
     * size change, so it must exist before the bar can move.
     */
    MessageBubble simulator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_font, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seekBar = view.findViewById(R.id.seekBar);

        simulator = new MessageBubble(view.findViewById(R.id.simulator));
        simulator.setMessageText(R.string.font_explanation_text);

        setTitle(R.string.settings_fonts_title);

        // Nine entries give a maximum of 8, so every progress value the bar can reach (0..8) is a
        // key of fontSizes.
        seekBar.setMax(fontSizes.keySet().size() - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FontSize.FontSizeOption fontSizeOption = fontSizes.get(progress);
                // A progress value with no mapping falls back to the library default, so null is
                // never passed to setFontSize.
                if (fontSizeOption == null) {
                    fontSizeOption = FontSize.DEFAULT;
                }

                FontSize.setFontSize(fontSizeOption);
                simulator.updateTextSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reads the current size back after the drag and logs only its group. Groups 0, 1
                // and 2 become small, medium and large; any other group is logged with a null
                // label.
                final FontSize.FontSizeOption sizeOption = FontSize.findFontSize();
                final String eventLabel;
                switch (sizeOption.group) {
                    case 0:
                        eventLabel = "small";
                        break;
                    case 1:
                        eventLabel = "medium";
                        break;
                    case 2:
                        eventLabel = "large";
                        break;
                    default:
                        eventLabel = null;
                }
                Analytics.logEvent2(
                        "changed chat ui",
                        "font size",
                        eventLabel
                );
            }
        });

        // The listener is attached first, so this initial setProgress also reaches
        // onProgressChanged, with fromUser false, whenever it moves the bar. That reapplies the
        // stored size and refreshes the preview.
        final FontSize.FontSizeOption fontSize = FontSize.findFontSize();
        seekBar.setProgress(getProgressValueFor(fontSize));

        NoticeBadges.markSeen(NoticeBadges.BadgeType.FONT_SIZE);
        refreshConnectionStatus();

        screenTag = "font settings";
    }

    private int getProgressValueFor(FontSize.FontSizeOption fontSize) {
        // Fallback when the size is not a value in fontSizes: position 4, which maps to MEDIUM2.
        // For example, LARGE1 is found under key 6, so the method returns 6.
        int progressValue = 4;
        for (final Map.Entry<Integer, FontSize.FontSizeOption> entry : fontSizes.entrySet()) {
            if (entry.getValue() == fontSize) {
                progressValue = entry.getKey();
                break;
            }
        }

        if (progressValue == 4) {
            new StringBuilder().append("").append("Progress value not found. fontSize=").append(fontSize);
        }
        return progressValue;
    }
}
