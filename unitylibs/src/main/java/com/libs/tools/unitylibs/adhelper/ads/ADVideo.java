/*
 * Loads and shows one AppLovin MAX rewarded ad for a fixed ad unit ID, using the rewarded instance
 * that MaxRewardedAd.getInstance returns for that ID. A RewardMaxAdListener reports load results
 * and sets the reward flag when the user earns the reward. When the ad closes, the caller's
 * callback receives that flag on the UI thread. If there is nothing to show, showAD answers false
 * right away.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CallBackParams;

public class ADVideo extends ADFuncs {
    public static final String TAG="ADFuncVideo";
    protected MaxRewardedAd adRes;
    protected RewardMaxAdListener adListener;
    protected String adId;

    public ADVideo() {
    }
    public ADVideo(String id) {
        this.adId = id;
        ApiBaseLog.v(TAG,"创建广告对象[",this,"] ID[",id,"]");
    }
    public ADVideo(AdUtils adUtils, String id) {
        super(adUtils);
        this.adId = id;
        ApiBaseLog.v(TAG,"创建广告对象[",this,"] ID[",id,"]");
    }
    
    @Override
    public void loadAD() {
        // One request at a time; the listener clears isAdLoading after success or just before a
        // delayed retry.
        if(isAdLoading)
            return;
        if(adId==null||adId.isEmpty()) {
            ApiBaseLog.v(TAG,"广告ID没有配置,不进行加载");
            return;
        }
        // An ad that is already ready is kept, so calling loadAD again after a successful load
        // does nothing.
        if(adRes!=null&&adRes.isReady())
            return;
        if(adUtils==null) {
            ApiBaseLog.v(TAG,"adHelper 没有配置,不进行加载");
            return;
        }
        
        ApiBaseLog.v(TAG,"[",this,"]加载广告...");
        isAdLoading=true;

        // The listener is kept across requests, so its retry counter grows until a load succeeds.
        if (adListener == null) adListener =  new RewardMaxAdListener(this);
        adRes = MaxRewardedAd.getInstance( adId, adUtils.getActivity() );
        adRes.setListener( adListener );
        adRes.loadAd();
    }

    @Override
    public void showAD(CallBackParams<Boolean> adWatchDoneCallBack) {
        // A missing ad, an ad that is not ready, and a show already in progress are all answered
        // synchronously with false, so no reward is granted.
        if(adRes==null||!adRes.isReady()||isAdShowing) {
            //广告显示有问题,直接回调一个结果.
            ApiBaseLog.v(TAG,"[",this,"]没有广告[",adRes==null,"]或者正在显示[", isAdShowing,"]! 但是被调用显示,直接进行回调.");
            if(adWatchDoneCallBack!=null) adWatchDoneCallBack.call(false);
            return;
        }
        ApiBaseLog.v(TAG,"[",this,"] 显示广告>");

        // Resets isRewardValid to false before showing, so only a reward event from this show can
        // turn it true.
        initADStatusStartShow(adWatchDoneCallBack);
        adRes.showAd();
    }

    @Override
    public void adEndCall() {
        // The isAdShowing check makes the result fire at most once per show, even though hide and
        // display-failure events both lead here.
        if(isAdShowing) {
            ApiBaseLog.v(TAG,"AdClosed END CALL isRewarded[",isRewardValid,"]");
            {
                // The reward flag and callback are captured now, because the Runnable runs later
                // on the UI thread, after the callback field has been cleared. Example: the user
                // earns the reward and the ad then closes, so RET_VAL is true and the caller
                // receives true.
                final boolean RET_VAL=isRewardValid;
                final CallBackParams<Boolean> RET_CALL = adWatchDoneCallBack;
                if(RET_CALL!=null) adUtils.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RET_CALL.call(RET_VAL);
                    }
                });
                adWatchDoneCallBack=null;
            }
            isAdShowing=false;
        }
    }

    @Override
    public ADType getADType() {
        return ADType.Video;
    }

    @Override
    public boolean isAdReady() {
        return adRes!=null&&adRes.isReady();
    }

    @Override
    public String toString() {
        return "ADFuncVideo{" + "@" + adId + '}';
    }
}
