package com.solrivia.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import analytics.Analytics;

import app.asset.AssetRequest;

import app.badge.BadgeHelper;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.retention.RetentionItem;
import com.solrivia.app.retention.RetentionItemParser;
import com.solrivia.comm.push.gcm.NotificationReplyReceiver;
import com.solrivia.comm.xmpp.managers.MuteManager;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.util.AvatarUtils;

import app.database.ChannelTable;
import app.database.MessageTable;
import app.database.RosterTable;
import app.database.VcardTable;

import app.diagnostics.AuditLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.chat.model.ChannelRec;
import app.chat.model.ContactSummary;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import org.apache.android.xmpp.R;

import app.profile.AccountJid;
import app.profile.Jid;
import app.profile.Passcode;

import app.settings.VibrationSettings;

/**
 * Builds and posts chat and reaction notifications from push payloads and local unread state.
 * Settings and state such as "last_notification_time", "isFromPush" and "sound" live in App.prefs.
 */
public final class PushNotifications
{
    /**
     * True only when both the payload's "recipient" and the stored phone number are present, and
     * the recipient contains the number as a substring. A missing "recipient" key gives false.
     */
    public static boolean isForCurrentUser(Map<String, String> map)
    {
        String str = map.get("recipient");
        String phoneNumber = UserRec.getInstance().getPhoneNumber();
        return (str != null) && (phoneNumber != null) && (str.contains(phoneNumber));
    }

    /**
     * Decides whether a push may be shown and, if so, builds and posts it. "with_sound" defaults
     * to true and "is_reaction" to false. Whatever the outcome, the time of this call is stored at
     * the end for the one-second sound throttle.
     */
    private static void showNotification(Bundle bundle)
    {
        final String message = bundle.getString("message");
        final String messageId = bundle.getString("message_id");
        final String jid = bundle.getString("jid");
        final String senderName = bundle.getString("sender_name");
        final List<String> unreadMessages = bundle.getStringArrayList("unread_messages");
        final boolean withSound = bundle.getBoolean("with_sound", true);
        final boolean isReaction = bundle.getBoolean("is_reaction", false);
        boolean show = false;
        String senderJid;
        // Group jids carry a resource after the slash. Only the part before the first "/" is kept,
        // so the mute lookup, intent extras and notification ids all use that bare form.
        if ((AppUtils.isNotEmpty(jid)) && (jid.contains("groupchat")))
        {
            senderJid = jid.split("/")[0];
        }
        else
        {
            senderJid = jid;
        }
        // Nothing is shown for an empty message or when isPushAllowed() fails; mute and screen
        // state are not checked in that case.
        if ((AppUtils.isNotEmpty(message)) && (PushNotifications.isPushAllowed()))
        {
            final MuteManager.MuteSetting muteEntry = VcardTable.getMuteEntry(senderJid);
            boolean muted = false;
            if (muteEntry != null)
            {
                final long startTime = muteEntry.startTime;
                final MuteManager.MuteDuration duration = muteEntry.duration;
                muted = false;
                // A mute entry alone does not silence the chat. Only one whose start and duration
                // still cover the current time does.
                if (MuteManager.isMuteActive(startTime, duration))
                {
                    muted = true;
                }
            }
            boolean shouldShow = false;
            if (!muted)
            {
                // In the foreground, notify only while another conversation is on screen
                if (App.isVisible() || !App.prefs.getBoolean("activity_started", false))
                {
                    // Any activity other than ChatActivity leaves fragmentById null, and the
                    // instanceof test below then suppresses the notification.
                    final Activity activity = App.activity;
                    Fragment fragmentById = null;
                    if (activity != null)
                    {
                        final boolean isChatActivity = activity instanceof ChatActivity;
                        fragmentById = null;
                        if (isChatActivity)
                        {
                            fragmentById = activity.getFragmentManager().findFragmentById(R.id.backstack_container);
                        }
                    }
                    shouldShow = false;
                    // The conversation stored as "latestConversationJid" never notifies for its
                    // own messages. A missing value defaults to an empty string.
                    if (!App.prefs.getString("latestConversationJid", "").equals(senderJid))
                    {
                        shouldShow = fragmentById instanceof ConversationFragment;
                    }
                }
                else
                {
                    // With the app hidden and an activity already started, every unmuted push is
                    // shown.
                    shouldShow = true;
                }
            }
            if (shouldShow)
            {
                show = true;
            }
        }
        // Ignored pushes are still passed on, but logIgnoredPush records them only when the user
        // has turned push off.
        if (!show)
        {
            logIgnoredPush(senderJid);
        }
        else
        {
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.context);
            int size;
            // A missing "unread_messages" list counts as zero, which later skips the count and the
            // expanded style.
            if (unreadMessages == null)
            {
                size = 0;
            }
            else
            {
                size = unreadMessages.size();
            }
            final Intent intent = new Intent(App.context, ChatActivity.class);
            intent.putExtra("is_reaction", isReaction);
            if (AppUtils.isNotEmpty(senderJid))
            {
                intent.putExtra("jid", senderJid);
                App.prefs.edit().putBoolean("isFromPush", true).apply();
            }
            // The request code is the chat's hash, so each chat keeps its own content
            // PendingIntent. Extras alone do not make two PendingIntents differ.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(App.context, senderJid.hashCode(), intent, 268435456));
            // With a passcode set, neither the sender name nor the message text reaches the title,
            // text or ticker; fixed strings replace them.
            if (AppUtils.isNotEmpty(senderName) && !Passcode.isEnabled())
            {
                notificationBuilder.setContentTitle(senderName);
            }
            else
            {
                notificationBuilder.setContentTitle(App.context.getString(R.string.app_name));
            }
            String text;
            if (Passcode.isEnabled())
            {
                text = App.context.getString(R.string.notification_locked);
            }
            else
                text = message;
            notificationBuilder.setContentText(text);

            if (Passcode.isEnabled())
            {
                notificationBuilder.setTicker(App.context.getString(R.string.notification_locked));
            }
            else if (AppUtils.isNotEmpty(senderName))
            {
                notificationBuilder.setTicker(senderName + ": " + message);
            }
            else
            {
                notificationBuilder.setTicker(message);
            }

            notificationBuilder.setSmallIcon(R.drawable.notification_monochrome);
            AvatarUtils.getInstance();
            final AssetRequest avatarRequest = AvatarUtils.resolveAvatar(senderJid, false, null);
            boolean hasAvatar = false;
            // A request carrying the "AvatarUtilsDefaultImage" attribute falls back to the app
            // icon, as does a missing request.
            if (avatarRequest != null)
            {
                final Object attribute = avatarRequest.getAttribute("AvatarUtilsDefaultImage");
                hasAvatar = false;
                if (attribute == null)
                {
                    hasAvatar = true;
                }
            }
            Bitmap bitmap;
            if (hasAvatar)
            {
                // An avatar not yet cached is not fetched here. The app icon stands in, so posting
                // never waits on a download.
                if (avatarRequest.isCached())
                {
                    bitmap = BitmapFactory.decodeFile(avatarRequest.localPath);
                }
                else
                    bitmap = BitmapFactory.decodeResource(App.context.getResources(), R.drawable.app_icon);
            }
            else
                bitmap = BitmapFactory.decodeResource(App.context.getResources(), R.drawable.app_icon);
            notificationBuilder.setLargeIcon(bitmap);

            // Inline reply is offered only from API 20, and never for jids that
            // AccountJid.isAccount accepts.
            if (Build.VERSION.SDK_INT >= 20 && !AccountJid.isAccount(senderJid))
            {
                final RemoteInput replyInput = new RemoteInput.Builder("reply_message")
                        .setLabel(App.context.getResources().getString(R.string.empty_input_placeholder_v2))
                        .build();
                final String replyLabel = App.context.getResources().getString(R.string.notification_action_reply);
                PendingIntent pendingIntent;
                // From API 24 the reply is sent as a broadcast to NotificationReplyReceiver. Older
                // versions open ChatActivity with the same action and jid instead.
                if (Build.VERSION.SDK_INT >= 24)
                {
                    final Context context = App.context;
                    final Intent intent2 = new Intent(context, NotificationReplyReceiver.class);
                    intent2.setAction("org.apache.android.xmpp.ACTION_REPLY");
                    intent2.putExtra("jid", senderJid);
                    pendingIntent = PendingIntent.getBroadcast(App.context, 100, intent2, 134217728);
                }
                else
                {
                    final Context context2 = App.context;
                    final Intent intent3 = new Intent(context2, ChatActivity.class);
                    intent3.setAction("org.apache.android.xmpp.ACTION_REPLY");
                    intent3.putExtra("jid", senderJid);
                    pendingIntent = PendingIntent.getActivity(App.context, 100, intent3, 134217728);
                }
                notificationBuilder.addAction(new NotificationCompat.Action.Builder(0, replyLabel, pendingIntent)
                        .addRemoteInput(replyInput)
                        .build());
            }
            // The priority field needs API 16 and the category field needs API 21, hence the
            // version guards.
            if (Build.VERSION.SDK_INT >= 16)
            {
                notificationBuilder.setPriority(1);
            }
            if (Build.VERSION.SDK_INT >= 21)
            {
                notificationBuilder.setCategory("msg");
            }
            // The LED blinks 100 ms on and 1000 ms off.
            notificationBuilder.setLights(-16742145, 100, 1000);
            notificationBuilder.setWhen(System.currentTimeMillis());
            // Sound and vibration each need "with_sound" plus their own setting. Both are skipped
            // when the previous call came less than a second ago.
            if (withSound)
            {
                if (isSoundEnabled() && !wasNotifiedRecently())
                {
                    final Uri uri = Uri.parse("android.resource://" + App.context.getPackageName() + "/2131558402");
                    notificationBuilder.setSound(uri);
                }
                if (VibrationSettings.isVibrationEnabled() && !wasNotifiedRecently())
                {
                    final long[] vibrationPattern = VibrationSettings.getVibrationPattern();
                    notificationBuilder.setVibrate(vibrationPattern);
                }
            }
            // The count is the number of unread messages, and it is hidden under a passcode.
            if (size > 0 && !Passcode.isEnabled())
            {
                notificationBuilder.setNumber(size);
            }
            // The expanded style and the retention button need API 16 and no passcode.
            if (Build.VERSION.SDK_INT >= 16 && !Passcode.isEnabled())
            {
                applyStyle(message, notificationBuilder, unreadMessages, size);
                if (AppUtils.isNotEmpty(messageId))
                {
                    // Only a message id that RetentionItemParser recognises adds the extra button.
                    // Its PendingIntent is keyed by the message id's hash, separate from the
                    // chat's content intent.
                    final RetentionItem retentionItem = RetentionItemParser.parse(messageId);
                    if (retentionItem != null)
                    {
                        final Context retentionContext = App.context;
                        final Intent retentionIntent = new Intent(retentionContext, ChatActivity.class);
                        retentionIntent.putExtra("message_id", messageId);
                        App.prefs.edit().putBoolean("isFromPush", true).apply();
                        final PendingIntent retentionPendingIntent = PendingIntent.getActivity(App.context, messageId.hashCode(), retentionIntent, 268435456);
                        final String buttonLabel = App.context.getString(retentionItem.buttonText());
                        notificationBuilder.addAction(0, buttonLabel, retentionPendingIntent);
                    }
                }
            }
            NotificationManager notificationManager = (NotificationManager)App.context.getSystemService("notification");
            int identifier;
            // Under a passcode every chat shares id 0, so each new push replaces the previous one.
            // Otherwise each chat keeps its own notification, keyed by the bare jid's hash.
            if (Passcode.isEnabled())
                identifier = 0;
            else
                identifier = senderJid.hashCode();

            if (Build.VERSION.SDK_INT >= 16)
            {
                // On API 16 and above, a RuntimeException from building or posting is reported to
                // Crashlytics and swallowed, so the audit, analytics and time stamp below still
                // run. The legacy path below is not wrapped.
                try
                {
                    notificationManager.notify(identifier, notificationBuilder.build());
                }
                catch (RuntimeException e)
                {
                    Crashlytics.logException(e);
                }
            }
            else
            {
                notificationManager.notify(identifier, notificationBuilder.build());
            }
            AuditLog.log("notification-displayed", new String[] { "senderJid", senderJid, "message", message });
            Analytics.logEvent2("notification displayed", new String[] { "chat type", getChatType(senderJid) });
        }
        // Written on every call, shown or not, and after the sound checks above, so
        // wasNotifiedRecently() always compares against the previous push. For example, pushes at
        // 0 ms and 600 ms leave the second one silent and without vibration, while a third at 1600
        // ms rings again.
        App.prefs.edit().putLong("last_notification_time", Calendar.getInstance().getTimeInMillis()).apply();
    }

    /**
     * Group is tested before channel; anything that is neither is reported as "single".
     */
    private static String getChatType(String s)
    {
        final Jid jid = new Jid(s);
        String s2;
        if (jid.isGroup())
        {
            s2 = "group";
        }
        else if (jid.isChannel())
        {
            s2 = "channel";
        }
        else
            s2 = "single";

        return s2;
    }

    /**
     * Logs only when the user has switched push off, always with reason "push off". Other
     * suppressions, such as mute or an open chat, are not logged. The chat type is null for an
     * empty jid.
     */
    public static void logIgnoredPush(String s)
    {
        if (!App.prefs.getBoolean("user_pushAllowed", true))
        {
            String[] arr = new String[4];
            arr[0] = "chat type";
            String s2;
            if (AppUtils.isNotEmpty(s))
            {
                s2 = getChatType(s);
            }
            else
            {
                s2 = null;
            }
            arr[1] = s2;
            arr[2] = "reason";
            arr[3] = "push off";
            Analytics.logEvent2("notification ignored", arr);
        }
    }

    /**
     * A SecurityException from the system is reported to Crashlytics instead of propagating.
     */
    public static void cancelNotification(final int id)
    {
        final NotificationManager notificationManager = (NotificationManager)App.context.getSystemService("notification");
        try
        {
            notificationManager.cancel(id);
        }
        catch (SecurityException e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Push needs a non-empty phone number, a verified user and the "user_pushAllowed" preference,
     * which defaults to on.
     */
    public static boolean isPushAllowed()
    {
        return (AppUtils.isNotEmpty(UserRec.getInstance().getPhoneNumber())) && (UserRec.getInstance().verified) && (App.prefs.getBoolean("user_pushAllowed", true));
    }

    @TargetApi(value = 16)
    private static void applyStyle(final String message, final NotificationCompat.Builder builder, final List<String> list, final int count)
    {
        if (AppUtils.isNotEmpty(message) && AppUtils.isCollectionNotEmpty(list) && count > 0)
        {
            if (count == 1)
            {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            else
            {
                final NotificationCompat.InboxStyle linesStyle = new NotificationCompat.InboxStyle();
                int added = 0;
                for (final String text : list)
                {
                    linesStyle.addLine(text);
                    if (++added >= 2)
                    {
                        break;
                    }
                }
                if (count > 2)
                {
                    if (count > 3)
                    {
                        linesStyle.addLine("...");
                    }
                    linesStyle.addLine(message);
                }
                linesStyle.setBigContentTitle(AppUtils.formatRtl(App.context.getString(R.string.new_messages), new String[] { AppUtils.formatInt(count) }));
                builder.setStyle(linesStyle);
            }
        }
    }

    /**
     * True when the last stored call was under 1000 ms ago. With no stored time, the default 0
     * makes it false.
     */
    private static boolean wasNotifiedRecently()
    {
        final long lastTime = App.prefs.getLong("last_notification_time", 0L);
        return Calendar.getInstance().getTimeInMillis() - lastTime < 1000L;
    }

    /**
     * A SecurityException is reported to Crashlytics instead of propagating.
     */
    public static void cancelAllNotifications()
    {
        final NotificationManager notificationManager = (NotificationManager)App.context.getSystemService("notification");
        try
        {
            notificationManager.cancelAll();
        }
        catch (SecurityException e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows one notification built from the reactions found for the given jid. A row already
     * marked seen ends the scan and shows nothing, even if earlier rows were collected. A row with
     * no profile name or type 0 stops the scan but keeps what was gathered. Nothing is shown when
     * the user jid is unset or no rows exist.
     */
    public static void notifyReactions(final String s)
    {
        final ContentResolver contentResolver = App.context.getContentResolver();
        final ArrayList<String> list = new ArrayList<String>();
        String jid;
        try
        {
            jid = UserRec.getInstance().getJid();
        }
        catch (UserRec.JidNotSetException ex)
        {
            return;
        }
        final Cursor cursor = contentResolver.query(SocialContract.ReceivedReactions.buildUriForJid(s), new String[] { "jid", "profile_name", "type", "marked_as_seen" }, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    final String profileName = cursor.getString(1);
                    final int reactionType = cursor.getInt(2);
                    if (cursor.getInt(3) != 0)
                    {
                        cursor.close();
                        return;
                    }
                    if (profileName == null || profileName.isEmpty() || reactionType == 0)
                    {
                        break;
                    }
                    final int emojiType = cursor.getInt(2);
                    String emoji;
                    // Reaction types 1 to 3 map to fixed emoji; any other type puts an empty
                    // string in the text.
                    switch (emojiType)
                    {
                        case 1: {
                            emoji = "\u2764";
                            break;
                        }
                        case 2: {
                            emoji = "\ud83d\udc4d";
                            break;
                        }
                        case 3: {
                            emoji = "\ud83d\ude00";
                            break;
                        }
                        default: {
                            emoji = "";
                            break;
                        }
                    }
                    list.add(AppUtils.formatRtl(App.context.getString(R.string.someone_reacted_to_you), new String[] { profileName, emoji }));
                }
                cursor.close();
                if (!list.isEmpty())
                {
                    // Only the first collected text is shown. No "unread_messages" list is set, so
                    // the reaction notification gets no count and no expanded style.
                    final Bundle bundle = new Bundle();
                    bundle.putString("message", list.get(0));
                    bundle.putString("sender_name", App.context.getResources().getString(R.string.title_notifications));
                    bundle.putString("jid", s);
                    bundle.putString("recipient", jid);
                    bundle.putBoolean("is_reaction", true);
                    showNotification(bundle);
                }
                return;
            }
            new StringBuilder("No reaction from ").append(s).append(" found.");
            cursor.close();
        }
    }

    /**
     * Returns true once unread messages exist and a notification has been attempted, though
     * showNotification may still drop it. Returns false for an empty jid, an unset user jid or no
     * unread messages.
     */
    public static boolean notifyUnreadMessages(final String s)
    {
        boolean result = false;
        if (AppUtils.isNotEmpty(s))
        {
            String jid;
            try
            {
                jid = UserRec.getInstance().getJid();
            }
            catch (UserRec.JidNotSetException ex)
            {
                return result;
            }
            final List<MessageRec> unreadMessages = MessageTable.getUnreadMessages(s);
            if (!unreadMessages.isEmpty())
            {
                // The sender name comes from a contact's roster jid or, without a roster entry,
                // from its vcard. A channel uses its owner jid and a group uses its vcard nick.
                String bareJid = null;
                final Jid chatJid = new Jid(s);
                if (chatJid.isPerson())
                {
                    final ContactSummary person = RosterTable.getPerson(s);
                    if (person == null)
                    {
                        final UserVcard vcard = VcardTable.getVcard(s);
                        if (vcard != null)
                        {
                            bareJid = VcardTable.toGroupInfo(vcard, new Jid(s)).getJid();
                        }
                    }
                    else
                    {
                        bareJid = person.getJid();
                    }
                }
                else if (chatJid.isChannel())
                {
                    ChannelTable.getInstance();
                    final ChannelRec channel = ChannelTable.getChannel(s);
                    if (channel != null)
                    {
                        bareJid = channel.jid;
                    }
                }
                else if (chatJid.isGroup())
                {
                    final UserVcard groupVcard = VcardTable.getVcard(s);
                    if (groupVcard != null)
                    {
                        bareJid = groupVcard.nick;
                    }
                }
                String recordSenderName;
                // That name is used unless it is empty or equals the chat's bare jid; in that case
                // the first unread message's caption is used.
                if (AppUtils.isNotEmpty(bareJid) && (!bareJid.equals(chatJid.getBareJid()) || unreadMessages.isEmpty()))
                {
                    recordSenderName = bareJid;
                }
                else
                {
                    recordSenderName = unreadMessages.get(0).caption;
                }
                final ArrayList<String> list = new ArrayList<String>();
                for (final MessageRec messageRec : unreadMessages)
                {
                    final String message = messageRec.message;
                    final int type = messageRec.type;
                    final String caption = messageRec.caption;
                    String captionText;
                    if (caption == null)
                    {
                        captionText = "";
                    }
                    else
                    {
                        captionText = caption;
                    }
                    int textRes;
                    // Media types get a template filled with the caption, and a null caption
                    // becomes "". Types 2 and 4 share the video text. Other types keep the raw
                    // message.
                    switch (type)
                    {
                        case 1: {
                            textRes = R.string.someone_sent_image;
                            break;
                        }
                        case 2: {
                            textRes = R.string.someone_sent_video;
                            break;
                        }
                        case 3: {
                            textRes = R.string.someone_sent_sticker;
                            break;
                        }
                        case 4: {
                            textRes = R.string.someone_sent_video;
                            break;
                        }
                        case 5: {
                            textRes = R.string.someone_sent_audio;
                            break;
                        }
                        case 13: {
                            textRes = R.string.birthday_message_notification;
                            break;
                        }
                        default: {
                            textRes = 0;
                            break;
                        }
                    }
                    String formattedMessage;
                    if (textRes == 0)
                    {
                        formattedMessage = message;
                    }
                    else
                    {
                        formattedMessage = AppUtils.formatRtl(App.context.getString(textRes), new String[] { captionText });
                    }
                    list.add(formattedMessage);
                }
                final Bundle bundle = new Bundle();
                // The newest formatted message becomes the main text, and the last message's
                // uniqueKey becomes the message_id for the retention button. Because the list is
                // non-empty, "with_sound" is always true here.
                bundle.putString("message", list.get(list.size() - 1));
                if (!unreadMessages.isEmpty())
                {
                    bundle.putString("message_id", unreadMessages.get(unreadMessages.size() - 1).uniqueKey);
                }
                bundle.putBoolean("with_sound", !unreadMessages.isEmpty());
                bundle.putString("sender_name", recordSenderName);
                bundle.putString("jid", s);
                bundle.putString("recipient", jid);
                bundle.putStringArrayList("unread_messages", list);
                showNotification(bundle);
                int badgeMode;
                // The badge is set only to 1 or 0. It marks whether any chat has unread messages
                // or any reaction is unseen, not how many.
                if ((int)MessageTable.countChatsWithUnread() + SocialContract.ReceivedReactions.countUnseen(App.context.getContentResolver()) > 0)
                {
                    badgeMode = 1;
                }
                else
                {
                    badgeMode = 0;
                }
                BadgeHelper.setBadgeCount(badgeMode);
                result = true;
            }
        }
        return result;
    }

    public static void setSoundEnabled(final boolean b)
    {
        App.prefs.edit().putBoolean("sound", b).apply();
    }

    public static boolean isSoundEnabled()
    {
        return App.prefs.getBoolean("sound", true);
    }

    public static boolean suppressAll = false;
}
