// Stand-in for Google's AdMob SDK interface
// com.google.android.gms.ads.initialization.InitializationStatus: each adapter's status by class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
