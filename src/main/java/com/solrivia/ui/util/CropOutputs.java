package com.solrivia.ui.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Output files for the image cropper.
 */
public final class CropOutputs {

  private CropOutputs() {
  }

  /**
   * A new, uniquely named JPEG file in the public pictures folder, or null when it cannot be
   * created.
   */
  public static Uri create() {
    try {
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      return Uri.fromFile(File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir));
    } catch (Exception ex) {
      return null;
    }
  }
}
