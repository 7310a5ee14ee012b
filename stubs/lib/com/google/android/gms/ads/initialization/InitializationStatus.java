// Stand-in for the Google Mobile Ads SDK start (no ad service can be had here): the state of the
// ad adapters by name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
