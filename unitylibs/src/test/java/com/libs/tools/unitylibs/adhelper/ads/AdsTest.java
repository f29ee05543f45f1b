/*
 * Exercises AdUtils and the ad classes after SDKHelp.OnInit. One test loads AppLovin-backed ads
 * and shows and hides the banner; the others use Mockito ads to check the gating before init,
 * which ad a show picks, what the game's callback receives, and how a failed load is retried. Work
 * posted to the main looper runs only when idle() or waitFor drives it, so each check follows one
 * of them.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.libs.tools.unitylibs.HostExample;
import com.libs.tools.unitylibs.SDKHelp;
import com.libs.tools.unitylibs.adhelper.AdUtils;
import com.libs.tools.unitylibs.base.CallBackParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    private AdUtils ads;
    private final List<Boolean> answers = new ArrayList<>();
    /**
     * Each answer the library gives is appended in order, so a test compares the whole sequence at
     * once.
     */
    private final CallBackParams<Boolean> answer = answers::add;

    @Before
    public void setUp() throws Exception {
        activity = HostExample.prepareHost();
        SDKHelp.OnInit(activity, new HostExample.GamePurchase());
        ads = SDKHelp.adUtils;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only type, readiness and tag are stubbed; any other method answers Mockito's default, so
     * isAdShowing is false unless a test stubs it.
     */
    private static <T extends ADFuncs> T ad(Class<T> type, ADType adType, boolean ready, Object tag) {
        T ad = mock(type);
        when(ad.getADType()).thenReturn(adType);
        when(ad.isAdReady()).thenReturn(ready);
        when(ad.getAdGroupTag()).thenReturn(tag);
        return ad;
    }

    @Test
    public void startInitADLoadsEveryAdAndTheBannerShowsAndHides() throws Exception {
        ADBanner.limitBannerHeight = ADBanner.getAdHeight(activity);
        ADBanner banner = (ADBanner) ads.addAdsBanner("banner-unit");
        ADFullScreen interstitial = (ADFullScreen) ads.addAdsFullScreen("interstitial-unit");
        ADVideo video = (ADVideo) ads.addAdsVideo("rewarded-unit");

        ads.startInitAD();
        assertTrue(HostExample.waitFor(ads::isAdBannerLoaded, 15000));
        assertNotNull(interstitial.adRes);
        assertNotNull(video.adRes);

        ads.showADBanner();
        idle();
        assertSame(activity.getWindow().getDecorView(), banner.adView.getParent());
        assertEquals(200, banner.adView.getLayoutParams().height);
        assertTrue(ads.isBannerAdShowed());
        ads.hideADBanner();
        idle();
        assertNull(banner.adView.getParent());
        assertFalse(ads.isBannerAdShowed());
    }

    @Test
    public void beforeInitShowAnswersFalseAndHideAndLoadDoNothing() {
        ADFullScreen full = ad(ADFullScreen.class, ADType.FullScreen, true, null);
        ADBanner banner = ad(ADBanner.class, ADType.Banner, true, null);
        when(banner.isAdShowing()).thenReturn(true);
        ads.addAds(full, banner);

        ads.showFullScreeAd(answer);
        ads.loadADs();
        ads.hideADBanner();
        idle();
        assertEquals(Arrays.asList(false), answers);
        assertFalse(ads.isBannerAdShowed());
        verify(full, never()).showAD(any());
        verify(full, never()).loadAD();
        verify(banner, never()).hideADBanner();

        ads.setADInitDone(true);
        ads.loadADs();
        ads.hideADBanner();
        idle();
        verify(full).loadAD();
        verify(banner).hideADBanner();
    }

    @Test
    public void showPicksTheFirstReadyAdOfTheClassAndTheSameTag() {
        String tag = "level_end";
        ADFullScreen notReady = ad(ADFullScreen.class, ADType.FullScreen, false, tag);
        // A plain ADFuncs mock that reports FullScreen is never chosen, so selection goes by the
        // ad's class and not by getADType alone.
        ADFuncs otherClass = ad(ADFuncs.class, ADType.FullScreen, true, tag);
        ADFullScreen otherTag = ad(ADFullScreen.class, ADType.FullScreen, true, "menu");
        ADFullScreen sameTag = ad(ADFullScreen.class, ADType.FullScreen, true, tag);
        ADFullScreen later = ad(ADFullScreen.class, ADType.FullScreen, true, tag);
        ADVideo videoNotReady = ad(ADVideo.class, ADType.Video, false, null);
        ads.addAds(notReady, otherClass, otherTag, sameTag, later, videoNotReady);
        ads.setADInitDone(true);

        // The game hands in a new String for each call, equal to the registered tag.
        assertTrue(ads.isFullScreenAdLoadedOfGroupTag(new String(tag)));
        assertFalse(ads.isFullScreenAdLoadedOfGroupTag("other"));
        ads.showFullScreeAdOfGroupTag(answer, new String(tag));
        idle();
        // sameTag wins: notReady comes first but is not ready, otherTag is ready but carries
        // another tag, and later is never reached because the first match is used.
        verify(sameTag).showAD(answer);
        verify(otherTag, never()).showAD(any());
        verify(later, never()).showAD(any());

        // Without a tag the first ready ADFullScreen in order is taken, which is otherTag; tags
        // play no part.
        ads.showFullScreeAd(answer);
        idle();
        verify(otherTag).showAD(answer);
        verify(otherClass, never()).showAD(any());

        // The only video ad is not ready, so the show answers false; it is the single entry
        // because mocked showAD never calls the callback.
        assertFalse(ads.isVideoAdLoaded());
        ads.showVideoAd(answer);
        idle();
        assertEquals(Arrays.asList(false), answers);
    }

    @Test
    public void rewardedAnswersTheRewardFlagOncePerShowAndInterstitialAnswersTrueOnClose() {
        ADVideo video = new ADVideo(ads, "rewarded-unit");
        video.adRes = mock(MaxRewardedAd.class);
        when(video.adRes.isReady()).thenReturn(true);
        RewardMaxAdListener rewardListener = new RewardMaxAdListener(video);

        // Trace: first show, reward, close gives true; the display failure that follows adds
        // nothing, so each show is answered once; the second show closes without a reward and
        // gives false.
        video.showAD(answer);
        verify(video.adRes).showAd();
        rewardListener.onUserRewarded(null, null);
        rewardListener.onAdHidden(null);
        rewardListener.onAdDisplayFailed(null, mock(MaxError.class));
        idle();
        video.showAD(answer);
        rewardListener.onAdHidden(null);
        idle();
        assertEquals(Arrays.asList(true, false), answers);

        answers.clear();
        ADFullScreen full = new ADFullScreen(ads, "interstitial-unit");
        full.adRes = mock(MaxInterstitialAd.class);
        when(full.adRes.isReady()).thenReturn(true);
        // Two shows before one close give false then true: one call is answered false at once and
        // the close answers the other with true.
        full.showAD(answer);
        full.showAD(answer);
        new BaseMaxAdListener(full).onAdHidden(null);
        idle();
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void loadFailureRetriesAfterADelayThatDoublesUpTo64sAndResetsOnSuccess() {
        // mockConstruction replaces every MaxInterstitialAd built in this block, so each reload's
        // new instance can be counted.
        try (MockedConstruction<MaxInterstitialAd> loads = mockConstruction(MaxInterstitialAd.class)) {
            ADFullScreen full = new ADFullScreen(ads, "interstitial-unit");
            full.loadAD();
            MaxError error = mock(MaxError.class);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Each failure schedules a reload whose delay doubles from 2000 ms and stays at 64000
            // ms; the looper then moves by exactly that delay so the reload runs first.
            for (long delay : new long[] {2000, 4000, 8000, 16000, 32000, 64000, 64000}) {
                full.adListener.onAdLoadFailed("interstitial-unit", error);
                idle();
                assertEquals(delay, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
                looper.idleFor(Duration.ofMillis(delay));
            }
            // Eight instances: one from the first loadAD and one for each of the seven reloads,
            // the last of which is asked to load.
            assertEquals(8, loads.constructed().size());
            verify(loads.constructed().get(7)).loadAd();

            // A successful load resets the back-off, so the next failure waits 2000 ms again.
            full.adListener.onAdLoaded(null);
            full.adListener.onAdLoadFailed("interstitial-unit", error);
            idle();
            assertEquals(2000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        }
    }
}
