/*
 * Routes taps and long presses on chat messages to the matching action. handleMessageAction
 * switches on the message type to open links, show or download video, images and audio, load or
 * fetch stickers, or show message details. showMessageActions replaces any open long-press dialog
 * with a new one. Audio is tracked in one static SoundPlaybackThread that stopSpeaking,
 * handleMessageAction and playAudioMessage all read and overwrite, so a tap on the clip already
 * playing only stops it.
 */
package com.solrivia.ui.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;
import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.provider.AssetRequests;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.conversation.MessageActionsDialogFragment;

import app.asset.AssetRequest;
import app.chat.model.MessageRec;
import app.database.StickerDao;
import app.chat.model.LevelRec;
import app.profile.Jid;
import app.sound.SharedSoundPlayer;
import app.sound.SoundEffects;
import app.sound.SoundPlaybackThread;
import storage.JobExecutor;

import java.util.regex.Matcher;

import org.apache.android.xmpp.R;

/** Common logic for user messages actions on single click (handle) or long click (show). **/
public final class MessageActions {

    /** currently running speaker thread wrapper **/
    private static SoundPlaybackThread speakerThread = null;

    /**
     * Only a live thread is interrupted and cleared; a finished thread stays referenced until
     * playAudioMessage replaces it.
     */
    public static synchronized void stopSpeaking()
    {
        if (speakerThread != null && speakerThread.isAlive()) {
            speakerThread.interrupt();
            speakerThread = null;
        }
    }

    /** Handle a single tap on a message **/
    public static void handleMessageAction(final AbstractBaseFragment fragment, final MessageRec messageRec) {
        // activity is null when the fragment has no activity; only the link branches and the
        // sticker branch test for that.
        final ChatActivity activity = ((ChatActivity)fragment.getActivity());
        new StringBuilder("doMessageAction, message=").append(messageRec.uniqueKey);

        switch (messageRec.type)
        {
            case 2: // link
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(messageRec.message));
                if (activity != null) activity.startActivity(intent);
                break;
            }
            case 14: // text containing a web link
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Matcher matcher = Patterns.WEB_URL.matcher(messageRec.message);
                // Only the first web URL found in the text is used; with no match, the intent is
                // started without data.
                String link = matcher.find() ? matcher.group() : null;
                if (AppUtils.isNotEmpty(link)) intent.setData(Uri.parse(link));
                if (activity != null) activity.startActivity(intent);
                break;
            }
            case 4: // video
                // Locally sent videos open straight from mediaUrl. Received ones branch on
                // senderId, whose values the case labels mark as available locally, not yet
                // downloaded, or downloading.
                if (messageRec.isSent) // sent from local device
                {
                    new StringBuilder("VideoMessage sent from local device ").append(messageRec);
                    AppUtils.openVideo(activity, messageRec.mediaUrl);
                    break;
                } else {
                    switch (messageRec.senderId) // received from web
                    {
                        case 100: // available locally
                            // If the local state is claimed but the file is missing, control falls
                            // through into case 0 and starts a fresh download.
                            if (FileUtils.fileExists(messageRec.mediaUrl))
                            {
                                new StringBuilder("VideoMessage available locally ").append(messageRec);
                                AppUtils.openVideo(activity, messageRec.mediaUrl);
                                break;
                            } // else fall to download
                        case 0:
                            new StringBuilder("VideoMessage starting download of ").append(messageRec);
                            AssetRequests.insertRequest(activity, messageRec, "download");
                            Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
                            break;
                        case 50: // downloading
                            new StringBuilder("VideoMessage already being downloaded ").append(messageRec);
                            Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
                            break;
                        // Any other state still tries to open mediaUrl as a video.
                        default:
                            new StringBuilder("VideoMessage status unknown ").append(messageRec);
                            AppUtils.openVideo(activity, messageRec.mediaUrl);
                            break;
                    }
                }
                break;
            case 1: // image
                // Sent images, and those already stored locally, open as an attachment; others are
                // only queued for download, and nothing is shown on this tap.
                if (messageRec.isSent || messageRec.senderId == 100)
                {
                    new StringBuilder("Image stored in local path: ").append(messageRec.mediaUrl);
                    AppUtils.openAttachment(activity, messageRec);
                } else {
                    Uri downloadUri = AssetRequests.insertRequest(activity, messageRec, "download");
                    new StringBuilder("Sending Image messageRec to provider: ").append(messageRec.mediaUrl).append(" URI: ").append(downloadUri);
                }
                break;
            case 5: // audio
                // stop any existing sounds
                if (speakerThread != null && speakerThread.running)
                {
                    // A playing clip is interrupted 50 ms later through a Handler on the calling
                    // thread, and the static reference is dropped at once. A tap on the same
                    // message (same uniqueKey) stops here, so the tap works as a stop button; a
                    // different message goes on to start its own playback.
                    Handler handler = new Handler();  // back on ui thread so handler here
                    handler.postDelayed(new SpeakerInterrupter(speakerThread), 50);
                    boolean imDifferent = !speakerThread.track.uniqueKey.equals(messageRec.uniqueKey);
                    speakerThread = null;
                    if (!imDifferent) // if the user clicked on the one playing stop all audio
                        break;
                }
                // Sent clips, and received clips with a non-empty mediaUrl, play at once; a
                // received clip with an empty mediaUrl is queued for download instead.
                if (messageRec.isSent || !messageRec.mediaUrl.isEmpty())
                {
                    playAudioMessage(messageRec);
                }
                else
                {
                    // download the audio asset
                    AssetRequests.insertRequest(activity, messageRec, "download");
                }
                break;
            case 3: // Shared Sticker
                StickerDao.getInstance();
                // Stickers with unlocked items are opened or fetched; a locked sticker falls
                // through to the default case and shows the message details.
                if (StickerDao.getSticker(messageRec.message).hasUnlockedItems()) {
                    if (activity == null) break;
                    final String link = messageRec.message;
                    boolean hasAllNeededFilesForSticker = false;
                    StickerDao.getInstance();
                    LevelRec levelRec = StickerDao.getSticker(link);
                    if (levelRec != null)
                    {
                        AssetRequest request = StickerUtils.stickerFile(levelRec);
                        // The sticker counts as ready only when its asset file is already cached.
                        if (!request.isCached())
                        {
                            new StringBuilder("hasAllNeededFilesForSticker: problem with request, req=")
                              .append(request.toString());
                        } else {
                            hasAllNeededFilesForSticker = true;
                        }
                    }
                    if (!hasAllNeededFilesForSticker)
                    {
                        // queue the download request of the sticker files
                        StickerDao.getInstance();
                        AssetRequest request = StickerUtils.stickerFile(StickerDao.getSticker(link));
                        // Missing files are only requested here; the sticker is not displayed on
                        // this tap.
                        JobExecutor.submit(request, null); // fire and forget
                    } else {
                        // Cached stickers are handed to StickerLoadTask, which runs through
                        // AppUtils.execute2.
                        final StickerLoadTask loader = new StickerLoadTask(link, activity);
                        AppUtils.execute2(loader);
                    }
                    break;
                }
                // locked stickers show the message details
            default:
                DialogUtils.showMessageDetail(activity, messageRec);
        }
    }

    /**
     * A dialog already registered under the same tag is removed in the same transaction as the new
     * one is shown, so two long-press dialogs never stack. An IllegalStateException from show is
     * logged to Crashlytics instead of crashing the app.
     */
    public static void showMessageActions(final Activity activity, final MessageRec messageRec)
    {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        final String fragmentTag = "message_long_action";

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null)
        {
            ft.remove(fragment);
        }
        if (messageRec != null)
        {
            MessageActionsDialogFragment messageActionsFragment = new MessageActionsDialogFragment();
            messageActionsFragment.message = messageRec;
            try {
                messageActionsFragment.show(ft, fragmentTag);
            } catch (IllegalStateException e)
            {
                Crashlytics.logException(e);
            }
        }
    }


    /**
     * Does not stop a previous clip itself; handleMessageAction interrupts the old thread first.
     * The shared sound player is released before the new thread starts. When the ringer is off, a
     * bottom toast asks the user to turn sound on, and nothing plays.
     */
    public static void playAudioMessage(final MessageRec messageRec) {
        if (SoundEffects.isRingerOn())
        {
            SharedSoundPlayer.getInstance().release();
            speakerThread = new SoundPlaybackThread(messageRec);
            speakerThread.start();
        } else {
            Toast toast = Toast.makeText(App.context, App.context.getString(R.string.turn_sound_on), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
    }

    /**
     * Building and sending the message happen inside a Runnable passed to AppUtils.execute2. The
     * numeric and boolean arguments are the same on every call.
     */
    public static void sendToContact(final Jid jid, final String text)
    {
        Runnable sendTask = new Runnable()
        {
            @Override
            public void run()
            {
                MessageSender.sendMessage(MessageSender.createMessage(text, jid, 3), false);
            }
        };
        AppUtils.execute2(sendTask);
    }

}
