/*
 * Stand-in for Google Mobile Ads' OnUserEarnedRewardListener: told when the viewer of a rewarded
 * ad has earned its reward.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
