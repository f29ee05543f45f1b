/*
 * Checks that SDKHelp.OnInit joins the log sink, preferences, ad container and billing client to
 * the activity it is given, and that VibrateTask runs the vibrator for the given milliseconds.
 */
package com.libs.tools.unitylibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;

import com.libs.tools.unitylibs.base.ApiBaseLog;
import com.libs.tools.unitylibs.base.CommonSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SDKHelpTest {

    @Test
    public void onInitJoinsLogPreferencesAdsAndBilling() throws Exception {
        Activity activity = HostExample.prepareHost();
        SDKHelp.OnInit(activity, new HostExample.GamePurchase());

        // Only one log entry equal to the first text is required, so how the extra argument is
        // handled is left open.
        ApiBaseLog.w("StartTag", "routed", "dropped");
        assertTrue(ShadowLog.getLogsForTag("StartTag").stream().anyMatch(l -> l.msg.equals("routed")));
        assertSame(activity, SDKHelp.activity);
        CommonSharedPreferences.GetPreferences("START").edit().putInt("n", 7).commit();
        // Reading the value back through the activity shows GetPreferences uses the app's private
        // store.
        assertEquals(7, activity.getSharedPreferences("START", 0).getInt("n", 0));
        assertSame(activity.getWindow().getDecorView(), SDKHelp.adUtils.getViewGroup());
        assertSame(activity, SDKHelp.sdkBillingClient.activity);
    }

    @Test
    public void vibrateTaskVibratesForTheGivenTime() throws Exception {
        Activity activity = HostExample.prepareHost();
        new VibrateTask(activity, 300).execute();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // The check is polled for up to 5 s rather than made once, so the task may finish after
        // execute returns.
        assertTrue(HostExample.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 300, 5000));
    }
}
