/*
 * Forwards purchase and ad-revenue events to AppsFlyer through static methods that share the
 * isInit flag and the stored context. Both logEvent overloads return at once until isInit is true.
 * After that, each builds a parameter map and sends it under the given event name.
 */
package com.libs.tools.unitylibs.af;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.libs.tools.unitylibs.base.CommonSharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class AFSDK {
    static boolean isInit;
    static SharedPreferences pf;
    static Context context;
    /**
     * Starts AppsFlyer with the given dev key, debug logging as isDebug says, and keeps the context
     * and the AF_EVENT preferences; a second call does nothing.
     */
    public static void init(String key, Context context,boolean isDebug)
    {
        if (!isInit){
            AFSDK.context = context;
            AppsFlyerLib.getInstance().setDebugLog(isDebug);
            AppsFlyerLib.getInstance().init(key, null, context);
            AppsFlyerLib.getInstance().start(context);
            pf = CommonSharedPreferences.GetPreferences("AF_EVENT");
            isInit = true;
        }
    }
    /**
     * The revenue is put into both af_price and af_revenue, with the currency fixed to USD and the
     * SKU used as the content id.
     */
    public static void logEvent(int revenue, String skuId, String streamType)
    {
        if (!isInit) return;
        Map<String,Object> eventValue = new HashMap<>();
        eventValue.put("af_price",revenue);
        eventValue.put("af_currency","USD");
        eventValue.put("af_revenue",revenue);
        eventValue.put("af_content_id",skuId);
        AppsFlyerLib.getInstance().logEvent(context, streamType, eventValue);
    }

    public static void logEvent(String value, String streamType)
    {
        if (!isInit) return;
        Map<String,Object> eventValue = new HashMap<>();
        eventValue.put("af_adrev_ad_type",value);
        AppsFlyerLib.getInstance().logEvent(context, streamType, eventValue);
    }
    /**
     * FBSDK's counting scheme, kept in AFSDK's own preferences: WatchFull10 on every 10th call and
     * WatchFull5 on every 5th, each sent to AppsFlyer without values.
     */
    public static void logEventFullScreenAds()
    {
        countAdWatch("FullScreenAdsCount", "WatchFull10", "WatchFull5");
    }
    /**
     * The same scheme with the reward-video keys and the WatchVideo10 and WatchVideo5 events.
     */
    public static void logEventRewardVideoAds()
    {
        countAdWatch("RewardVideoAdsCount", "WatchVideo10", "WatchVideo5");
    }

    private static void countAdWatch(String countKey, String event10, String event5)
    {
        if (!isInit) return;
        int count = pf.getInt(countKey,0);
        pf.edit().putInt(countKey,++count).apply();
        if (count%10==0){
            AppsFlyerLib.getInstance().logEvent(context, event10, new HashMap<String,Object>());
        }
        int count5 = pf.getInt(event5,0);
        pf.edit().putInt(event5,++count5).apply();
        if (count5%5==0){
            AppsFlyerLib.getInstance().logEvent(context, event5, new HashMap<String,Object>());
        }
    }
}
