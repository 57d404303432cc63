/*
 * Defines the timed retention reminders shown after registration and what tapping each one does.
 * Each constant carries a delay from the registration time. On every call to variant() it builds a
 * small object that picks the message text, button label and action. The choice uses the current
 * contact count from RosterTable.countSolriviaUsers() and, for TWO_DAYS, the "profile_shared"
 * preference. RetentionScheduler walks the constants in declaration order to pick the next due
 * reminder. RetentionMessageAlarmReceiver shows its message, and RetentionItemParser maps a
 * notification tag back to a constant so the variant's RetentionAction can run against a
 * ChatActivity.
 */
package com.solrivia.app.retention;

import app.database.RosterTable;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.PlayStoreLinks;
import app.profile.AccountJid;
import app.dialogs.RateUsDialog;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.InputHelper;

import org.apache.android.xmpp.R;

/**
 * Constants must stay in ascending order of intervalMillis, because RetentionScheduler compares
 * neighbouring constants by index. Their names are also stored in preferences and notification
 * tags, so renaming one disconnects stored state.
 */
public enum RetentionItem {
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms; these products are int arithmetic, and even the largest,
     * eight days = 691,200,000, stays below Integer.MAX_VALUE before widening to long.
     */
    ONE_HOUR(1 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            // Re-evaluated on each call, so the variant behind a tapped action can differ from the
            // one whose text was shown if the contact count changed in between; any count above
            // zero selects the with-friends variant.
            return RosterTable.countSolriviaUsers() > 0 ? new OneHourWithFriendsVariant() : new OneHourWithoutFriendsVariant();
        }

        final class OneHourWithoutFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_one_hour_without_friends_v2;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.FRIENDS;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_friends;
            }
        }

        final class OneHourWithFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_one_hour_with_friends;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.PROFILE;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_profile;
            }
        }
    },

    ONE_DAY(24 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            return RosterTable.countSolriviaUsers() > 0 ? new OneDayWithFriendsVariant() : new OneDayWithoutFriendsVariant();
        }

        final class OneDayWithoutFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_one_day_without_friends_v2;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.FRIENDS;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_friends;
            }
        }

        final class OneDayWithFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_one_day_with_friends_v3;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.SOUND_CANDY;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_sound_candy_v2;
            }
        }
    },

    TWO_DAYS(2 * 24 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            // Once there is at least one contact, only "profile_shared" decides: shared gives
            // TwoDaysManyFriendsVariant whatever the count, not shared gives
            // TwoDaysProfileNotSharedVariant; zero contacts gives TwoDaysWithoutFriendsVariant.
            // For example, 2 contacts with a shared profile reach TwoDaysManyFriendsVariant
            // through the second branch, since the first needs more than 3.
            return RosterTable.countSolriviaUsers() > 3 && App.prefs.getBoolean("profile_shared", false)
                    ? new TwoDaysManyFriendsVariant()
                    : RosterTable.countSolriviaUsers() > 0
                        ? App.prefs.getBoolean("profile_shared", false)
                            ? new TwoDaysManyFriendsVariant()
                            : new TwoDaysProfileNotSharedVariant()
                        : new TwoDaysWithoutFriendsVariant();
        }

        final class TwoDaysWithoutFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_two_days_without_friends_v2;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.COMMUNITY;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_people;
            }
        }

        final class TwoDaysProfileNotSharedVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_two_days_with_friends_profile_not_shared;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.PROFILE;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_profile;
            }
        }

        final class TwoDaysManyFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_two_days_with_many_friends;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.RATE;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_rate;
            }
        }
    },

    THREE_DAYS(3 * 24 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            // Three tiers by contact count: more than 3 gives the CREATE_GROUP variant, 1 to 3 the
            // with-friends variant, 0 the without-friends one; the last two share the COMMUNITY
            // action and button and differ only in message.
            return RosterTable.countSolriviaUsers() > 3
                    ? new ThreeDaysManyFriendsVariant()
                    : RosterTable.countSolriviaUsers() > 0
                        ? new ThreeDaysWithFriendsVariant()
                        : new ThreeDaysWithoutFriendsVariant();
        }

        final class ThreeDaysWithoutFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_three_days_without_friends_v2;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.COMMUNITY;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_people;
            }
        }

        final class ThreeDaysWithFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_three_days_with_friends_v2;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.COMMUNITY;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_people;
            }
        }

        final class ThreeDaysManyFriendsVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_three_days_with_many_friends_v2;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.CREATE_GROUP;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_group;
            }
        }
    },

    /**
     * FOUR_DAYS, SEVEN_DAYS and EIGHT_DAYS ignore the roster and always return their single
     * variant.
     */
    FOUR_DAYS(4 * 24 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            return new FourDaysVariant();
        }

        final class FourDaysVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_four_days;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.LANGUAGE;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_language;
            }
        }
    },

    SEVEN_DAYS(7 * 24 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            return new SevenDaysVariant();
        }

        final class SevenDaysVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_seven_days;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.FEEDBACK;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_feedback;
            }
        }
    },

    /**
     * As the last constant, EIGHT_DAYS is only ever chosen by RetentionScheduler as the later
     * neighbour, that is when between seven and eight days have elapsed.
     */
    EIGHT_DAYS(8 * 24 * 60 * 60 * 1000) {
        @Override
        final RetentionItemVariant variant() {
            return new EightDaysVariant();
        }

        final class EightDaysVariant implements RetentionItemVariant {
            @Override
            public final int messageId() {
                return R.string.retention_message_eight_days;
            }

            @Override
            public final RetentionAction action() {
                return RetentionAction.CHANNEL;
            }

            @Override
            public final int buttonId() {
                return R.string.retention_button_follow;
            }
        }
    };

    /**
     * Delay after registration at which this reminder is due, in milliseconds; RetentionScheduler
     * reads it both to choose the candidate and to compute the alarm time.
     */
    final long intervalMillis;

    RetentionItem(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Resolves the variant afresh, so each call queries the contact count; the result is a string
     * resource id for the button label.
     */
    public final int buttonText() {
        return variant().buttonId();
    }

    /**
     * Key of the per-item "already shown" flag set by RetentionMessageAlarmReceiver and checked by
     * RetentionScheduler, e.g. ONE_DAY gives "retention_item_prefix_ONE_DAY".
     */
    static String prefKey(RetentionItem item) {
        return "retention_item_prefix_" + item.name();
    }

    /**
     * Each implementation returns a new object per call, chosen from state read at that moment.
     */
    abstract RetentionItemVariant variant();

    /**
     * One message, button and action combination; messageId and buttonId are Android string
     * resource ids, and the receiver turns messageId into the notification text.
     */
    interface RetentionItemVariant {
        int messageId();

        RetentionAction action();

        int buttonId();
    }

    /**
     * Each constant implements two overloads: one receives the ConversationFragment explicitly,
     * the other reaches it through activity.homeFragment. PROFILE, CREATE_GROUP, LANGUAGE,
     * FEEDBACK and CHANNEL navigate the same way in both.
     */
    public enum RetentionAction {
        PROFILE() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                ChatNavigator.openUserProfile(activity);
            }

            @Override
            public final void perform(ChatActivity activity) {
                ChatNavigator.openUserProfile(activity);
            }
        },

        /**
         * Page indices are shared with the home fragment: 1 here, 2 for COMMUNITY, 3 in RATE. The
         * two-argument overloads call returnToPage, the one-argument ones showPage.
         */
        FRIENDS() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                homeFragment.returnToPage(1);
            }

            @Override
            public final void perform(ChatActivity activity) {
                activity.homeFragment.showPage(1);
            }
        },

        SOUND_CANDY() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                homeFragment.openSoundCandy();
            }

            // Without a fragment this opens a chat through InputHelper for the JID from
            // AccountJid.getJid() instead of calling openSoundCandy.
            @Override
            public final void perform(ChatActivity activity) {
                InputHelper.openChatFromNotification(activity, AccountJid.getJid(), true);
            }
        },

        COMMUNITY() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                homeFragment.returnToPage(2);
            }

            @Override
            public final void perform(ChatActivity activity) {
                activity.homeFragment.showPage(2);
            }
        },

        CREATE_GROUP() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                ChatNavigator.openContacts(activity);
            }

            @Override
            public final void perform(ChatActivity activity) {
                ChatNavigator.openContacts(activity);
            }
        },

        LANGUAGE() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                ChatNavigator.openRetentionMessage(activity);
            }

            @Override
            public final void perform(ChatActivity activity) {
                ChatNavigator.openRetentionMessage(activity);
            }
        },

        FEEDBACK() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                ChatNavigator.openGroupSettings(activity);
            }

            @Override
            public final void perform(ChatActivity activity) {
                ChatNavigator.openGroupSettings(activity);
            }
        },

        CHANNEL() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                ChatNavigator.openChannelList(activity);
            }

            @Override
            public final void perform(ChatActivity activity) {
                ChatNavigator.openChannelList(activity);
            }
        },

        /**
         * The overloads differ: with a fragment this opens the Play Store URL directly; without
         * one it switches to page 3 and shows RateUsDialog instead.
         */
        RATE() {
            @Override
            public final void perform(ChatActivity activity, ConversationFragment homeFragment) {
                AppUtils.openUrl(homeFragment, PlayStoreLinks.getPlayStoreUrl());
            }

            @Override
            public final void perform(ChatActivity activity) {
                // The dialog is added after the switch to page 3, under the tag "RateUsDialog" in
                // the activity's FragmentManager.
                activity.homeFragment.showPage(3);
                new RateUsDialog().show(activity.getFragmentManager(), "RateUsDialog");
            }
        };

        /**
         * The one-argument form relies on activity.homeFragment being set, since several constants
         * dereference it.
         */
        public abstract void perform(ChatActivity activity);

        public abstract void perform(ChatActivity activity, ConversationFragment homeFragment);
    }
}
