/*
 * Lists themes, each with a colour swatch and a radio button that is checked when the theme's
 * colour equals the current theme colour. Tapping a row makes that theme the user's theme. The tap
 * sets it on the UserRec profile, reloads the profile, redraws the list, saves the name under
 * "currentThemeInUse", refreshes the activity's status bar, and logs analytics. ThemeListUpdater
 * appends to the items list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import analytics.Analytics;
import app.chat.model.ThemeRec;
import app.chat.model.UserRec;

import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ThemeHelper;

import tracking.ThemeTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;

/**
 * Adapter that displays themes.
 */
public final class ThemeListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Package-visible so ThemeListUpdater can append to it. Nothing here removes duplicates.
     */
    final List<ThemeRec> items = new ArrayList<ThemeRec>();

    private final ChatActivity activity;

    public ThemeListAdapter(final ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ThemeRec theme = items.get(position);
        final ThemeViewHolder holder;
        if (convertView == null) {
            holder = new ThemeViewHolder();
            LayoutInflater inflater = (LayoutInflater) App.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.theme_item_row, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.theme_title);
            holder.iconView = (ImageView) convertView.findViewById(R.id.theme_color);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.selected_theme);

            convertView.setTag(holder);
            // The listener is attached only when a row is inflated. Recycled rows keep it, and the
            // holder in the tag carries the theme name of the current bind.
            convertView.setOnClickListener(this);
        } else {
            holder = (ThemeViewHolder) convertView.getTag();
        }

        holder.titleView.setText(theme.name);

        holder.iconView.setBackgroundDrawable(ThemeHelper.getButtonDrawable(activity, theme
                .displayName));
        // The click stores displayName, not the name shown in the title.
        holder.themeName = theme.displayName;

        // Rows are matched by colour, so two themes that share a colour would both show as
        // checked.
        holder.radioButton.setChecked(theme.color == ThemeHelper.getThemeColor());

        return convertView;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logEvent2("modify profile", "field", "theme");
        final ThemeViewHolder holder = (ThemeViewHolder) v.getTag();

        final UserRec userRec = UserRec.getInstance();
        userRec.theme = holder.themeName;
        userRec.vcardStatus = 2;

        userRec.reloadProfile();
        // Redrawing makes every row re-evaluate its checked state against the current theme
        // colour.
        notifyDataSetChanged();

        App.prefs.edit().putString("currentThemeInUse", holder.themeName).apply();

        activity.updateStatusBar();
        // Tracking and the label below use the theme ThemeHelper reports as current after the
        // change, not the holder that was tapped.
        final ThemeRec currentTheme = ThemeHelper.getCurrentTheme();
        ThemeTracker.track(currentTheme.color);

        String color = null;
        // Indices 0 through 9 map to analytics labels. Any other index throws
        // IllegalArgumentException, after the theme has already been saved and applied.
        switch (currentTheme.getThemeIndex()) {
            case 0:
                color = "Green";
                break;
            case 1:
                color = "Blue";
                break;
            case 2:
                color = "Pink";
                break;
            case 3:
                color = "Gray";
                break;
            case 4:
                color = "Brown";
                break;
            case 5:
                color = "Grass";
                break;
            case 6:
                color = "Sun";
                break;
            case 7:
                color = "Sky";
                break;
            case 8:
                color = "Coral";
                break;
            case 9:
                color = "Nebula";
                break;
        }
        if (color != null) {
            Analytics.logEvent2("changed chat ui", "themes", color);
        } else {
            throw new IllegalArgumentException("Unexpected color type of currentTheme");
        }
    }

    /**
     * Holder pattern for theme list
     */
    private static final class ThemeViewHolder {
        TextView titleView;
        ImageView iconView;
        RadioButton radioButton;
        String themeName;
    }
}
