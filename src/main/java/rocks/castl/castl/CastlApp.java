/*
 * Application subclass that, at each process start, clears all posted notifications, classifies
 * the device as low spec from memory and CPU figures, and writes a one-line device summary to
 * Crashlytics and the debug log. The flag lives in a static field written only by onCreate and
 * read through isLowSpec, so reads made before onCreate return false. The static helpers for
 * emulator detection and for posting work to the main thread need no instance.
 */
package rocks.castl.castl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import app.auth.AppLogger;

public class CastlApp extends Application {

    final private static String TAG = CastlApp.class.getSimpleName();

    private static boolean lowSpec = false;

    /**
     * Set once, when the class is first initialised.
     */
    public static final long startTime = System.currentTimeMillis();

    public CastlApp()
    {
        new HashMap<>();
    }

    static
    {
        AppLogger.enableTag(TAG);
    }

    public static boolean isLowSpec() { return lowSpec; }

    /**
     * True on the SDK's emulator images, which report a generic build.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk");
    }

    /**
     * A new main-looper Handler is made per call. The runnable is always queued and never run
     * inline, even when called on the main thread.
     */
    public static void postToMainThread(Runnable a_Runnable) {

        new Handler(Looper.getMainLooper()).post(a_Runnable);
    }

    public static void postToMainThreadDelayed(Runnable a_Runnable, int a_Delay) {

        // a_Delay is in milliseconds, as postDelayed expects.
        new Handler(Looper.getMainLooper()).postDelayed(a_Runnable, a_Delay);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Read before cancelAll and used only in the logged summary.
        boolean notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

        NotificationManagerCompat.from(this).cancelAll();

        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);


        lowSpec = false;

        long availmem = 0;
        long totalMem = 0;
        boolean lowMemory = true;

        if (null != activityManager) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(memoryInfo);

            // Bytes are converted to MiB by dividing by 1024 twice, e.g. 3,221,225,472 bytes
            // becomes 3072.
            availmem = memoryInfo.availMem / 1024 / 1024;
            totalMem = memoryInfo.totalMem / 1024 / 1024;
            lowMemory = memoryInfo.lowMemory;

            // Any one of these tests marks the device low spec. Example: 8 cores, large memory
            // class 512, 3000 MiB free, 6000 MiB total and no low-memory flag keeps it false; the
            // same device with 6 cores is low spec.
            if (activityManager.getLargeMemoryClass() < 512 || Runtime.getRuntime().availableProcessors() <= 6) {
                lowSpec = true;
            }

            if (availmem < 2048) {
                lowSpec = true;
            }

            if (totalMem < 4096) {
                lowSpec = true;
            }

            if (lowMemory) {
                lowSpec = true;
            }
        }
        else
        {
            // Without an ActivityManager nothing can be measured, so the device counts as low spec
            // and the summary shows memory values 0|0|true.
            lowSpec = true;
        }

        String crashInfo = "DEVICE INFORMATION >> " +
                "MODEL: " + Build.MODEL + " (" + Build.MANUFACTURER + ")" + " ; " +
                "ANDROID: " + Build.VERSION.SDK_INT + "; " +
                "SPEC: " + (lowSpec ? "is low spec" : "is not low spec") + "; " +
                "PROCESSORS: " + Runtime.getRuntime().availableProcessors() + "; " +
                "MEMORY 1: " + ((null != activityManager) ? activityManager.getMemoryClass() : "N/A") + "; " +
                "MEMORY 2: " + ((null != activityManager) ? activityManager.getLargeMemoryClass() : "N/A") + "; " +
                "MEMORY 3: " + availmem + "|" + totalMem + "|" + lowMemory + "; " +
                "NOTIFICATIONS: " + notificationsEnabled + "; ";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // getCurrentWebViewPackage exists from API 26 and can return null, hence both checks.
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();

            if (null != webViewPackage) {

                crashInfo = crashInfo + "WEBVIEW INFO " + webViewPackage.versionName + "; ";
            }
        }

        FirebaseCrashlytics.getInstance().log(crashInfo);

        AppLogger.debug(TAG, crashInfo);
    }
}
