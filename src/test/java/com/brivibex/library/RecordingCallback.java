/*
 * Implements BriviBexPluginCallback by appending one text line per call to calls, which tests
 * search with contains; the purchase data and the rewarded adapter are left out of their lines.
 */
package com.brivibex.library;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's side of BriviBexActivity: records each callback as one line. */
public class RecordingCallback implements BriviBexPluginCallback {
    /**
     * A CopyOnWriteArrayList lets callbacks on background threads add to the list while a test
     * iterates it.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public void onSubsItemStateUpdate(String sku, boolean autoRenewing, long time) { calls.add("subs " + sku + " " + autoRenewing + " " + time); }
    public void onInitOver() { calls.add("initOver"); }
    public void onSkuDetailsResponse(String[] skus, String[] prices) { calls.add("prices " + Arrays.toString(skus) + " " + Arrays.toString(prices)); }
    public void onBuyItemResponse(boolean isSuccess, String sku) { calls.add("buy " + isSuccess + " " + sku); }
    public void onPurchasedItemResponse(String purchase, String sku) { calls.add("purchased " + sku); }
    public void onRewardedAdClosed(boolean isReward, String adapter) { calls.add("rewarded " + isReward); }
    public void onInterstitialAdClosed(String placementId) { calls.add("interstitialClosed " + placementId); }
    public void OnExitAdClosed() { calls.add("exitClosed"); }
}
