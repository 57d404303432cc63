/*
 * Every 100 ms while the job is not done, reads its progress and reports it to the listener only
 * when it differs from the last report. Once the job is done or the thread is interrupted, the
 * last value is reported one more time. lastProgress starts at -1, so any other first reading is
 * reported.
 */
package storage;

import app.asset.AssetRequest;
import app.asset.RequestListener;

public final class ProgressPoller implements Runnable {

    private final AssetRequest job;
    private final RequestListener listener;
    private int lastProgress = -1;

    public ProgressPoller(AssetRequest job, RequestListener listener) {
        this.job = job;
        this.listener = listener;
    }

    public final void run() {
        System.nanoTime();

        int progress;
        while (!this.job.done) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                break;
            }

            progress = this.job.getProgress();
            System.nanoTime();
            if (progress != this.lastProgress) {
                this.lastProgress = progress;
                this.listener.onAssetProgress(this.job, this.lastProgress);
            }
        }

        this.listener.onAssetProgress(this.job, this.lastProgress);
    }
}
