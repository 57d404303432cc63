/*
 * Settings hub for the app's look. Three rows open the theme list, font size and chat background
 * screens. Three previews show the font size label, the theme's button background and the chat
 * background color. Change notifiers on font_size and pref_chat_background_color refresh the
 * matching preview, and a NoticeBadges listener refreshes the badges on the font and background
 * rows. onThemeChanged redraws the theme and background previews and tints both badges.
 */
package app.settings;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.profile.ChangeNotifier;

import app.theme.ChatBackground;

import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.FontSize;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.util.ThemeHelper;

import org.apache.android.xmpp.R;

public final class ThemesAndFontsFragment extends AbstractBaseFragment implements View.OnClickListener {
    private TextView fontLabel;
    private ImageView themeView;
    private ImageView backgroundView;

    private ImageView fontBadgeView;
    private ImageView backgroundBadgeView;
    private ChangeNotifier.ChangeListener themeChangeListener;

    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        return layoutinflater.inflate(R.layout.settings_theme_and_font, viewgroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setTitle(R.string.settings_themes_and_fonts);
        view.findViewById(R.id.select_theme).setOnClickListener(this);
        view.findViewById(R.id.select_font).setOnClickListener(this);
        view.findViewById(R.id.set_background).setOnClickListener(this);
        fontLabel = (TextView) view.findViewById(R.id.current_font);
        updateFontLabel();
        themeView = (ImageView) view.findViewById(R.id.current_theme);
        updateThemePreview();
        backgroundView = (ImageView) view.findViewById(R.id.current_background);
        updateBackgroundPreview();
        // Keyed by font_size, so a font change made on the pushed font screen redraws the label
        // here.
        new ChangeNotifier("font_size").addListener(new ChangeNotifier.ChangeListener() {
            @Override
            public final void onChanged() {
                updateFontLabel();
            }
        });
        new ChangeNotifier("pref_chat_background_color").addListener(new ChangeNotifier.ChangeListener() {
            @Override
            public final void onChanged() {
                updateBackgroundPreview();
            }
        });

        // Each badge image is looked up inside its own row view, not across the whole layout.
        fontBadgeView = (ImageView) view.findViewById(R.id.select_font).findViewById(R.id.font_badge_image);
        backgroundBadgeView = (ImageView) view.findViewById(R.id.set_background).findViewById(R.id.background_badge_image);

        // Here trackScreen only syncs badge visibility. It runs once now and again on each badge
        // change through the listener below.
        trackScreen();
        themeChangeListener = new ChangeNotifier.ChangeListener() {
            @Override
            public final void onChanged() {
                trackScreen();
            }
        };
        // It is removed in onDetach, so after that the listener no longer updates this fragment's
        // badge views.
        NoticeBadges.addListener(themeChangeListener);
    }

    final void trackScreen() {
        NoticeBadges.updateBadgeVisibility(fontBadgeView, NoticeBadges.BadgeType.FONT_SIZE);
        NoticeBadges.updateBadgeVisibility(backgroundBadgeView, NoticeBadges.BadgeType.CHAT_BACKGROUND);
    }

    @Override
    public final void onClick(View view) {
        // Each row pushes a fresh fragment; clicks with any other view id do nothing.
        switch (view.getId()) {
            case R.id.select_theme:
                pushFragment(new ThemeListFragment());
                break;
            case R.id.select_font:
                pushFragment(new FontSizeFragment());
                break;
            case R.id.set_background:
                pushFragment(new ChatBackgroundFragment());
                break;
        }
    }

    final void updateFontLabel() {
        int stringId;
        // Groups 0, 1 and 2 map to small, medium and large. Any other group throws, so a new size
        // group needs its own case here.
        switch (FontSize.findFontSize().group) {
            default:
                throw new IllegalStateException("Unexpected font size type");
            case 0:
                stringId = R.string.settings_fonts_small;
                break;
            case 1:
                stringId = R.string.settings_fonts_medium;
                break;
            case 2:
                stringId = R.string.settings_fonts_large;
                break;
        }
        fontLabel.setText(stringId);
    }

    private void updateThemePreview() {
        // The preview reuses the theme's button background drawable for the current activity.
        themeView.setImageDrawable(ThemeHelper.getButtonBackground(getActivity()));
    }

    final void updateBackgroundPreview() {
        // Each update builds a new oval drawable filled with the current chat background color.
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setColor(ChatBackground.getColor());
        backgroundView.setImageDrawable(circleDrawable);
    }

    @Override
    public final void onThemeChanged() {
        updateThemePreview();
        // The badges are retinted so their background follows the new theme.
        NoticeBadges.tintBackground(fontBadgeView);
        NoticeBadges.tintBackground(backgroundBadgeView);
        updateBackgroundPreview();
    }

    @Override
    public final void onDetach() {
        // The badge listener is removed before the superclass detach runs.
        NoticeBadges.removeListener(themeChangeListener);
        super.onDetach();
    }
}
