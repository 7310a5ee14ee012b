/*
 * Drives the sign-in screen. On resume it either forwards straight to MainActivity when a profile
 * is already selected, or rebuilds the login fragment in a mode picked from the saved registration
 * status, then asks the server for a version check that ends in either a blocking update dialog or
 * an automatic token login. A successful login registers the Firebase push token and starts
 * MainActivity, passing on the intent extras and any challenge ids parsed from the deep link. A
 * layout listener measures how much of the screen the keyboard covers and posts that height on
 * EventBus, where this activity resizes its content and the login fragment scrolls its web view.
 * The registration status is a JSON string in shared preferences, written by setRegistrationStatus
 * and read by getRegistrationStatus and onResume.
 */
package rocks.castl.castl.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

import app.CastlActivity;
import app.auth.AppLogger;
import app.auth.AuthPrefs;
import app.main.MediaPickerFragment;
import app.media.DetailsFragmentStack;

import org.json.JSONException;
import org.json.JSONObject;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlCordovaFragment;
import rocks.castl.castl.cordova.plugin.RegistrationProvider;
import rocks.castl.castl.model.api.Product;
import rocks.castl.castl.model.app.HeightDiffModel;
import rocks.castl.castl.model.app.Mandators;
import rocks.castl.castl.model.app.MediaAsset;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.config.ActionSheetConfig;
import rocks.castl.castl.model.config.AlertConfig;
import rocks.castl.castl.model.config.ChooseMediaConfig;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.model.config.ShareSheetConfig;
import rocks.castl.castl.model.config.UpdateMasterPageConfig;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.requests.AddUserDeviceRequest;
import rocks.castl.castl.restclient.response.VersionResponse;

public class LoginActivity extends CastlActivity implements MediaPickerFragment.FragmentReadyListener, RegistrationProvider {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String LOGIN_FRAGMENT = "LOGIN_FRAGMENT";
    /**
     * Only picks the delay in startMainActivity: 0 ms when true, 100 ms otherwise.
     */
    private boolean goChat;
    /**
     * When true, a version check without forced update makes onResume run doLogin; it is public,
     * so other classes can switch the automatic login off.
     */
    public boolean autoLogin = true;
    /**
     * Height of the content view before the first keyboard resize, captured lazily in
     * onKeyboardChanged; 0 means it has not been captured yet.
     */
    private int oldHeight;

    public LoginActivity() {
        AppLogger.enableTag(TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so keyboard height events reach this
        // activity only while it is visible, and the pairing avoids registering twice.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastlRestClient.getInstance().setUnAuthorizedHandler(null);
        JSONObject status = this.getRegistrationStatus();
        AppLogger.debug(TAG, "STARTUP REGISTRATION STATUS LOGIN " + (status == null ? "null" : status.toString()));
        setContentView(R.layout.activity_login);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels per dp, used below to compare the keyboard height in dp rather than raw pixels.
        final float density = dm.density;
        final ViewGroup root = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);

        ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last height difference in dp, kept across layout passes so that only real changes
            // are posted; it starts at 0 (no keyboard).
            private int previousHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);

                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                defaultDisplay.getSize(size);

                // Screen height minus the bottom of the visible window frame, in pixels, which is
                // the part covered by the keyboard or other system UI.
                final int heightDiff = size.y - r.bottom;
                int dp = (int) (heightDiff / density);
                // Example with density 3: the keyboard opens, heightDiff is 900 px, dp is 300,
                // which is over 100 and differs from the previous value, so 900 is posted. When it
                // closes, dp drops to 0 and 300 - 0 > 100, so 0 is posted and subscribers restore
                // the height. Changes below 100 dp, such as a navigation bar, post nothing.
                if ((dp > 100) && (dp != previousHeightDiff)) {
                    HeightDiffModel heightDiffModel = new HeightDiffModel() {{
                        setHeightDiff(heightDiff);
                    }};
                    org.greenrobot.eventbus.EventBus.getDefault().post(heightDiffModel);
                } else if (dp != previousHeightDiff && (previousHeightDiff - dp) > 100) {
                    HeightDiffModel heightDiffModel = new HeightDiffModel() {{
                        setHeightDiff(heightDiff);
                    }};
                    org.greenrobot.eventbus.EventBus.getDefault().post(heightDiffModel);
                }
                // Updated on every layout pass, even when nothing was posted, so the next
                // comparison is against the latest measurement.
                previousHeightDiff = dp;
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // Pan mode keeps the window size while the keyboard is shown; the resizing is done by hand
        // in onKeyboardChanged.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug(TAG, "onDestroy " + this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A loaded mandator set with a current profile id above 0 counts as already signed in, so
        // the login UI and the version check are skipped.
        Mandators mandators = CastlRestClient.getInstance().getMandators();
        if (mandators != null && CastlRestClient.getInstance().getMandators().getCurrentProfileId() > 0) {
            startMainActivity(null);
            return;
        }

        // The two keys are read in separate try blocks so that a missing one leaves only that
        // value null and does not lose the other.
        JSONObject status = this.getRegistrationStatus();
        String authToken = null;
        String redirectUrl = null;
        if (status != null) {
            try {
                authToken = status.getString("authToken");
            } catch (JSONException ignored) {
            }
            try {
                redirectUrl = status.getString("step");
            } catch (JSONException ignored) {
            }
        }
        if (authToken != null && redirectUrl != null) {
            // At the "profilepic" step the signup token is persisted, so that doLogin after the
            // version check finds it and logs in.
            if (redirectUrl.equals("profilepic")) {
                AuthPrefs.saveToken(this, authToken);
            }
        }

        // Any existing login fragment is removed and a new one added in the same transaction, so
        // each resume shows a fresh fragment with the mode chosen below.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        LoginFragment frag = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        if (frag != null) {
            trans.remove(frag);
        }
        LoginFragment fragment = new LoginFragment();
        // Mode choice: with no saved status the fragment keeps its LOGIN default; steps "intro",
        // "confirm-email" and "confirm-phone" give SIGNUP; any other step, including a missing
        // one, gives WELCOME. For example, step "profilepic" opens WELCOME.
        if (status != null) {
            fragment.setMode(LoginCordovaFragment.Mode.SIGNUP);
            if ("intro".equals(redirectUrl) || "confirm-email".equals(redirectUrl) || "confirm-phone".equals(redirectUrl)) {
                // defaults to signup mode
            } else {
                fragment.setMode(LoginCordovaFragment.Mode.WELCOME);
            }
        }
        trans.setCustomAnimations(R.anim.enter_fade_in, R.anim.exit_fade_out);
        trans.add(R.id.fragment_container_login, fragment, LOGIN_FRAGMENT);
        trans.commit();

        PackageInfo pInfo;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            AppLogger.debug(TAG, "START VERSION CHECK");
            // The installed versionName is sent to the server; the callback decides between a
            // forced update and the automatic login.
            CastlRestClient.getInstance().version(pInfo.versionName, new CastlCallback<VersionResponse>() {
                @Override
                public void onResult(VersionResponse obj) {
                    AppLogger.debug(TAG, "VERSION CHECK " + obj.isForceUpdate());
                    AppLogger.debug(TAG, "VERSION CHECK " + obj.getMinVersion());
                    if (obj.isForceUpdate()) {
                        // Skips the dialog when the response arrives after the activity has
                        // started finishing, since the dialog can no longer be shown then.
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(getString(R.string.force_update_title));
                        builder.setMessage(getString(R.string.force_update_message));
                        builder.setNegativeButton(getString(R.string.force_update_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Both buttons close the whole task with finishAffinity, and the
                                // dialog is not cancelable, so the app cannot be used without
                                // updating.
                                LoginActivity.this.finishAffinity();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.force_update_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the app's store listing through the market: scheme before
                                // closing the task.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=rocks.castl.castl"));
                                startActivity(i);
                                dialog.dismiss();
                                LoginActivity.this.finishAffinity();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else if (autoLogin) {
                        doLogin();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            // If the package's own info cannot be read, the version check and the automatic login
            // are both skipped.
            e.printStackTrace();
        }
    }

    /**
     * The password argument is an auth token to persist before launching, or null to keep the
     * stored one; the launch is posted to the main thread after 0 or 100 ms depending on goChat.
     */
    public void startMainActivity(String password) {
        AppLogger.debug(TAG, "startMainActivity");
        CastlApp.postToMainThreadDelayed(() -> launchMainWithExtras(password), goChat ? 0 : 100);
    }

    private void launchMainWithExtras(String password) {
        if (password != null) {
            AuthPrefs.saveToken(this, password);
        }
        // The incoming extras are forwarded to MainActivity; an empty bundle replaces missing
        // extras, so the deep-link ids below have somewhere to go.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            if (keys != null) {
                for (String key : keys) {
                    AppLogger.debug(TAG, "KEY: " + key);
                }
            }
        } else {
            extras = new Bundle();
        }

        if (this.getIntent() != null && this.getIntent().getData() != null) {
            Uri uri = this.getIntent().getData();
            if (uri != null) {
                // Example: for a "challenges" link with path segments bets/42/replies/7,
                // challenge_id becomes 42 and reply_id 7. A non-numeric id or a trailing "bets" or
                // "replies" throws, which is caught and stops the loop, keeping any ids parsed
                // before it.
                if (uri.getHost().equals("challenges")) {
                    int challenge_id = -1;
                    int reply_id = -1;
                    if (uri.getPathSegments() != null) {
                        try {
                            for (int i = 0; i < uri.getPathSegments().size(); i++) {
                                if (uri.getPathSegments().get(i).equals("bets")) {
                                    challenge_id = Integer.parseInt(uri.getPathSegments().get(i + 1));
                                }
                                if (uri.getPathSegments().get(i).equals("replies")) {
                                    reply_id = Integer.parseInt(uri.getPathSegments().get(i + 1));
                                }
                            }
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    // A reply id is only passed along together with a challenge id.
                    if (challenge_id != -1) {
                        extras.putInt("challenges_bet", challenge_id);
                        if (reply_id != -1) {
                            extras.putInt("challenges_reply", reply_id);
                        }
                    }
                }
            }
        }

        AppLogger.debug(TAG, "Logged in as " + CastlRestClient.getInstance().getMandators().getCurrentProfile());
        Intent i = new Intent(this, MainActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        // Starts MainActivity in a new task, clearing activities above an existing instance and
        // reusing it when it is already on top.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.enter_fade_in, R.anim.exit_fade_out);
    }

    /**
     * Copies the stored token into the rest client; with a token it logs in silently (null,
     * because the token is already stored), without one it hides the splash logo and shows the
     * login form.
     */
    private void doLogin() {
        CastlRestClient.setAuthToken(AuthPrefs.getToken(this));
        if (CastlRestClient.getAuthToken() != null) {
            loginWithToken(null);
        } else {
            findViewById(R.id.fragment_container_login).setVisibility(View.VISIBLE);
            findViewById(R.id.logo_splash).setVisibility(View.GONE);
        }
    }

    /**
     * If the details stack's current fragment is not the login fragment itself, back pops that
     * details page; otherwise the activity handles back normally.
     */
    @Override
    public void onBackPressed() {
        LoginFragment frag = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT);

        if (frag != null && DetailsFragmentStack.getCurrentFragment() != null && !frag.equals(DetailsFragmentStack.getCurrentFragment())) {
            DetailsFragmentStack.popFragment(null, frag);
        } else {
            // just close
            super.onBackPressed();
        }
    }

    /**
     * On failure the stored token is cleared, so the next doLogin does not retry it, and the login
     * form replaces the splash. On a true result the current Firebase token is registered as a
     * user device, then MainActivity starts and saves authToken when it is non-null. A false
     * result leaves the screen unchanged.
     */
    public void loginWithToken(String authToken) {
        AppLogger.debug(TAG, "loginWithToken");
        CastlRestClient.getInstance().login(new CastlCallback<Boolean>() {
            @Override
            public void onException(Throwable t) {
                super.onException(t);
                AuthPrefs.clearToken(LoginActivity.this);
                findViewById(R.id.fragment_container_login).setVisibility(View.VISIBLE);
                findViewById(R.id.logo_splash).setVisibility(View.GONE);
            }

            @Override
            public void onResult(Boolean t) {
                if (t.equals(Boolean.TRUE)) {
                    AppLogger.debug(TAG, "FIREBASE TOKEN " + FirebaseInstanceId.getInstance().getToken());
                    AddUserDeviceRequest request = new AddUserDeviceRequest();
                    request.setToken(FirebaseInstanceId.getInstance().getToken());
                    CastlRestClient.getInstance().addUserDevice(request);
                    startMainActivity(authToken);
                }
            }
        });
    }

    @Override
    public void onFragmentReady(MediaPickerFragment frag) {
        // For LoginFragment, init creates and attaches the web login child fragment, so it runs
        // only once the host reports the fragment ready.
        frag.init();
    }

    /**
     * Example: with oldHeight 2000 px, a heightDiff of 900 px and an accordion header height of
     * 150 px, the content view is set to 1250 px; a heightDiff of 0 restores 2000.
     */
    @Subscribe
    public void onKeyboardChanged(final HeightDiffModel changed) {
        AppLogger.debug(TAG, "Keyboard Changed " + changed.getHeightDiff());
        View view = this.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Captured once, at the first event, so later events always measure from the height
        // without the keyboard.
        if (oldHeight == 0) oldHeight = view.getHeight();
        if (changed.getHeightDiff() > 0) {
            layoutParams.height = (oldHeight - changed.getHeightDiff() + (int) getResources().getDimension(R.dimen.accordion_header_height));
        } else {
            layoutParams.height = oldHeight;
        }

        view.setLayoutParams(layoutParams);
        view.invalidate();
    }

    @Override
    public void alert(AlertConfig config, CastlCallback<Boolean> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(config.getTitle());
        builder.setMessage(config.getMessage());
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(true);
            }
        });
        builder.show();
    }

    @Override
    public void actionSheet(ActionSheetConfig config, CastlCallback<ActionSheetConfig.Action> callback) {

    }

    @Override
    public void handleGeneralError() {
        // Fixed error dialog whose OK button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.generic_error);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    @Override
    public void showShareSheet(ShareSheetConfig config) {

    }

    @Override
    public void openChatCreate(String email) {

    }

    @Override
    public void openChatRoom(String roomId) {

    }

    @Override
    public void lockUi() {

    }

    @Override
    public void unlockUi() {

    }

    /**
     * Null removes the stored status; otherwise the JSON text is stored. If it also holds step
     * "profilepic" with an authToken, that token is saved and doLogin runs at once. A missing key
     * throws JSONException, which skips only the login; the status stays stored.
     */
    @Override
    public void setRegistrationStatus(JSONObject status) {
        if (status == null) {
            this.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().remove(getString(R.string.preference_registration_status)).apply();
        } else {
            this.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString(getString(R.string.preference_registration_status), status.toString()).apply();
            try {
                String step = status.getString("step");
                String token = status.getString("authToken");
                if (token != null) {
                    if ("profilepic".equals(step)) {
                        AuthPrefs.saveToken(this, token);
                        doLogin();
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public JSONObject getRegistrationStatus() {
        String status = this.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getString(getString(R.string.preference_registration_status), null);
        if (status == null) {
            return null;
        }
        return CastlRestClient.getInstance().toJSONObject(status);
    }

    @Override
    public void chooseMedia(ChooseMediaConfig config, CastlCallback<List<MediaAsset>> callback) {

    }

    @Override
    public void getPurchaseProducts(CastlCallback<List<Product>> callback) {

    }

    @Override
    public void showProfile(ProfileConfig config) {

    }

    @Override
    public void openDetailsPage(DetailsPageConfig config) {
        // The details stack is bound to the login fragment as its host each time, before the page
        // is pushed.
        DetailsFragmentStack.init(this, (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT));
        DetailsFragmentStack.addDetailsFragment(config, null);
    }

    @Override
    public void dismissDetailsPage() {
        DetailsFragmentStack.popFragment(null, (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT));
    }

    @Override
    public void updateHandlerComplete(String appUUID, long callbackId) {
        // Looks up the web fragment with the given app UUID among this activity's fragments and
        // does nothing if none matches.
        CastlCordovaFragment f = CastlCordovaFragment.findCastlCordovaFragmentByUUID(appUUID, getSupportFragmentManager(), 0);
        if (f == null) return;
        f.updateHandlerComplete(callbackId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this request code triggers a new doLogin, whatever the grant results are.
        if (requestCode == 32484) {
            doLogin();
        }
    }

    @Override
    public void chooseProfilePic(CastlCallback<Boolean> callback) {
    }

    @Override
    public void updateMasterPage(UpdateMasterPageConfig config) {

    }

    @Override
    public void publishAppNotification(AppNotification notification) {
        // Forwards the notification to every EventBus subscriber.
        org.greenrobot.eventbus.EventBus.getDefault().post(notification);
    }

    @Override
    public void getLocation(CastlCallback<Location> callback) {

    }

    @Override
    public void attachBaseContext(Context base) {
        // Without a base context nothing is attached.
        if (base == null) {
            return;
        }
        Configuration newOverrideConfig;
        try {
            newOverrideConfig = new Configuration(base.getResources().getConfiguration());
        } catch (NullPointerException e) {
            newOverrideConfig = new Configuration(null);
        }
        // The font scale is pinned to 1.0, so the system font size setting does not scale the text
        // on this screen.
        newOverrideConfig.fontScale = 1.0f;
        super.attachBaseContext(base.createConfigurationContext(newOverrideConfig));
    }
}
