/*
 * Keeps at most one toast from these methods alive: each call cancels the one made before and
 * creates a new one.
 */
package com.solrivia.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
  private static volatile Toast currentToast = null;
  
  @SuppressLint("ShowToast")
  public static synchronized Toast showToast(Context context, int id, int time) {
    
    if(ToastHelper.currentToast != null) {
      ToastHelper.currentToast.cancel();
    }
    
    // makeText doesn't display the toast; the caller must call show() on the returned one.
    ToastHelper.currentToast = Toast.makeText(context, id, time);
    
    return currentToast;
  }

  @SuppressLint("ShowToast")
  public static synchronized Toast showToast(Context context, String message, int time) {
    
    if(ToastHelper.currentToast != null) {
      ToastHelper.currentToast.cancel();
    }
    
    ToastHelper.currentToast = Toast.makeText(context, message, time);
    
    return currentToast;
  }
  
}
