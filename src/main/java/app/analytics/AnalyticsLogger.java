/*
 * Sends named events, with optional parameter bundles, to Firebase Analytics; logEvent delegates
 * to logEventWithParams with null parameters.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

  public static void logEvent(Context context, String eventName) {
    logEventWithParams(context, eventName, null);
  }

  public static void logEventWithParams(Context context, String eventName, Bundle params) {
    // A null context drops the event silently, since getInstance needs one.
    if (context == null) {
      return;
    }

    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    mFirebaseAnalytics.logEvent(eventName, params);
  }
  
}
