/*
 * Writes the library's messages to Android's log under the given tag; several texts are joined
 * into one line.
 */
package com.libs.tools.unitylibs.base;

import android.util.Log;

public class LogMgr {
    public static void log(String tag, String... texts) {
        StringBuilder line = new StringBuilder();
        for (String text : texts) {
            line.append(text);
        }
        Log.i(tag, line.toString());
    }
}
