/*
 * Syncs sticker libraries on an IntentService worker thread. requestSync starts the service with
 * the sync_stickers action. onHandleIntent then runs syncAvailableStickers unless a sync already
 * completed in this process or one is running. That method downloads the manifest of available
 * libraries from the region folder chosen by getStickerFolder. For each library already known
 * locally whose version differs, or for every known library when the shouldSyncStickers preference
 * is set, syncStickerLib downloads the library file, saves a rebuilt StickerLibRec and imports its
 * levels. A full pass marks the sync done, posts StickersSyncedEvent and updates two preferences.
 */
package com.solrivia.model.util.sticker;

import android.app.IntentService;
import android.content.Intent;

import app.chat.model.StickerLibRec;
import app.chat.model.UserRec;

import app.database.StickerLibDao;

import app.s3.S3AssetRequest;

import storage.JobExecutor;

import events.StickersSyncedEvent;

import de.greenrobot.event.EventBus;

import com.crashlytics.android.Crashlytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.StickerUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles syncing of the sticker libraries.
 */

public class StickerManager extends IntentService {
    public StickerManager() {
        super("StickerManager");
    }

    /**
     * Static, so once a sync finishes, later requests are ignored for the life of the process,
     * across service instances; nothing here resets it.
     */
    private static volatile boolean syncCompleted = false;
    /**
     * Per-instance guard against starting a second sync. It is cleared in syncAvailableStickers'
     * finally block and when a RuntimeException reaches onHandleIntent.
     */
    private volatile boolean syncing = false;

    public static void requestSync() {
        App.context.startService(new Intent("sync_stickers", null, App.context,
                StickerManager.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Debug builds rethrow runtime failures. Other builds swallow them and clear the flag, so
        // a later request can try again.
        try {
            if ("sync_stickers".equals(intent.getAction())
                    && (!syncCompleted) && (!syncing)) {
                syncing = true;
                syncAvailableStickers();
            }
        } catch (RuntimeException r) {
            syncing = false;
            if (App.isDebugBuild()){
                throw r;
            }
        }

    }

    private synchronized void syncAvailableStickers() {
        try {
            // Fetch the manifest of available stickers
            S3AssetRequest assetRequest = new S3AssetRequest(getStickerFolder(), "availablestickers.json");
            assetRequest.removeFromCache();

            JobExecutor.submitAndWait(assetRequest);

            // The IOException is swallowed by the catch below, which leaves syncCompleted false,
            // so a later request retries the whole sync.
            if (!assetRequest.isCached()) {
                // Could not fetch the list of available stickerLibs
                throw new IOException("Could not load available stickers");
            } else {
                // Load the manifest: downloaded OK
                List<StickerInfo> stickerInfoList = StickerListLoader.readStickerList(
                        assetRequest.localPath);
                assetRequest.removeFromCache();

                // When set, every known library is resynced whatever its version. The flag is
                // cleared only after a full pass succeeds.
                boolean shouldForceSync = App.prefs.getBoolean("shouldSyncStickers", false);
                for (StickerInfo si : stickerInfoList) {
                    final StickerLibRec slib = StickerLibDao.getInstance().getLibByName(si.name);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Available sticker lib: ");
                    sb.append(si.name);
                    // Libraries listed on the server but absent from the local database are
                    // skipped, not created.
                    if (slib == null) {
                        StringBuilder sb1 = new StringBuilder();
                        sb1.append("StickerLibRec is null for ");
                        sb1.append(si.name);
                        continue;
                    }
                    // Any version difference triggers a sync, including a lower server version:
                    // local 3 with server 2 still resyncs.
                    if (si.version != slib.version || shouldForceSync) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("Syncing ").append(si.name)
                                .append(" localVersion=").append(slib.version)
                                .append(" serverVersion=").append(si.version);

                        // An IOException or JSONException from one library ends the whole loop, so
                        // syncCompleted stays false, no event is posted and the preferences are
                        // left unchanged.
                        syncStickerLib(si, slib);
                    } else {
                        StringBuilder fo = new StringBuilder();
                        fo.append("Available sticker lib already latest version: ").append(si.name);
                    }
                }
                syncCompleted = true;
                // Notify that stickers are now ready
                EventBus.getDefault().post(new StickersSyncedEvent());
                App.prefs.edit().putBoolean("shouldSyncStickers", false).apply();
                App.prefs.edit().putBoolean("firstStickerSyncIsDone", true).apply();

            }
        } catch (JSONException e) {
            // Could not fetch the list of available stickerLibs
        } catch (IOException e) {
            // Could not fetch the list of available stickerLibs
        } finally {
            // Cleared on every path, whether the sync succeeds or fails with a caught exception.
            syncing = false;
        }
    }

    private synchronized void syncStickerLib(StickerInfo stickerInfo, StickerLibRec stickerLibRec)
            throws IOException, JSONException {
        // download sticker lib manifest and import it
        String filePath = stickerInfo.name + File.separator + "v2" + File.separator
                + stickerInfo.name + ".json";
        StringBuilder sb = new StringBuilder();
        sb.append("filePath: ").append(filePath)
                .append(" ROOT ").append(getStickerFolder());

        // The library file lives at name/v2/name.json under the region folder; for example,
        // library pets is fetched as pets/v2/pets.json.
        S3AssetRequest assetRequest = new S3AssetRequest(getStickerFolder(), filePath);
        JobExecutor.submitAndWait(assetRequest);

        if (!assetRequest.isCached()) {
            // Could not fetch the sticker lib manifest
            throw new IOException("Could not load sticker " + filePath);
        } else {
            StickerUtils.preloadPack(stickerLibRec);
            final String localPath = assetRequest.localPath;
            JSONObject packList = StickerListLoader
                    .readJsonFile(new File(localPath));

            JSONObject descriptionObject = null;
            if (packList.has("description")) {
                descriptionObject = packList.getJSONObject("description");
            }

            JSONObject storeIds = null;
            if (packList.has("storeIDS")) {
                storeIds = packList.getJSONObject("storeIDS");
            }

            JSONObject androidStoreIds = null;
            if (storeIds != null) {
                if (storeIds.has("android")) {
                    androidStoreIds = storeIds.getJSONObject("android");
                }
            }

            // Fields are filled from differently named keys: author goes to iconUrl,
            // author_description to license, marketingName to description, and description.en to
            // author. All six top-level keys read with getString or getInt are required.
            final StickerLibRec tempLib = new StickerLibRec();
            tempLib.iconUrl = packList.getString("author");
            tempLib.license = packList.getString("author_description");
            tempLib.description = packList.getString("marketingName");
            tempLib.name = packList.getString("name");
            tempLib.version = packList.getInt("version");
            tempLib.sortOrder = packList.getInt("order");
            tempLib.thumbnailUrl = null;

            if (descriptionObject != null) {
                tempLib.author = descriptionObject.getString("en");
            }

            // Missing store ids don't throw, because optString is used rather than getString.
            if (androidStoreIds != null) {
                tempLib.playId = androidStoreIds.optString("googlePlayId");
                tempLib.fortumoId = androidStoreIds.optString("fortumoId");
                tempLib.fortumoSku = androidStoreIds.optString("fortumoAppId");
            }

            // Ownership carries over from the existing record, and a free library is always owned.
            tempLib.owned = stickerLibRec.owned || stickerInfo.isFree;

            StringBuilder sb1 = new StringBuilder();
            sb1.append("SUCCESSFULLY parsed lib, data=");
            sb1.append(tempLib.toString());

            StickerLibDao.getInstance().saveLib(tempLib);

            // A blank name is reported to Crashlytics and ends this library's sync with a
            // JSONException before any levels are imported. The record saved above remains stored.
            if (!AppUtils.isNotBlank(tempLib.name)) {
                JSONException jsonErrorIhopeThisFix = new JSONException("sticker lib name missing for " + stickerInfo.name);
                Crashlytics.logException(jsonErrorIhopeThisFix);
                throw jsonErrorIhopeThisFix;
            } else {
                StickerListLoader.importStickerLib(
                        assetRequest.localPath, tempLib.name);
            }

            assetRequest.removeFromCache();

            StringBuilder sb2 = new StringBuilder();
            sb2.append("SUCCESSFULLY synched lib, local version is now ");
            sb2.append(tempLib.version);
        }
    }

    /**
     * Get the folder where stickers are stored, chosen by the first digit
     * of the user's phone number.
     */
    public static String getStickerFolder() {
        String rootFolder;

        // Debug builds always use the dev folder, whatever the phone number is.
        if (App.isDebugBuild()) {
            rootFolder = "stickerdev";
        } else if (!AppUtils.isNotEmpty(UserRec.getInstance().getPhoneNumber())) {
            rootFolder = "sticker";
        } else {
            // Maps the first character to a folder: 1 goes to stickerus, 5 to stickersouthamerica,
            // and 2, 3, 4 or 7 to stickereurope. Anything else, including a non-digit such as '+',
            // which gives -5, falls to sticker.
            switch (UserRec.getInstance().getPhoneNumber().charAt(0) - '0') {
                case 1:
                    rootFolder = "stickerus";
                    break;
                case 5:
                    rootFolder = "stickersouthamerica";
                    break;
                case 2:
                case 3:
                case 4:
                case 7:
                    rootFolder = "stickereurope";
                    break;
                default:
                    rootFolder = "sticker";
            }
        }

        return rootFolder;
    }
}
