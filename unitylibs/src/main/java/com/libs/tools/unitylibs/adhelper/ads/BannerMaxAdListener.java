/*
 * Adds the banner view's events to BaseMaxAdListener. Expanding and collapsing are only logged.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.libs.tools.unitylibs.base.ApiBaseLog;

public class BannerMaxAdListener extends BaseMaxAdListener implements MaxAdViewAdListener {

    public BannerMaxAdListener(ADFuncs func) {
        super(func);
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        ApiBaseLog.v(TAG, "Banner广告 展开");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        ApiBaseLog.v(TAG, "Banner广告 收起");
    }
}
