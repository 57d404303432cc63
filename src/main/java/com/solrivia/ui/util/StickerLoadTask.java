/*
 * Reads the sticker for the key on whichever thread runs this task, then posts the dialog's
 * display to the main thread.
 */
package com.solrivia.ui.util;

import app.database.StickerDao;
import app.sticker.StickerDialog;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;

/** Looks up a sticker by its key and shows it animated in a StickerDialog. */
public final class StickerLoadTask implements Runnable {
    private final String stickerKey;
    private final ChatActivity activity;

    public StickerLoadTask(String stickerKey, ChatActivity activity) {
        this.stickerKey = stickerKey;
        this.activity = activity;
    }

    @Override
    public void run() {
        final StickerDialog dialog = new StickerDialog();
        // The lookup happens before the post, so the main thread only shows the dialog.
        dialog.sticker = StickerDao.getSticker(stickerKey);
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog when the activity is finishing, so nothing appears on a closing
                // screen.
                if (!activity.isFinishing()) {
                    dialog.show(activity.getFragmentManager(), "sticker_dialog");
                }
            }
        });
    }
}
