/*
 * Places a message bubble in its row: sent messages are pinned to the right or end edge and others
 * to the left or start edge, with a margin that keeps the bubble off the far side. It also hides
 * the row's notification label whenever that label exists.
 */
package com.solrivia.ui.fragment.conversation;

import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import app.chat.model.MessageRec;
import app.chat.rows.MessageBindListener;
import app.chat.rows.MessageHolder;

import com.solrivia.app.AppUtils;

final class MessageLayoutBinder implements MessageBindListener {

    @Override
    public void onBind(MessageHolder holder, MessageRec message) {
        // Align the bubble to the sender's side and set its margins
        if (holder.alignerView != null) {
            // Fresh params on each bind, so rules left over from an earlier message on a reused
            // row do not carry over.
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Below API 17 there are no start/end rules or margins, so left/right are used; from
            // API 17 start/end follow the layout direction and mirror in right-to-left locales.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(message.isSent ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
                // Deleted is checked before sent, so any deleted message gets a 48dp left margin
                // instead of 32dp on either side.
                if (message.isDeleted) {
                    layoutParams.leftMargin = AppUtils.dpToPx(48);
                }
                else if (message.isSent) {
                    layoutParams.leftMargin = AppUtils.dpToPx(32);
                } else {
                    layoutParams.rightMargin = AppUtils.dpToPx(32);
                }
            } else {
                layoutParams.addRule(message.isSent ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
                if (message.isDeleted) {
                    layoutParams.setMarginStart(AppUtils.dpToPx(48));
                }
                else if (message.isSent) {
                    layoutParams.setMarginStart(AppUtils.dpToPx(32));
                } else {
                    layoutParams.setMarginEnd(AppUtils.dpToPx(32));
                }
            }
            holder.alignerView.setLayoutParams(layoutParams);
        }

        if (holder.notificationLabel != null) {
            holder.notificationLabel.setVisibility(View.GONE);
        }
    }

}
