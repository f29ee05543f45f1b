/*
 * Runs one vibration of the given length in milliseconds on an AsyncTask background thread.
 * Devices without a vibrator are skipped, and any runtime failure is logged through LogMgr instead
 * of being thrown.
 */
package com.libs.tools.unitylibs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.libs.tools.unitylibs.base.LogMgr;

public class VibrateTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private long time;

    public VibrateTask(Context context, long val) {
        mContext = context;
        time = val;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if(v.hasVibrator()){
                v.vibrate(time);
            }
        } catch (RuntimeException e) {
            LogMgr.log("Unity", "Error occurred while executing doInBackground() : " + e.getMessage());
        }
        return null;
    }
}
