/*
 * Hosts one MediaViewerFragment full screen. The viewer config arrives as JSON in the launching
 * Intent, is parsed once in onCreate, and is given to the fragment only when it reports back
 * through onFragmentReady. Fresco is set up on create and shut down on destroy, and the screen is
 * kept on while the activity is shown. Resume and pause are reported as app opened and closed
 * events, so each trip to the background counts as a close.
 */
package rocks.castl.castl.mediaviewer;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsLogger;
import app.analytics.AnalyticsProvider;
import app.auth.AppLogger;
import app.main.MediaPickerFragment;
import app.media.CastlEventTracker;
import app.media.MediaConstants;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;

import rocks.castl.castl.R;
import rocks.castl.castl.model.config.MediaViewerConfig;
import rocks.castl.castl.restclient.CastlRestClient;

public class MediaViewerActivity extends AppCompatActivity implements MediaPickerFragment.FragmentReadyListener, AnalyticsProvider {

    private static final String TAG = MediaViewerActivity.class.getSimpleName();
    private static final String TAG_MEDIA_VIEWER_FRAGMENT = "MEDIA_VIEWER_FRAGMENT";

    public static final int REQUEST_OPEN_MEDIA_VIEWER = 667;

    private MediaViewerConfig config;
    private MediaViewerFragment mediaViewerFragment;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Creates the FirebaseAnalytics instance on first use and returns the cached one on later
     * calls.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (this.firebaseAnalytics == null) {
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return this.firebaseAnalytics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fresco must be initialized before any of its views are inflated, and both
        // super.onCreate, which can restore fragments, and setContentView can inflate them.
        Fresco.initialize(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediaviewer);
        AppLogger.debug(TAG, "onCreate");

        String cfg = getIntent().getStringExtra(MediaConstants.VIEWER_CONFIG_KEY);
        // Gson returns null for a null string, so a missing extra leaves config null, and that
        // null is what the fragment later receives.
        this.config = CastlRestClient.getGson().fromJson(cfg, MediaViewerConfig.class);

        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is reused here instead of adding a second copy.
        this.mediaViewerFragment = (MediaViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_MEDIA_VIEWER_FRAGMENT);
        if (this.mediaViewerFragment == null) {
            this.mediaViewerFragment = new MediaViewerFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container_media_viewer, this.mediaViewerFragment, TAG_MEDIA_VIEWER_FRAGMENT);
            transaction.commit();
        }

        AnalyticsLogger.logEvent(this, "MEDIAVIEWER");

        this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Fresco.shutDown();
        AppLogger.debug(TAG, "onDestroy");
        // Committing a transaction after state has been saved throws, so the fragment is only
        // removed when no state save has happened.
        if (!getSupportFragmentManager().isStateSaved()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(this.mediaViewerFragment);
            transaction.commit();
        }
        this.mediaViewerFragment = null;

    }

    @Override
    public void onFragmentReady(MediaPickerFragment fragment) {
        // Runs only after onCreate has created or found the fragment and parsed the config, so
        // both fields are set by the time the fragment asks.
        this.mediaViewerFragment.init(this.config);
    }

    @Override
    public void onPause() {
        super.onPause();
        CastlEventTracker.track(this, CastlEventTracker.EventType.APP_CLOSED);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppLogger.debug(TAG, "onRestoreInstanceState");
    }

    @Override
    public void onResume() {
        super.onResume();
        CastlEventTracker.track(this, CastlEventTracker.EventType.APP_OPENED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        AppLogger.debug(TAG, "onSaveInstanceState");
    }

}
