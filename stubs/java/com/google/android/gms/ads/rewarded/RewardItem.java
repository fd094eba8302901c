// Stand-in for Google's AdMob SDK interface com.google.android.gms.ads.rewarded.RewardItem: the
// amount and type of a reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
