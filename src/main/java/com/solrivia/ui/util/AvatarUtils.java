/*
 * Builds the image request for an avatar by trying sources in a fixed order: the full-size HTTP
 * link when high resolution is asked for, then the thumbnail HTTP link, then a stored S3 path in
 * the record's bucket, then an S3 path derived from the jid, and last a fallback request tagged as
 * the default image. The user's own image info comes from UserRec, and everyone else's comes from
 * VcardTable. The load methods pass the resolved request to JobExecutor, together with an
 * ImageLoader binder for the target ImageView. A single lazily created instance serves the session
 * lookups.
 */
package com.solrivia.ui.util;

import android.widget.ImageView;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.chat.model.UserImageInfo;
import app.chat.model.UserRec;
import app.database.VcardTable;
import app.image.ImageLoader;
import app.profile.Jid;
import app.s3.S3AssetRequest;
import app.upload.BucketNames;
import storage.JobExecutor;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.VCardManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves the image request for a user's, group's or channel's avatar, the twin of CoverLoader;
 * it also serves as the session accessor that looks avatars up by id or jid.
 */
public final class AvatarUtils extends AbstractSessionAccessor {

  private static AvatarUtils instance = null;

  private AvatarUtils() {
  }

  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized AvatarUtils getInstance() {
    if (instance == null) {
      instance = new AvatarUtils();
    }
    return instance;
  }

  @Override
  public AssetRequest lookupSessionById(String handle) {
    // Lookups by id always ask for the small image and leave the bucket to the stored record.
    return resolveAvatar(handle, false /* large */, null /* forcedBucket */);
  }

  @Override
  public AssetRequest lookupSession(String jid, boolean isHighResourceRequested) {
    return resolveAvatar(jid, isHighResourceRequested, null /* forcedBucket */);
  }

  /**
   * Returns null only when the user's own jid is not set yet. In every other case the last
   * fallback guarantees a non-null request.
   */
  public static AssetRequest resolveAvatar(String jid, boolean isHighResourceRequested, String forcedBucket) {
    UserImageInfo imInfo;

    String ownJid;
    try {
      ownJid = UserRec.getInstance().getJid();
    } catch (UserRec.JidNotSetException e) {
      return null;
    }

    if (ownJid.equals(jid)) {
      UserRec user = UserRec.getInstance();
      imInfo = new UserImageInfo();
      // forcedBucket only affects the user's own avatar; other users' buckets come from their
      // stored vcard info.
      imInfo.bucket = (forcedBucket != null) ? forcedBucket : BucketNames.getBucketName();
      imInfo.bigImage = user.avatarOldS3PathBig;
      imInfo.thumbImage = user.avatarOldS3PathThumb;
      imInfo.link = user.avatarLink;
      imInfo.thumbLink = user.avatarThumbLink;
    } else {
      imInfo = VcardTable.getAvatarInfo(jid);
    }

    if (imInfo != null) {
      // A missing or malformed full-size link falls through to the thumbnail link, so a
      // high-resolution request can still end up with the thumbnail.
      if (isHighResourceRequested && AppUtils.isNotEmpty(imInfo.link)) {
        try {
          return new HttpAssetRequest(new URL(imInfo.link));
        } catch (MalformedURLException mue) {
          // malformed link ignore and move on
        }
      }
      if (AppUtils.isNotEmpty(imInfo.thumbLink)) {
        try {
          return new HttpAssetRequest(new URL(imInfo.thumbLink));
        } catch (MalformedURLException mue) {
          // malformed link ignore and move on
        }
      }
    }

    String path = null;
    if (imInfo != null) {
      // A high-resolution request prefers bigImage and then thumbImage; a small request only
      // considers thumbImage.
      path = isHighResourceRequested ? AppUtils.firstNonEmpty(imInfo.bigImage, imInfo.thumbImage)
          : AppUtils.firstNonEmpty(imInfo.thumbImage);
    }

    AssetRequest req = null;
    // An S3 request from stored info needs both a path and a non-empty bucket.
    if (path != null && imInfo != null && AppUtils.isNotEmpty(imInfo.bucket)) {
      req = new S3AssetRequest(imInfo.bucket, path);
    }

    // For example, a high-resolution request for a jid whose local part is "alice" becomes
    // "alice/avatarBig.jpg" in that jid's bucket.
    if (req == null && AppUtils.isNotEmpty(jid)) {
      // The same remote path that ProfileImageService uploads to: "<local part>/avatar.jpg".
      Jid userJid = new Jid(jid);
      if (AppUtils.isNotEmpty(userJid.localPart)) {
        req = new S3AssetRequest(BucketNames.getBucketNameForJid(userJid),
            userJid.localPart + (isHighResourceRequested ? "/avatarBig.jpg" : "/avatar.jpg"));
      }
    }

    // This is reached when the jid is empty or has no local part; nullToEmpty still yields a path
    // for a null jid.
    if (req == null) {
      req = new S3AssetRequest(BucketNames.getFileBucketName(), VCardManager.getAvatarThumbPath(AppUtils.nullToEmpty(jid)));
      // This attribute marks the request as a stock avatar, not the user's own.
      req.putAttribute("AvatarUtilsDefaultImage", Boolean.valueOf(true));
    }
    return req;
  }

  public static void loadAvatar(String jid, ImageView view) {
    // Requests the small image and binds it to the view without a callback.
    JobExecutor.submit(resolveAvatar(jid, false, null), ImageLoader.bindView(view));
  }

  public static void loadAvatar(String jid, ImageView view, boolean isHighResourceRequested, ImageLoader.Callback cb) {
    JobExecutor.submit(resolveAvatar(jid, isHighResourceRequested, null), ImageLoader.bindViewWithCallback(view, cb));
  }

  public static void loadLargeAvatar(String jid, ImageView view) {
    JobExecutor.submit(resolveAvatar(jid, true, null), ImageLoader.bindView(view));
  }
}
