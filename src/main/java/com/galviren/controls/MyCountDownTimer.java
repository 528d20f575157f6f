/*
 * Counts down for startTime milliseconds, ignoring ticks, and on finish opens VideoDemo2Activity
 * with the stored activity name as the "ir" extra, then posts "finish" on the shared bus.
 */
package com.galviren.controls;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.beldero.beldero1.ui.VideoDemo2Activity;

public class MyCountDownTimer extends CountDownTimer {
    private Context mContext;
    private String mActivity;


    /**
     * startTime and interval are in milliseconds; the interval has no effect because onTick is
     * empty.
     */
    public MyCountDownTimer(long startTime, long interval, Context context, String activity) {
        super(startTime, interval);
        mContext = context;
        mActivity = activity;
    }

    @Override
    public void onFinish() {

        // The activity starts before "finish" is posted, so the new screen is already launched
        // when subscribers react. A non-activity context may need FLAG_ACTIVITY_NEW_TASK for
        // startActivity.
        Intent mainIntent = new Intent(mContext, VideoDemo2Activity.class);
        mainIntent.putExtra("ir", mActivity);
        mContext.startActivity(mainIntent);
        BusStation.getBus().post("finish");

    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
