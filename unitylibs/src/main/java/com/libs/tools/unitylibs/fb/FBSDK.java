/*
 * Wraps Facebook app-event logging behind static methods. onInit must run first, because logEvent
 * and the ad counters use logger and pf without null checks. onInit starts the SDK and creates the
 * shared logger and the FB_EVENT preferences, and isInit keeps it from doing this twice. The
 * ad-counting methods keep persistent counters and fire milestone events.
 */
package com.libs.tools.unitylibs.fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.libs.tools.unitylibs.base.CommonSharedPreferences;

public class FBSDK {
    static SharedPreferences pf;
    static boolean isInit;
    static AppEventsLogger logger;
    public static void onInit(Activity activity)
    {
        if (!isInit){
            isInit = true;
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            logger = AppEventsLogger.newLogger(activity);
            pf = CommonSharedPreferences.GetPreferences("FB_EVENT");
        }

    }
    public static String EVENT_PARAM_CONTENT = "fb_content";
    public static String EVENT_PARAM_CURRENCY = "fb_currency";

    public static void logEvent(String event){
        logger.logEvent(event);
    }

    public static void logEvent(String event,Bundle bundle) {
        logger.logEvent(event, bundle);
    }

    public static void logEventFullScreenAds()
    {
        // Two counters are kept for each ad type, and the value tested is the one just saved. With
        // a stored 9, the count becomes 10, is written, and WatchFull10 fires. WatchFull5 fires
        // whenever its own counter reaches a multiple of 5.
        int watchFull = pf.getInt("FullScreenAdsCount",0);
        pf.edit().putInt("FullScreenAdsCount",++watchFull).apply();
        if (watchFull%10==0){
            logEvent("WatchFull10");
        }
        int watchFull5 = pf.getInt("WatchFull5",0);
        pf.edit().putInt("WatchFull5",++watchFull5).apply();
        if (watchFull5%5==0){
            logEvent("WatchFull5");
        }
    }
    /**
     * Uses the same scheme as logEventFullScreenAds, with the reward-video keys and the
     * WatchVideo10 and WatchVideo5 events.
     */
    public static void logEventRewardVideoAds()
    {
        int rewardVideo = pf.getInt("RewardVideoAdsCount",0);
        pf.edit().putInt("RewardVideoAdsCount",++rewardVideo).apply();
        if (rewardVideo%10==0){
            logEvent("WatchVideo10");
        }

        int watchVideo5 = pf.getInt("WatchVideo5",0);
        pf.edit().putInt("WatchVideo5",++watchVideo5).apply();
        if (watchVideo5%5==0){
            logEvent("WatchVideo5");
        }
    }
}
