package com.badlogic.gdx;

/**
 * The game's callback, handed in by the caller through CooYoUnityGameActivity.initGame.
 */
public interface AdAdapter {
    void initOver();

    void paySuccssCallBack(String sku);

    // The rewarded video closed; isReward tells whether the reward was earned
    void videoAdCallBack(boolean isReward);
}
