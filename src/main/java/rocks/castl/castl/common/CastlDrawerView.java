/*
 * Navigation drawer built on a ScrollView that inflates view_drawer and wires every menu entry in
 * its constructor. Most entries build a DetailsPageConfig with a fixed or profile-derived path and
 * a title, hand it to the hosting activity's openDetailsPage, then report a numeric item code to
 * the single DrawerItemListener. updateDrawer, called from outside, rebuilds the profile list from
 * CastlRestClient's mandators and toggles the clan-code and verify entries. Profile pictures load
 * asynchronously through Picasso Targets kept in profileTargets until each load ends. The casts
 * require the hosting context to be a CastlActivity and a FragmentActivity, and a MainActivity for
 * the verify entry.
 */
package rocks.castl.castl.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.CastlActivity;
import app.auth.AppLogger;
import app.media.CircleImage;
import app.media.ViewEffects;
import app.profile.view.ProfileViewModel;
import app.verification.Verification;

import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlCordovaFragmentType;
import rocks.castl.castl.model.api.Galaxy;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.restclient.CastlRestClient;

public class CastlDrawerView extends ScrollView {

    private final static String TAG = CastlDrawerView.class.getSimpleName();

    /**
     * Holds a strong reference to each pending Picasso Target, since Picasso keeps targets only
     * weakly. Each entry is removed when its load succeeds or fails. A second entry for an equal
     * Profile replaces the first.
     */
    private HashMap<Profile, Target> profileTargets = new HashMap();

    public CastlDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AppLogger.enableTag(TAG);

        // The layout must be inflated before setupClickListeners, which looks up its children by
        // id.
        this.inflate(context, R.layout.view_drawer, this);

        setupClickListeners();
    }

    /**
     * Inflating with a null root ignores the root layout params from the XML; the list's addView
     * supplies defaults. The Profile is stored as the view tag so the shared click listener in
     * updateDrawer can read it back.
     */
    private ConstraintLayout createProfileEntry(Profile profile) {

        ConstraintLayout out = (ConstraintLayout)LayoutInflater.from(getContext()).inflate(R.layout.view_drawer_profile_entry, null);

        out.setTag(profile);

        final ImageView profilePic = (ImageView)out.findViewById(R.id.profile_pic);

        final TextView profileNameField = (TextView)out.findViewById(R.id.profile_name);

        final TextView profileTypeField = (TextView)out.findViewById(R.id.profile_type);

        profileTargets.put(profile, new Target()
        {

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable)
            {

                // A newly created ARGB_8888 bitmap is fully transparent, so a failed load shows an
                // empty circle instead of the previous image.
                profilePic.setImageBitmap(CircleImage.Factory.cropCircle(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));

                profileTargets.remove(profile);
            }



            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }



            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                profilePic.setImageBitmap(CircleImage.Factory.cropCircle(bitmap));

                profileTargets.remove(profile);
            }

        });

        // Without a profile picture the entry keeps the layout's default image and the Target
        // stays in profileTargets. A NullPointerException while reaching the square URL is caught,
        // so one bad profile does not stop the list from being built.
        if (null != profile.getProfilePic(getContext())) {

            try {

                Picasso.get().load(profile.getProfilePic(getContext()).getUrls().getSquare()).into(profileTargets.get(profile));

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        profileNameField.setText(profile.getDisplayName());
        profileTypeField.setText(profile.getType().getProfileTypeNameResource());

        // The type text is set but then hidden.
        profileTypeField.setVisibility(View.GONE);

        out.setTag(profile);

        return out;
    }

    /**
     * Without a listener this does nothing. The codes used in this class are 0–4, 6, 7, 9–13, 100
     * and 1000, and several entries share one, e.g. 7 for friends, photos and star shop, and 0 for
     * orders and coupons.
     */
    private void notifyDrawerItemSelected(int item) {

        if (null != drawerItemListener) {
            drawerItemListener.onItemSelected(item);
        }
    }

    private void setupClickListeners() {

        findViewById(R.id.action_close).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The listener is notified only from the animation callback passed here
                        // (scale 0.85, duration 200). The lambda returns Unit.INSTANCE because the
                        // callback is a Kotlin function type.
                        ViewEffects.ClickFeedback.animateClick(v,0.85f, 200, () -> {

                            notifyDrawerItemSelected(1000);

                            return Unit.INSTANCE;
                        });
                    }
                }
        );

        findViewById(R.id.drawer_friends_favs).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        // The friends page path is derived from the current own profile id, read
                        // at click time.
                        newDetailsPageConfig.setUrl(CastlCordovaFragmentType.FRIENDS.getLoadingUrl(CastlRestClient.getInstance().getOwnProfileId()));
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_friends));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);

                        notifyDrawerItemSelected(7);

                    }
                }
        );

        findViewById(R.id.drawer_my_photos).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig detailsPageConfig = new DetailsPageConfig();

                        // Does nothing until getMandators() and the own profile have loaded.
                        if (null == CastlRestClient.getInstance().getMandators() || null == CastlRestClient.getInstance().getMandators().getOwnProfile()) {
                            return;
                        }

                        // The media path combines the own profile's type URL with the own profile
                        // id, both read at click time.
                        detailsPageConfig.setUrl(CastlCordovaFragmentType.MEDIA.getLoadingUrl(CastlRestClient.getInstance().getMandators().getOwnProfile().getType().getProfileUrl(), CastlRestClient.getInstance().getOwnProfileId()));

                        detailsPageConfig.setTitle(getResources().getString(R.string.drawer_my_photos));

                        ((CastlActivity) getContext()).openDetailsPage(detailsPageConfig);

                        notifyDrawerItemSelected(7);

                    }
                }
        );

        findViewById(R.id.drawer_exit).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                            // The listener is notified before finish, while the activity is still
                            // running.
                            notifyDrawerItemSelected(13);

                            ((Activity)getContext()).finish();
                    }
                }
        );


        findViewById(R.id.drawer_star_shop).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        // The same pattern repeats for the entries below: a fixed path and a
                        // string-resource title, then a listener code.
                        newDetailsPageConfig.setUrl("/stars/overview/payout");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.rewards_get_reward));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);


                        notifyDrawerItemSelected(7);
                    }
                }
        );

        findViewById(R.id.drawer_orders).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        newDetailsPageConfig.setUrl("/stars/reward/requests");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_my_orders));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);

                        notifyDrawerItemSelected(0);
                    }
                }
        );

        findViewById(R.id.drawer_coupons).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        newDetailsPageConfig.setUrl("/stars/voucher/codes");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_coupons));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);

                        notifyDrawerItemSelected(0);
                    }
                }
        );
        findViewById(R.id.drawer_get_stars).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        newDetailsPageConfig.setUrl("/stars/purchase/options");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_get_stars));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);


                        notifyDrawerItemSelected(1);
                    }
                }
        );

        findViewById(R.id.drawer_invite_friends).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        newDetailsPageConfig.setUrl("/stars/friends/invite");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_invite_friends));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);


                        notifyDrawerItemSelected(2);
                    }
                }
        );

        findViewById(R.id.drawer_send_star).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Only reports code 9; no page is opened here.
                        notifyDrawerItemSelected(9);
                    }
                }
        );

        findViewById(R.id.drawer_explore_ngos).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        newDetailsPageConfig.setUrl("/ngo/discover");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_explore_ngos));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);


                        notifyDrawerItemSelected(3);
                    }
                }
        );

        findViewById(R.id.drawer_clan_code).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig newDetailsPageConfig = new DetailsPageConfig();

                        newDetailsPageConfig.setUrl("/stars/clan/code");
                        newDetailsPageConfig.setTitle(getResources().getString(R.string.drawer_clan_code));

                        ((CastlActivity) getContext()).openDetailsPage(newDetailsPageConfig);


                        notifyDrawerItemSelected(4);
                    }
                }
        );

        findViewById(R.id.drawer_verify).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Requires the hosting context to be a MainActivity; other CastlActivity
                        // hosts fail this cast.
                        Verification.startVerification(((MainActivity)getContext()));

                        notifyDrawerItemSelected(6);
                    }
                }
        );

        findViewById(R.id.drawer_settings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DetailsPageConfig detailsPageConfig = new DetailsPageConfig();

                        detailsPageConfig.setUrl("/settings");
                        detailsPageConfig.setTitle(getContext().getString(R.string.drawer_settings));

                        // Unlike most entries, settings and privacy notify the listener before
                        // opening the page.
                        notifyDrawerItemSelected(10);

                        ((CastlActivity) getContext()).openDetailsPage(detailsPageConfig);

                    }
                }
        );

        findViewById(R.id.drawer_settings_privacy).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DetailsPageConfig detailsPageConfig = new DetailsPageConfig();

                    detailsPageConfig.setUrl("/settings/privacy");
                    detailsPageConfig.setTitle(getContext().getString(R.string.drawer_settings_privacy));

                    notifyDrawerItemSelected(11);

                    ((CastlActivity) getContext()).openDetailsPage(detailsPageConfig);

                }
            }
        );


        findViewById(R.id.drawer_settings_help).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the help URL from a string resource in whatever app handles
                    // ACTION_VIEW; no item code is reported for this entry.
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(getContext().getString(R.string.drawer_settings_help_url)));
                    getContext().startActivity(in);
                }
            }
        );

        final View exportFeedbackButton = findViewById(R.id.drawer_feedback);

        // Built once at construction and reused for every click on the feedback entry.
        final Intent feedbackIntent = new Intent();
        feedbackIntent.setType("text/plain");
        feedbackIntent.setData(Uri.parse("mailto:"));
        feedbackIntent.setAction(Intent.ACTION_SENDTO);
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getContext().getString(R.string.drawer_feedback_to)});
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.drawer_feedback_subject));
        feedbackIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.drawer_feedback_body));


        // The button is hidden when no activity resolves the mail intent, or only the system
        // fallback class does, so a tap always has a real handler.
        ComponentName cn = feedbackIntent.resolveActivity(getContext().getPackageManager());

        if (null != cn && !"com.android.fallback.Fallback".equals(cn.getClassName())) {

            exportFeedbackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    getContext().startActivity(feedbackIntent);

                    notifyDrawerItemSelected(12);

                }
            });
        } else {
            exportFeedbackButton.setVisibility(GONE);
        }




        final TextView versionField = (TextView)  findViewById(R.id.drawer_version);

        PackageInfo pInfo = null;

        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            // The format string must take versionName, versionCode and the version_name resource
            // in that order. If the package lookup fails, the field keeps its layout text.
            versionField.setText(String.format(getContext().getString(R.string.drawer_version), pInfo.versionName, pInfo.versionCode, getContext().getString(R.string.version_name)));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns without changing any view while mandators is null. Otherwise it clears and rebuilds
     * the profile list on each call, so repeated calls do not duplicate entries.
     */
    public void updateDrawer() {

        AppLogger.debug(TAG, "updateDrawer");

        if (null == CastlRestClient.getInstance().getMandators()) {
            return;
        }

        LinearLayout profileList = (LinearLayout) findViewById(R.id.drawer_profiles);

        profileList.removeAllViews();

        ArrayList<Profile> ownProfiles = new ArrayList();

        ArrayList<Profile> adultProfiles = new ArrayList();

        ArrayList<Profile> childProfiles = new ArrayList();

        ArrayList<Profile> ngoProfiles = new ArrayList();

        if (null != CastlRestClient.getInstance().getMandators() && null != CastlRestClient.getInstance().getMandators().getProfiles()) {

            for (Profile profile : CastlRestClient.getInstance().getMandators().getProfiles()) {

                // Only two types are kept: user profiles whose id matches the own profile id, and
                // every ngo profile. All other types are dropped.
                switch (profile.getType()) {

                    case user:

                        if (profile.getId() == CastlRestClient.getInstance().getOwnProfileId()) {
                            ownProfiles.add(profile);
                        }

                        break;

                    case ngo:

                        ngoProfiles.add(profile);

                        break;
                }

            }

            // Both lists are sorted by display name before being added, with NGO entries first and
            // the own profile after them.
            Collections.sort(ownProfiles, new ProfileNameComparator());

            Collections.sort(ngoProfiles, new ProfileNameComparator());

            // One listener serves every entry and finds its profile through the view tag set in
            // createProfileEntry.
            View.OnClickListener profileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ProfileConfig profileConfig = new ProfileConfig();

                    if (null == v.getTag()) {
                        return;
                    }

                    profileConfig.setProfileId(((Profile) v.getTag()).getId());

                    ((CastlActivity) getContext()).showProfile(profileConfig);
                    notifyDrawerItemSelected(100);
                }
            };


            for (Profile ngoProfile : ngoProfiles) {

                final ViewGroup profileItem = createProfileEntry(ngoProfile);

                profileItem.setOnClickListener(profileClickListener);

                profileList.addView(profileItem);
            }

            for (Profile ownProfile : ownProfiles) {

                final ViewGroup profileItem = createProfileEntry(ownProfile);

                profileItem.setOnClickListener(profileClickListener);

                profileList.addView(profileItem);
            }


        }


        final TextView clanCodeMenuItem = (TextView) findViewById(R.id.drawer_clan_code);

        // Hidden by default. It is shown again only when the activity's Galaxy is null or has no
        // parent profile, e.g. a user not yet in a clan.
        clanCodeMenuItem.setVisibility(GONE);

        FragmentActivity activity = (FragmentActivity) getContext();

        // The activity-scoped ProfileViewModel is read once for its current value; nothing is
        // observed, so later changes show only after the next updateDrawer call.
        final Galaxy observer = (Galaxy) new ViewModelProvider(activity).get(ProfileViewModel.class).getGalaxy().getValue();

        if (null == observer || null == observer.getParentProfile()) {
            // clan not set according to REST: menu option enabled!

            clanCodeMenuItem.setVisibility(VISIBLE);

        }

        final TextView verifyMenuItem = (TextView) findViewById(R.id.drawer_verify);

        // Hidden by default and shown only while Verification reports a pending phone
        // verification.
        verifyMenuItem.setVisibility(GONE);

        if (Verification.isPhoneVerificationPending()) {

            verifyMenuItem.setVisibility(VISIBLE);
        }

    }

    /**
     * String.compareTo is case-sensitive and orders by UTF-16 code units, so "Zoe" sorts before
     * "adam".
     */
    class ProfileNameComparator implements Comparator<Profile> {

        @Override
        public int compare(Profile o1, Profile o2) {

            return o1.getDisplayName().compareTo(o2.getDisplayName());
        }
    }

    /**
     * At most one listener; setting a new one replaces the old, and setting null silences all
     * drawer notifications.
     */
    private DrawerItemListener drawerItemListener;

    public DrawerItemListener getOnDrawerItemSelectedListender() {
        return drawerItemListener;
    }

    public void setOnDrawerItemSelectedListender(DrawerItemListener l) {
        drawerItemListener = l;
    }

    public interface DrawerItemListener {
        public void onItemSelected(int itemNr);
    }


}
