package com.ralrolor.mobihelp.service;

/**
 * A request that cannot run now (no network); MobihelpService keeps it for a retry.
 */
public class ServiceException extends Exception {
    public ServiceException() {
        super();
    }
}
