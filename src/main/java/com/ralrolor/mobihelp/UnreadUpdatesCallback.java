package com.ralrolor.mobihelp;

/**
 * Receives the unread count on the main thread.
 */
public interface UnreadUpdatesCallback {
    void onResult(MobihelpCallbackStatus status, int unreadCount);
}
