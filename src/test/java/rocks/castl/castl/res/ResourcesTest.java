/*
 * Inflates every layout under the app theme and checks that the views the code looks up exist with
 * the types it casts them to, then checks that three raw sounds play. LOOKUPS is a small text
 * format parsed by the test. Its type names resolve through PACKAGES, and its layout and id names
 * become ints by reflection on the generated R classes. Playback runs on Robolectric's
 * ShadowMediaPlayer, which needs media info registered for each data source before a player is
 * created.
 */
package rocks.castl.castl.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rocks.castl.castl.R;

/**
 * The resources the code uses: each layout inflates under the app's theme, and each view the code
 * looks up is there with the type it casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Layout, then type=ids of the views the code looks up in it. */
    private static final String[] LOOKUPS = {
            "activity_login FrameLayout=fragment_container_login View=logo_splash",
            "activity_main FrameLayout=details_fragment_0,details_fragment_1",
            "activity_mediaviewer FrameLayout=fragment_container_media_viewer",
            "activity_preferences FrameLayout=settings_container",
            "dialog_shootingstar_rock_a_star Button=send EditText=edit_text ImageView=cancel_dialog TextView=line_1,line_2,line_3,line_4",
            "dialog_shootingstar_rock_a_star_bye Button=action_close TextView=text_bye",
            "fragment_carma_race AppCompatTextView=button_cash_out,button_confirm ConstraintLayout=cp_circle,stars_circle ImageView=gift,hint TextView=cp_text,stars_text,win_text View=action_close nl.dionsegijn.konfetti.KonfettiView=konfetti",
            "fragment_container_cordova AppCompatTextView=web_view_message FrameLayout=web_view androidx.core.widget.ContentLoadingProgressBar=web_view_loading_progess",
            "fragment_details_toolbar FrameLayout=web_view Toolbar=toolbar",
            "fragment_login FrameLayout=web_view_login",
            "fragment_media_viewer Toolbar=toolbar View=toolbar_container ViewPager=pager rocks.castl.castl.mediaviewer.StarsOverlay=animated_stars",
            "fragment_profile AppCompatImageView=background,badge_1,badge_2,badge_3,badge_4,badge_5,badge_6,edit_main_pic,edit_profile_pic,feature_button,feature_button_background AppCompatTextView=action_1,action_2,action_3,action_4,action_5,active_clan_size,add_profile,clan_size,edit_main_pic_label,name,profile_stars ConstraintLayout=clan,friends_bubble LinearLayout=actions SwipeRefreshLayout=refresh View=badge_container,is_online,toggle_edit ViewGroup=info_container rocks.castl.castl.ui.badges.SelriVo=friends_bubble_hint rocks.castl.castl.ui.profile.KarmaMeterView=karma_meter rocks.castl.castl.ui.profile.NgoHologram=ngo_seal",
            "fragment_send_shootingstar AppCompatTextView=send_star SeekBar=seekbar TextView=line_4,line_5,rock_line_1,rock_line_2 View=back,end_layout,line_3,line_6,rock ViewGroup=shoot_star_view",
            "fragment_stage AppCompatImageView=angry_star,basic_star,cry_star,devil_star,happy_star,love_star,oh_star,wink_star ConstraintLayout=animated_stars_box,emoji_stars_overlay RecyclerView=posts SwipeRefreshLayout=refresh",
            "fragment_stargate FrameLayout=web_view_stargate",
            "view_drawer LinearLayout=drawer_profiles TextView=drawer_clan_code,drawer_verify,drawer_version View=action_close,drawer_coupons,drawer_exit,drawer_explore_ngos,drawer_feedback,drawer_friends_favs,drawer_get_stars,drawer_invite_friends,drawer_my_photos,drawer_orders,drawer_send_star,drawer_settings,drawer_settings_help,drawer_settings_privacy,drawer_star_shop",
            "view_drawer_profile_entry ImageView=profile_pic TextView=profile_name,profile_type",
            "view_join_clan_dialog Button=ok_button,step_1_a_ok_button,step_1_a_step_1_button_1,step_1_button_1,step_2_button_1,step_2_button_2,step_3_button_1,step_3_button_2,step_3_button_3,step_4_button_1,step_5_button_1 ConstraintLayout=step_1,step_1_a,step_2,step_3,step_4,step_5 EditText=step_2_search ImageView=step_3_profile_pic ListView=step_2_search_results TextView=step_3_label_2,step_3_profile_name,step_4_label_2",
            "view_join_clan_profile_entry ImageView=profile_pic TextView=profile_name",
            "view_post_ad com.google.android.gms.ads.AdView=adView",
            "view_post_gallery_item AppCompatImageView=fullscreen,image,play ConstraintLayout=player_controls com.google.android.exoplayer2.ui.PlayerView=video",
            "view_post_item AppCompatEditText=comment AppCompatImageView=best_donator_profile_pic,ngo_profile_pic,post_menu,profile_chief,profile_pic,reference_post_preview,reference_post_profile_chief,reference_post_profile_pic,reference_post_url_open,send,star,star_double_info,star_double_profile_pic_0,star_double_profile_pic_1,star_double_profile_pic_2,url_open,url_preview AppCompatTextView=challenge_bet_stars,challenge_bet_title,challenge_bet_to_challenge,comment_count,date,dots,location,ngo_banner_ngo_name,profile_level,profile_name,reference_post_date,reference_post_location,reference_post_profile_level,reference_post_profile_name,reference_post_text,reference_post_text_url_title,reference_post_url_url,star_double_double,star_double_overflow,star_double_text,stars_count,stars_count_double,stars_count_emoji_1,stars_count_emoji_2,stars_count_emoji_3,stars_count_emoji_4,stars_count_emoji_5,stars_count_emoji_6,stars_count_emoji_7,stars_count_my,text,url_title,url_url ConstraintLayout=best_donator,challenge_bet_layout,comment_layout,ngo_banner,reference_post_layout,star_double_layout,url_layout ImageView=challenge_bet_image LinearLayout=emoji_stars View=star_double_background ViewPager=media_pager rocks.castl.castl.ui.profile.NgoHologram=ngo_banner_hologram",
            "view_stars_overlay ConstraintLayout=animated_stars_box,stars_box ImageView=angry_star,basic_star,cry_star,devil_star,happy_star,love_star,oh_star,wink_star TextView=angry_stars,basic_stars,cry_stars,devil_stars,happy_stars,love_stars,oh_stars,star,wink_stars com.google.android.exoplayer2.ui.PlayerControlView=player_control_view",
            "view_tab_bar AppCompatImageView=tab_bar_challenges,tab_bar_chat,tab_bar_profile,tab_bar_stage,tab_bar_stargate LinearLayout=tab_bar_tabs View=tab_bar_challenge_circle_active,tab_bar_challenges_hint,tab_bar_chat_hint,tab_bar_profile_hint,tab_bar_stage_hint,tab_bar_stargate_hint",
            "view_top_bar AppCompatImageView=action_close,chat_phantom_chat,chat_settings,tools_notifications,tools_search,top_bar_menu,top_bar_wings AppCompatTextView=level_text,star_text,top_bar_stage_friends,top_bar_stage_private,top_bar_stage_stage,top_bar_title ConstraintLayout=top_bar_level,top_bar_stars View=top_bar_chat,top_bar_tools rocks.castl.castl.ui.badges.SelriVo=tools_notification_hint rocks.castl.castl.ui.profile.KarmaMeterView=level_karma",
    };

    /**
     * Prefixes are tried in order and the first class that loads wins. For example, "TextView" is
     * absent under androidx.appcompat.widget and resolves to android.widget.TextView. The empty
     * prefix comes last so fully qualified names pass through.
     */
    private static final String[] PACKAGES = {"androidx.appcompat.widget.", "android.widget.", "android.view.",
            "androidx.constraintlayout.widget.", "androidx.viewpager.widget.", "androidx.recyclerview.widget.",
            "androidx.swiperefreshlayout.widget.", ""};

    /**
     * Failing every prefix ends the test with an AssertionError naming the type.
     */
    private static Class<?> type(String name) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new AssertionError("no class " + name);
    }

    /**
     * Attaching to a FrameLayout gives the root proper layout params. With attachToRoot true,
     * LayoutInflater returns the parent, so lookups search from there.
     */
    private static View inflate(Context context, int layout) {
        FrameLayout parent = new FrameLayout(context);
        return LayoutInflater.from(context).inflate(layout, parent, true);
    }

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // Wraps the application in AppTheme so the theme attributes the layouts reference resolve
        // during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The relative path expects the test to run from the module directory. File.list() returns
        // null when that directory is not found.
        for (String file : new File("src/main/res/layout").list()) {
            // For example, "activity_main.xml" becomes "activity_main", the field name in
            // R.layout.
            String name = file.replace(".xml", "");
            assertNotNull(name, inflate(context, R.layout.class.getField(name).getInt(null)));
        }
        for (String line : LOOKUPS) {
            // For example, "fragment_login FrameLayout=web_view_login" splits into the layout name
            // and one entry. Splitting that entry on "=" gives the type "FrameLayout" and the ids
            // "web_view_login".
            String[] parts = line.split(" ");
            View root = inflate(context, R.layout.class.getField(parts[0]).getInt(null));
            for (int i = 1; i < parts.length; i++) {
                String[] entry = parts[i].split("=");
                for (String id : entry[1].split(",")) {
                    View view = root.findViewById(R.id.class.getField(id).getInt(null));
                    assertNotNull(parts[0] + ": " + id, view);
                    // isInstance accepts subclasses, so a view only has to be assignable to the
                    // listed type.
                    assertTrue(parts[0] + ": " + id + " is " + view.getClass(), type(entry[0]).isInstance(view));
                }
            }
        }
    }

    @Test
    public void theSoundsNamedByNumberPlay() {
        Context context = RuntimeEnvironment.getApplication();
        // The ids are literal ints. Each must still name a raw resource, so a change in resource
        // numbering fails here before playback.
        for (int id : new int[] {2131820579, 2131820580, 2131820581}) {
            assertEquals("raw", context.getResources().getResourceTypeName(id));
            Uri uri = Uri.parse("android.resource://rocks.castl.castl/" + id);
            // MediaInfo(200, 0) registers a 200 ms duration and no preparation delay for this
            // source. The shadow player needs this entry to prepare the source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(200, 0));
            // MediaPlayer.create returns null when it cannot prepare the source, which the next
            // assertion catches.
            MediaPlayer player = MediaPlayer.create(context, uri);
            assertNotNull(String.valueOf(id), player);
            player.start();
            assertTrue(player.isPlaying());
            player.release();
        }
    }
}
