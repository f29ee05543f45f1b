/*
 * Sets up the Android side once per activity: OnInit routes ApiBaseLog output into LogMgr, keeps
 * the activity in a static field and initialises CommonSharedPreferences. It then builds the
 * shared AdUtils over the window's decor view and the SDKBillingClient with the given purchase
 * callbacks. Other code reaches these objects through the static fields, so OnInit must run before
 * any of them is used.
 */
package com.libs.tools.unitylibs;

import android.app.Activity;
import android.view.ViewGroup;

import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CommonSharedPreferences;
import com.libs.tools.unitylibs.base.IApiBaseLog;
import com.libs.tools.unitylibs.base.LogMgr;
import com.libs.tools.unitylibs.purchase.IPurchaseSDK;
import com.libs.tools.unitylibs.purchase.SDKBillingClient;

public class SDKHelp {

    public static Activity activity;

    public static SDKBillingClient sdkBillingClient;
    public static AdUtils adUtils;

    public static void OnInit(Activity activity, IPurchaseSDK iPurchaseSDK) {
        // Each level passes the message object's text and the first extra argument's text to
        // LogMgr, so all three levels log the same way and any further arguments are dropped.
        ApiBaseLog.log = new IApiBaseLog() {
            @Override
            public void v(Object obj, Object... args) {
                LogMgr.log(obj.toString(), args[0].toString());
            }

            @Override
            public void w(Object obj, Object... args) {
                LogMgr.log(obj.toString(), args[0].toString());
            }

            @Override
            public void e(Object obj, Object... args) {
                LogMgr.log(obj.toString(), args[0].toString());
            }
        };
        SDKHelp.activity = activity;
        CommonSharedPreferences.onInit(activity);
        // AdUtils gets the decor view, the root view of the activity's window, as the container it
        // returns from getViewGroup. Building it does not start the ad SDK; startInitAD must still
        // be called.
        SDKHelp.adUtils = new AdUtils(activity, (ViewGroup)activity.getWindow().getDecorView());
        sdkBillingClient = new SDKBillingClient(activity, iPurchaseSDK);
    }
}
