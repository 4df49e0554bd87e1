package com.ralrolor.mobihelp;

/**
 * What MobihelpService.fetchUnreadCount reports to its UnreadUpdatesCallback.
 */
public enum MobihelpCallbackStatus {
    STATUS_SUCCESS, STATUS_INVALID_APP, STATUS_NO_NETWORK_CONNECTION, STATUS_NO_TICKETS_CREATED
}
