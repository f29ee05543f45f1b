/*
 * Holds every ad object in a pool keyed by ad type and drives them through one lifecycle. Callers
 * register ads with the add methods, and startInitAD starts the AppLovin SDK with MAX mediation on
 * a worker thread. When that finishes, the init flag is set and every registered ad is asked to
 * load on the UI thread. Show and hide calls post to the UI thread and act on the first ready ad
 * of the requested class, optionally matching a group tag. Before init, loads and hides are
 * ignored and shows report false to their callback.
 */
package com.libs.tools.unitylibs.adhelper;

import android.app.Activity;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.libs.tools.unitylibs.adhelper.ads.ADBanner;
import com.libs.tools.unitylibs.adhelper.ads.ADFullScreen;
import com.libs.tools.unitylibs.adhelper.ads.ADFuncs;
import com.libs.tools.unitylibs.adhelper.ads.ADType;
import com.libs.tools.unitylibs.adhelper.ads.ADVideo;
import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CallBackParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AdUtils {
    public static final float AD_OUT_OF_TIME_RESET = 1.0F;
    public static final String TEST_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * Do-nothing callback used when showing a banner, so the banner ad still receives a non-null
     * callback even though banner callers supply none.
     */
    private static final CallBackParams<Boolean> EMPTY_CLOSE_CALL = new CallBackParams<Boolean>() {
        @Override
        public void call(Boolean aBoolean) {

        }
    };

    /**
     * Set only through setADInitDone, normally from the SDK init callback; loadADs, showAD,
     * hideADBanner and isBannerAdShowed all check it first.
     */
    private boolean isADInitDone;
    private final Activity activity;
    private final ViewGroup viewGroup;
    /**
     * Ads grouped by the type each one reports. Each list keeps registration order, which decides
     * which ready ad is picked first. getAdFuncPool returns this same map, not a copy.
     */
    private final Map<ADType, ArrayList<ADFuncs>> adFuncPool = new HashMap<>();
    public Map<ADType, ArrayList<ADFuncs>> getAdFuncPool() { return adFuncPool; }

    public Activity getActivity() { return activity; }
    public ViewGroup getViewGroup() { return viewGroup; }

    /**
     * Each adder wraps one new ad in a one-element array and returns that single ad.
     */
    public ADFuncs addAdsBanner(String adUnitID) { return addAds(new ADBanner(this, adUnitID))[0]; }
    public ADFuncs addAdsFullScreen(String adUnitID) { return addAds(new ADFullScreen(this, adUnitID))[0]; }
    public ADFuncs addAdsVideo(String adUnitID) { return addAds(new ADVideo(this, adUnitID))[0]; }

    /**
     * Null or empty input is returned as given. Each ad is appended to its type's list, creating
     * the list on first use, and linked back to this helper. Adding the same object twice puts it
     * in the list twice, so loadADs would load it twice.
     */
    public ADFuncs[] addAds(ADFuncs... adFuncs) {
        if(adFuncs == null || adFuncs.length <= 0) return adFuncs;

        for(int i=0; i<adFuncs.length; i++) {
            ADFuncs adFunc = adFuncs[i];
            ArrayList<ADFuncs> adPool = adFuncPool.get(adFunc.getADType());
            if(adPool == null) {
                adPool = new ArrayList<>();
                adFuncPool.put(adFunc.getADType(), adPool);
            }
            adPool.add(adFunc);
            adFuncs[i].setAdHelper(this);
        }

        return adFuncs;
    }

    /**
     * Ads added after the init callback has run are not loaded until loadADs is called again.
     */
    public void startInitAD()
    {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // 广告初始化
                    AppLovinSdk.getInstance(activity).setMediationProvider("max");
                    AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                            ApiBaseLog.v(">ADs", "##广告初始化完成!");
                            // The flag must be set before loadADs, which returns at once while it
                            // is false.
                            setADInitDone(true);
                            loadADs();
                        }
                    });
                }
            }).start();
        }catch (Exception e) {
            ApiBaseLog.v(">ADs", "##广告初始化 FAILED!");
            // Only failures while creating or starting the thread reach this handler; errors
            // inside run are not caught here.
            e.printStackTrace();
        }
    }

    public AdUtils(Activity activity, ViewGroup viewGroup) {
        this.activity = activity;
        this.viewGroup = viewGroup;
    }

    public void setADInitDone(boolean isADInitDone) {
        this.isADInitDone = isADInitDone;
    }

    public void loadADs() {
        // Before init this does nothing; the init callback calls it again once the SDK is ready.
        if(!isADInitDone) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every type in the pool is loaded, banners, full-screen and video alike.
                for(ArrayList<ADFuncs> adPool : adFuncPool.values()) {
                    if(adPool == null) { continue; }

                    for(ADFuncs adFunc : adPool) { adFunc.loadAD(); }
                }
            }
        });
    }

    /**
     * Looks for an ad in the type's list that is ready and an instance of adClass. When
     * isCheckAdGroupTag is true, the ad's group tag must also equal adGroupTag, so a tag string
     * that the game builds anew for each call still matches. Unlike
     * showAD, it skips the init check and runs on the caller's thread.
     */
    private <T extends ADFuncs> boolean isAdLoaded(final ADType adType, final Class<T> adClass, final boolean isCheckAdGroupTag, final Object adGroupTag) {
        ArrayList<ADFuncs> funcList = adFuncPool.get(adType);
        if(funcList == null || funcList.isEmpty()) { return false; }

        for(ADFuncs adFunc : funcList) {
            if(!adFunc.isAdReady()) { continue; }

            if(!adClass.isInstance(adFunc)) { continue; }

            if(!isCheckAdGroupTag || Objects.equals(adFunc.getAdGroupTag(), adGroupTag)) { return true; }
        }

        return false;
    }

    private <T extends ADFuncs> void showAD(final ADType adType, final Class<T> adClass, final CallBackParams<Boolean> closeCall, final boolean isCheckAdGroupTag, final Object adGroupTag) {
        // Without init, the callback gets false at once, on the caller's own thread.
        if(!isADInitDone) {
            if(closeCall != null)
                closeCall.call(false);

            ApiBaseLog.v(this, "广告组件未初始化");

            return;
        }
        
        // 走UI线程
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad is chosen inside the posted task, so readiness is judged when the UI
                // thread runs it, not when showAD was called.
                ArrayList<ADFuncs> funcList = adFuncPool.get(adType);
                if(funcList == null || funcList.isEmpty()) {
                    if(closeCall != null) { closeCall.call(false); }
                    return;
                }

                for(ADFuncs adFunc : funcList) {
                    if(!adFunc.isAdReady()) { continue; }

                    if(!adClass.isInstance(adFunc)) { continue; }

                    if(!isCheckAdGroupTag || Objects.equals(adFunc.getAdGroupTag(), adGroupTag)) {
                        // Only the first matching ad is shown, and closeCall is handed to it; what
                        // it reports later is up to that ad.
                        adFunc.showAD(closeCall);
                        return;
                    }
                }

                // No ready ad of the right class and tag was found, so the callback receives
                // false.
                if(closeCall != null) { closeCall.call(false); }
            }
        });
    }

    /**
     * The public pairs fix the type and class; GroupTag variants match an equal tag, the
     * others accept any tag.
     */
    public boolean isVideoAdLoadedOfGroupTag(Object tag) { return isAdLoaded(ADType.Video, ADVideo.class, true, tag); }
    public void showVideoAdOfGroupTag(CallBackParams<Boolean> closeCall, Object tag) { showAD(ADType.Video, ADVideo.class, closeCall, true, tag); }

    public boolean isVideoAdLoaded() { return isAdLoaded(ADType.Video, ADVideo.class, false, null); }
    public void showVideoAd(CallBackParams<Boolean> closeCall) { showAD(ADType.Video, ADVideo.class, closeCall, false, null); }

    public boolean isFullScreenAdLoadedOfGroupTag(Object tag) { return isAdLoaded(ADType.FullScreen, ADFullScreen.class, true, tag); }
    public void showFullScreeAdOfGroupTag(CallBackParams<Boolean> closeCall, Object tag) { showAD(ADType.FullScreen, ADFullScreen.class, closeCall, true, tag); }

    public boolean isFullScreenAdLoaded() { return isAdLoaded(ADType.FullScreen, ADFullScreen.class, false, null); }
    public void showFullScreeAd(CallBackParams<Boolean> closeCall) { showAD(ADType.FullScreen, ADFullScreen.class,  closeCall, false, null); }

    public boolean isAdBannerLoaded() { return isAdLoaded(ADType.Banner, ADBanner.class, false, null); }
    /**
     * Shown with the empty callback, so callers learn nothing about whether the banner appeared.
     */
    public void showADBanner() { showAD(ADType.Banner, ADBanner.class, EMPTY_CLOSE_CALL, false, null); }
    public void hideADBanner() {
        // Ignored before init; the hiding itself runs on the UI thread.
        if(!isADInitDone) { return; }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ADFuncs> funcList = adFuncPool.get(ADType.Banner);
                if(funcList == null || funcList.isEmpty()) { return; }

                // Only the first ready banner is considered
                for(ADFuncs adFunc : funcList) {
                    if(!adFunc.isAdReady()) { continue; }

                    if(!(adFunc instanceof ADBanner)) { continue; }

                    ADBanner adBanner = (ADBanner)adFunc;
                    // If that first ready banner is not showing, the loop still ends here, and any
                    // later banner that is showing stays visible.
                    if(adBanner.isAdShowing()) {
                        adBanner.hideADBanner();
                    }
                    break;
                }
            }
        });
    }

    /**
     * Unlike hideADBanner, this checks every ready banner and runs on the caller's thread. It
     * returns true if any of them is showing; an exception is printed and counted as not showing.
     */
    public boolean isBannerAdShowed() {
        if(!isADInitDone) { return false; }

        try {
            ArrayList<ADFuncs> funcList = adFuncPool.get(ADType.Banner);
            if(funcList == null || funcList.isEmpty()) { return false; }

            for(ADFuncs adFunc : funcList) {
                if(!adFunc.isAdReady()) { continue; }

                if(!(adFunc instanceof ADBanner)) { continue; }

                ADBanner adBanner = (ADBanner)adFunc;
                if(adBanner.isAdShowing()) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    public void showMaxDebugger() {
        // Opens AppLovin's mediation debugger for this activity without checking the init flag.
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }
}
