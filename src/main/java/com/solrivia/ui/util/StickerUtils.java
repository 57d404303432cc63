package com.solrivia.ui.util;

import android.widget.ImageView;

import app.animation.AnimatedStickerLoader;
import app.asset.AssetRequest;
import app.chat.model.LevelRec;
import app.chat.model.StickerLibRec;
import app.database.StickerDao;
import app.s3.S3AssetRequest;
import app.sound.StickerSoundPlayer;
import storage.JobExecutor;

import com.solrivia.model.util.sticker.StickerManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads stickers. Each sticker level is one zip under "lib/v2/key.zip" in the sticker folder,
 * holding the frame files its sequences name (see StickerListLoader) and one sound per level,
 * "key_level.mp3".
 */
public final class StickerUtils {

    /** The two animations a StickerDialog shows: FIRST on open, SECOND after a tap. */
    public static final class StickerMode {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
    }

    /** The zip file of a sticker level. */
    public static AssetRequest stickerFile(LevelRec sticker) {
        return new S3AssetRequest(StickerManager.getStickerFolder(),
                sticker.title + File.separator + "v2" + File.separator + sticker.key + ".zip");
    }

    /** The sticker's image asset: available once its zip is in the cache. */
    public static ImageAsset getImageAsset(LevelRec sticker) {
        return new ImageAsset(stickerFile(sticker));
    }

    public static final class ImageAsset {
        public final AssetRequest request;

        ImageAsset(AssetRequest request) {
            this.request = request;
        }

        public boolean isAvailable() {
            return request.isCached();
        }
    }

    /**
     * Shows the sticker in the view. Level 0 is the first sticker of the level (1 and 2 the
     * others); without animation the thumbnail frame (or the first frame) is shown. With a player
     * the level's sound plays along.
     */
    public static void loadSticker(LevelRec sticker, ImageView view, StickerSoundPlayer player, boolean animated, int level) {
        if (sticker == null || view == null) {
            return;
        }
        String sequence = sticker.getTextForLevel(level);
        if (sequence == null) {
            sequence = "";
        }
        int repeats = (level == 2) ? sticker.maxValue : (level == 1) ? sticker.mediumValue : sticker.minValue;
        double frameDuration = (level == 2) ? sticker.maxRatio : (level == 1) ? sticker.mediumRatio : sticker.minRatio;
        if (!animated || sequence.isEmpty()) {
            String still = (level == 0 && sticker.textHigh != null) ? sticker.textHigh : sequence.split(",")[0];
            sequence = still;
            repeats = 1;
            player = null;
        }
        Set<String> frames = new HashSet<>(Arrays.asList(sequence.split(",")));
        JobExecutor.submit(stickerFile(sticker), AnimatedStickerLoader.loadAnimation(view, frames, sequence,
                repeats, frameDuration, player, sticker.key + "_" + level + ".mp3", sticker.getValueForLevel(level)));
    }

    /** Queues the download of every sticker of the library that is already known. */
    public static void preloadPack(StickerLibRec pack) {
        if (pack.name == null) {
            return; // a library not stored yet has no stickers
        }
        for (LevelRec sticker : StickerDao.getStickersByLib(pack.name)) {
            JobExecutor.submit(stickerFile(sticker));
        }
    }
}
