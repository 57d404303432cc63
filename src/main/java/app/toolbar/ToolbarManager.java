/*
 * Process-wide singleton that drives one Toolbar for a ChatActivity. attach stores the toolbar and
 * activity, switches to logo mode, makes the title white and remembers the toolbar's background.
 * The other instance methods work on the stored toolbar. They swap the logo for a back arrow,
 * inflate menus with a medium typeface on every title, add and remove right-side icon views, and
 * style the title through reflection. attach must run before any of them, because they dereference
 * toolbar.
 */
package app.toolbar;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.FontLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import span.TypefaceSpan;

import java.lang.reflect.Field;

import org.apache.android.xmpp.R;

public final class ToolbarManager {
    public ChatActivity activity;
    /**
     * Each slot is null when its icon is not shown. addIcon returns an existing icon unchanged,
     * and removeIcon always returns null, so callers assign the result back to the slot.
     */
    public ImageView firstIcon, secondIcon, thirdIcon, fourthIcon;
    public Toolbar toolbar;
    public volatile CircleImageView avatarView;
    private Drawable savedBackground;

    private static ToolbarManager instance;

    /**
     * Re-attaching overwrites the activity and toolbar on the same instance, but the icon and
     * avatar fields are not cleared.
     */
    public static synchronized ToolbarManager attach(Toolbar toolbar, final ChatActivity activity) {
        ToolbarManager instance = getInstance();
        instance.activity = activity;
        instance.toolbar = toolbar;
        instance.setLogoMode(true, null);
        instance.toolbar.setTitleTextColor(App.context.getResources().getColor(R.color.white));
        instance.savedBackground = instance.toolbar.getBackground();
        return instance;
    }

    public static synchronized ToolbarManager getInstance() {
        if (instance == null) {
            instance = new ToolbarManager();
        }
        return instance;
    }

    private ToolbarManager() {
    }

    public final void setLogoMode(boolean logo, View.OnClickListener clickListener) {
        if (logo) {
            toolbar.setLogo(R.drawable.title_solrivia_logo);
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setLogo(null);
            final Drawable navigationDrawable = toolbar.getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            // Before Lollipop the back arrow is tinted white with SRC_ATOP. On later versions the
            // drawable is used as loaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                navigationDrawable.setColorFilter(toolbar.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            toolbar.setNavigationIcon(navigationDrawable);

            final View.OnClickListener backListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    activity.onBackNavigate();
                }
            };
            // A null listener falls back to calling the activity's onBackNavigate.
            toolbar.setNavigationOnClickListener(clickListener == null ? backListener : clickListener);
        }
    }

    public final void inflateMenu(final int menuResId, final Toolbar.OnMenuItemClickListener printScreenListener) {
        // The menu is cleared first so repeated calls do not stack items. A menuResId of 0 leaves
        // the menu empty but still installs the listener.
        toolbar.getMenu().clear();
        if (menuResId != 0) {
            toolbar.inflateMenu(menuResId);
        }
        toolbar.setOnMenuItemClickListener(printScreenListener);

        Typeface mediumTypeface = FontLoader.getMediumTypeface();
        final Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            final SpannableString title = new SpannableString(menuItem.getTitle());
            title.setSpan(new TypefaceSpan("", mediumTypeface), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            menuItem.setTitle(title);
        }
    }

    public final SearchView getSearchView() {
        final MenuItem searchItem = toolbar.getMenu().findItem(R.id.search);
        // Returns null when the current menu has no search item.
        return (searchItem == null) ? null : (SearchView) searchItem.getActionView();
    }

    public final void removeAvatar() {
        if (avatarView != null) {
            toolbar.removeView(avatarView);
            avatarView = null;
        }
    }

    public static void applyLayoutParams(final Toolbar.LayoutParams layoutParams) {
        // Icons go to the left when App.diagnosticsEnabled is set and to the right otherwise, with
        // 8dp margins on both sides.
        layoutParams.gravity = App.diagnosticsEnabled ? Gravity.LEFT : Gravity.RIGHT;
        layoutParams.setMargins(AppUtils.dpToPx(8), 0, AppUtils.dpToPx(8), 0);
    }

    public final ImageView removeIcon(final ImageView icon) {
        if (icon != null) {
            toolbar.removeView(icon);
        }
        return null;
    }

    public final ImageView addIcon(ImageView icon, View.OnClickListener listener, int iconResId,
                                   final Resources res) {
        // A view is created only for an empty slot. For an existing icon, the listener and
        // resource id are ignored. Width and height both use the icon_toolbar_right dimension.
        if (icon == null) {
            icon = new ImageView(activity);
            icon.setImageResource(iconResId);
            icon.setOnClickListener(listener);
            final Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams((int) res.getDimension(R.dimen.icon_toolbar_right),
                    (int) res.getDimension(R.dimen.icon_toolbar_right));
            applyLayoutParams(layoutParams);
            toolbar.addView(icon, layoutParams);
        }
        return icon;
    }

    public final void removeFirstIcon() {
        firstIcon = removeIcon(firstIcon);
    }

    public final void removeSecondIcon() {
        secondIcon = removeIcon(secondIcon);
    }

    public final void removeThirdIcon() {
        thirdIcon = removeIcon(thirdIcon);
    }

    public final void removeFourthIcon() {
        fourthIcon = removeIcon(fourthIcon);
    }

    /**
     * Reads the Toolbar's private mTitleTextView through reflection. A missing or inaccessible
     * field returns null, and setTitle then skips styling.
     */
    private TextView getTitleView() {
        TextView titleTextView = null;

        try {
            @SuppressWarnings("JavaReflectionMemberAccess")
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolbar);
        } catch (NoSuchFieldException e) {
            new StringBuilder("getTitleTextView: No such field: ").append(e.toString());
        } catch (IllegalAccessException e) {
            new StringBuilder("getTitleTextView: Illegal access: ").append(e.toString());
        }

        return titleTextView;
    }

    public final void setTitle(String title) {
        // The title is set before the lookup because the Toolbar creates its title view when a
        // non-empty title is first set.
        toolbar.setTitle(title);
        TextView titleView = getTitleView();

        if (titleView != null) {
            titleView.setTypeface(FontLoader.getLightTypeface(), Typeface.BOLD);
        }
    }

    @Deprecated
    public final void setChooseTitle() {
        toolbar.setTitle(R.string.choose_who_to_send_to);
    }
}
