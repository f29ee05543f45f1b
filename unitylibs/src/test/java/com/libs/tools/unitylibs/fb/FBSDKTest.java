/*
 * Checks FBSDK events against the real Facebook SDK, whose debug logging from prepareHost prints
 * each event's JSON under FacebookSDK.AppEvents, and checks the ad-watch counters against a mocked
 * AppEventsLogger.
 */
package com.libs.tools.unitylibs.fb;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.libs.tools.unitylibs.HostExample;
import com.libs.tools.unitylibs.SDKHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FBSDKTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = HostExample.prepareHost();
        SDKHelp.OnInit(activity, new HostExample.GamePurchase());
        FBSDK.onInit(activity);
    }

    @Test
    public void logEventReachesFacebookWithItsParameters() {
        FBSDK.logEvent("level_start");
        Bundle bundle = new Bundle();
        bundle.putString(FBSDK.EVENT_PARAM_CONTENT, "level_1");
        FBSDK.logEvent("level_end", bundle);
        // The log line holds the event's JSON, so the name and the Bundle's fb_content parameter
        // are found as text.
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().anyMatch(l -> l.msg.contains("\"_eventName\":\"level_start\"")));
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                .anyMatch(l -> l.msg.contains("\"_eventName\":\"level_end\"") && l.msg.contains("\"fb_content\":\"level_1\"")));
    }

    @Test
    public void adCountersFireOnEveryFifthAndTenthCall() {
        AppEventsLogger facebook = FBSDK.logger;
        // The logger is swapped for a mock and put back in finally, so a failing check does not
        // leave the mock in the static field for later tests.
        FBSDK.logger = mock(AppEventsLogger.class);
        // Clearing the stored counts makes ten calls cross 5 and 10 from zero: WatchFull5 twice,
        // WatchFull10 once, likewise for video.
        FBSDK.pf.edit().clear().commit();
        try {
            for (int i = 0; i < 10; i++) {
                FBSDK.logEventFullScreenAds();
                FBSDK.logEventRewardVideoAds();
            }
            verify(FBSDK.logger, times(2)).logEvent("WatchFull5");
            verify(FBSDK.logger).logEvent("WatchFull10");
            verify(FBSDK.logger, times(2)).logEvent("WatchVideo5");
            verify(FBSDK.logger).logEvent("WatchVideo10");
        } finally {
            FBSDK.logger = facebook;
        }
    }
}
