/*
 * The host's part, played under Robolectric: Unity is not served by any registry, so this builds
 * the game's activity, gives the app what the game's manifest gives it, implements IPurchaseSDK
 * as the game's C# would, starts the library and calls each of its jobs once, printing what each
 * answered. Run it with the README's start command; the tests reuse prepareHost.
 */
package com.libs.tools.unitylibs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;
import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.adhelper.ads.ADBanner;
import com.libs.tools.unitylibs.af.AFSDK;
import com.libs.tools.unitylibs.base.CallBackParams;
import com.libs.tools.unitylibs.fb.FBSDK;
import com.libs.tools.unitylibs.purchase.GPLog;
import com.libs.tools.unitylibs.purchase.IPurchaseResultListener;
import com.libs.tools.unitylibs.purchase.IPurchaseSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Robolectric simulates the Android framework, package manager and main looper, so the library and
 * the real SDK jars run in the JVM; run prints what each job answered and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** An SDK key has 86 characters; this one is the game's placeholder. */
    static final String APPLOVIN_SDK_KEY = "game-applovin-sdk-key-0123456789012345678901234567890123456789012345678901234567890123";

    /** The game's purchase side, as its C# would implement it: it prints each call. */
    public static class GamePurchase implements IPurchaseSDK {
        @Override public void cancelBuy() { say("IPurchaseSDK.cancelBuy"); }
        @Override public void buyError(int code) { say("IPurchaseSDK.buyError " + code); }
        /**
         * Both URLs name a loopback port that this class does not open; SDKBillingClientTest mocks
         * these getters with its own local server's address instead.
         */
        @Override public String getOrderVerifyUrl() { return "http://127.0.0.1:8765/verify"; }
        @Override public String verifyOrderConsume() { return "http://127.0.0.1:8765/consume"; }
        @Override public String getPackName() { return RuntimeEnvironment.getApplication().getPackageName(); }
        @Override public void tipMsg(String msg) { say("IPurchaseSDK.tipMsg " + msg); }
        /**
         * Every SKU gets the same price string; SDKBillingClientTest shows it reaching the
         * purchase event as price "5" and AppsFlyer's revenue as 5.
         */
        @Override public String getSkuNum(String sku) { return "5"; }
        @Override public void onEvent(String event, Map<String, Object> params) { say("IPurchaseSDK.onEvent " + event + " " + params); }
        @Override public void PurchaseHistoryVerifyDone(String sku) { say("IPurchaseSDK.PurchaseHistoryVerifyDone " + sku); }
    }

    /**
     * Gives the app the game manifest's meta-data and what the SDKs need under Robolectric, starts
     * Facebook as its FacebookInitProvider does on a device, and returns the game's activity.
     */
    public static Activity prepareHost() throws Exception {
        // Sends Android log output to the console, so SDK and library lines appear between the
        // game's own [game] lines.
        ShadowLog.stream = System.out;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The package manager's own mutable record is edited, so later package lookups return the
        // meta-data and source path set below.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName);
        File apk = File.createTempFile("game", ".apk");
        apk.deleteOnExit();
        // Both the package manager's ApplicationInfo and the application's own get the same
        // values, so code reading meta-data through either route finds the keys.
        for (ApplicationInfo app : new ApplicationInfo[] {info.applicationInfo, RuntimeEnvironment.getApplication().getApplicationInfo()}) {
            app.sourceDir = apk.getPath();
            // A fresh Bundle replaces any earlier meta-data, so each prepareHost call leaves
            // exactly these three entries.
            app.metaData = new Bundle();
            app.metaData.putString("applovin.sdk.key", APPLOVIN_SDK_KEY);
            app.metaData.putString("com.facebook.sdk.ApplicationId", "1234567890");
            app.metaData.putString("com.facebook.sdk.ClientToken", "game-client-token");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setInstallSourceInfo(packageName, "com.android.vending", "com.android.vending");
        // Debug mode plus APP_EVENTS logging makes Facebook log each app event, which FBSDKTest
        // and SDKBillingClientTest search for under FacebookSDK.AppEvents.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Creates FacebookInitProvider as the system would at app start; it comes after the
        // meta-data loop so the application id and client token are already set.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // setup() takes a plain Activity through create, start, resume and visible, giving the
        // library an activity with a window and decor view.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper, as the game's UI thread would, until done answers true or time runs out. */
    public static boolean waitFor(Callable<Boolean> done, long millis) throws Exception {
        // The condition is checked before each round, in which the main looper's clock moves 100
        // ms and the thread sleeps 100 ms so other threads can post results; the last check is
        // returned, so success right at the deadline still counts. With () -> false it is a plain
        // pause of about millis.
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return done.call();
    }

    static void say(String text) {
        System.out.println("[game] " + text);
    }

    static CallBackParams<Boolean> answer(final String job) {
        return new CallBackParams<Boolean>() {
            @Override
            public void call(Boolean result) { say(job + " answered " + result); }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = prepareHost();
        // OnInit comes first: adUtils and sdkBillingClient are read from SDKHelp only after it.
        SDKHelp.OnInit(activity, new GamePurchase());
        SDKHelp.sdkBillingClient.SKUS = new String[] {"coins_100", "no_ads"};
        // The banner height limit is set before the banner is added; AdsTest expects a banner
        // height of 200 after the same step.
        ADBanner.limitBannerHeight = ADBanner.getAdHeight(activity);
        final AdUtils ads = SDKHelp.adUtils;
        ads.addAdsBanner("game-banner-unit");
        // Only the interstitial gets the group tag level_end, for the tag-based checks below; the
        // rewarded ad stays untagged, hence its null group.
        ads.addAdsFullScreen("game-interstitial-unit").setAdGroupTag("level_end");
        ads.addAdsVideo("game-rewarded-unit");
        FBSDK.onInit(activity);
        AFSDK.init("game-appsflyer-dev-key", activity, true);
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
        AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(true);
        ads.startInitAD();
        waitFor(ads::isAdBannerLoaded, 15000);
        say("ads: banner loaded " + ads.isAdBannerLoaded());
        ads.showADBanner();
        waitFor(() -> false, 500);
        say("ads: banner showed " + ads.isBannerAdShowed());
        ads.hideADBanner();
        waitFor(() -> false, 500);
        say("ads: banner showed after hide " + ads.isBannerAdShowed());
        say("ads: interstitial loaded " + ads.isFullScreenAdLoaded() + ", of group level_end " + ads.isFullScreenAdLoadedOfGroupTag("level_end"));
        ads.showFullScreeAd(answer("ads: showFullScreeAd"));
        ads.showFullScreeAdOfGroupTag(answer("ads: showFullScreeAdOfGroupTag"), "level_end");
        say("ads: rewarded loaded " + ads.isVideoAdLoaded() + ", of group null " + ads.isVideoAdLoadedOfGroupTag(null));
        ads.showVideoAd(answer("ads: showVideoAd"));
        ads.showVideoAdOfGroupTag(answer("ads: showVideoAdOfGroupTag"), null);
        ads.showMaxDebugger();
        waitFor(() -> false, 3000);
        // getNextStartedActivity returns the intent of an activity the app started, or null when
        // none was started.
        say("ads: showMaxDebugger started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // SDKBillingClientTest shows each readiness call advancing billing setup by one step, so
        // one call would not finish it.
        for (int i = 0; i < 3; i++) {
            say("purchase: checkPurchaseReady " + SDKHelp.sdkBillingClient.checkPurchaseReady() + ", isLinkOk " + SDKHelp.sdkBillingClient.isLinkOk());
            waitFor(() -> false, 1000);
        }
        say("purchase: GPLog " + GPLog.msgOfCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) + " / "
                + GPLog.msgOfCodeToUser(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        // The second argument is what getPrice returns when the SKU has no price from Play, as
        // SDKBillingClientTest checks with no_ads.
        say("purchase: getPrice " + SDKHelp.sdkBillingClient.getPrice("coins_100", "$4.99"));
        SDKHelp.sdkBillingClient.purchase("coins_100", new IPurchaseResultListener() {
            @Override public void onSuccess(String orderId, String sku) { say("purchase: onSuccess " + orderId + " " + sku); }
            @Override public void onFailed(int code, String msg) { say("purchase: onFailed " + code + " " + msg); }
        });
        SDKHelp.sdkBillingClient.queryPurchaseHistoryAsync();
        say("purchase: queryPurchaseHistoryAsync called, linked " + SDKHelp.sdkBillingClient.isLinkOk());

        new VibrateTask(activity, 200).execute();
        waitFor(() -> false, 500);
        say("vibrate: " + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() + " ms");

        FBSDK.logEvent("level_start");
        Bundle bundle = new Bundle();
        bundle.putString(FBSDK.EVENT_PARAM_CONTENT, "level_1");
        FBSDK.logEvent("level_end", bundle);
        AFSDK.logEvent(5, "coins_100", "af_purchase");
        AFSDK.logEvent("interstitial", "af_ad_view");
        // FBSDKTest and AFSDKTest show a counter event on every fifth call, so five rounds reach
        // each counter's first event.
        for (int i = 0; i < 5; i++) {
            FBSDK.logEventFullScreenAds();
            FBSDK.logEventRewardVideoAds();
            AFSDK.logEventFullScreenAds();
            AFSDK.logEventRewardVideoAds();
        }
        waitFor(() -> false, 5000);
        say("done");
    }
}
