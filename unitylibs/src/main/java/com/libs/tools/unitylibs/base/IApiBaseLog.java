/*
 * Log sink behind ApiBaseLog: each level takes the message object and any extra arguments.
 * SDKHelp.OnInit installs the implementation that hands them to LogMgr.
 */
package com.libs.tools.unitylibs.base;

public interface IApiBaseLog {
    void v(Object obj, Object... args);
    void w(Object obj, Object... args);
    void e(Object obj, Object... args);
}
