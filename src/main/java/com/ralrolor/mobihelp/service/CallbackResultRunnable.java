package com.ralrolor.mobihelp.service;

import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;

/**
 * Delivers one result to the callback when run by CallbackExecutor.
 */
final class CallbackResultRunnable implements Runnable {
    final UnreadUpdatesCallback callback;
    final MobihelpCallbackStatus status;
    /**
     * Holds the unread count passed to the constructor.
     */
    final int unreadCount;

    CallbackResultRunnable(UnreadUpdatesCallback callback, MobihelpCallbackStatus status, int unreadCount) {
        this.callback = callback;
        this.status = status;
        this.unreadCount = unreadCount;
    }

    @Override
    public void run() {
        callback.onResult(status, unreadCount);
    }
}
