/*
 * Acts as the base class and factory for the service's action handlers. A static table maps each
 * request class name to a handler class. create builds a fresh handler by reflection and injects
 * the context, intent and settings that subclasses read through the getters. Subclasses share
 * helpers to require a network, report results through ResultBroadcaster and reach the local
 * broadcast manager.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrolor.mobihelp.data.ResultBroadcaster;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.message.AddBreadcrumbRequest;
import com.ralrolor.mobihelp.service.message.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.message.ClearDataRequest;
import com.ralrolor.mobihelp.service.message.CloseTicketRequest;
import com.ralrolor.mobihelp.service.message.ConfigUpdateRequest;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.message.FileDeletionRequest;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.message.NotesRequest;
import com.ralrolor.mobihelp.service.message.RegistrationRequest;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.RetryMessagesRequest;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;
import com.ralrolor.mobihelp.service.message.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.service.message.VotingRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Action handlers;
 */
public abstract class BaseActionHandler implements ServiceActionHandler {
	/**
	 * Keys are fully qualified request class names and values are handler classes. Lookup uses the
	 * exact runtime class, so a subclass of a listed request finds no entry.
	 */
	private static Map handlerMap = new HashMap();

	static {
		handlerMap.put(TicketCreateRequest.class.getName(),
				CreateTicketAction.class);
		handlerMap.put(FetchTicketsRequest.class.getName(),
				TicketListSyncAction.class);
		handlerMap.put(InitializeRequest.class.getName(),
				InitializeSdkHandler.class);
		handlerMap.put(RegistrationRequest.class.getName(),
				SyncUserHandler.class);
		handlerMap.put(ConfigUpdateRequest.class.getName(),
				ConfigUpdateHandler.class);
		handlerMap.put(NotesRequest.class.getName(),
				PostNoteHandler.class);
		handlerMap.put(FetchSolutionsRequest.class.getName(),
				SolutionsUpdateHandler.class);
		handlerMap.put(RetryMessagesRequest.class.getName(),
				ProcessPendingMessagesHandler.class);
		// A mark-as-read request is served by UpdateTicketHandler, whose name does not follow the
		// request's name.
		handlerMap.put(MarkAsReadRequest.class.getName(),
				UpdateTicketHandler.class);
		handlerMap.put(CloseTicketRequest.class.getName(),
				CloseTicketHandler.class);
		handlerMap.put(ClearDataRequest.class.getName(),
				ClearDataHandler.class);
		handlerMap.put(FileDeletionRequest.class.getName(),
				DeleteFileHandler.class);
		handlerMap.put(VotingRequest.class.getName(),
				VoteArticleAction.class);
		handlerMap.put(AddCustomDataRequest.class.getName(),
				AddCustomDataHandler.class);
		handlerMap.put(AddBreadcrumbRequest.class.getName(),
				AddBreadcrumbHandler.class);
		handlerMap.put(UpdateUserInfoRequest.class.getName(),
				SaveUserInfoAction.class);
	}

	/**
	 * Returns null when the request class has no entry, or when reflection fails after logging the
	 * error, so callers must check the result. newInstance needs a public no-argument constructor.
	 * initialize is not called here; the caller must call it before handle for handlers that set
	 * up state there.
	 */
	public static ServiceActionHandler create(Context context, Intent intent,
			Request message, AppSettings settings) {
		String requestClass = message.getClass().getName();
		BaseActionHandler handler = null;
		if (handlerMap.containsKey(requestClass)) {
			Class<? extends BaseActionHandler> handlerClass = (Class<? extends BaseActionHandler>) handlerMap
					.get(requestClass);

			try {
				handler = handlerClass.newInstance();
				handler.setContext(context);
				handler.setIntent(intent);
				handler.setSettings(settings);
			} catch (InstantiationException instantiationException) {
				Log.e("MOBIHELP", "Exception occured",
						instantiationException);
			} catch (IllegalAccessException illegalAccessException) {
				Log.e("MOBIHELP", "Exception occured",
						illegalAccessException);
			}
		}
		return handler;
	}

	protected Context context = null;

	private Intent intent = null;
	private AppSettings settings = null;

	protected Context getContext() {
		return context;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public void setSettings(AppSettings settings) {
		this.settings = settings;
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * Despite its name, this sends a failure result by forwarding params unchanged to
	 * ResultBroadcaster.sendFailure.
	 */
	protected void sendEvent(String type, String eventType, JSONObject params) {
		ResultBroadcaster.sendFailure(getContext(), type,
				eventType, params);
	}

	/**
	 * Sends a success result through ResultBroadcaster.sendSuccess. sendSimpleEvent routes here
	 * with null data.
	 */
	protected void sendRequestEvent(String type, String eventName,
			JSONObject data) {
		ResultBroadcaster.sendSuccess(getContext(), type,
				eventName, data);
	}

	protected void sendSimpleEvent(String type, String eventName) {
		sendRequestEvent(type, eventName, null);
	}

	/**
	 * Builds a payload with extended_status -1 and sends it as a failure through sendEvent. A
	 * JSONException from put is discarded, and the event is still sent.
	 */
	protected void sendErrorEvent(String type, String errorType) {
		JSONObject json = new JSONObject();
		try {
			json.put("extended_status", -1);
		} catch (JSONException e) {
		}
		sendEvent(type, errorType, json);
	}

	/**
	 * Throws a ServiceException with no message when MobihelpUtils reports no network, so a
	 * handler stops before building any API request.
	 */
	protected void requireNetwork() throws ServiceException {
		boolean networkAvailable = MobihelpUtils.isNetworkAvailable(
				getContext(), false);
		if (!networkAvailable)
			throw new ServiceException();
	}

	/**
	 * Uses the application context, so the manager is the app-wide local instance whatever context
	 * was injected.
	 */
	protected LocalBroadcastManager getBroadcastManager() {
		return LocalBroadcastManager.getInstance(getContext()
				.getApplicationContext());
	}
}
