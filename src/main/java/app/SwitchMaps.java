package app;

import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.model.fcm.RemoteMessageData;
import rocks.castl.castl.ui.tabbar.TabBar;
import rocks.castl.castl.ui.topbar.TopBar;

// Ordinal-to-case tables used by switch statements over these enums
public final class SwitchMaps {

	/**
	 * Each table is sized by values().length and filled from ordinal() when this class
	 * initializes, so adding or reordering enum constants keeps every index in range. A constant
	 * left unassigned reads 0, which no case tests, so a switch sends it to its default branch.
	 * Removing a listed constant stops this class compiling.
	 */
	public static final int[] $SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action = new int[RemoteMessageData.Action.values().length];
	/**
	 * These are blank finals: the static block must assign each array exactly once, before its
	 * first entry is written, or the class does not compile.
	 */
	public static final int[] $SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab;
	public static final int[] $SwitchMap$rocks$castl$castl$model$config$ProfileConfig$UserProfileSection;
	public static final int[] $SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$;
	public static final int[] $SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$$;
	public static final int[] $SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item;

	static {
		// The case keys are dense and chosen in listing order, not ordinals: challenge_1st gets 1,
		// challenge_2nd 2, up to 47. A switch over this table tests these numbers, so renumbering
		// one entry changes which case that constant reaches. Writing the same constant twice
		// keeps the last value.
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_1st.ordinal()] = 1;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_2nd.ordinal()] = 2;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_3rd.ordinal()] = 3;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_finished.ordinal()] = 4;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_orphaned_48.ordinal()] = 5;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_orphaned_72.ordinal()] = 6;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_friend.ordinal()] = 7;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_accepted.ordinal()] = 8;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_declined.ordinal()] = 9;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_invited.ordinal()] = 10;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_stars_won.ordinal()] = 11;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_replied_generic.ordinal()] = 12;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_reply_external_vote_limit.ordinal()] = 13;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_replied.ordinal()] = 14;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_shared.ordinal()] = 15;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_rated_1.ordinal()] = 16;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_rated_4.ordinal()] = 17;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_flamed.ordinal()] = 18;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_flamed_milestone.ordinal()] = 19;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_ranking_climbed.ordinal()] = 20;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_ranking_top.ordinal()] = 21;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_gambling.ordinal()] = 22;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_gambling_won.ordinal()] = 23;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_reply_mentioned.ordinal()] = 24;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.superstar_bet_won.ordinal()] = 25;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.superstar_boost.ordinal()] = 26;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.superstar_expires.ordinal()] = 27;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.superstar_joined_clan.ordinal()] = 28;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.superstar_offline_for_10_days.ordinal()] = 29;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.superstar_reply_deleted.ordinal()] = 30;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.friend_request_received.ordinal()] = 31;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.friend_request_accepted.ordinal()] = 32;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.invite_created.ordinal()] = 33;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.rocketchat_message_received.ordinal()] = 34;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.challenge_commented.ordinal()] = 35;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.comment_on_post_created.ordinal()] = 36;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.post_created.ordinal()] = 37;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.post_shared.ordinal()] = 38;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.comment_mentioned.ordinal()] = 39;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.comment_on_comment_created.ordinal()] = 40;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.stargate_bridge.ordinal()] = 41;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.galaxy_ranking.ordinal()] = 42;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.galaxy_distribution.ordinal()] = 43;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.meteor_caught.ordinal()] = 44;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.one_plus_one_new.ordinal()] = 45;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.one_plus_one_reminder_1.ordinal()] = 46;
		$SwitchMap$rocks$castl$castl$model$fcm$RemoteMessageData$Action[RemoteMessageData.Action.one_plus_one_reminder_2.ordinal()] = 47;
		// Only TAB_STARGATE and TAB_STAGE are keyed here. If Tab has just the five constants
		// listed below, the array starts as five zeros, and only the slots of TAB_STARGATE and
		// TAB_STAGE become 1 and 2; the other three keep 0.
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab = new int[TabBar.Tab.values().length];
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab[TabBar.Tab.TAB_STARGATE.ordinal()] = 1;
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab[TabBar.Tab.TAB_STAGE.ordinal()] = 2;
		// Four sections are keyed; any further UserProfileSection constant reads 0.
		$SwitchMap$rocks$castl$castl$model$config$ProfileConfig$UserProfileSection = new int[ProfileConfig.UserProfileSection.values().length];
		$SwitchMap$rocks$castl$castl$model$config$ProfileConfig$UserProfileSection[ProfileConfig.UserProfileSection.stargate.ordinal()] = 1;
		$SwitchMap$rocks$castl$castl$model$config$ProfileConfig$UserProfileSection[ProfileConfig.UserProfileSection.challenges.ordinal()] = 2;
		$SwitchMap$rocks$castl$castl$model$config$ProfileConfig$UserProfileSection[ProfileConfig.UserProfileSection.posts.ordinal()] = 3;
		$SwitchMap$rocks$castl$castl$model$config$ProfileConfig$UserProfileSection[ProfileConfig.UserProfileSection.friends.ordinal()] = 4;
		// This is a separate table over the same enum, and keys differ per table: TAB_STARGATE is
		// 1 above but 4 here. Each switch must read its own table, not a neighbour's.
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$ = new int[TabBar.Tab.values().length];
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$[TabBar.Tab.TAB_PROFILE.ordinal()] = 1;
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$[TabBar.Tab.TAB_STAGE.ordinal()] = 2;
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$[TabBar.Tab.TAB_CHALLENGES.ordinal()] = 3;
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$[TabBar.Tab.TAB_STARGATE.ordinal()] = 4;
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$[TabBar.Tab.TAB_CHAT.ordinal()] = 5;
		// This third Tab table keys only TAB_PROFILE and TAB_STAGE, so TAB_CHALLENGES,
		// TAB_STARGATE and TAB_CHAT read 0 here.
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$$ = new int[TabBar.Tab.values().length];
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$$[TabBar.Tab.TAB_PROFILE.ordinal()] = 1;
		$SwitchMap$rocks$castl$castl$ui$tabbar$TabBar$Tab$$[TabBar.Tab.TAB_STAGE.ordinal()] = 2;
		// Twelve TopBar items are keyed 1 to 12. An item added to the enum later reads 0 until it
		// is listed here.
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item = new int[TopBar.Item.values().length];
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_LEVEL.ordinal()] = 1;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_MENU.ordinal()] = 2;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_CLOSE.ordinal()] = 3;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_STARS.ordinal()] = 4;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_CHAT_SETTINGS.ordinal()] = 5;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_CHAT_PHANTOM.ordinal()] = 6;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_TOOLS_SEARCH.ordinal()] = 7;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_TOOLS_NOTIFICATIONS.ordinal()] = 8;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_WINGS.ordinal()] = 9;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_STAGE_STAGE.ordinal()] = 10;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_STAGE_FRIENDS.ordinal()] = 11;
		$SwitchMap$rocks$castl$castl$ui$topbar$TopBar$Item[TopBar.Item.ITEM_STAGE_PRIVATE.ordinal()] = 12;
	}
}
