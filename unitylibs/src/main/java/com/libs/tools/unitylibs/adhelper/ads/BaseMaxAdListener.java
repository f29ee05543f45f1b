/*
 * Receives AppLovin MAX load and display events for one ADFuncs and turns them into calls on that
 * wrapper. A successful load clears its loading flag. A hidden ad or a failed display starts a new
 * load and then ends the show. A failed load schedules a retry on the UI thread with an
 * exponentially growing delay. The retry counter and loaded flag belong to this listener, which the
 * wrapper keeps across its requests.
 */
package com.libs.tools.unitylibs.adhelper.ads;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.libs.tools.unitylibs.base.ApiBaseLog;

import java.util.concurrent.TimeUnit;

public class BaseMaxAdListener implements MaxAdListener {
    public final ADFuncs adFunc;
    public final String TAG;
    public BaseMaxAdListener(ADFuncs func) {
        this.adFunc = func;
        // The tag is computed once here, so later changes to the wrapper's group tag or type do
        // not show up in this listener's log output.
        String adGroupTag = "";
        if(func.getAdGroupTag()!=null)
            adGroupTag=func.getAdGroupTag().toString();
        TAG = "MaxADL["+func.getADType() +"]["+adGroupTag+"]";
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Resetting the counter makes the next failure wait 2 seconds again.
        retryAttempt=0;
        isAdLoaded=true;
        adFunc.setAdLoading(false);
        ApiBaseLog.v(TAG,"广告加载完成!");
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        ApiBaseLog.v(TAG,"广告展示成功！");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        //Ad is hidden. Pre-load the next ad
        isAdLoaded=false;
        // The next ad is requested before adEndCall reports the result. Neither call depends on
        // the other's state, because loadAD only checks the loading and ready flags.
        adFunc.loadAD();
        adFunc.adEndCall();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        ApiBaseLog.v(TAG,"点击广告！");
    }

    protected int retryAttempt;
    protected boolean isAdLoaded;
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        //Ad failed to load. Retry with exponentially higher delays, up to a maximum delay (in this case 64 seconds).
        retryAttempt++;
        // The delay is 2 raised to the failure count, in seconds, capped at an exponent of 6: the
        // first failure waits 2000 ms, the third 8000 ms, and the sixth or any later one 64000 ms.
        final long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, this.retryAttempt)));

        adFunc.getAdHelper().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Handler() is created inside the UI-thread Runnable so that it binds to the main
                // looper; the retry clears isAdLoading first, otherwise loadAD would return at its
                // in-flight check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        adFunc.setAdLoading(false);
                        adFunc.loadAD();
                    }
                }, delayMillis);
            }
        });

        ApiBaseLog.v(TAG,"广告加载失败! code[",error.getCode(),"] msg[",error.getMessage(),"]");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        //Ad failed to display. Load the next ad
        isAdLoaded=false;
        // Requests a replacement before adEndCall ends the show, which for full-screen wrappers
        // reports the result to the caller.
        adFunc.loadAD();
        ApiBaseLog.v(TAG,"广告展示失败! code[",error.getCode(),"] msg[",error.getMessage(),"]");

        adFunc.adEndCall();
    }

    public boolean isAdLoaded() {
        return isAdLoaded;
    }
}
