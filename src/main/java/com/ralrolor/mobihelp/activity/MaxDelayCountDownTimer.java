package com.ralrolor.mobihelp.activity;

import android.os.CountDownTimer;

import com.ralrolor.mobihelp.data.MobihelpUtils;

/**
 * Checks the ticket on every tick, but only while the network is available.
 */
class MaxDelayCountDownTimer extends CountDownTimer {

        final ConversationActivity activity;
        final long maxMillis;

        MaxDelayCountDownTimer(ConversationActivity activity, long millisInFuture, long countDownInterval, long maxMillis) {
            super(millisInFuture, countDownInterval);
            this.activity = activity;
            this.maxMillis = maxMillis;
        }

        @Override
        public void onFinish() {
            // The delay doubles on each finish while it is below 300000 ms. For example, 224000
            // leads to startTimer(448000), and 448000 leads to no further restart.
            if(maxMillis < 5 * 60 * 1000) {
                activity.startTimer(maxMillis * 2);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (MobihelpUtils.isNetworkAvailable(activity, false)) {
                MobihelpUtils.sendRequestWithTag(activity, activity.ticketId, 0l);
            }
        }
}
