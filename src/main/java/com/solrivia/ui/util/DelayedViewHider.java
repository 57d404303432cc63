/*
 * Hides a list of views after a delay: a background task sleeps, then posts the hide to the main
 * thread, and can also show the no_connection message in a dialog on the given fragment. Each call
 * cancels the previous task if it hasn't finished.
 */
package com.solrivia.ui.util;

import android.app.Fragment;
import android.view.View;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import dialogs.DialogHelper;
import org.apache.android.xmpp.R;

public final class DelayedViewHider {
  public boolean errorEnabled = false;

  /**
   * Copied into weak references when a hide is scheduled, so later edits to this list don't affect
   * a pending hide.
   */
  public final List<View> views = new ArrayList<View>();

  private Future<?> pendingTask;
  
  public final void hideViewsAfterDelay(final Fragment fragment, final long delay) {
    if(pendingTask != null && !pendingTask.isDone()) {
      // Cancelling interrupts a task that is still sleeping; a hide already posted to the main
      // thread still runs.
      pendingTask.cancel(true);
    }
    final List<WeakReference<View>> refs = new ArrayList<WeakReference<View>>();
    for(View v : views) {
      refs.add(new WeakReference<View>(v));
    }
    pendingTask = AppUtils.submitTask(new Runnable() {
      @SuppressWarnings("deprecation")
      @Override
      public void run() {
        try {
          // An interrupt ends the wait early, and the hide is not posted.
          Thread.sleep(delay);
        } catch(InterruptedException e) {
          return;
        }
        
        AppUtils.postToMainThread(new Runnable() {
          @Override
          public void run() {
            // Only act if at least one view is still alive
            for(WeakReference<View> ref : refs) {
              if(ref.get() == null) continue;
              for(WeakReference<View> hideRef : refs) {
                View hideView = hideRef.get();
                if(hideView == null) continue;
                hideView.setVisibility(View.GONE);
              }
              // Read when the hide runs, not when it was scheduled; the break below keeps the
              // dialog to at most one per run.
              if(errorEnabled && fragment.isAdded() && !fragment.isDetached()) {
                DialogHelper.showMessageDialog(App.context.getString(R.string.no_connection), fragment.getFragmentManager());
              }
              break;
            }
          }
        });
      }
    });
  }
}
