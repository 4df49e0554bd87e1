package com.ralrolor.mobihelp.data.json;

import com.ralrolor.mobihelp.service.message.AddBreadcrumbRequest;
import com.ralrolor.mobihelp.service.message.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.message.ClearDataRequest;
import com.ralrolor.mobihelp.service.message.CloseTicketRequest;
import com.ralrolor.mobihelp.service.message.ConfigUpdateRequest;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.message.FileDeletionRequest;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.message.NotesRequest;
import com.ralrolor.mobihelp.service.message.PushNotificationRequest;
import com.ralrolor.mobihelp.service.message.RegistrationRequest;
import com.ralrolor.mobihelp.service.message.RetryMessagesRequest;
import com.ralrolor.mobihelp.service.message.StoreGCMRequest;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;
import com.ralrolor.mobihelp.service.message.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.service.message.VotingRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry for all Mobihelp request and response classes for the purpose of deserialization
 */
public class JsonClassRegistry {
    /**
     * Json class key to class; filled by the static block below.
     */
    public static final Map classesByName;

    static {
        classesByName = new HashMap();
    }

    /**
     * List to maintain all the classes that are used for json/string conversion.
     * Any Request and Response class that is annotated with JsonClass, its name needs
     * to be registered here
     */
    private static final CopyOnWriteArrayList REGISTERED_CLASSES
            = new CopyOnWriteArrayList(Arrays.asList(GenericResponse.class,
            AddBreadcrumbRequest.class, AddCustomDataRequest.class, ClearDataRequest.class,
            ConfigUpdateRequest.class, FetchTicketsRequest.class, FetchSolutionsRequest.class,
            FileDeletionRequest.class, InitializeRequest.class, MarkAsReadRequest.class,
            NotesRequest.class, PushNotificationRequest.class, RetryMessagesRequest.class,
            RegistrationRequest.class, StoreGCMRequest.class, TicketCreateRequest.class,
            CloseTicketRequest.class, UpdateUserInfoRequest.class, VotingRequest.class));

    // Initialize the keys and their mappings for classes present in the list
    static {
        // If two classes share a key, the later one in the list replaces the earlier.
        for (Class clazz : (CopyOnWriteArrayList<Class>) REGISTERED_CLASSES) {
            String jsonKey = getJsonClassName(clazz);
            // Classes without JsonClass are skipped.
            if (jsonKey != null) {
                classesByName.put(jsonKey, clazz);
            }
        }
    }

    /**
     * Returns the class mapped to the given json key if it exists in the registry
     * @param key The Json key of the class to be retrieved
     * @return Class type mapped to the given key
     * @throws ClassNotFoundException if the class doesn't exist in the registry
     */
    public static Class forName(String key)
            throws ClassNotFoundException {
        // An unknown or null key throws ClassNotFoundException without a message.
        if (classesByName.containsKey(key)) {
            return (Class) classesByName.get(key);
        } else {
            throw new ClassNotFoundException();
        }
    }

    /**
     * Returns the key-value of the given class that is declared in the annotation
     * @param clazz The given class
     * @return String The key-value of the given class
     */
    public static String getJsonClassName(Class clazz) {
        JsonClass jsonClass = (JsonClass) clazz.getAnnotation(JsonClass.class);
        // Null for classes without JsonClass.
        return jsonClass == null ? null : jsonClass.value();
    }

}
