/*
 * Holds the data payload of a push message, reduced to one field: the action that tells the client
 * which kind of event arrived. Gson fills it from JSON through the public no-argument constructor,
 * and the getter and setter read and replace that same public field. The Action enum lists every
 * action value the client can recognize; a payload with any other action still parses, just
 * without a usable action.
 */
package rocks.castl.castl.model.fcm;

import com.google.gson.annotations.SerializedName;

public class RemoteMessageData {
    public RemoteMessageData() {
    }

    /**
     * Gson reads the JSON key native_action into this field; without the annotation it would look
     * for a key named action instead.
     */
    @SerializedName("native_action")
    public Action action;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Constant names double as the wire values, since Gson matches an enum constant by its name,
     * so renaming a constant breaks parsing of that action. A string matching no constant becomes
     * null under Gson's default enum handling, so getAction can return null.
     */
    public enum Action {
        friend_request_received,
        friend_request_accepted,
        invite_created,
        invite_deleted,
        stars_received,
        emoji_stars_received,
        stargate_summary,
        stargate_expired,
        stargate_bridge,
        post_created,
        post_shared,
        comment_on_post_created,
        comment_on_comment_created,
        galaxy_update,
        caramshipplus_user_transaction,
        caramshipplus_ngo_transaction,
        new_galaxy_country,
        new_galaxy_status,

        /**
         * Deprecated but still matched, so payloads carrying it parse to this constant rather than
         * null.
         */
        @Deprecated
        chat_message_received,
        rocketchat_message_received,

        user_birthday,
        galaxy_ranking,
        galaxy_distribution,
        meteor_caught,
        reward_unlocked,
        backstage_code_redeemed,
        stargate_community,
        stargate_friend,
        comment_mentioned,
        clan_chief_obtained,
        clan_chief_lost,
        challenge_accepted,
        challenge_declined,
        challenge_invited,
        challenge_replied,
        challenge_replied_generic,
        challenge_commented,
        challenge_shared,
        challenge_rated_1,
        challenge_rated_4,
        challenge_flamed,
        challenge_1st,
        challenge_2nd,
        challenge_3rd,
        challenge_orphaned_48,
        challenge_orphaned_72,
        challenge_finished,
        challenge_ranking_climbed,
        challenge_ranking_top,
        challenge_flamed_milestone,
        challenge_friend,
        challenge_voting,
        reminder_secret,
        reminder_reward_new,
        reminder_reward_claim,
        reminder_reward_stars,
        reminder_stars,
        reminder_challenge,
        challenge_fixprice_reminder,
        challenge_stars_won,
        rankings_level_up,
        carmarace_reminder,
        daily_win_cp,
        delayed_phone_validation_reminder1,
        delayed_phone_validation_reminder2,
        challenge_quality_coin,
        challenge_gambling,
        challenge_gambling_won,
        challenge_reply_mentioned,
        challenge_reply_external_vote_limit,
        challenge_chief_reward,
        superstar_joined_clan,
        superstar_boost,
        superstar_bet_won,
        superstar_offline_for_10_days,
        superstar_expires,
        superstar_reply_deleted,
        payment_processed,
        one_plus_one_new,
        one_plus_one_reminder_1,
        one_plus_one_reminder_2
    }
}
