package com.solrivia.ui.util;

import app.asset.HttpAssetRequest;
import app.s3.S3AssetRequest;
import storage.JobExecutor;

/**
 * Housekeeping that ChatActivity runs at most once a day: downloaded images and files that were
 * last used more than 21 days ago are dropped from the asset caches.
 */
public final class DailyTask implements Runnable {

  @Override
  public void run() {
    JobExecutor.trimStorage(S3AssetRequest.class, false);
    JobExecutor.trimStorage(S3AssetRequest.class, true);
    JobExecutor.trimStorage(HttpAssetRequest.class, false);
    JobExecutor.trimStorage(HttpAssetRequest.class, true);
  }
}
