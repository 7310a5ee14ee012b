package app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * An activity that holds the analytics client its web views log to.
 */
public interface AnalyticsProvider {
    FirebaseAnalytics getFirebaseAnalytics();
}
