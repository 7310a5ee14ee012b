// Stand-in for the Google Mobile Ads SDK start (no ad service can be had here): the outcome of the
// start, which the app only logs.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
