/*
 * The kinds of ad that AdUtils pools its ads by.
 */
package com.libs.tools.unitylibs.adhelper.ads;

public enum ADType {
    Banner,
    FullScreen,
    Video
}
