/*
 * Static logging entry used by the ad classes. Each level hands its call to the IApiBaseLog in
 * log, which SDKHelp.OnInit sets; until then the calls are dropped.
 */
package com.libs.tools.unitylibs.base;

public class ApiBaseLog {
    public static IApiBaseLog log;

    public static void v(Object obj, Object... args) {
        if (log != null) log.v(obj, args);
    }

    public static void w(Object obj, Object... args) {
        if (log != null) log.w(obj, args);
    }

    public static void e(Object obj, Object... args) {
        if (log != null) log.e(obj, args);
    }
}
