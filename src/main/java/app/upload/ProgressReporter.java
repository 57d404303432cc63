package app.upload;

import app.chat.model.MessageRec;

import events.UploadProgressEvent;

import de.greenrobot.event.EventBus;

/**
 * Tracks and reports upload progress, posting only if the value changed
 * and a transfer is set.
 *
 */
public final class ProgressReporter {

    private final MessageRec transfer;
    /**
     * Starts at -1 so the first report, whatever its value from 0 to 100, is always posted.
     */
    private int lastProgress = -1;

    public ProgressReporter(MessageRec transfer) {
        this.transfer = transfer;
    }

    public final void reportProgress(int progress) {
        MessageRec currentTransfer = this.transfer;
        // With no transfer this never posts anything; a repeated value is skipped.
        if (currentTransfer == null || progress == this.lastProgress) {
            return;
        }
        EventBus.getDefault().post(new UploadProgressEvent(currentTransfer.uniqueKey, progress, currentTransfer.jid));
        // Updated only after posting, so a value is remembered only once it was sent.
        this.lastProgress = progress;
    }
}
