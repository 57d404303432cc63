/*
 * Checks that JobExecutor's dispatcher does not strand a job that comes in while it is finding its
 * queue empty. The private jobQueue is replaced by a list whose isEmpty slips in a second job the
 * first time the method hasQueuedJobs asks, yet still reports empty. The test passes once that
 * job's target runs.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertTrue;

import app.asset.AssetRequest;
import app.asset.InputStreamAssetRequest;
import app.image.ImageLoader;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import storage.JobExecutor;

/** The download queue's dispatcher, in a process of its own (no job of another test in its queue). */
@RunWith(RobolectricTestRunner.class)
public class JobQueueTest {

  @Test
  public void aJobQueuedWhileTheDispatcherRunsOutOfWorkStillRuns() throws Exception {
    JobExecutor executor = JobExecutor.getInstance();
    boolean[] ran = {false};
    AssetRequest late = new InputStreamAssetRequest("second", new ByteArrayInputStream(new byte[] {2}));
    late.addTarget(ImageLoader.fromRunnable(() -> ran[0] = true));
    // the dispatcher's check finds the queue empty, and a job comes in before it clears itself
    LinkedList<AssetRequest> queue = new LinkedList<AssetRequest>() {
      boolean armed = true;

      @Override
      public boolean isEmpty() {
        boolean empty = super.isEmpty();
        if (empty && armed && "hasQueuedJobs".equals(new Throwable().getStackTrace()[1].getMethodName())) {
          armed = false;
          add(late);
        }
        return empty;
      }
    };
    // Holds the executor's monitor while the field is swapped by reflection and the first job is
    // submitted.
    synchronized (executor) {
      Field jobQueue = JobExecutor.class.getDeclaredField("jobQueue");
      jobQueue.setAccessible(true);
      jobQueue.set(executor, queue);
      JobExecutor.submit(new InputStreamAssetRequest("first", new ByteArrayInputStream(new byte[] {1})));
    }
    long end = System.currentTimeMillis() + 5000;
    // Polls for up to 5000 ms, idling the main looper on each pass so work posted there can run.
    while (!ran[0] && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    assertTrue("the job was left in the queue", ran[0]);
  }
}
