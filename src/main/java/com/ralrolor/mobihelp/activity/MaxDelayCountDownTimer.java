/*
 * Polls a ConversationActivity's ticket on each tick while the network is available. On finish it
 * restarts the activity's timer with twice the delay, until the delay reaches five minutes.
 */
package com.ralrolor.mobihelp.activity;

import android.os.CountDownTimer;

import com.ralrolor.mobihelp.data.MobihelpUtils;

class MaxDelayCountDownTimer extends CountDownTimer {

        final ConversationActivity activity;
        final long delay;

        MaxDelayCountDownTimer(ConversationActivity activity, long millisInFuture, long countDownInterval, long delay) {
            super(millisInFuture, countDownInterval);
            this.activity = activity;
            this.delay = delay;
        }

        @Override
        public void onFinish() {
            // Example: from 14000 ms the delays go 28000, 56000, 112000, 224000 and 448000; a
            // timer built with 448000 is not below 300000, so its finish starts nothing more.
            if(delay < 5 * 60 * 1000) {
                activity.startTimer(delay * 2);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (MobihelpUtils.isNetworkAvailable(activity, false)) {
                // Fetches are skipped, not queued, while offline.
                MobihelpUtils.fetchTickets(activity, activity.ticketId, 0l);
            }
        }
}
