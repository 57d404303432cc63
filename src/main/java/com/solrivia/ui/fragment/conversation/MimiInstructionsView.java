package com.solrivia.ui.fragment.conversation;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivia.ui.util.ThemeHelper;

import org.apache.android.xmpp.R;

/**
 * A class that can bind different Mimi instructions to a view
 */
public final class MimiInstructionsView {

    /**
     * The view that will contain the Mimi
     */
    final View instructionsView;

    /**
     * ImageView to bind the Mimi onto
     */
    final ImageView mimiImage;

    /**
     * TextView that can contain the instruction's text
     */
    final TextView instructionsText;

    /**
     * Link to get more info
     */
    final View moreInfoLink;

    /**
     * Collects instruction views and tints the message bubble with the theme color
     */
    MimiInstructionsView(final View parent) {
        // The parent must contain instructions_mimi with every child id used here. Otherwise a
        // lookup returns null and the casts or getBackground calls below throw.
        instructionsView = parent.findViewById(R.id.instructions_mimi);
        mimiImage = (ImageView) instructionsView.findViewById(R.id.mimi_image);
        instructionsText = (TextView) instructionsView.findViewById(R.id.instructions_text);
        moreInfoLink = instructionsView.findViewById(R.id.more_info_link);

        final View bubble = instructionsView.findViewById(R.id.first_message_bubble);
        // SRC_ATOP paints the theme color only over the drawable's opaque pixels, keeping the
        // bubble's shape. The color is read once, so a later theme change needs a new instance.
        bubble.getBackground().setColorFilter(ThemeHelper.getThemeColor(), PorterDuff.Mode.SRC_ATOP);

        final View handle = instructionsView.findViewById(R.id.first_message_handle);
        // The handle gets the same tint so it matches the bubble.
        handle.getBackground().setColorFilter(ThemeHelper.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A class to wrap the information a Mimi can deliver
     */
    interface InstructionsContent {

        /**
         * @return The resource id of the Mimi to display
         */
        int getImageRes();

        /**
         * @return The resource id of the text to display
         */
        int getTextRes();

        /**
         * @return Display the link to more info
         */
        boolean hasMoreInfo();

        /**
         * @return Display the sent message bubble
         */
        boolean isBubbleVisible();
    }

    /**
     * Plain instructions: no more-info link and no sent bubble.
     */
    static final class EmptyConversationInstructions implements InstructionsContent {

        @Override
        public int getImageRes() {
            return R.drawable.mimi_0;
        }

        @Override
        public int getTextRes() {
            return R.string.instruction_empty_conversation;
        }

        @Override
        public boolean hasMoreInfo() {
            return false;
        }

        @Override
        public boolean isBubbleVisible() {
            return false;
        }
    }

    /**
     * Display a Mimi with the more-info link and the sent message bubble
     */
    static final class ChatForFreeInstructions implements InstructionsContent {

        @Override
        public int getImageRes() {
            return R.drawable.mimi_chat_for_free;
        }

        @Override
        public int getTextRes() {
            return R.string.instruction_empty_conversation_solrivia_out;
        }

        @Override
        public boolean hasMoreInfo() {
            return true;
        }

        @Override
        public boolean isBubbleVisible() {
            return true;
        }
    }
}
