/*
 * Shared base for the banner, interstitial and rewarded ad wrappers. It holds the AdUtils link,
 * the per-show flags and the caller's watch-done callback. Listeners update these flags through
 * the setters. Subclasses set the flags in showAD and loadAD and report the result in adEndCall.
 * initADStatusStartShow resets the reward flag at every show, so a reward earned earlier cannot
 * carry over into a later show.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CallBackParams;

public abstract class  ADFuncs {
    protected AdUtils adUtils;
    protected CallBackParams<Boolean> adWatchDoneCallBack;
    /**
     * 广告分组标签, 可以存放一组关联广告
     */
    protected Object   adGroupTag;

    /**
     * Set when a show starts and cleared when the ad closes; full-screen subclasses refuse a new
     * show while it is true.
     */
    protected boolean isAdShowing;
    /**
     * Set when a request is sent; listeners clear it on load success or just before a retry.
     */
    protected boolean isAdLoading;
    /**
     * Reset to false at each show start; only a reward event sets it to true, and that value is
     * what the rewarded close callback reports.
     */
    protected boolean isRewardValid;
    
    public ADFuncs(AdUtils adUtils) {
        this.adUtils = adUtils;
    }
    public ADFuncs() {
    }
    public AdUtils getAdHelper() {
        return adUtils;
    }

    public void setAdHelper(AdUtils adUtils) {
        this.adUtils = adUtils;
    }

    public abstract void loadAD();
    public abstract void showAD(CallBackParams<Boolean> adWatchDoneCallBack);
    public abstract ADType getADType();
    public abstract boolean isAdReady();

    public boolean isAdShowing() {
        return isAdShowing;
    }
    /**
     * Every full-screen showAD calls this before showing, so the earlier callback and reward state
     * are replaced.
     */
    protected void initADStatusStartShow(CallBackParams<Boolean> adWatchDoneCallBack) {
        isAdShowing = true;
        isRewardValid = false;
        this.adWatchDoneCallBack = adWatchDoneCallBack;
    }

    public Object getAdGroupTag() {
        return adGroupTag;
    }

    public void setAdGroupTag(Object adGroupTag) {
        this.adGroupTag = adGroupTag;
    }
    

    public void setAdShowing(boolean isAdShowing) {
        this.isAdShowing = isAdShowing;
    }

    public void setRewardValid(boolean isRewardValid) {
        this.isRewardValid = isRewardValid;
    }

    public void setAdLoading(boolean adLoading) {
        isAdLoading = adLoading;
    }
    /**
     * Subclasses report the end of a show here; the listeners call it when an ad is hidden or
     * fails to display.
     */
    public abstract void adEndCall();
    /**
     * 所有广告类型默认关闭回调
     */
    protected  CallBackParams<Boolean> adEndCallBackCall =new CallBackParams<Boolean>() {
        @Override
        public void call(Boolean valid) {
            // Clears the showing flag, then hands isRewardValid to the stored callback on the UI
            // thread. Unlike the subclass adEndCall methods, this callback does not clear the
            // stored callback.
            ApiBaseLog.v(ADFuncs.class,"[",getADType(),"]当前广告被关闭.回调后续.");
            isAdShowing = false;
            if (adWatchDoneCallBack!=null) adUtils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adWatchDoneCallBack.call(isRewardValid);
                }
            });
        }
    };
}
