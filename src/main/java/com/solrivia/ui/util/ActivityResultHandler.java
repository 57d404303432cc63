package com.solrivia.ui.util;

import android.content.Intent;

/**
 * The Interface ActivityResultHandler allows a fragment to handle it's intents from the parent
 * activity.
 */
public interface ActivityResultHandler {

  /**
   * Handle request bundle.
   * 
   * @param requestID the request id
   * @param bundle the bundle
   */
  public void handleResult(int requestID, Intent bundle);

  /**
   * Handle intent.
   * 
   * @param bundle the bundle
   */
  public void handleIntent(Intent bundle);

  /**
   * Dismisses all shown dialogs.
   */
  public void handleCancel();
}
