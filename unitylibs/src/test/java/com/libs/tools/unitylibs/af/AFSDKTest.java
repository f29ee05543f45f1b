/*
 * Checks AFSDK against a Mockito AppsFlyerLib that the static getInstance returns: events sent
 * before init are dropped, only the first init starts AppsFlyer, logEvent's maps carry the
 * expected keys, and the ad-watch counters fire at every fifth and tenth call.
 */
package com.libs.tools.unitylibs.af;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.libs.tools.unitylibs.HostExample;
import com.libs.tools.unitylibs.SDKHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** AppsFlyer's servers are unreachable here: a Mockito AppsFlyerLib records what AFSDK sends. */
@RunWith(RobolectricTestRunner.class)
public class AFSDKTest {
    private final AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
    private MockedStatic<AppsFlyerLib> af;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = HostExample.prepareHost();
        SDKHelp.OnInit(activity, new HostExample.GamePurchase());
        // A static mock is bound to this thread until closed, which tearDown does; without that
        // the next test's mockStatic would fail.
        af = mockStatic(AppsFlyerLib.class);
        af.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
        // isInit is reset so every test starts with AppsFlyer not yet started, whatever ran
        // before.
        AFSDK.isInit = false;
    }

    @After
    public void tearDown() {
        af.close();
    }

    @Test
    public void initStartsAppsFlyerOnceAndLogEventSendsTheValues() {
        AFSDK.logEvent(5, "coins_100", "af_purchase");
        AFSDK.logEventFullScreenAds();
        verify(appsFlyer, never()).logEvent(any(), anyString(), anyMap());

        AFSDK.init("dev-key", activity, true);
        // The second init with another key and debug off is expected to change nothing.
        AFSDK.init("other-key", activity, false);
        verify(appsFlyer).setDebugLog(true);
        verify(appsFlyer).init("dev-key", null, activity);
        verify(appsFlyer).start(activity);
        verify(appsFlyer, never()).init(eq("other-key"), any(), any());

        AFSDK.logEvent(5, "coins_100", "af_purchase");
        AFSDK.logEvent("interstitial", "af_ad_view");
        Map<String, Object> purchase = new HashMap<>();
        // The number 5 becomes both price and revenue, with USD as currency and the SKU as content
        // id.
        purchase.put("af_price", 5);
        purchase.put("af_currency", "USD");
        purchase.put("af_revenue", 5);
        purchase.put("af_content_id", "coins_100");
        verify(appsFlyer).logEvent(activity, "af_purchase", purchase);
        Map<String, Object> adView = new HashMap<>();
        adView.put("af_adrev_ad_type", "interstitial");
        verify(appsFlyer).logEvent(activity, "af_ad_view", adView);
    }

    @Test
    public void adCountersFireOnEveryFifthAndTenthCall() {
        AFSDK.init("dev-key", activity, true);
        // The counts are cleared first; ten calls each then reach 5 and 10, giving two WatchFull5,
        // one WatchFull10, and the same for video.
        AFSDK.pf.edit().clear().commit();
        for (int i = 0; i < 10; i++) {
            AFSDK.logEventFullScreenAds();
            AFSDK.logEventRewardVideoAds();
        }
        verify(appsFlyer, times(2)).logEvent(activity, "WatchFull5", new HashMap<>());
        verify(appsFlyer).logEvent(activity, "WatchFull10", new HashMap<>());
        verify(appsFlyer, times(2)).logEvent(activity, "WatchVideo5", new HashMap<>());
        verify(appsFlyer).logEvent(activity, "WatchVideo10", new HashMap<>());
    }
}
