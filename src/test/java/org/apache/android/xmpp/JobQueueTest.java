package org.apache.android.xmpp;

import static org.junit.Assert.assertTrue;

import app.asset.InputStreamAssetRequest;
import app.image.ImageLoader;

import java.io.ByteArrayInputStream;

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
    boolean caught = false;
    for (int attempt = 0; attempt < 2000 && !caught; attempt++) {
      Thread dispatcher;
      synchronized (executor) {
        JobExecutor.submit(new InputStreamAssetRequest("first" + attempt, new ByteArrayInputStream(new byte[] {1})));
        dispatcher = CommunityJobsTest.field(JobExecutor.class, executor, "thread");
      }
      // the dispatcher has found the queue empty and waits to clear itself: a job comes in now
      while (dispatcher.isAlive() && !caught) {
        synchronized (executor) {
          if (dispatcher.getState() == Thread.State.BLOCKED && "run".equals(dispatcher.getStackTrace()[0].getMethodName())) {
            JobExecutor.submit(new InputStreamAssetRequest("second" + attempt, new ByteArrayInputStream(new byte[] {2})),
                ImageLoader.fromRunnable(() -> ran[0] = true));
            caught = true;
          }
        }
      }
    }
    assertTrue(caught);
    long end = System.currentTimeMillis() + 5000;
    while (!ran[0] && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    assertTrue("the job was left in the queue", ran[0]);
  }
}
