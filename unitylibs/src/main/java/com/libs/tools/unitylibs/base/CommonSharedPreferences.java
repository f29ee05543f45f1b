/*
 * Gives out the app's named SharedPreferences. onInit keeps the application context, so it must
 * run (SDKHelp.OnInit does) before GetPreferences is called.
 */
package com.libs.tools.unitylibs.base;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonSharedPreferences {
    private static Context context;

    public static void onInit(Context context) {
        CommonSharedPreferences.context = context.getApplicationContext();
    }

    public static SharedPreferences GetPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
