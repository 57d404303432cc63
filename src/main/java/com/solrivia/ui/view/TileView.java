/*
 * Linear layout that inflates a tile layout into itself, fills its icon, title and subtitle from
 * styled attributes, and binds a badge area whose text can be changed later. Without attributes,
 * or in the layout editor, the constructor returns before inflating, so the badge fields stay
 * unassigned.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrivia.ui.util.NoticeBadges;

import org.apache.android.xmpp.R;

/**
 * Tiles to display on main view. Handles their own inflating and content.
 */
public class TileView extends LinearLayout
{
    private View badgeLayout;

    private TextView badgeText;

    public ImageView badgeImage;

    public TileView(final Context context) {
        this(context, null);
    }

    public TileView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // don't need anything on design view
        if (attrs == null || isInEditMode()) {
            return;
        }

        // Attribute index 0 supplies the icon drawable, index 2 the title and index 1 the sub
        // text.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TileView,
                defStyle, 0);

        // inflate tile content layout
        final View tileLayout = LayoutInflater.from(context).inflate(R.layout.tile, this);

        // set tile icon
        final Drawable icon = attributes.getDrawable(0);
        ((ImageView) tileLayout.findViewById(R.id.tile_icon)).setImageDrawable(icon);

        // set title and sub text
        final String titleText = attributes.getString(2);
        ((TextView) tileLayout.findViewById(R.id.tile_title)).setText(titleText);
        final String subText = attributes.getString(1);
        ((TextView) tileLayout.findViewById(R.id.tile_sub)).setText(subText);

        setupBadge(tileLayout);

        // Recycled only after all attribute reads, because a TypedArray must not be used after
        // recycle.
        attributes.recycle();
    }

    private void setupBadge(final View tileLayout) {
        badgeLayout = tileLayout.findViewById(R.id.badge_layout);
        badgeText = (TextView) tileLayout.findViewById(R.id.badge_text);
        badgeImage = (ImageView) tileLayout.findViewById(R.id.badge_image);
        // The badge image is passed to NoticeBadges.tintBadge once, when it is bound.
        NoticeBadges.tintBadge(badgeImage);
    }

    public void setBadgeText(final String text) {
        // Null or empty text hides the whole badge layout; any other text is shown and makes the
        // layout visible.
        if (text != null && text.length() > 0) {
            badgeText.setText(text);
            badgeLayout.setVisibility(View.VISIBLE);
        } else {
            badgeLayout.setVisibility(View.GONE);
        }
    }
}
