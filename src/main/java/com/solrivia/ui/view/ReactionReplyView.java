/*
 * Compound view that inflates the reaction-reply layout into itself and exposes its two profile
 * images, two vignette images, title and message. The vignette setters map a small code to a
 * reaction drawable: receiver variants for the reactor and sender variants for the reactee. A code
 * of 0 hides the entire view rather than just the vignette. applyBorderColor maps a similar code
 * to a border colour on any CircleImageView.
 */
package com.solrivia.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.android.xmpp.R;

public final class ReactionReplyView extends RelativeLayout
{
    private final Context context;

    private ImageView reactorVignette;
    private ImageView reacteeVignette;

    public CircleImageView reactorImage;
    public CircleImageView reacteeImage;

    public int reactorState = 0;
    public int reacteeState = 0;

    public TextView title;
    public TextView message;
    public String label;

    public final ContentResolver contentResolver;

    public ReactionReplyView(Context context) {
        super(context, null);
        this.context = context;
        this.contentResolver = context.getContentResolver();
        // Passing this with true attaches the inflated layout as a child of this view, so the
        // following findViewById calls resolve against it.
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_reaction_reply, this, true);
        reactorImage = (CircleImageView)findViewById(R.id.reactorProfileImage);
        reacteeImage = (CircleImageView)findViewById(R.id.reacteeProfileImage);
        reactorVignette = (ImageView)findViewById(R.id.reactorVignette);
        reacteeVignette = (ImageView)findViewById(R.id.reacteeVignette);
        title = (TextView)findViewById(R.id.title);
        message = (TextView)findViewById(R.id.message);
    }

    // 0: off, 1: heart, 2: like, 3: smile
    public final void setReactorVignette(int s) {
        // Codes outside 0 to 3 fall through the switch and leave the view unchanged.
        switch (s) {
            case 0:
                // Hides the whole reply view, not only the reactor vignette, and a later non-zero
                // code does not restore its visibility.
                this.setVisibility(View.GONE);
                break;
            case 1:
                reactorVignette.setBackgroundResource(R.drawable.reaction_heart_receiver);
                break;
            case 2:
                reactorVignette.setBackgroundResource(R.drawable.reaction_like_receiver);
                break;
            case 3:
                reactorVignette.setBackgroundResource(R.drawable.reaction_smile_receiver);
                break;
        }
    }

    // 0: off, 1: heart, 2: like, 3: smile
    public final void setReacteeVignette(int s) {
        // Takes the same codes as setReactorVignette but uses the sender drawables.
        switch (s) {
            case 0:
                this.setVisibility(View.GONE);
                break;
            case 1:
                reacteeVignette.setBackgroundResource(R.drawable.reaction_heart_sender);
                break;
            case 2:
                reacteeVignette.setBackgroundResource(R.drawable.reaction_like_sender);
                break;
            case 3:
                reacteeVignette.setBackgroundResource(R.drawable.reaction_smile_sender);
                break;
        }
    }

    public static void applyBorderColor(final CircleImageView iv, int color)
    {
        // 1 gives coral, 2 sky and 3 sun; any other value, including 0, leaves the current border
        // colour untouched.
        switch (color) {
            case 1:
                iv.setBorderColorResource(R.color.coral);
                break;
            case 2:
                iv.setBorderColorResource(R.color.sky);
                break;
            case 3:
                iv.setBorderColorResource(R.color.sun);
                break;
        }
    }

    public final void setTitle(final String t) {
        title.setText(t);
    }

    public final void setMessage(final Spanned m) {
        message.setText(m);
    }
}
