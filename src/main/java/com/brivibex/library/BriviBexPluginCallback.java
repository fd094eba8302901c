package com.brivibex.library;

/**
 * Events reported back to the host. The ad dialogs call OnExitAdClosed or onInterstitialAdClosed
 * after they close.
 */
public interface BriviBexPluginCallback {
    void onSubsItemStateUpdate(String packageName,boolean isInternational,long CheckPayNowTime);
    void onInitOver();
    void onSkuDetailsResponse(String[] subsItemIdList,String[] itemPriceList);
    void onBuyItemResponse(boolean isSuccess,String sku);
    void onPurchasedItemResponse(String purchase,String sku);
    void onRewardedAdClosed(boolean isReward,String placementId);
    void onInterstitialAdClosed(String placementId);
    void OnExitAdClosed();
}
