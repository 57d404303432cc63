/*
 * Resolves an AssetRequest for the cover image of a user, group or channel jid, and can bind the
 * result to an ImageView. The own user's image info comes from the UserRec singleton and everyone
 * else's from VcardTable. The lookup then tries, in order, a full-size HTTP link (only when high
 * resolution is requested), a thumbnail HTTP link, a stored S3 path in the record's bucket, an S3
 * path derived from the jid, and finally a default image chosen by avatar index. The class is a
 * lazily created singleton whose lookup methods all delegate to the static resolver.
 */
package com.solrivia.ui.util;

import android.widget.ImageView;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.database.ChannelTable;
import app.database.VcardTable;
import app.image.ImageLoader;
import app.chat.model.ChannelRec;
import app.chat.model.UserImageInfo;
import app.chat.model.UserRec;
import app.profile.Jid;
import app.s3.S3AssetRequest;
import storage.JobExecutor;
import app.upload.BucketNames;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.VCardManager;

import java.net.MalformedURLException;
import java.net.URL;

public final class CoverLoader extends AbstractSessionAccessor {

  /**
   * Private so that the only instance is the one created in getInstance.
   */
  private CoverLoader() {
  }

  /** Static 'instance' method */
  public static synchronized CoverLoader getInstance() {
    // The synchronized static method holds the class lock, so concurrent first calls still create
    // a single instance.
    if (instance == null) {
      instance = new CoverLoader();
    }
    return instance;
  }

  /**
   * Derives the cover path from the jid alone: a group uses its local part as the folder, and any
   * other jid uses the whole jid string, each followed by "/cover.jpg".
   */
  private static AssetRequest buildCoverRequest(String jid) {
    Jid userJid = new Jid(jid);
    String bucketName = BucketNames.getBucketNameForJid(userJid);
    String coverPath = (userJid.isGroup) ? userJid.localPart + "/cover.jpg" : jid + "/cover.jpg";
    return new S3AssetRequest(bucketName, coverPath);
  }

  @Override
  public AssetRequest lookupSessionById(String handle) {
    // Lookup by handle always asks for the thumbnail resolution and never forces a bucket.
    return resolveCoverRequest(handle, false /* large */, null /*forcedBucket*/);
  }

  @Override
  public AssetRequest lookupSession(String jid, boolean isHighResourceRequested) {
    return resolveCoverRequest(jid, isHighResourceRequested, null /*forcedBucket*/);
  }

  public static AssetRequest resolveCoverRequest(String email, boolean isHighResourceRequested, String forcedBucket) {
    Jid bareJid = Jid.parse(email);

    UserImageInfo imInfo = null;

    String userEmail;
    try {
      // If the own jid is not set yet, null is returned instead of a default request.
      userEmail = UserRec.getInstance().getJid();
    } catch (UserRec.JidNotSetException e) {
      return null;
    }

    // This is an exact string comparison, so the own jid written in another form is looked up in
    // the database instead.
    if (userEmail.equals(email)) {
      // Self request obtain from UserRec singleton
      imInfo = new UserImageInfo();
      // forcedBucket only takes effect for the own user; database records keep their stored
      // bucket.
      imInfo.bucket = (forcedBucket != null) ? forcedBucket : BucketNames.getBucketName();
      imInfo.bigImage = UserRec.getInstance().coverOldS3PathBig;
      imInfo.thumbImage = UserRec.getInstance().coverOldS3PathThumb;
      imInfo.link = UserRec.getInstance().coverLink;
      imInfo.thumbLink = UserRec.getInstance().coverThumbLink;

    } else {
      // In all other cases we will need to consult the database
      imInfo = VcardTable.getCoverInfo(email);
    }

    if (imInfo != null) {
      URL url;

      // The full-size link is tried only for high-resolution requests, and a malformed URL falls
      // through to the thumbnail link.
      if (isHighResourceRequested && AppUtils.isNotEmpty(imInfo.link)) {
        try {
          url = new URL(imInfo.link);
          return new HttpAssetRequest(url);
        } catch (MalformedURLException mue) {
          // malformed link ignore and move on
        }

      }

      if (AppUtils.isNotEmpty(imInfo.thumbLink)) {
        try {
          url = new URL(imInfo.thumbLink);
          return new HttpAssetRequest(url);
        } catch (MalformedURLException mue) {
          // malformed link ignore and move on
        }
      }
    }

    String[] preferredPaths = null;
    if (imInfo != null) {
      if (isHighResourceRequested) {
        // firstNonEmpty picks the first usable path: for a high-resolution request with an empty
        // bigImage, the thumbImage path is used.
        preferredPaths = new String[] { imInfo.bigImage, imInfo.thumbImage };
      } else {
        preferredPaths = new String[] { imInfo.thumbImage };
      }
    }

    AssetRequest req = null;
    if (imInfo != null && AppUtils.isNotEmpty(imInfo.bucket)
        && AppUtils.firstNonEmpty(preferredPaths) != null) {
      req = new S3AssetRequest(imInfo.bucket, AppUtils.firstNonEmpty(preferredPaths));
    }

    // A path is derived from the jid only when no stored record produced a request and the jid is
    // not empty.
    if (req == null && !bareJid.isEmpty()) {
      if (bareJid.isGroup) {
        if (bareJid.isChannel()) {
          ChannelTable.getInstance();
          ChannelRec channelRec = ChannelTable.getChannel(email);
          // A channel's bucket is its record's region, so a missing record or empty region leaves
          // req null and falls through to the default image.
          if (channelRec != null && AppUtils.isNotEmpty(channelRec.region)) {
            String path = bareJid.getNode() + "/cover.jpg";
            req = new S3AssetRequest(channelRec.region, path);
          }
        } else {
          req = buildCoverRequest(bareJid.toString());
        }
      } else {
        req = buildCoverRequest(email);
      }
    }

    // If we could not find a cover, setup a default one
    if (req == null) {
      // The default path embeds the avatar index, so index 3 gives "Android/Cover/thumb3.png". The
      // attribute marks the request as a default image.
      req = new S3AssetRequest(BucketNames.getFileBucketName(), "Android/Cover/thumb"
          + VCardManager.getAvatarIndex(email) + ".png");
      req.putAttribute("CoverUtilsDefaultImage", Boolean.valueOf(true));
    }

    return req;
  }

  private static CoverLoader instance = null;

  public static void showCover(String email, ImageView v, boolean isHighResourceRequested,
      ImageLoader.Callback cb) {
    AssetRequest req = resolveCoverRequest(email, isHighResourceRequested, null /*forcedBucket*/);
    // The resolved request goes to JobExecutor, and the bound callback puts the loaded image into
    // the view and calls cb.
    JobExecutor.submit(req, ImageLoader.bindViewWithCallback(v, cb));
  }

}
