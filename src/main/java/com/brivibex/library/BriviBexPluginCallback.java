/*
 * Callback methods through which the library reports billing, SKU and purchase results and
 * ad-close events; the ad dialogs here call onInterstitialAdClosed and OnExitAdClosed.
 */
package com.brivibex.library;

public interface BriviBexPluginCallback {
    void onSubsItemStateUpdate(String sku,boolean isAutoRenewing,long purchaseTime);
    void onInitOver();
    void onSkuDetailsResponse(String[] skus,String[] prices);
    void onBuyItemResponse(boolean isSuccess,String sku);
    void onPurchasedItemResponse(String purchase,String sku);
    void onRewardedAdClosed(boolean isReward,String placementId);
    void onInterstitialAdClosed(String placementId);
    void OnExitAdClosed();
}
