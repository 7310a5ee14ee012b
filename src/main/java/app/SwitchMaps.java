/*
 * Builds lookup tables that turn an enum constant's ordinal into a small case number, so a switch
 * can branch on plain ints for remote-message actions, tab bar tabs, profile sections and top bar
 * items. Each array is sized from its enum's values() at class initialization and filled once, top
 * to bottom, in the static block. After that, other code only reads the tables. Any constant that
 * is not assigned keeps Java's default 0, which matches no numbered case and so falls to a
 * switch's default branch.
 */
package app;

import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.model.fcm.RemoteMessageData;
import rocks.castl.castl.ui.tabbar.TabBar;
import rocks.castl.castl.ui.topbar.TopBar;

// Ordinal-to-case tables used by switch statements over these enums
public final class SwitchMaps {

	/**
	 * Allocated at declaration, which runs before the static block, so the block can fill it
	 * straight away; the index is an ordinal and the value is a case number starting at 1.
	 */
	public static final int[] REMOTE_MESSAGE_ACTION = new int[RemoteMessageData.Action.values().length];
	/**
	 * Assigned exactly once in the static block; each array must be allocated there before any of
	 * its entries are set.
	 */
	public static final int[] TAB_RESELECT;
	public static final int[] USER_PROFILE_SECTION;
	public static final int[] TAB_FRAGMENT;
	public static final int[] TAB_SELECT;
	public static final int[] TOP_BAR_ITEM;

	static {
		// The index comes from ordinal() at class load, so reordering the enum keeps each constant
		// tied to its case number; for example, if challenge_1st has ordinal 0, entry 0 becomes 1
		// and a switch reading it takes case 1.
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_1st.ordinal()] = 1;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_2nd.ordinal()] = 2;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_3rd.ordinal()] = 3;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_finished.ordinal()] = 4;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_orphaned_48.ordinal()] = 5;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_orphaned_72.ordinal()] = 6;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_friend.ordinal()] = 7;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_accepted.ordinal()] = 8;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_declined.ordinal()] = 9;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_invited.ordinal()] = 10;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_stars_won.ordinal()] = 11;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_replied_generic.ordinal()] = 12;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_reply_external_vote_limit.ordinal()] = 13;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_replied.ordinal()] = 14;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_shared.ordinal()] = 15;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_rated_1.ordinal()] = 16;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_rated_4.ordinal()] = 17;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_flamed.ordinal()] = 18;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_flamed_milestone.ordinal()] = 19;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_ranking_climbed.ordinal()] = 20;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_ranking_top.ordinal()] = 21;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_gambling.ordinal()] = 22;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_gambling_won.ordinal()] = 23;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_reply_mentioned.ordinal()] = 24;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.superstar_bet_won.ordinal()] = 25;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.superstar_boost.ordinal()] = 26;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.superstar_expires.ordinal()] = 27;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.superstar_joined_clan.ordinal()] = 28;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.superstar_offline_for_10_days.ordinal()] = 29;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.superstar_reply_deleted.ordinal()] = 30;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.friend_request_received.ordinal()] = 31;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.friend_request_accepted.ordinal()] = 32;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.invite_created.ordinal()] = 33;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.rocketchat_message_received.ordinal()] = 34;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.challenge_commented.ordinal()] = 35;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.comment_on_post_created.ordinal()] = 36;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.post_created.ordinal()] = 37;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.post_shared.ordinal()] = 38;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.comment_mentioned.ordinal()] = 39;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.comment_on_comment_created.ordinal()] = 40;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.stargate_bridge.ordinal()] = 41;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.galaxy_ranking.ordinal()] = 42;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.galaxy_distribution.ordinal()] = 43;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.meteor_caught.ordinal()] = 44;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.one_plus_one_new.ordinal()] = 45;
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.one_plus_one_reminder_1.ordinal()] = 46;
		// The last listed action gets 47; an action constant not listed here, including one added
		// to the enum later, reads 0 and hits no numbered case.
		REMOTE_MESSAGE_ACTION[RemoteMessageData.Action.one_plus_one_reminder_2.ordinal()] = 47;
		// Only two tabs get a reselect case; every other tab reads 0.
		TAB_RESELECT = new int[TabBar.Tab.values().length];
		TAB_RESELECT[TabBar.Tab.TAB_STARGATE.ordinal()] = 1;
		TAB_RESELECT[TabBar.Tab.TAB_STAGE.ordinal()] = 2;
		// Four profile sections are numbered 1 to 4; any other section constant reads 0.
		USER_PROFILE_SECTION = new int[ProfileConfig.UserProfileSection.values().length];
		USER_PROFILE_SECTION[ProfileConfig.UserProfileSection.stargate.ordinal()] = 1;
		USER_PROFILE_SECTION[ProfileConfig.UserProfileSection.challenges.ordinal()] = 2;
		USER_PROFILE_SECTION[ProfileConfig.UserProfileSection.posts.ordinal()] = 3;
		USER_PROFILE_SECTION[ProfileConfig.UserProfileSection.friends.ordinal()] = 4;
		// Case numbers are local to each table: TAB_STARGATE is 4 here but 1 in TAB_RESELECT, so a
		// number taken from one table must never be used with another table's switch.
		TAB_FRAGMENT = new int[TabBar.Tab.values().length];
		TAB_FRAGMENT[TabBar.Tab.TAB_PROFILE.ordinal()] = 1;
		TAB_FRAGMENT[TabBar.Tab.TAB_STAGE.ordinal()] = 2;
		TAB_FRAGMENT[TabBar.Tab.TAB_CHALLENGES.ordinal()] = 3;
		TAB_FRAGMENT[TabBar.Tab.TAB_STARGATE.ordinal()] = 4;
		TAB_FRAGMENT[TabBar.Tab.TAB_CHAT.ordinal()] = 5;
		// Like TAB_RESELECT this covers two tabs, but with its own pairing: TAB_PROFILE is 1 here
		// and TAB_STAGE is 2.
		TAB_SELECT = new int[TabBar.Tab.values().length];
		TAB_SELECT[TabBar.Tab.TAB_PROFILE.ordinal()] = 1;
		TAB_SELECT[TabBar.Tab.TAB_STAGE.ordinal()] = 2;
		// Twelve top bar items are numbered 1 to 12; unlisted items read 0.
		TOP_BAR_ITEM = new int[TopBar.Item.values().length];
		TOP_BAR_ITEM[TopBar.Item.ITEM_LEVEL.ordinal()] = 1;
		TOP_BAR_ITEM[TopBar.Item.ITEM_MENU.ordinal()] = 2;
		TOP_BAR_ITEM[TopBar.Item.ITEM_CLOSE.ordinal()] = 3;
		TOP_BAR_ITEM[TopBar.Item.ITEM_STARS.ordinal()] = 4;
		TOP_BAR_ITEM[TopBar.Item.ITEM_CHAT_SETTINGS.ordinal()] = 5;
		TOP_BAR_ITEM[TopBar.Item.ITEM_CHAT_PHANTOM.ordinal()] = 6;
		TOP_BAR_ITEM[TopBar.Item.ITEM_TOOLS_SEARCH.ordinal()] = 7;
		TOP_BAR_ITEM[TopBar.Item.ITEM_TOOLS_NOTIFICATIONS.ordinal()] = 8;
		TOP_BAR_ITEM[TopBar.Item.ITEM_WINGS.ordinal()] = 9;
		TOP_BAR_ITEM[TopBar.Item.ITEM_STAGE_STAGE.ordinal()] = 10;
		TOP_BAR_ITEM[TopBar.Item.ITEM_STAGE_FRIENDS.ordinal()] = 11;
		TOP_BAR_ITEM[TopBar.Item.ITEM_STAGE_PRIVATE.ordinal()] = 12;
	}
}
