/*
 * Scales, uploads, reuploads and removes a user's or group's avatar and cover images, and keeps
 * local copies, remote objects, the vcard cache and the UserRec singleton in step. onHandleIntent
 * picks one of three modes from the intent's boolean extras: reupload, remove, or upload a picked
 * file as a thumbnail and, for users only, a big version too. Uploads go through uploadImageFile,
 * which writes a scaled JPEG into getImageFile's folder, records its size in uploadedSizes and
 * hands it to S3Uploader. broadcastResult then reports the outcome by broadcast and event bus, and
 * for the own jid it updates UserRec before reloading the profile.
 */
package com.solrivia.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.asset.AssetRequest;

import app.chat.model.UserImageInfo;
import app.chat.model.UserRec;

import app.database.VcardTable;

import app.profile.Jid;

import app.s3.S3AssetRequest;

import app.upload.BucketNames;
import app.upload.S3Uploader;

import analytics.Analytics;

import events.AvatarFileEvent;
import events.ProfileChangedEvent;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.ThumbnailUtil;

import de.greenrobot.event.EventBus;

import storage.JobExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ProfileImageService extends IntentService {
	/**
	 * Set for each intent and read later by broadcastResult to choose between avatar and cover
	 * handling.
	 */
	private boolean isAvatar;
	/**
	 * Remote identifiers for the four images. onHandleIntent rebuilds them from the jid's local
	 * part, and broadcastResult copies them into UserRec.
	 */
	private String avatarPath = "", bigAvatarPath = "", coverPath = "", bigCoverPath = "";
    /**
     * Whole-kilobyte size of each scaled file, keyed by its remote identifier. uploadImageFile
     * fills it before the upload, and it is read when building UserImageInfo.
     */
    private final Map<String, Integer> uploadedSizes= new HashMap<>();

	public ProfileImageService() {
		super("ProfileImageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			/*
			 * Get intent data and see what action is needed
			 */
			String jidString = intent.getStringExtra("JID");
			Jid jid = new Jid(jidString);
			isAvatar = intent.getBooleanExtra("isAvatar", false);
			String base = jid.localPart;

			// For a local part of u1 the identifiers become u1/avatar.jpg, u1/avatarBig.jpg,
			// u1/cover.jpg and u1/coverBig.jpg. An empty local part skips all work and sends no
			// broadcast.
			if (AppUtils.isNotEmpty(base)) {
				avatarPath = base + "/avatar.jpg";
                bigAvatarPath = base + "/avatarBig.jpg";
				coverPath = base + "/cover.jpg";
                bigCoverPath = base + "/coverBig.jpg";
				boolean isBigCover;

				if (intent.getBooleanExtra("action_reupload", false)) {
					// Check if server references image but we dont have storage available for it
					int numReuploads = 0;
					// Each call returns true when it got past its already-done flag, so
					// numReuploads counts attempts from zero to four, not successful uploads.
					numReuploads += (reuploadIfMissing(jid, "Avatar", avatarPath)) ? 1 : 0;
					numReuploads += (reuploadIfMissing(jid, "BigAvatar", bigAvatarPath)) ? 1 : 0;
					numReuploads += (reuploadIfMissing(jid, "Cover", coverPath)) ? 1 : 0;
					numReuploads += (reuploadIfMissing(jid, "BigCover", bigCoverPath)) ? 1 : 0;

					if (numReuploads > 0) {
                        // schedule update vcard when connected to inform others of urls that were reuploaded
						XmppManager xmppManager = XmppManager.getInstance();
						xmppManager.queueItemOnConnected(new Runnable() {
							@Override
							public void run() {
								// Mark that the vcard must be reuploaded
								App.prefs.edit().putBoolean("mustReuploadVcard", true).apply();

                                UserRec.getInstance().vcardStatus = 2;
								UserRec.getInstance().refreshProfile();
							}
						});
					}
				}
				else if (intent.getBooleanExtra("action_remove", false)) {
					// Each branch clears the local files, remote objects and cached profile fields
					// through removeImages. It then asks GroupManager to drop the room image of
					// the same kind.
					if (isAvatar) {
						removeImages(jidString,
								new String[] { "Avatar", "BigAvatar" },
								new String[] { avatarPath, bigAvatarPath });
						GroupManager.removeRoomImage("avatar", jid);
					} else {
						removeImages(jidString,
								new String[] { "Cover", "BigCover" },
								new String[] { coverPath, bigCoverPath });
						GroupManager.removeRoomImage("cover", jid);
                    }
					// The remove path passes check as false, so broadcastResult skips the UserRec,
					// analytics and media-scan steps.
					broadcastResult(jid, true, false, null, null);
				}
				else {
					String filePath = intent.getStringExtra("filePath");
					String jobTag = null;
					String thumbResult = null;
					String bigResult = null;

					if (isAvatar) {
						jobTag = intent.getStringExtra("jobTag");
						// The thumbnail is decoded with 120 as the target width and height. The
						// intent's jobTag extra is passed as metaData and only reaches the
						// AvatarFileEvent posted by uploadImageFile.
						thumbResult = uploadImageFile(jid, filePath, "Avatar", 120, avatarPath, jobTag);
						if (thumbResult != null) {
							// isGroup here really means the upload is complete. Groups need only
							// the thumbnail, users also need the 512 big image, and a successful
							// big upload sets the flag too.
							boolean isGroup = false;
							if (jid.isGroup()) {
                                isGroup = true;
                            }

							if (!isGroup) {
								bigResult = uploadImageFile(jid, filePath, "BigAvatar", 512, bigAvatarPath, jobTag);
                                if (bigResult != null) {
                                    isGroup = true;
                                }
							}

							if (isGroup) {
								// Groups store the image through GroupManager. Users get a
								// UserImageInfo row with a fresh random digest, both returned
								// links and the local source path.
								if (jid.isGroup())
									GroupManager.updateRoomImage("avatar", jid);
								else {
									// This is the size of the scaled big image uploaded above, in
									// whole kilobytes.
									String fileStr = String.format(Locale.US, "%d", uploadedSizes.get(bigAvatarPath));
									UserImageInfo userImageInfo = new UserImageInfo();
									userImageInfo.bigImage = bigAvatarPath;
									userImageInfo.bucket = BucketNames.getBucketName();
									userImageInfo.bigImageSize = fileStr;
									userImageInfo.thumbImage = avatarPath;
									userImageInfo.digest = UUID.randomUUID().toString();
									userImageInfo.link = bigResult;
									userImageInfo.thumbLink = thumbResult;
									VcardTable.updateAvatarInfo(jidString, userImageInfo);
									VcardTable.updateAvatarPath(jidString, filePath);
								}
								// Returning here skips the failure broadcast below.
								broadcastResult(jid, true, true, thumbResult, bigResult);
								return;
							}
						}
					} else {
						// Covers use 256 as the thumbnail target and 512 for the big image, and
						// pass no metaData to the event.
						thumbResult = uploadImage(jid, filePath, "Cover", 256, coverPath);
						if (thumbResult != null) {
							// isBigCover plays the same completion role as isGroup does in the
							// avatar branch.
							isBigCover = false;
							if (jid.isGroup()) {
                                isBigCover = true;
                            }

							if (!isBigCover) {
								bigResult = uploadImage(jid, filePath, "BigCover", 512, bigCoverPath);
                                if (bigResult != null) {
                                    isBigCover = true;
                                }
							}

							if (isBigCover) {
								if (jid.isGroup())
									GroupManager.updateRoomImage("cover", jid);
								else {
									// Same as the avatar path, except that no local source path is
									// stored for covers.
									String fileStr = String.format(Locale.US, "%d", uploadedSizes.get(bigCoverPath));
									UserImageInfo userImageInfo = new UserImageInfo();
									userImageInfo.bigImage = bigCoverPath;
									userImageInfo.bucket = BucketNames.getBucketName();
									userImageInfo.bigImageSize = fileStr;
									userImageInfo.thumbImage = coverPath;
									userImageInfo.digest = UUID.randomUUID().toString();
									userImageInfo.link = bigResult;
									userImageInfo.thumbLink = thumbResult;
									VcardTable.updateCoverInfo(jidString, userImageInfo);
								}
								broadcastResult(jid, true, true, thumbResult, bigResult);
								return;
							}
						}
					}

					// Reached when the thumbnail upload returned null, or for users when the big
					// upload did. Check is true, but with success false broadcastResult only sends
					// the failure broadcast.
					broadcastResult(jid, false, true, null, null);

				}
			}

		} catch (final RuntimeException e) {
			if (App.isDebugBuild()) {
				throw e;
			}
			// jid is null here, which works because success is false and broadcastResult touches
			// jid only on success.
			broadcastResult(null, false, false, null, null);
		}
	}

	private String uploadImage(Jid jid, String filePath, String jobTag, int maxSize, String identifier) {
		return uploadImageFile(jid, filePath, jobTag, maxSize, identifier, null);
	}

	private String uploadImageFile(Jid jid, String filePath, String jobTag, int maxSize, String identifier, String metaData) {
		// The scaled file lives in this image type's local folder, named after the jid's local
		// part. It is overwritten on each upload because append is false.
		File scalledImageFile = getImageFile(jid.toString(), jobTag);
		if (scalledImageFile != null) {
			try {
				FileOutputStream out = new FileOutputStream(scalledImageFile, false);

				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.outWidth = maxSize;
				decodeOptions.outHeight = maxSize;
				decodeOptions.inPurgeable = true;
				// The first pass reads only the bounds, filling outWidth and outHeight with the
				// source size so calculateInSampleSize can pick a sample size for the maxSize
				// target.
				decodeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, decodeOptions);
				decodeOptions.inSampleSize = ThumbnailUtil.calculateInSampleSize(decodeOptions, maxSize, maxSize);
				decodeOptions.inJustDecodeBounds = false;

				// The second pass decodes the subsampled bitmap. It is written as JPEG at quality
				// 70 and then recycled to free its pixels.
				Bitmap bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
					bitmap.recycle();
				}
				out.close();
				// An undecodable source leaves the zero-length output file behind, which is
				// deleted here so the exists check below returns null.
				if (bitmap == null) {
					scalledImageFile.delete();
				}

			} catch (IOException e) {

				// An IOException is only logged, and the exists check below then decides the
				// result.
				e.printStackTrace();
			}
		}

		if (scalledImageFile == null || !scalledImageFile.exists()) {
			return null;
		}

		EventBus.getDefault().post(new AvatarFileEvent(scalledImageFile.getAbsolutePath(), metaData));
		// Stored in whole kilobytes by integer division, so a 50,000-byte file is recorded as 48.
		uploadedSizes.put(identifier, (int) (scalledImageFile.length() / 1024));
        String bucket = BucketNames.getBucketNameForJid(jid);
		// Callers treat a null return as a failed upload, and keep any other value as the image
		// link.
		return S3Uploader.upload(scalledImageFile.getAbsolutePath(), identifier, bucket);
	}

    /**
     * If the server has references to an avatar, but the avatar is not available then it should be reuploaded.
     * @return true if a reupload was attempted, false if the image was already marked as reuploaded
     */
	private static boolean reuploadIfMissing(Jid jid, String jobTag, String identifier) {
		// The flag key depends only on the image type, not on the jid. Once the flag is set, that
		// image type is not reuploaded again.
		if (App.prefs.getBoolean("profile_image_reuploaded_" + jobTag, false)) {
			return false;
		}

		File f = getImageFile(jid.toString(), jobTag);
		// With no local copy, the image is fetched from its current remote location through the
		// avatar or cover resolver. The call blocks this worker thread until the request finishes,
		// and the request's localPath is used instead.
		if (f == null || !f.exists()) {
            AssetRequest assetRequest = null;
            if (jobTag.equals("Avatar") || jobTag.equals("BigAvatar")) {
                assetRequest = AvatarUtils.resolveAvatar(jid.toString(), jobTag.equals("BigAvatar"), "coverimagedevsg");
            } else {
                CoverLoader.getInstance();
                assetRequest = CoverLoader.resolveCoverRequest(jid.toString(), jobTag.equals("BigCover"), "coverimagedevsg");
            }

            JobExecutor.submitAndWait(assetRequest);

			f = new File(assetRequest.localPath);
		}

		// The flag is set after a successful upload or when no file could be found. So a failed
		// upload is retried on a later reupload intent, while a missing file is not.
		if (f.exists()) {
            String bucket = BucketNames.getBucketNameForJid(jid);
			String result = S3Uploader.upload(f.getAbsolutePath(), identifier, bucket);
			if (result != null) {
				App.prefs.edit().putBoolean("profile_image_reuploaded_" + jobTag, true).apply();
			}

		} else {
            // No original file to reupload
            App.prefs.edit().putBoolean("profile_image_reuploaded_" + jobTag, true).apply();
        }
		// Returns true for every call that got past the flag check, whether or not the upload
		// succeeded.
		return true;
	}

	private void broadcastResult(Jid jid, boolean success, boolean check,
			String thumbResult, String bigResult) {
		// The broadcast is always sent, carrying the success flag and the isAvatar field from the
		// current intent.
		Intent intent = new Intent();
		intent.setAction("org.apache.android.xmpp.PROFILE_IMAGE_SUCCESS");
		intent.putExtra("Update_Success", success);
		intent.putExtra("is_avatar", isAvatar);
		sendBroadcast(intent);

		if (success) {
			if (check) {
                String myJid = null;
                try {
                    myJid = UserRec.getInstance().getJid();
                } catch (UserRec.JidNotSetException e) {
                    // own profile is not updated
                }

				// Only the own profile gets its UserRec image fields replaced. A fresh random
				// digest is made on each change, and vcardStatus is set to 2 before reloadProfile.
				if (jid.toString().equals(myJid)) {
                    UserRec userRec = UserRec.getInstance();

                    if (isAvatar) {
						userRec.avatarOldS3PathBig = bigAvatarPath;
						userRec.avatarOldS3PathThumb = avatarPath;
						userRec.avatarOldDigest = UUID.randomUUID().toString();
						userRec.avatarLink = bigResult;
						userRec.avatarThumbLink = thumbResult;

                    } else {
						userRec.coverOldS3PathBig = bigCoverPath;
						userRec.coverOldS3PathThumb = coverPath;
						userRec.coverOldDigest = UUID.randomUUID().toString();
						userRec.coverLink = bigResult;
						userRec.coverThumbLink = thumbResult;
                    }

                    userRec.vcardStatus = 2;
					userRec.reloadProfile();
                }

				// Releases cached loader sessions for this jid and asks for a media scan of both
				// local files of the changed kind.
				List<String> filesToScan = new ArrayList<String>();
				if (isAvatar) {
					Analytics.logEvent2(jid.isGroup() ? "modify group chat" : "modify profile", "field", "profile image");

                    AvatarUtils.getInstance().releaseSessions(jid.toString());
                    filesToScan.add(getImageFile(jid.toString(), "Avatar").getAbsolutePath());
                    filesToScan.add(getImageFile(jid.toString(), "BigAvatar").getAbsolutePath());
				} else {
					Analytics.logEvent2(jid.isGroup() ? "modify group chat" : "modify profile", "field", "cover image");

					CoverLoader.getInstance().releaseSessions(jid.toString());
					filesToScan.add(getImageFile(jid.toString(), "Cover").getAbsolutePath());
					filesToScan.add(getImageFile(jid.toString(), "BigCover").getAbsolutePath());
				}
				scanFiles(filesToScan);
			}

			// Every successful result, including removals with check false, ends with a
			// ProfileChangedEvent.
			EventBus.getDefault().post(new ProfileChangedEvent());
		}
	}

	private static void scanFiles(List<String> files) {
		// Asks for a media scan of the given files
		FileUtils.scanMediaFiles(files.toArray(new String[files.size()]));
	}

	private static void removeImages(String jid, String[] jobTags, String[] identifiers) {
		List<String> filesToScan = new ArrayList<String>();

		// If the removed images are avatars
		boolean isAvatar = false;

		// Both loops run exactly twice, so each array needs at least two entries. Local files are
		// deleted first, and their paths are kept for the media scan even when the files did not
		// exist.
		for (int index = 0; index < 2; index++) {
			String jobTag = jobTags[index];
			File f = getImageFile(jid, jobTag);
			if (f != null) {
				if (f.exists()) {
					f.delete();
				}
				filesToScan.add(f.getAbsolutePath());
				if (jobTag.equals("Avatar")) {
					// isAvatar is true only when the Avatar tag produced a local file path;
					// otherwise the cover branch below runs.
					isAvatar = true;
				}
			}
		}

		for (int index = 0; index < 2; index++) {
			String identifier = identifiers[index];
            S3AssetRequest assetRequest =
                    new S3AssetRequest(BucketNames.getBucketName(), identifier);
            // Remote objects are deleted from the bucket returned by BucketNames.getBucketName().
            assetRequest.deleteRemote();
		}

        String myJid = null;
        try {
            myJid = UserRec.getInstance().getJid();
        } catch (UserRec.JidNotSetException e) {
            // Without an own jid the method stops here, so no profile fields are cleared, no scan
            // is requested and no event is posted.
            return;
        }

		if (isAvatar) {
			// The own profile is cleared in UserRec and marked with vcardStatus 2. Other jids get
			// an empty UserImageInfo written to VcardTable.
			if (myJid.equals(jid)) {
				UserRec.getInstance().avatarOldS3PathThumb = "";
				UserRec.getInstance().avatarOldS3PathBig = "";
				UserRec.getInstance().avatarLink = "";
				UserRec.getInstance().avatarThumbLink = "";
				UserRec.getInstance().avatarOldDigest = "";
				UserRec.getInstance().vcardStatus = 2;
				UserRec.getInstance().reloadProfile();
			} else {
				VcardTable.updateAvatarPath(jid, "");
				UserImageInfo userImageInfo = new UserImageInfo();
				VcardTable.updateAvatarInfo(jid, userImageInfo);
			}
            AvatarUtils.getInstance().releaseSessions(jid);
		} else {
			if (myJid.equals(jid)) {
				UserRec.getInstance().coverLink = "";
				UserRec.getInstance().coverThumbLink = "";
				UserRec.getInstance().coverOldDigest = "";
				UserRec.getInstance().coverOldS3PathBig = "";
				UserRec.getInstance().coverOldS3PathThumb = "";
				UserRec.getInstance().vcardStatus = 2;
				UserRec.getInstance().reloadProfile();
			} else {
				UserImageInfo userImageInfo = new UserImageInfo();
				VcardTable.updateCoverInfo(jid, userImageInfo);
			}
			CoverLoader.getInstance().releaseSessions(jid);
		}

		scanFiles(filesToScan);

		EventBus.getDefault().post(new ProfileChangedEvent());
	}

	/** @return the filesize in kilobytes */
	private static long fileSizeKb(String filePath) {
		// Integer division rounds down, so 1,500 bytes gives 1.
		return new File(filePath).length() / 1024;
    }

	/** Returns the local file for the given jid and image type, or null if the jid has no local part. */
	private static File getImageFile(String jid, String jobTag) {
		// getExternalFilesDir returns null when shared storage is unavailable, and then the app's
		// internal files folder is used instead. mkdir leaves existing folders as they are.
		File external = App.context.getExternalFilesDir(null);
		File dir = new File((external != null) ? external.getAbsolutePath()
				: App.context.getFilesDir().getAbsolutePath(), "Solrivia");
		dir.mkdir();

		File typeDir = new File(dir, jobTag);
		typeDir.mkdir();

		// For example, "u1@host" with jobTag "Avatar" gives Solrivia/Avatar/u1. A jid without "@"
		// uses the whole string. An empty local part gives null.
		String jidParts[] = jid.split("@");
		if (AppUtils.isNotEmpty(jidParts[0])) {
			return new File(typeDir.toString(), jidParts[0]);
		} else {
			return null;
        }
    }

}
