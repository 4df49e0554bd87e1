package com.ralrolor.mobihelp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;
import com.ralrolor.mobihelp.c.RetryMessageStore;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.ResultBroadcaster;
import com.ralrolor.mobihelp.data.AppErrorCode;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.CallbackExecutor;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.data.json.JsonClassRegistry;
import com.ralrolor.mobihelp.data.json.JsonMappingException;
import com.ralrolor.mobihelp.exception.InvalidAppException;
import com.ralrolor.mobihelp.service.action.BaseActionHandler;
import com.ralrolor.mobihelp.service.action.ServiceActionHandler;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.message.Request;

/**
 * IntentService handles requests one at a time on its worker thread.
 */
public class MobihelpService extends IntentService {

    private AppSettings appConfig;
    /**
     * Changed only through setInitialized.
     */
    private static boolean initialized = false;

    public MobihelpService() {
        super("MobihelpService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = new AppSettings(this);
        // Settings are copied only when an app id is stored; an empty api key leaves the current
        // one in place.
        if (!appConfig.getAppId().isEmpty()) {
            MobihelpSettings.INSTANCE.setAppId(appConfig.getAppId());
            MobihelpSettings.INSTANCE.setAppSecret(appConfig.getAppSecret());
            MobihelpSettings.INSTANCE.setHost(appConfig.getDomain());
            if (!appConfig.getApiKey().isEmpty()) {
                MobihelpSettings.INSTANCE.setApiKey(appConfig.getApiKey());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Request request = parseRequest(intent);
            // A missing request is dropped without logging.
            if (request != null) {
                try {
                    ServiceActionHandler actionHandler =
                            BaseActionHandler.create(this, intent, request, appConfig);
                    // No handler for the request means nothing is done.
                    if (actionHandler != null) {
                        actionHandler.initialize();
                        actionHandler.handle(request);
                    }
                } catch (ServiceException e) {
                    retryRequest(request);
                } catch (InvalidAppException e) {
                    if (e.getErrorCode() == AppErrorCode.ACCOUNT_SUSPENDED) {
                        appConfig.setAccountSuspended(true);
                        Log.w("MOBIHELP", AppErrorCode.ACCOUNT_SUSPENDED.getMessage());
                    } else if (e.getErrorCode() == AppErrorCode.APP_DELETED) {
                        appConfig.setAppStatusDeleted(true);
                        Log.w("MOBIHELP", AppErrorCode.APP_DELETED.getMessage());
                    } else if (e.getErrorCode() == AppErrorCode.INVALID_APP_CREDENTIALS) {
                        Log.w("MOBIHELP", AppErrorCode.INVALID_APP_CREDENTIALS.getMessage());
                    }
                    String callBack = "com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction";
                    ResultBroadcaster.sendFailure(this, callBack, R.string.mobihelp_error_support_section_disabled);
                    Log.e("MOBIHELP", "Mobihelp App is invalid : ", e);
                }
            }
        } catch (JsonMappingException e) {
            Log.e("MOBIHELP", "Json parser exception : ", e);
        } catch (Exception e) {
            Log.e("MOBIHELP", "Unhandled Exception processing Request", e);
        }
    }


    private Request parseRequest(Intent intent) throws JsonMappingException {
        // The request arrives as a json string under this extra; an intent with no extras ends in
        // the generic catch below.
        String requestString =
                intent.getExtras().getString("MobihelpServiceRequest");
        return (Request) RequestHelper.getObject(requestString);
    }

    /**
     * Runs the fetch on the calling thread; the result goes to the callback through
     * CallbackExecutor.
     */
    public static void fetchUnreadCount(Context context, AppSettings config, UnreadUpdatesCallback callback) {
        FetchTicketsRequest request = new FetchTicketsRequest();
        // 120000 ms is two minutes.
        request.setTimeOut(120000L);
        Intent intent = new Intent();
        MobihelpCallbackStatus status = null;

        if (config.isAccountDisabled()) {
            status = MobihelpCallbackStatus.STATUS_INVALID_APP;
        } else {
            // Offline reports the stored unread count; disabled accounts and no tickets report 0.
            if (config.hasTickets()) {
                if (MobihelpUtils.isNetworkAvailable(context, false)) {
                    try {
                        ServiceActionHandler actionHandler = BaseActionHandler.create(context, intent, request, config);
                        actionHandler.initialize();
                        actionHandler.handle(request);
                        int count = countTickets(context, config);
                        notifyCallback(callback, MobihelpCallbackStatus.STATUS_SUCCESS, count);
                    } catch (InvalidAppException e) {
                        status = MobihelpCallbackStatus.STATUS_INVALID_APP;
                    } catch (Exception e) {
                        Log.e("MOBIHELP", "Exception occured", e);
                        // The fetch did not finish, so the stored count is reported as when offline.
                        notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION, config.getUnreadCount());
                    }
                } else {
                    int count = 0;
                    if (config != null) {
                        count = config.getUnreadCount();
                    }
                    notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION, count);
                }
            } else {
                status = MobihelpCallbackStatus.STATUS_NO_TICKETS_CREATED;
            }
        }
        // Set only on the early-out paths and a refused fetch, which have not notified yet.
        if (status != null) {
            notifyCallback(callback, status, 0);
        }
    }

    private static void notifyCallback(UnreadUpdatesCallback callback, MobihelpCallbackStatus status, int unreadCount) {
        // A null callback is allowed and means no notification.
        if (callback != null) {
            new CallbackExecutor().execute(new CallbackResultRunnable(callback, status, unreadCount));
        }
    }

    private static int countTickets(Context context, AppSettings config) {
        TicketDao ticketDao = new TicketDao(context);
        return MobihelpUtils.countUnreadNotes(ticketDao, config);
    }

    private void retryRequest(Request request) {
        RetryMessageStore retryMessageDao = new RetryMessageStore(this);
        Class<? extends Request> requestClass = request.getClass();
        String toJsonString = RequestHelper.toJsonString(request);
        // Stored with the request's JsonClass key next to the json.
        String className = JsonClassRegistry.getJsonClassName(requestClass);
        // Nothing is stored when no json string is produced.
        if (toJsonString != null) {
            Log.d("MOBIHELP", "Added Message to retry " + requestClass.getName());
            Log.d("MOBIHELP", "Message result = " + retryMessageDao.addMessage(toJsonString, className));
        } else {
            Log.d("MOBIHELP", "Failed Adding Message to retry " + requestClass.getName());
        }
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

}
