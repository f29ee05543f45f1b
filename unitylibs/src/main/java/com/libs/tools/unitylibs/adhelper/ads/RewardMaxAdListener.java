/*
 * Adds the rewarded-ad events to BaseMaxAdListener. Start and completion are only logged. The
 * reward event sets the wrapper's reward flag, and ADVideo.adEndCall passes that flag to the
 * caller when the ad closes.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.libs.tools.unitylibs.base.ApiBaseLog;

public class RewardMaxAdListener extends BaseMaxAdListener implements MaxRewardedAdListener {

    public RewardMaxAdListener(ADFuncs func) {
        super(func);
    }


    //-----------MaxRewardedAdListener-----------//
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        ApiBaseLog.v(TAG, "激励广告 开始播放");
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        ApiBaseLog.v(TAG, "激励广告 完成播放!");
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // This is the only place that sets the flag to true; if the ad closes without this event,
        // the caller receives false.
        ApiBaseLog.v(TAG, "激励广告 发放奖励");
        // Rewarded ad was displayed and user should receive the reward
        adFunc.setRewardValid(true);
    }

    }
