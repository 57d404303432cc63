/*
 * Parses sticker JSON files read from local paths. readStickerList turns the top-level manifest's
 * stickers array into StickerInfo entries. importStickerLib turns a library file into one LevelRec
 * per level and saves each one through StickerDao. Both methods read the file through
 * readJsonFile, and a missing required key surfaces as a JSONException.
 */
package com.solrivia.model.util.sticker;

import app.chat.model.LevelRec;

import app.database.StickerDao;

import com.solrivia.app.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StickerListLoader {

    /**
     * Every element of stickers must have name, isfree and version, or the getters throw
     * JSONException. The list keeps the array's order.
     */
    static List<StickerInfo> readStickerList(final String localPath)
            throws JSONException {
        final List<StickerInfo> stickerInfoList = new ArrayList<StickerInfo>();

        final JSONObject root = readJsonFile(
                new File(localPath));
        JSONArray stickerList = root.getJSONArray("stickers");
        for (int i = 0; i < stickerList.length(); i++) {
            JSONObject stickerInfo = stickerList.getJSONObject(i);
            StickerInfo si = new StickerInfo();

            si.name = stickerInfo.getString("name");
            si.isFree = stickerInfo.getBoolean("isfree");
            si.version = stickerInfo.getInt("version");

            stickerInfoList.add(si);
        }

        return stickerInfoList;
    }

    static void importStickerLib(final String localPath, final String libName)
            throws JSONException {
        final JSONObject root = readJsonFile(
                new File(localPath));
        // A file without a stickers key is skipped entirely, and nothing is saved.
        if (root.has("stickers")) {

            // thumbFrames is optional. When present, entry x becomes the thumbnail of level x, so
            // it needs at least as many entries as there are levels, or get(x) throws.
            final JSONArray thumbFrameNames = root.optJSONArray("thumbFrames");
            final List<String> thumbNails = new ArrayList<String>();

            if (thumbFrameNames != null) {
                for (int x = 0; x < thumbFrameNames.length(); x++) {
                    thumbNails.add(thumbFrameNames.getString(x));
                }
                StringBuilder sb = new StringBuilder();
                sb.append("this many thumb frames for slib").append(libName)
                        .append(", ").append(thumbNails.size());

            }

            final JSONArray stickers = root.getJSONArray("stickers");

            thumbNails.size();
            stickers.length();

            // Save each sticker level
            for (int x = 0; x < stickers.length(); x++) {
                // Each level is keyed libName_x and titled with the library name; for example,
                // level 2 of lib pets gets the key pets_2.
                LevelRec tempLevel = new LevelRec();
                tempLevel.key = libName + "_" + x;
                tempLevel.title = libName;

                final JSONArray lvl = stickers.getJSONArray(x);
                if (lvl.length() == 0) {
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(tempLevel.key).append(" has 0 stickers!");
                }

                // Only stickers at positions 0, 1 and 2 reach the level record; any later sticker
                // in a level is parsed, but the switch below ignores it.
                for (int y = 0; y < lvl.length(); y++) {
                    final JSONObject sticker = lvl.getJSONObject(y);

                    String filename = "";
                    double frameDuration = 0.0;
                    int playtimes = 0;
                    int soundPlayTimes = 0;

                    // Each sequence entry is a frame number, and frame f of sticker y in level x
                    // becomes libName_x_y_f.png. The names are joined with commas, so sequence [0,
                    // 1] for pets, level 0, sticker 1 gives pets_0_1_0.png,pets_0_1_1.png. Without
                    // a sequence the filename stays empty.
                    if (sticker.has("sequence")) {
                        final ArrayList<String> frameFileNames = new ArrayList<String>();
                        JSONArray sequence = sticker.getJSONArray("sequence");

                        for (int seq = 0; seq < sequence.length(); seq++) {
                            int i = sequence.getInt(seq);
                            StringBuilder filenameBuilder = new StringBuilder();
                            filenameBuilder.append(libName).append('_').append(x)
                                    .append('_').append(y).append('_').append(i)
                                    .append(".png");
                            frameFileNames.add(filenameBuilder.toString());
                        }

                        final StringBuilder csv = new StringBuilder();
                        boolean first = true;
                        for (String frameFile : frameFileNames) {
                            if (first) {
                                first = false;
                            } else {
                                csv.append(',');
                            }
                            csv.append(frameFile);
                        }
                        filename = csv.toString();

                    }

                    if (sticker.has("frameDuration")) {
                        // The 200 fallback applies only when the key exists but holds no number; a
                        // missing key leaves frameDuration at 0.0.
                        frameDuration = sticker.optDouble("frameDuration", 200);
                    }

                    // The sound object's own playtimes is kept apart from the sticker's playtimes
                    // and goes to lowValue, highValue or topValue.
                    if (sticker.has("sound")) {
                        JSONObject soundObject = sticker.getJSONObject("sound");
                        soundPlayTimes = soundObject.optInt("playtimes", 0);
                    }

                    if (sticker.has("playtimes")) {
                        playtimes = sticker.optInt("playtimes", 0);
                    }

                    // Only sticker 0 stores the thumbnail, and it is null when the file has no
                    // thumbFrames.
                    final String thumbnailFile = thumbNails.isEmpty() ? null : thumbNails
                            .get(x);

                    switch (y) {
                        case 0:
                            tempLevel.textHigh = thumbnailFile;
                            tempLevel.textLow = filename;
                            tempLevel.minValue = playtimes;
                            tempLevel.minRatio = frameDuration;
                            tempLevel.lowValue = soundPlayTimes;
                            break;
                        case 1:
                            tempLevel.mediumText = filename;
                            tempLevel.mediumValue = playtimes;
                            tempLevel.mediumRatio = frameDuration;
                            tempLevel.highValue = soundPlayTimes;
                            break;
                        case 2:
                            tempLevel.highText = filename;
                            tempLevel.maxValue = playtimes;
                            tempLevel.maxRatio = frameDuration;
                            tempLevel.topValue = soundPlayTimes;
                            break;
                    }

                }

                StringBuilder sb9 = new StringBuilder();
                sb9.append("sticker inserted: ").append(tempLevel.key);
                // Saved once per level, after all of its stickers are read, even when the level
                // holds none.
                StickerDao.getInstance().saveSticker(tempLevel);
            }
        }
    }

    static JSONObject readJsonFile(File src) throws JSONException {
        // Reads the whole file as text, and a parse failure surfaces as JSONException.
        return new JSONObject(FileUtils.readText(src));
    }
}
