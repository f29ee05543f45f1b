/*
 * Forwards purchase and ad-revenue events to AppsFlyer through static methods that share the
 * isInit flag and the stored context. Both logEvent overloads return at once until isInit is true.
 * After that, each builds a parameter map and sends it under the given event name.
 */
package com.libs.tools.unitylibs.af;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AFSDK {
    static boolean isInit;
    static SharedPreferences pf;
    static Context context;
    public static void init(String key, Context context,boolean isDebug)
    {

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
    public static void logEventFullScreenAds()
    {
    }
    public static void logEventRewardVideoAds()
    {
    }
}
