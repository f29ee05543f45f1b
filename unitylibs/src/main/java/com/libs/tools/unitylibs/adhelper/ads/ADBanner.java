/*
 * Manages one bottom-anchored AppLovin MAX banner inside the container view that AdUtils supplies.
 * loadAD only builds the MaxAdView and attaches a BannerMaxAdListener, and only once both an
 * activity and a ViewGroup are available. The network request starts in showAD, which attaches the
 * view to the container. hideADBanner detaches the view but keeps it, so a later showAD reattaches
 * the same view.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CallBackParams;

public class ADBanner extends ADFuncs {
    public static final String TAG="ADFuncBanner";
    protected MaxAdView adView;
    protected Activity context;
    protected ViewGroup viewGroup;
    protected BannerMaxAdListener adListener;
    protected String adId;

    /**
     * Read by the two-argument constructor when it builds layoutParams, so it must be set before
     * that banner is created; changing it later does not resize existing banners.
     */
    public static int limitBannerHeight;
    /**
     * Returns the same constant for every activity; the argument is not read.
     */
    public static int getAdHeight(Activity context) {
        return 200;
    }

    /**
     * Only the two-argument constructor builds this: full width, limitBannerHeight pixels tall,
     * gravity BOTTOM within the FrameLayout container.
     */
    FrameLayout.LayoutParams layoutParams;

    public ADBanner() {
    }

    public ADBanner(String id) {
        this.adId = id;
        ApiBaseLog.v(TAG,"创建Banner广告对象[",this,"] ID[",id,"]");
    }
    public ADBanner(AdUtils adUtils, String id) {
        super(adUtils);
        this.adId = id;

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,limitBannerHeight);
        layoutParams.gravity = Gravity.BOTTOM;
        ApiBaseLog.v(TAG,"创建Banner广告对象[",this,"] ID[",id,"]");
    }

    public String getAdId() {
        return adId;
    }
    /**
     * Calls through this override are ignored, so isAdLoading is only set by showAD and never
     * cleared here; repeated shows therefore do not send another loadAd request.
     */
    @Override
    public void setAdLoading(boolean isAdLoading) {
        //do nothing
    }
    /**
     * Banners keep no watch-done callback: showAD ignores its callback argument, so there is
     * nothing to report here.
     */
    @Override
    public void adEndCall() {
        //do nothing
    }
    public void setAdId(String adId) {
        this.adId = adId;
    }

    @Override
    public ADType getADType() {
        return ADType.Banner;
    }
    /**
     * True as soon as loadAD has built the view, even if no ad content has arrived yet.
     */
    @Override
    public boolean isAdReady() {
        return adView != null;
    }
    @Override
    public void loadAD() {
        if(adId==null||adId.isEmpty()) {
            ApiBaseLog.v(TAG,"广告ID没有配置,不进行加载");
            return;
        }
        if (adUtils==null||adUtils.getActivity()==null) {
            ApiBaseLog.v(TAG,"Banner所需View未更新,不进行本次载入");
            return;
        }
        // Returning early means the view and listener are created at most once per instance; later
        // calls to loadAD change nothing.
        if(adView!=null)
            return;
        context = adUtils.getActivity();
        viewGroup=adUtils.getViewGroup();
        if(context==null||viewGroup==null) {
            ApiBaseLog.e(TAG,"Banner所需ViewGroup未配置! 跳过载入.");
            return;
        }
        //init adView
        if(adView==null) {
            adView = new MaxAdView( adId, context );
            adListener =  new BannerMaxAdListener(this);
            adView.setListener(adListener);
            ApiBaseLog.v(TAG,"Banner adView构建完成,loadBanner..");
        }

    }
    @Override
    public void showAD(CallBackParams<Boolean> adWatchDoneCallBack) {
        if(adView==null) {
            ApiBaseLog.v(TAG,"ShowBanner:",this," FAILED! No adView!");
            return;
        }
        // Prevents a second addView of a view that already has a parent, which Android rejects
        // with an exception.
        if(isAdShowing) {
            ApiBaseLog.v(TAG,"ShowBanner:",this," is already showed.");
            return;
        }
        ApiBaseLog.v(TAG,"ShowBanner:",this);
        viewGroup.addView(adView, layoutParams);
        isAdShowing = true;
        //run loadAD
        if(!isAdLoading) {
            isAdLoading=true;
            adView.loadAd();
        }
    }
    public void hideADBanner() {
        if(adView==null) {
            return;
        }
        ApiBaseLog.v(TAG,"HideBanner:",this);
        // Only detaches the view; the view, its listener and its loaded content are kept for the
        // next showAD.
        viewGroup.removeView(adView);
        isAdShowing = false;
    }

    @Override
    public String toString() {
        return "ADFuncBanner{" + "@" + adId + '}';
    }
}
