/*
 * Static helpers that build screen fragments, fill their argument Bundles and hand them to a
 * ChatActivity through addFragment, showFragment or pushFragment. Conversation and profile screens
 * receive the target address under the "jid" key. The profile openers pick the fragment class from
 * the kind of Jid and log a "view profile" analytics event whose "source" value is the OpenSource
 * label. The share picker sets a preference flag and sorts the shared text into a YouTube link or
 * plain text before showing the conversation list.
 */
package com.solrivia.ui.util;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import analytics.Analytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import app.profile.Jid;
import app.settings.FeedbackFragment;
import app.settings.LocaleFragment;
import app.context.CreateGroupFragment;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.NotificationsFragment;
import com.solrivia.ui.fragment.channel.ChannelListFragment;
import com.solrivia.ui.fragment.channel.ChannelProfileFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.fragment.conversation.SendToChatFragment;
import com.solrivia.ui.fragment.friends.CommunityProfileFragment;
import com.solrivia.ui.fragment.friends.FriendProfileFragment;
import com.solrivia.ui.fragment.muc.GroupProfileFragment;
import com.solrivia.ui.fragment.profile.UserProfileFragment;

public final class ChatNavigator {
	
	/**
	 * Records where a navigation started; toString returns the readable label that the profile
	 * openers send as the "source" value of their analytics events.
	 */
	public static enum OpenSource
	{
		CHAT("chat"), GROUP_MESSAGE("group message"), FRIEND_LIST("friend list"), 
		CHAT_LIST("chat list"), SEARCH("search"), COMMUNITY("community"), 
		CHANNEL_LIST("channel list"), PUSH_FROM_UNKNOWN_CONTACT("push from unknown contact"), 
		GROUP_PROFILE("group profile");
		
		private final String label;
		
		private OpenSource(String label)
		{
			this.label = label;
		}
		
		@Override
		public final String toString()
		{
			return label;
		}
	}
	
	public static void openUserProfile(ChatActivity chatActivity)
	{
		Fragment fragment = new UserProfileFragment();
		chatActivity.addFragment(fragment, true);
	}
	
	public static void openGroupSettings(ChatActivity chatActivity) {
		FeedbackFragment fragment = new FeedbackFragment();
		chatActivity.addFragment(fragment, true);
	}

	public static void openRetentionMessage(ChatActivity chatActivity) {
		Fragment fragment = new LocaleFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("FFROM_RETENTION_MESSAGE", true);
		fragment.setArguments(bundle);
		chatActivity.addFragment(fragment, true);
	}

	public static void openChannelList(ChatActivity chatActivity) {
		Fragment fragment = new ChannelListFragment();
		chatActivity.addFragment(fragment, true);
	}
	
	public static void openContacts(ChatActivity chatActivity) {
		Fragment fragment = new CreateGroupFragment();
		chatActivity.addFragment(fragment, true);
	}
	
	final static private String[] youtubeHosts = {
		"https://m.youtube.com/", 
		"http://m.youtube.com/", 
		"https://www.youtube.com/", 
		"http://www.youtube.com/",
		"https://youtube.com/",
		"http://youtube.com/",
		"https://youtu.be/",
		"http://youtu.be/"
	};
	
	private static void addYoutubeMessageArgs(String sharePickerData, Bundle args)
	{
		String yt_url = null;
		
		for (String host : youtubeHosts)
		{
			int pos = sharePickerData.indexOf(host);
			
			if (pos >= 0)
			{
				yt_url = sharePickerData.substring(pos);
				int firstSpacePos = yt_url.indexOf(' ');
				if (firstSpacePos != -1)
				{
					yt_url = yt_url.substring(0, firstSpacePos);
				}
				// Stops at the first matching prefix, so a later prefix elsewhere in the text is
				// never used.
				break;
			}
		}
		
		if (yt_url == null)
		{
			args.putInt("arg_message_type", 0);
			args.putString("arg_message_data", sharePickerData);
		}
		else
		{
			args.putInt("arg_message_type", 2);
			args.putString("arg_message_data", yt_url);
		}
	}
	
	public static void openSharePicker(
			ChatActivity activity, String sharePickerData, String normalMessageText) {
		// The preference is written before the fragment is built or shown, and it is set on every
		// call, even when both texts are null.
		App.prefs.edit().putBoolean("sharePickerEnabled", true).apply();
		
		Fragment fragment = new ConversationListFragment();
		Bundle args = new Bundle();
		if (null != sharePickerData)
		{
			addYoutubeMessageArgs(sharePickerData, args);
		}
		// Runs after the share data, so when both values are non-null the plain text overwrites
		// both keys with type 1. When both are null the fragment gets an empty Bundle.
		if (null != normalMessageText)
		{
			args.putInt("arg_message_type", 1);
			args.putString("arg_message_data", normalMessageText);
		}
		
		fragment.setArguments(args);
		activity.showFragment(fragment);
	}
	
	public static void openChat(
			final ChatActivity activity, String jabberId) {
		final Fragment sendToChatFragment = SendToChatFragment.newInstance(jabberId);
		activity.showFragment(sendToChatFragment);
	}
	
	/**
	 * Same as openConversationWithSound with the sound flag off.
	 */
	public static void openConversation(
			final ChatActivity activity, Jid to, boolean saveToBackstack)
	{
		openConversationWithSound(activity, to, saveToBackstack, false);
	}
	
	/**
	 * @param sendSetSounds whether the conversation opens the sound candy
	 */
	public static void openConversationWithSound(
			final ChatActivity activity, Jid to, boolean saveToBackstack, boolean sendSetSounds)
	{
		// A null Jid, or one whose string form is empty, opens nothing.
		if (null == to || !AppUtils.isNotEmpty(to.toString()))
		{
			return;
		}
		
		final Fragment conversationFragment = new ConversationFragment();
		Bundle args = new Bundle();
		args.putString("jid", to.toString());
		
		if (sendSetSounds)
		{
			// The key is only written when the flag is true, so the fragment sees it as absent
			// rather than false otherwise.
			args.putBoolean("open_sound_candy", true);
		}
		
		conversationFragment.setArguments(args);
		
		if (saveToBackstack)
		{
			activity.addFragment(conversationFragment, true);
		}
		else
		{
			// Without back-stack saving, the top back-stack entry is popped first and the fragment
			// then goes through pushFragment instead of addFragment. FragmentManager.popBackStack
			// is asynchronous, so the pop is only queued at this point.
			activity.getFragmentManager().popBackStack();
			activity.pushFragment(conversationFragment);
		}
	}

	public static void doNothing() {
		
	}
	
	/**
	 * Returns on empty input; otherwise it starts a background thread and calls showProfile
	 * without waiting, so the profile can appear before the room info and avatar refresh finish.
	 */
	public static void openProfile(final ChatActivity activity, final String jidData, final OpenSource source)
	{
		if (!AppUtils.isNotEmpty(jidData))
		{
			return;
		}
		
		final Jid recipient = new Jid(jidData);
		
		// refresh group room info and avatar in the background
		new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				// The check runs inside the thread, so for a non-group Jid the thread starts and
				// ends without doing anything.
				if (recipient.isGroup())
				{
					GroupManager.requestRoomInfo(recipient);
					VCardManager.refreshAvatar(recipient);
				}
			}
		}).start();

		showProfile(activity, recipient, false, source);
	}
	
	/**
	 * Does no checks of its own; showProfile rejects a null activity and a null or empty Jid.
	 */
	public static void openProfileForJid(final ChatActivity activity, final Jid jid, boolean startChatGoesBack, final OpenSource source)
	{
		showProfile(activity, jid, startChatGoesBack, source);
	}
	
	/**
	 * Chooses group, channel or friend profile in that order, so a Jid reporting both isGroup and
	 * isChannel gets the group screen. Every branch passes "jid" and "start_chat_goes_back"; only
	 * the friend branch adds "FORCE_SOLRIVIA_USER" set to false. The analytics chat type is
	 * "group", "channel" or "single".
	 */
	private static void showProfile(
			final ChatActivity activity, final Jid recipient, boolean startChatGoesBack, final OpenSource source)
	{
		if (null == activity || null == recipient || !AppUtils.isNotEmpty(recipient.toString()))
		{
			return;
		}
		
		final Fragment fragment;
		final Bundle args = new Bundle();
		args.putString("jid", recipient.toString());
		args.putBoolean("start_chat_goes_back", startChatGoesBack);
				
		if (recipient.isGroup())
		{
			fragment = new GroupProfileFragment();
			fragment.setArguments(args);
			
			Analytics.logEvent2(
					"view profile", 
					"chat type", 
					"group", 
					"source", source.toString());  
		}
		else if (recipient.isChannel())
		{
			fragment = new ChannelProfileFragment();
			fragment.setArguments(args);
			Analytics.logEvent2(
					"view profile", 
					"chat type", 
					"channel", 
					"source", source.toString());
		}
		else
		{	
			fragment = new FriendProfileFragment();
			
			args.putBoolean("FORCE_SOLRIVIA_USER", false);
			fragment.setArguments(args);
			Analytics.logEvent2(
					"view profile", 
					"chat type", 
					"single", 
					"source", source.toString());          
		
		}
		
		activity.addFragment(fragment, true);
	}
	
	/**
	 * Acts only when no fragment tagged "otherUserProfileFlicker" is found. Otherwise it shows
	 * nothing and logs no event.
	 */
	public static void openOtherUserProfile(final ChatActivity activity, 
			final String jabberId, OpenSource source)
	{
		final FragmentManager fragmentMananger = activity.getFragmentManager();

		final Fragment previous = 
				fragmentMananger.findFragmentByTag("otherUserProfileFlicker");

		if (null == previous)
		{
			final DialogFragment fragment = new CommunityProfileFragment();
			final Bundle arguments = new Bundle();
			arguments.putString("jid", jabberId);
			fragment.setArguments(arguments);
		
			activity.addFragment(fragment, true);
			Analytics.logEvent2(
					"view profile", 
					"chat type", 
					"single", 
					"source", source.toString());          
		
		}
	}
	
	/**
	 * Unlike showProfile, there is no empty check here, and the arguments carry only "jid",
	 * without "start_chat_goes_back" or "FORCE_SOLRIVIA_USER".
	 */
	public static void openFriendProfile(final ChatActivity activity, 
			final String jabberId, OpenSource source){
		final Fragment fragment = new FriendProfileFragment();
		
		final Bundle arguments = new Bundle();
		arguments.putString("jid", jabberId);
		fragment.setArguments(arguments);
	
		activity.addFragment(fragment, true);
		Analytics.logEvent2(
				"view profile", 
				"chat type", 
				"single", 
				"source", source.toString());          
		
	}

	/**
	 * A reaction type of 0 from SocialContract opens the notifications screen. Any other value
	 * opens the conversation with the "show_reaction_match" flag set.
	 */
	public static void openReactionMatch(ChatActivity activity, 
			String jabberId) 
	{
		if( 0 == SocialContract.SentReactions.getYourReactionType(activity.getContentResolver(), jabberId))
		{
			activity.addFragment(new NotificationsFragment(), true);
		}
		else
		{
			final Fragment converstionFragment = new ConversationFragment();
			final Bundle arguments = new Bundle();
			arguments.putBoolean("show_reaction_match", true);
			arguments.putString("jid", jabberId);
			converstionFragment.setArguments(arguments);
			activity.addFragment(converstionFragment, true);
		}
	}

}
