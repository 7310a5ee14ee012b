/*
 * Bridges calls from the web page in a Cordova web view to native Android code and answers each
 * through its CallbackContext. execute takes the action name sent by the page and uses reflection
 * to find the private method with that exact name and the (String, JSONArray, CallbackContext)
 * signature, so adding an action only means adding such a method. Most actions turn the argument
 * array into a config object with a Gson shared by all instances, then pass the work to the
 * hosting CastlActivity or to the CastlRestClient singleton, often after posting to the main
 * thread. initialize must run before any action parses arguments. onDestroy clears the cordova and
 * webView references, which is why many actions check cordova for null, some of them inside the
 * runnable they post.
 */
package rocks.castl.castl.cordova.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

import app.CastlActivity;
import app.auth.AppLogger;
import app.auth.ParticleAnimator;
import app.media.FileUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlWebView;
import rocks.castl.castl.cordova.CastlCordovaFragmentType;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.model.api.Product;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.app.Mandators;
import rocks.castl.castl.model.app.MediaAsset;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.appnotification.ProfileChangedNotification;
import rocks.castl.castl.model.config.ActionSheetConfig;
import rocks.castl.castl.model.config.AlertConfig;
import rocks.castl.castl.model.config.ChecksumConfig;
import rocks.castl.castl.model.config.ChooseMediaConfig;
import rocks.castl.castl.model.config.ConfirmConfig;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.EditMediaAssetConfig;
import rocks.castl.castl.model.config.ImageConfig;
import rocks.castl.castl.model.config.IntentConfig;
import rocks.castl.castl.model.config.LogStringConfig;
import rocks.castl.castl.model.config.MediaViewerConfig;
import rocks.castl.castl.model.config.NgoProjectConfig;
import rocks.castl.castl.model.config.ParticleConfig;
import rocks.castl.castl.model.config.PlayAudioConfig;
import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.model.config.RestRequestConfig;
import rocks.castl.castl.model.config.ShareSheetConfig;
import rocks.castl.castl.model.config.TransferStarsConfig;
import rocks.castl.castl.model.config.UpdateMasterPageConfig;
import rocks.castl.castl.model.config.UpdatePageConfig;
import rocks.castl.castl.model.config.UploadConfig;
import rocks.castl.castl.model.config.UploadTaskConfig;
import rocks.castl.castl.restclient.CastlAPIException;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.UploadTask;
import rocks.castl.castl.restclient.response.TokenResponse;
import rocks.castl.castl.store.StoreService;

/**
 * One instance serves one web view, but gson and logBlacklist are static, so every instance shares
 * them.
 */
public class CastlCordovaPlugin extends CordovaPlugin {

    public static final String TAG = CastlCordovaPlugin.class.getSimpleName();

    /**
     * Sent as the success value of ready, which is the only place it reaches the page.
     */
    private static final int PLUGIN_API_VERSION = 100;
    /**
     * Filled by the first initialize from CastlRestClient's Gson and never replaced afterwards. It
     * stays null until then, so any action that calls gson.fromJson needs an initialized instance
     * to exist.
     */
    private static Gson gson;
    /**
     * Matched by exact action name, both in log and in execute. An action renamed on either side
     * stops being filtered.
     */
    private static ArrayList<String> logBlacklist = new ArrayList<String>() {{
        add("isUserOnline");
        add("getPerformanceLevel");
        add("loadImage");
    }};

    static {
        // Runs once when the class loads, so debug output under TAG is already enabled before the
        // first instance logs anything.
        AppLogger.enableTag(TAG);
    }

    /**
     * The whole argument array is converted by Gson into an ActionSheetConfig, and the work is
     * posted to the main thread because the activity shows the sheet. The page receives the id of
     * the chosen action as its success value. No answer is sent if cordova has been cleared before
     * the runnable runs.
     */
    private void actionSheet(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;

                ((CastlActivity) cordova.getActivity()).actionSheet(gson.fromJson(args.toString(), ActionSheetConfig.class), new CastlCallback<ActionSheetConfig.Action>() {
                    @Override
                    public void onResult(ActionSheetConfig.Action action) {
                        AppLogger.debug(TAG, "selected menu " + action.getTitle() + " id " + action.getId());
                        callbackContext.success(action.getId());
                    }
                });
            }
        });
    }

    /**
     * Expects args in the form [scopeUrl, scopeName]. StoreService registers the web view for that
     * scope and returns a Gson JsonObject describing it.
     */
    private void addStoreScope(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;

                try {
                    String scopeUrl = args.getString(0);
                    String scopeName = args.getString(1);

                    JsonObject scopeJson = StoreService.getInstance().registerWebViewForScope(scopeUrl, scopeName);
                    // The Gson JsonObject is turned into an org.json JSONObject by going through
                    // its string form, because CallbackContext.success accepts only org.json
                    // types.
                    callbackContext.success(new JSONObject(scopeJson.toString()));

                } catch (Exception e) {
                    // Any failure, including a missing second argument, goes back to the page as
                    // an error carrying the exception message.
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Resolves with no value once the activity's callback fires, whatever Boolean the callback
     * receives.
     */
    private void alert(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;

                ((CastlActivity) cordova.getActivity()).alert(gson.fromJson(args.toString(), AlertConfig.class), new CastlCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {
                        callbackContext.success();
                    }
                });
            }
        });
    }

    /**
     * Runs on the calling thread rather than being posted, and never answers the callback. The
     * particles are added to the web view's parent, which has to be a FrameLayout.
     */
    private void animateParticles(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        if (cordova == null) return;

        // Any step of the parent chain can be missing once the view is detached, so all three are
        // checked before the cast.
        if (webView == null
                || webView.getView() == null
                || webView.getView().getParent() == null) return;

        FrameLayout viewGroup;
        try {
            // A parent of any other layout type raises ClassCastException, which is printed, and
            // the animation is dropped.
            viewGroup = (FrameLayout) webView.getView().getParent();
        } catch (ClassCastException classCastException) {
            classCastException.printStackTrace();
            return;
        }

        ParticleAnimator.spawn(cordova.getActivity(), viewGroup, gson.fromJson(args.toString(), ParticleConfig.class));
    }

    /**
     * Called only from ready, on the main thread, after the page already has its answer. A
     * NullPointerException, for example from a missing activity, is printed and swallowed.
     */
    private void sendReady(JSONArray args) {
        if (cordova == null)
            return;

        try {
            ((CastlActivity) cordova.getActivity()).ready(gson.fromJson(args.toString(), ReadyConfig.class));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers true when the stored setting always_autoplay_videos is on; otherwise it answers true
     * only on a Wi-Fi connection. Having no activity, no connectivity service or no active network
     * each gives false. On a network that is not Wi-Fi it may also show a toast, at most once per
     * 24 hours.
     */
    private void canAutoplayVideo(final String action, JSONArray args, CallbackContext callbackContext) {
        log(action, "");

        PluginResult pluginResult;
        // The answer here is false rather than a silent return, so every path through this method
        // sends a result.
        if (cordova == null) {
            pluginResult = new PluginResult(PluginResult.Status.OK, false);
            callbackContext.sendPluginResult(pluginResult);
            return;
        }

        Activity activity = cordova.getActivity();

        if (activity != null) {
            // Uses the preferences file named after app_name, the same one that
            // getAlwaysAutoplayVideoSetting and setAlwaysAutoplayVideoSetting read and write.
            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
            if (settings.getBoolean("always_autoplay_videos", false)) {
                pluginResult = new PluginResult(PluginResult.Status.OK, true);
                AppLogger.debug(TAG, "canAutoplayVideo " + pluginResult.getMessage());
                callbackContext.sendPluginResult(pluginResult);
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                // Only TYPE_WIFI counts as Wi-Fi; mobile, ethernet and other network types all
                // give false.
                boolean isOnWifi = (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
                pluginResult = new PluginResult(PluginResult.Status.OK, isOnWifi); // it will autoplay if set to true now

                if (!isOnWifi) {
                    // The time of the last toast is kept in the same preferences file. Its default
                    // of 0 means no toast has been shown yet.
                    long lastToastTime = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE).getLong("always_autoplay_videos_toast_date", 0);

                    AppLogger.debug(TAG, "canAutoplayVideo last toast ... " + (System.currentTimeMillis() - lastToastTime));
                    // 1000*60*60*24 is 86,400,000 ms. With the default of 0, the difference equals
                    // the current epoch time, so the first check that is not on Wi-Fi shows the
                    // toast. After a toast at time T, the next one can show only from T +
                    // 86,400,001 ms onward.
                    if (System.currentTimeMillis() - lastToastTime > 1000 * 60 * 60 * 24) { //every 24 hours
                        AppLogger.debug(TAG, "canAutoplayVideo show toast");
                        Toast.makeText(activity, activity.getString(R.string.autoplay_video_toast), Toast.LENGTH_LONG).show();
                        // Saved with apply, so the disk write happens asynchronously, while the
                        // in-memory preferences see the new time at once for the next call.
                        activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putLong("always_autoplay_videos_toast_date", System.currentTimeMillis()).apply();
                    }
                }
            } else {
                pluginResult = new PluginResult(PluginResult.Status.OK, false);
            }
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK, false);
        }

        AppLogger.debug(TAG, "canAutoplayVideo " + pluginResult.getMessage());
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Only the first argument is used as the config JSON. If it is missing, the JSONException is
     * printed and the empty string is handed to Gson instead.
     */
    private void chooseMedia(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        String config = "";
        try {
            config = args.get(0).toString();
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // make final for the inner class
        final String finalConfig = config;
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;

                ((CastlActivity) cordova.getActivity())
                        .chooseMedia(gson.fromJson(finalConfig, ChooseMediaConfig.class),
                                new CastlCallback<List<MediaAsset>>() {
                                    @Override
                                    public void onResult(List<MediaAsset> mediaAssets) {
                                        // The chosen assets come back as a JSONArray built by
                                        // CastlRestClient's own converter, so the page sees the
                                        // same shape as REST responses.
                                        JSONArray result = CastlRestClient.getInstance().toJSONArray(mediaAssets);
                                        callbackContext.success(result);
                                    }
                                });
            }
        });
    }

    /**
     * Ignores args. A false result is sent with ERROR status, so the page's error callback
     * receives false, while true arrives through success.
     */
    private void chooseProfilePic(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;

                ((CastlActivity) cordova.getActivity()).chooseProfilePic(new CastlCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {
                        PluginResult pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, success);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });
            }
        });
    }

    /**
     * Unlike chooseProfilePic, both true and false come back with OK status, so the page has to
     * read the user's choice from the value itself.
     */
    private void confirm(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;

                ((CastlActivity) cordova.getActivity()).confirm(gson.fromJson(args.toString(), ConfirmConfig.class), new CastlCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, success);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });
            }
        });
    }

    /**
     * Expects args in the form [text, optional message], and the clip label is the app_name
     * string. If no clipboard service exists, nothing is copied but success is still sent.
     */
    private void copyToClipboard(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, args.toString());
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null
                        || cordova.getActivity() == null)
                    return;

                try {
                    String text = args.getString(0);

                    ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(cordova.getActivity().getString(R.string.app_name), text);

                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }

                    // A second argument, when present, is shown as a short toast after the copy.
                    if (args.length() > 1) {
                        String message = args.getString(1);
                        Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    private void createInvite(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    /**
     * Helper for showProfile, run on the main thread by its lambda. Its parameters do not match
     * the action signature, so execute cannot reach it by name.
     */
    private void showProfileConfig(JSONArray args, CallbackContext callbackContext) {
        if (cordova == null) return;

        ((CastlActivity) cordova.getActivity()).showProfile(gson.fromJson(args.toString(), ProfileConfig.class));
        callbackContext.success();
    }

    /**
     * Sends the first argument as the password to CastlRestClient.deleteAccount. On an error
     * result, the result string is parsed as JSON and passed to the page's error callback; a body
     * that is not JSON is only printed.
     */
    private void deleteAccount(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (cordova == null || cordova.getActivity() == null) {
            callbackContext.error("corodova or activity null");
            return;
        }

        try {
            String password = args.get(0).toString();
            CastlRestClient.getInstance().deleteAccount(password, new CastlCallback<String>() {
                @Override
                public void onResult(String result) {
                    if (isError()) {
                        try {
                            callbackContext.error(new JSONObject(result));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Success is sent before clearApplicationUserData, which wipes the app's
                        // stored data, including the autoplay preferences used elsewhere in this
                        // class. requireNonNull throws if the activity service is missing.
                        callbackContext.success();
                        // clear data to reset settings
                        ((ActivityManager) Objects.requireNonNull(cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

    }

    /**
     * Returns {language, timezone, country} taken from the JVM defaults; country is empty when the
     * default locale has none.
     */
    private void deviceLocaleSettings(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        JSONObject result = new JSONObject();
        try {
            result.put("language", Locale.getDefault().getLanguage());
            // daylight=false picks the short name for standard time in English, even while
            // daylight saving is in force.
            result.put("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH));
            result.put("country", Locale.getDefault().getCountry());
            callbackContext.success(result);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    private void discardTemporaryMedia(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    /**
     * Never answers the callback, so the page gets no reply for this action.
     */
    private void dismissDetailsPage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;

                ((CastlActivity) cordova.getActivity()).dismissDetailsPage();
                //no callback needed
            }
        });
    }

    /**
     * A null asset from the activity is answered with a success that carries no value. The page
     * therefore tells a missing result apart from an edited asset only by the absent payload.
     */
    private void editMediaAsset(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, args.toString());
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null
                        || cordova.getActivity() == null)
                    return;

                ((CastlActivity) cordova.getActivity()).editMediaAsset(gson.fromJson(args.toString(), EditMediaAssetConfig.class), new CastlCallback<MediaAsset>() {
                    @Override
                    public void onResult(MediaAsset mediaAsset) {
                        if (mediaAsset == null) {
                            callbackContext.success();
                            return;
                        }
                        JSONObject result = CastlRestClient.getInstance().toJSONObject(mediaAsset);
                        callbackContext.success(result);
                    }
                });
            }

        });
    }

    /**
     * Runs on the main thread through transferStars, and expects args[1] to be a profile id
     * readable as a long. The same notification object is published twice: first as newly
     * constructed, then with its profileId set from args[1] and stars added to its properties
     * again.
     */
    private void transferStarsAndNotify(JSONArray args, CallbackContext callbackContext) {
        if (cordova == null) return;

        ((CastlActivity) cordova.getActivity()).transferStars(gson.fromJson(args.toString(), TransferStarsConfig.class));

        try {
            // notify sender and receiver of the changed stars
            final ProfileChangedNotification notification = new ProfileChangedNotification();
            notification.getProperties().add(ProfileChangedNotification.ProfileChangedProperty.stars);
            ((CastlActivity) cordova.getActivity()).publishAppNotification(notification);

            notification.setProfileId(args.getLong(1));
            notification.getProperties().add(ProfileChangedNotification.ProfileChangedProperty.stars);
            ((CastlActivity) cordova.getActivity()).publishAppNotification(notification);

            callbackContext.success();
        } catch (JSONException e) {
            // A missing or non-numeric args[1] is still answered with success, after only the
            // first notification has gone out.
            callbackContext.success();
            e.printStackTrace();
        }
    }

    /**
     * Reads the flag that setAlwaysAutoplayVideoSetting writes, which defaults to false. Without
     * cordova or an activity it also answers false, so every path sends a result.
     */
    private void getAlwaysAutoplayVideoSetting(final String action, final JSONArray args, final CallbackContext callbackContext) {
        PluginResult pluginResult;
        if (cordova == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            return;
        }

        Activity activity = cordova.getActivity();

        if (activity != null) {
            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
            boolean alwaysAutoplay = settings.getBoolean("always_autoplay_videos", false);
            AppLogger.debug(TAG, "getAlwaysAutoplayVideoSetting " + alwaysAutoplay);
            if (alwaysAutoplay) {
                pluginResult = new PluginResult(PluginResult.Status.OK, true);
            } else {
                pluginResult = new PluginResult(PluginResult.Status.OK, false);
            }
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK, false);
        }

        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Fetches the profile whose id is getOwnProfileId and answers with profile.toJSONObject().
     * Only the result path answers the page.
     */
    @Deprecated
    private void getCurrentUser(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        CastlRestClient.getInstance().getProfileById(CastlRestClient.getInstance().getOwnProfileId(), new CastlCallback<Profile>() {
            @Override
            public void onResult(Profile profile) {
                callbackContext.success(profile.toJSONObject());
            }
        });
    }

    /**
     * Runs on the calling thread rather than being posted. On success it answers {lat, lng,
     * accuracy}, where accuracy comes from Location in metres.
     */
    private void getLocation(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        if (cordova == null)
            return;

        ((CastlActivity) cordova.getActivity()).getLocation(new CastlCallback<Location>() {
            @Override
            public void onResult(Location result) {
                AppLogger.debug(TAG, "getLocation result " + result);
                if (result != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("lat", result.getLatitude());
                        data.put("lng", result.getLongitude());
                        data.put("accuracy", result.getAccuracy());

                        callbackContext.success(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("");
                    }
                } else
                    callbackContext.error("");
            }
        });
    }

    @Deprecated
    private void getManagedProfiles(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        // Answers with the list of managed profiles, converted to a JSONArray by CastlRestClient.
        CastlRestClient.getInstance().getManagedProfiles(new CastlCallback<List<Profile>>() {
            @Override
            public void onResult(List<Profile> result) {
                callbackContext.success(CastlRestClient.getInstance().toJSONArray(result));
            }
        });
    }

    private void getMandators(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        // Answers with the Mandators object converted to JSON by CastlRestClient.
        CastlRestClient.getInstance().getMandators(false, new CastlCallback<Mandators>() {
            @Override
            public void onResult(Mandators result) {
                callbackContext.success(CastlRestClient.getInstance().toJSONObject(result));
            }
        });
    }

    /**
     * Maps CastlApp.isLowSpec to either "bottom" or "top"; no other value is ever sent. The action
     * is blacklisted, so its log call returns at once.
     */
    private void getPerformanceLevel(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        if (cordova == null) return;

        callbackContext.success(CastlApp.isLowSpec() ? "bottom" : "top");
    }

    private void getPurchaseProducts(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;

                ((CastlActivity) cordova.getActivity()).getPurchaseProducts(new CastlCallback<List<Product>>() {
                    @Override
                    public void onResult(List<Product> mediaAssets) {
                        // Products are converted by the same toJSONArray used for media assets.
                        JSONArray result = CastlRestClient.getInstance().toJSONArray(mediaAssets);
                        callbackContext.success(result);
                    }
                });
            }
        });
    }

    /**
     * Answers with the registration JSON stored in the activity, or with a null string when none
     * is set.
     */
    private void getRegistrationStatus(final String action, final JSONArray args, final CallbackContext callbackContext) {

        log(action, "");

        if (cordova == null) return;

        JSONObject regData = ((CastlActivity) cordova.getActivity()).getRegistrationStatus();
        AppLogger.debug(TAG, "getRegistrationStatus " + (regData != null ? regData.toString() : "not set"));

        if (regData == null) {
            // The (String) cast selects the String overload of success; a bare null would be
            // ambiguous among the overloads that take a JSONObject, a JSONArray or a String.
            callbackContext.success((String) null);
        } else {
            callbackContext.success(regData);
        }
    }

    private void getRestAuthToken(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        // Hands the client's current auth token to the page unchanged, so the page can make
        // authorized requests itself.
        callbackContext.success(CastlRestClient.getAuthToken());
    }

    private void getRestBaseUrl(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        // Answers with the constant SERVICE_URL, so the page addresses the same base URL as the
        // native client.
        callbackContext.success(CastlRestClient.SERVICE_URL);
    }

    private void getStarSymbols(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        CastlRestClient.getInstance().getStarSymbols(new CastlCallback<List<String>>() {
            @Override
            public void onResult(List<String> result) {
                // The list of symbols reaches the page as a JSON array of strings.
                callbackContext.success(new JSONArray(result));
            }
        });
    }

    /**
     * Looks the task up in the client's upload-task map by the id in UploadTaskConfig, and unknown
     * ids get an error. A finished or failed task is removed after its final state has been sent,
     * so a later poll for the same id answers "unknown upload task".
     */
    private void getUploadTaskProgress(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        UploadTaskConfig config = gson.fromJson(args.toString(), UploadTaskConfig.class);
        UploadTask task = CastlRestClient.getInstance().getUploadTasks().get(config.getId());
        if (task == null) {
            callbackContext.error("unknown upload task");
            return;
        }
        // read before the answer: a task that ends meanwhile is removed only after the page saw it end
        UploadTask.Status status = task.getStatus();

        callbackContext.success(CastlRestClient.getInstance().toJSONObject(task));

        // Tasks in any other state stay in the map so the page can keep polling them.
        if (status.equals(UploadTask.Status.finished) || status.equals(UploadTask.Status.error)) {
            CastlRestClient.getInstance().getUploadTasks().remove(config.getId());
        }
    }

    private void giveStarToUserId(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    /**
     * Logs through AppLogger directly and so bypasses logBlacklist. It never answers the callback,
     * and a host that is not a CastlActivity is ignored.
     */
    private void gotoLocationSettings(final String action, final JSONArray args, final CallbackContext callbackContext) {
        AppLogger.debug(TAG, action);

        if (cordova == null) return;

        Activity activity = cordova.getActivity();
        if (!(activity instanceof CastlActivity))
            return;
        ((CastlActivity) activity).goToLocationSettingsOrPermission();
    }

    /**
     * Success is never sent. Only a missing cordova or activity, or a missing settings activity,
     * produce an answer, and that answer is an error.
     */
    private void gotoNotificationSettings(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (cordova == null || cordova.getActivity() == null) {
            callbackContext.error("corodova or activity null");
            return;
        }

        Activity activity = cordova.getActivity();

        Intent i;
        // From API 26 onward it opens the app's notification settings with channel id "0". Older
        // versions get the app details screen, reached through a package: URI built from the
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()).putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "0");
        } else {
            i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            callbackContext.error("no settings activity found");
        }
    }


    private void handleAuthorizationError(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    /**
     * Delegates only when the host is a CastlActivity, yet answers success either way once cordova
     * is present.
     */
    private void handleGeneralError(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;

                if (cordova.getActivity() instanceof CastlActivity)
                    ((CastlActivity) cordova.getActivity()).handleGeneralError();
                callbackContext.success();
            }
        });
    }

    private void hasNotificationsEnabled(final String action, final JSONArray args, final CallbackContext callbackContext) {

        if (cordova == null || cordova.getActivity() == null) {
            callbackContext.error("corodova or activity null");
            return;
        }

        // Reports the app-level notification switch as a boolean with OK status.
        boolean isEnabled = NotificationManagerCompat.from(cordova.getActivity()).areNotificationsEnabled();
        PluginResult res = new PluginResult(PluginResult.Status.OK, isEnabled);
        callbackContext.sendPluginResult(res);
    }

    private void insufficientStarWarning(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    /**
     * Tags the image request with the web view's uuid, so the web view must be a CastlWebView or
     * the cast throws; with no web view the id stays null. The action is blacklisted and never
     * calls log.
     */
    private void loadImage(final String action, final JSONArray args, final CallbackContext callbackContext) {

        if (cordova == null) return;

        String connectionId = null;

        if (webView != null)
            connectionId = ((CastlWebView) webView).getUuid();

        CastlRestClient.getInstance().loadImage(cordova.getActivity(), connectionId, gson.fromJson(args.toString(), ImageConfig.class), new CastlCallback<String>() {
            @Override
            public void onResult(String result) {
                callbackContext.success(result);
            }
        });

    }

    private void lockUi(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        ((CastlActivity) cordova.getActivity()).lockUi();
    }

    /**
     * Skips blacklisted actions, then posts to the main looper and reads webView.getUrl there. If
     * onDestroy has cleared webView before the post runs, "[WEBVIEW DESTROYED]" is logged instead
     * of the URL.
     */
    private void log(final String action, final String info) {
        if (logBlacklist.contains(action)) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String currectUrl = "[WEBVIEW DESTROYED]";
                if (webView != null)
                    currectUrl = webView.getUrl();
                // A null or empty info drops the suffix. For example, log("ready", "[1]") writes
                // "ready of <url>: [1]", while log("ready", "") writes only "ready of <url>".
                AppLogger.debug(TAG, action + " of " + currectUrl + (info != null && !info.equals("") ? ": " + info : ""));
            }
        });
    }

    /**
     * Relays a message from the page, prefixed with its uuid, through log. logString is not
     * blacklisted, so every message is written, and no answer is sent.
     */
    private void logString(final String action, final JSONArray args, final CallbackContext callbackContext) {
        LogStringConfig config = gson.fromJson(args.toString(), LogStringConfig.class);

        log(action, config.getUuid() + ": " + config.getMessage());
    }

    /**
     * Expects args in the form [userName, password]. Success is sent as soon as a token response
     * arrives, before the token is checked. Only a LoginActivity host goes on to loginWithToken;
     * with any other host the page gets the answer and nothing more.
     */
    private void login(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        if (cordova == null) return;

        try {
            String userName = args.get(0).toString();
            String password = args.get(1).toString();
            Activity activity = cordova.getActivity();

            CastlRestClient.getInstance().login(userName, password, new CastlCallback<TokenResponse>() {

                @Override
                public void onResult(TokenResponse result) {
                    // send result
                    callbackContext.success();

                    // parse token
                    if (result.getToken() != null && !result.getToken().isEmpty()) {

                        // continues login flow
                        if (activity instanceof LoginActivity) {
                            ((LoginActivity) activity).loginWithToken(result.getToken());
                        }
                    }
                }

                @Override
                public void onException(Call<TokenResponse> call, CastlAPIException e) {
                    // Errors reach the page as {status, data}, where data is the exception message
                    // converted to JSON by CastlRestClient. The object is parsed again from its
                    // string form before it is sent.
                    JSONObject errorObject = new JSONObject();
                    try {
                        errorObject.put("status", e.getCode());
                        errorObject.put("data", CastlRestClient.getInstance().toJSONObject(e.getMessage()));
                        callbackContext.error(new JSONObject(errorObject.toString()));

                    } catch (JSONException e1) {
                        callbackContext.error("");
                        e1.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            // malformed arguments are answered with an error
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Never answers the callback; the whole logout is left to the activity.
     */
    private void logout(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (cordova == null) return;

        ((CastlActivity) cordova.getActivity()).logout();
    }

    /**
     * Posts an MD5 computation of the config's source Uri and answers with the checksum string.
     * activity is captured before posting, so the work still runs if onDestroy clears cordova in
     * the meantime.
     */
    private void mediaAssetChecksum(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (cordova == null) return;
        Activity activity = cordova.getActivity();
        if (!(activity instanceof CastlActivity)) return;
        CastlApp.postToMainThread(() -> {

            ChecksumConfig config = gson.fromJson(args.toString(), ChecksumConfig.class);
            Uri sourceUri = config.getSourceUri();
            String checksum = FileUtils.computeMd5(activity, sourceUri);
            callbackContext.success(checksum);
        });
    }

    @Deprecated
    private void openBridge(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    private void openDetailsPage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;
                ((CastlActivity) cordova.getActivity()).openDetailsPage(gson.fromJson(args.toString(), DetailsPageConfig.class));
                // Success follows straight after openDetailsPage returns, not after the details
                // page has loaded.
                callbackContext.success();
            }
        });
    }

    private void openMediaView(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;
                ((CastlActivity) cordova.getActivity()).openMediaViewer(gson.fromJson(args.toString(), MediaViewerConfig.class));
                callbackContext.success();
            }
        });
    }

    private void openNgoProject(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null)
                    return;
                // Builds a DetailsPageConfig whose URL comes from NGO_PROJECT_INFO for the given
                // profile and project ids, then opens it the same way openDetailsPage does.
                NgoProjectConfig config = gson.fromJson(args.toString(), NgoProjectConfig.class);

                DetailsPageConfig conf = new DetailsPageConfig();
                conf.setUrl(CastlCordovaFragmentType.NGO_PROJECT_INFO.getLoadingUrl(config.getProfileId(), config.getProjectId()));

                ((CastlActivity) cordova.getActivity()).openDetailsPage(conf);
                callbackContext.success();
            }
        });
    }

    /**
     * The Intent is built from IntentConfig, and a null intent gets no answer. An intent that
     * resolves to a non-exported activity of this app's own package is refused with an error; any
     * other intent is answered with success before startActivity runs.
     */
    private void openUrl(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (cordova == null)
            return;

        IntentConfig config = gson.fromJson(args.toString(), IntentConfig.class);
        Intent intent = config.getIntent();
        if (intent != null) {
            Activity activity = cordova.getActivity();
            // With the selector cleared, both the resolution check below and startActivity go by
            // the intent's own action, data and component.
            intent.setSelector(null);
            // With these flags removed, starting the intent grants the receiving activity no read,
            // write, persistable or prefix URI permissions.
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            if (targetsPrivateActivity(activity, intent)) {
                callbackContext.error("activity not available");
                return;
            }
            callbackContext.success();
            activity.startActivity(intent);
        }
    }

    /**
     * Queries every activity the intent resolves to and returns true if any of them is in this
     * app's package and not exported. An intent that matches nothing returns false. Its signature
     * keeps it out of reach of execute.
     */
    private boolean targetsPrivateActivity(Activity activity, Intent intent) {
        List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo != null
                    && activity.getPackageName().equals(info.activityInfo.packageName)
                    && !info.activityInfo.exported) {
                return true;
            }
        }
        return false;
    }

    private void playSound(final String action, final JSONArray args, final CallbackContext callbackContext) {
        AppLogger.debug(TAG, action + " " + args.toString());
        // The config is parsed before the cordova check. The sound is passed to the activity as a
        // PlayAudioConfig, and the callback is never answered.
        PlayAudioConfig config = gson.fromJson(args.toString(), PlayAudioConfig.class);

        if (cordova == null) return;
        if (cordova.getActivity() != null) {
            ((CastlActivity) cordova.getActivity()).playSound(config);
        }
    }

    private void publishAppNotification(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        // A LoginActivity host gets the notification only through the EventBus, and no answer is
        // sent. Every other host gets it through CastlActivity, followed by success.
        AppNotification notification = gson.fromJson(args.toString(), AppNotification.class);
        if (cordova == null) return;

        // we use the eventBus in preSignIn (not logged in) mode in order to force
        // the current login activity to update its ui in realtime
        if (cordova.getActivity() instanceof LoginActivity) {
            EventBus.getDefault().post(notification);
        } else {
            if (cordova == null) return;
            ((CastlActivity) cordova.getActivity()).publishAppNotification(notification);
            callbackContext.success();
        }
    }

    /**
     * Expects args in the form [handle]. A missing handle answers "FAILED TO GET HANDLE", a null
     * purchase result answers "ERROR PURCHASING", and any other string is passed to the page as
     * success.
     */
    private void purchaseProduct(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                String handle = null;
                try {
                    handle = args.getString(0);
                } catch (JSONException e) {
                    callbackContext.error("FAILED TO GET HANDLE");
                    e.printStackTrace();
                }
                if (handle != null) {
                    if (cordova == null)
                        return;
                    ((CastlActivity) cordova.getActivity()).purchaseProduct(handle, new CastlCallback<String>() {
                        @Override
                        public void onResult(String result) {
                            if (result == null) {
                                callbackContext.error("ERROR PURCHASING");
                            } else {
                                AppLogger.debug(TAG, "SEND PURCHASE TOKEN TO WEBAPP");
                                callbackContext.success(result);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Answers PLUGIN_API_VERSION at once and only then posts sendReady, so the page holds the
     * version before the activity is told it is ready.
     */
    private void ready(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, args.toString());

        callbackContext.success(PLUGIN_API_VERSION);
        CastlApp.postToMainThread(() -> sendReady(args));
    }

    /**
     * Routes a REST call from the page through CastlRestClient. Error results are parsed as a JSON
     * object. Successful bodies go out as a JSONArray or a JSONObject depending on their first
     * character.
     */
    private void restRequest(final String action, final JSONArray args, final CallbackContext callbackContext) {
        RestRequestConfig config = gson.fromJson(args.toString(), RestRequestConfig.class);
        log(action, config.getMethod() + " " + config.getUrl() + " " + config.getParams().toString());
        CastlRestClient.getInstance().restRequest(config, new CastlCallback<String>() {
            @Override
            public void onResult(String result) {
                try {
                    if (isError())
                        callbackContext.error(new JSONObject(result));
                    else
                        // check if result is json array or json object
                        if (result.startsWith("["))
                            callbackContext.success(new JSONArray(result));
                        else
                            callbackContext.success(new JSONObject(result));
                } catch (JSONException e) {
                    // Any body that fails to parse is sent as a plain-string success. This
                    // includes a body that is not JSON on the error path, so "OK" arrives as the
                    // string "OK".
                    callbackContext.success(result);
                }

            }
        });
    }

    @Deprecated
    private void saveImage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    /**
     * Expects a JSON boolean at args[0]. A number or a string there raises ClassCastException,
     * which is printed and leaves the setting unchanged. Success is sent on every path, including
     * when nothing was stored.
     */
    private void setAlwaysAutoplayVideoSetting(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (cordova == null) {
            callbackContext.success();
            return;
        }

        Activity activity = cordova.getActivity();

        if (activity != null) {
            try {
                Boolean autoplay = (Boolean) args.get(0);
                AppLogger.debug(TAG, "setAlwaysAutoplayVideoSetting " + autoplay);
                if (autoplay != null)
                    activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("always_autoplay_videos", autoplay).apply();
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
        }

        callbackContext.success();
    }

    /**
     * Stores args[0] in CastlRestClient as the selected profile id, read as a long.
     * JSONArray.getLong also accepts numeric strings such as "42", and input that is not numeric
     * answers "error".
     */
    private void setMandatorsSelectedProfileId(final String action, final JSONArray args, final CallbackContext callbackContext) {
        AppLogger.debug(action, args.toString());

        try {
            CastlRestClient.getInstance().setSelectedProfileId(args.getLong(0));
            callbackContext.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("error");
        }

    }

    /**
     * Stores args[0] as the registration JSON that getRegistrationStatus reads back. If args[0] is
     * not a JSON object, for example missing or null, the stored status is reset to null. The
     * callback is never answered.
     */
    private void setRegistrationStatus(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        if (cordova == null) return;

        try {
            ((CastlActivity) cordova.getActivity()).setRegistrationStatus(args.getJSONObject(0));
        } catch (JSONException e) {
            ((CastlActivity) cordova.getActivity()).setRegistrationStatus(null);
        }

    }

    @Deprecated
    private void showInviteDetails(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    private void showInviteOnMap(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
    }

    private void showProfile(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        // Defers to showProfileConfig on the main thread, which sends the answer after the profile
        // is shown.
        CastlApp.postToMainThread(() -> showProfileConfig(args, callbackContext));
    }

    private void showShareSheet(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;
                ((CastlActivity) cordova.getActivity()).showShareSheet(gson.fromJson(args.toString(), ShareSheetConfig.class));
                // Success follows right after the ShareSheetConfig is handed to the activity; the
                // page learns nothing of the share outcome.
                callbackContext.success();
            }
        });
    }

    private void transferStars(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Not logged, unlike most actions; both the work and the answer happen in
        // transferStarsAndNotify on the main thread.
        CastlApp.postToMainThread(() -> transferStarsAndNotify(args, callbackContext));
    }

    private void unlockUi(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        ((CastlActivity) cordova.getActivity()).unlockUi();
    }

    /**
     * Expects args in the form [string, long]. On a parse failure the exception is printed and the
     * activity is not called, yet success is still sent.
     */
    private void updateHandlerComplete(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;
                try {
                    ((CastlActivity) cordova.getActivity()).updateHandlerComplete(args.getString(0), args.getLong(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success();
            }
        });
    }

    private void updateMasterPage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;
                // The callback is never answered; the config is only passed on to the activity.
                UpdateMasterPageConfig config = gson.fromJson(args.toString(), UpdateMasterPageConfig.class);
                ((CastlActivity) cordova.getActivity()).updateMasterPage(config);
            }
        });
    }

    private void updatePage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (cordova == null) return;
                // The callback is never answered, as in updateMasterPage.
                UpdatePageConfig config = gson.fromJson(args.toString(), UpdatePageConfig.class);
                ((CastlActivity) cordova.getActivity()).updatePage(config);
            }
        });
    }

    private void uploadMediaToEndpoint(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Reads webView's context directly when starting the upload. The answer is either the
        // client's result string as success or the throwable's message as an error.
        UploadConfig config = gson.fromJson(args.toString(), UploadConfig.class);

        log(action, config.getSourceUri() + " -> " + config.getTargetUrl());

        CastlRestClient.getInstance().upload(config, webView.getContext(), new CastlCallback<String>() {
            @Override
            public void onException(Throwable t) {
                callbackContext.error(t.getMessage());
            }

            @Override
            public void onResult(String result) {
                callbackContext.success(result);
            }
        });
    }

    // always answers with the same cached video file url
    private void urlForMediaAsset(final String action, final JSONArray args, final CallbackContext callbackContext) {

        try {
            // args[0] is only logged and has no effect on the answer.
            AppLogger.debug(TAG, args.get(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        callbackContext.success("cdvfile://localhost/persistant/Android/data/rocks.castl.castl/cache/video.m4v");
    }

    /**
     * getDeclaredMethod finds private methods too, and invoke needs no extra access because the
     * caller is this same class. A missing action, or any exception thrown inside an action, ends
     * in the catch and returns false, which Cordova reports to the page as an invalid action.
     * Helpers with other signatures, such as sendReady, cannot be reached this way.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // This is the check that actually filters here, because log tests its own action argument,
        // the constant EXECUTE, against the list.
        if (!logBlacklist.contains(action)) {
            log("EXECUTE", action);
        }

        final CastlCordovaPlugin plugin = this;

        // dispatch the action to the private method of the same name
        try {
            Method method = plugin.getClass().getDeclaredMethod(action, String.class, JSONArray.class, CallbackContext.class);
            // The method's own name is passed as the action, which equals the requested action
            // because the lookup was made by that name.
            method.invoke(plugin, method.getName(), args, callbackContext);
            return true;

        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            AppLogger.debug(TAG, "ERROR calling action " + action);
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Set once from the client's shared Gson; every later instance reuses it, so request
        // parsing and plugin parsing share the same settings.
        if (gson == null)
            gson = CastlRestClient.getInstance().getGson();
    }

    /**
     * Logs which page is going away, then clears webView, cordova and preferences. Queued
     * runnables and late callbacks then see null, which the cordova null checks in the action
     * methods rely on.
     */
    @Override
    public void onDestroy() {
        String url = "[WEBVIEW DESTROYED]";
        String uuid = "[WEBVIEW DESTROYED]";
        if (webView != null) {
            url = webView.getUrl();
            uuid = ((CastlWebView) webView).getUuid();
        }
        AppLogger.debug(TAG, "onDestroy " + toString() + " of " + url + " uuid " + uuid);
        super.onDestroy();

        webView = null;
        cordova = null;
        preferences = null;
    }
}
