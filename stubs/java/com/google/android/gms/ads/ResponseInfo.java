// Stand-in for Google's AdMob SDK class com.google.android.gms.ads.ResponseInfo: names the adapter
// that served a loaded ad (in this stand-in, the stand-in class that served it).
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
