/*
 * Stand-in for an optional library that AppsFlyer refers to and no registry serves: an empty
 * interface of the name it looks up, on the test class path only.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
