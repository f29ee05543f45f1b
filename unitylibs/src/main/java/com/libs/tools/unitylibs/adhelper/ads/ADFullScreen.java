/*
 * Loads and shows one AppLovin MAX interstitial for a fixed ad unit ID. A BaseMaxAdListener
 * reports load results and close events back through setAdLoading, loadAD and adEndCall. A show
 * stores the caller's callback; when the ad closes, that callback receives true on the UI thread.
 * If there is nothing to show, showAD answers false at once on the calling thread.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CallBackParams;

public class ADFullScreen extends ADFuncs {
    public static final String TAG="ADFuncFullScreen";
    protected MaxInterstitialAd adRes;
    protected BaseMaxAdListener adListener;

    protected String adId;
    public ADFullScreen() {
    }

    public ADFullScreen(String id) {
        this.adId = id;
        ApiBaseLog.v(TAG,"创建广告对象[",this,"] ID[",id,"]");
    }

    public ADFullScreen(AdUtils adUtils,String id) {
        super(adUtils);
        this.adId = id;
        ApiBaseLog.v(TAG,"创建广告对象[",this,"] ID[",id,"]");
    }

    @Override
    public void loadAD() {
        // A request already in flight blocks another one; the listener clears the flag on success
        // or before a delayed retry.
        if (isAdLoading)
            return;
        if(adId==null||adId.isEmpty()) {
            ApiBaseLog.v(TAG,"广告ID没有配置,不进行加载");
            return;
        }
        // An ad that is already loaded and ready is kept instead of being replaced.
        if (adRes != null && adRes.isReady())
            return;
        if (adUtils == null) {
            ApiBaseLog.v(TAG,"adHelper 没有配置,不进行加载");
            return;
        }
        ApiBaseLog.v(TAG,"[",this,"]加载广告...");
        isAdLoading=true;

        // A new ad object is made for each request, but the listener is kept, so its retry counter
        // keeps growing over failed loads until one succeeds.
        if (adListener == null) adListener = new BaseMaxAdListener(this);
        adRes = new MaxInterstitialAd(adId, adUtils.getActivity());
        adRes.setListener(adListener);
        adRes.loadAd();
    }

    @Override
    public void showAD(CallBackParams<Boolean> adWatchDoneCallBack) {
        // Covers a missing ad, an ad that is not ready yet, and a show that is still running; in
        // each case the callback runs synchronously with false.
        if (adRes == null || !adRes.isReady() || isAdShowing) {
            //广告显示有问题,直接回调一个结果.
            ApiBaseLog.v(TAG,"[",this,"]没有广告[",adRes==null,"]或者正在显示[",isAdShowing,"]! 但是被调用显示,直接进行回调.");
            if (adWatchDoneCallBack != null)
                adWatchDoneCallBack.call(false);
            return;
        }
        ApiBaseLog.v(TAG,"[",this,"] 显示广告>");

        // Stores the callback and marks the ad as showing before showAd, so a close event that
        // arrives quickly finds the state already set.
        initADStatusStartShow(adWatchDoneCallBack);
        adRes.showAd();
    }

    @Override
    public void adEndCall() {
        // The isAdShowing check makes the callback fire at most once per show.
        if (isAdShowing) {
            ApiBaseLog.v(TAG,"AdClosed END CALL");
            {
                // The callback is copied before the field is cleared, because the Runnable runs
                // later on the UI thread and would otherwise read null.
                final CallBackParams<Boolean> RET_CALL = adWatchDoneCallBack;
                if (RET_CALL != null)
                    adUtils.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RET_CALL.call(true);
                        }
                    });
                adWatchDoneCallBack = null;
            }
            isAdShowing = false;
        }
    }
    @Override
    public ADType getADType() {
        return ADType.FullScreen;
    }
    @Override
    public boolean isAdReady() {
        return adRes != null && adRes.isReady();
    }
    @Override
    public String toString() {
        return "ADFuncFullScreen{" + "@" + adId + '}';
    }
}
