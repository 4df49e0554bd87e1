/*
 * Posts each command to a Handler on the main looper, so execute returns at once and commands run
 * later on the main thread, in posting order.
 */
package com.ralrolor.mobihelp.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs callbacks on the main thread.
 */
public class CallbackExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
