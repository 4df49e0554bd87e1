package com.ralrolor.mobihelp.data.json;

import android.util.Log;

import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.MobihelpUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reflection-based mapper: a JsonClass type maps to {classKey: {key: value}}, JsonGetter
 * getters are written out and JsonSetter setters are filled, paired by the same key.
 */
public class JsonMapper {


    /**
     * Holds the simple names of the types that are written to json as they are
     */
    private static final CopyOnWriteArrayList ELEMENT_TYPE_NAMES
            = new CopyOnWriteArrayList(Arrays.asList("Boolean", "Byte", "Short", "Integer", "Long",
            "Float", "Double", "Character", "String", "boolean", "byte", "short",
            "int", "long", "float", "double", "char"));


    /**
     * Getter annotation for performing json serialization
     */
    private static final Class GETTER_ANNOTATION = JsonGetter.class;
    /**
     * Setter annotation for performing json deserialization
     */
    private static final Class SETTER_ANNOTATION = JsonSetter.class;
    /**
     * The class annotation to map into json
     */
    private static final Class CLASS_ANNOTATION = JsonClass.class;


    /**
     * Generates an array object out of JSONArray, If wrapped is set to true,
     * then it parses the input. If set to false, it expects input to be JSONObject array.
     *
     * @param json    JSONArray from which data need to be extracted
     * @param type    Type of the elements in the Array
     * @param wrapped Whether the JSONArray is nested
     */

    private Object toArray(Object json, Class type, boolean wrapped)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            InvocationTargetException {
        // The cast needs a JSONArray; invokeSetter only calls this with one.
        JSONArray jsonArray = (JSONArray) json;
        Object parsedObj = null;
        try {
            // Simple-type elements are read from index 0, because toJson wraps such arrays in a
            // one-element list; any further outer elements are ignored.
            if (wrapped) {
                JSONArray jsonUnnestedArray = (JSONArray) jsonArray.get(0);
                int size = jsonUnnestedArray.length();
                parsedObj = Array.newInstance(type, size);
                for (int i = 0; i < size; i++) {
                    // Each value is first brought to the element type, as toJson writes a float as a
                    // decimal, a short as a number and a char as a string.
                    Array.set(parsedObj, i, toType(jsonUnnestedArray.get(i), type));
                }
            } else {
                int size = jsonArray.length();
                parsedObj = Array.newInstance(type, size);
                for (int i = 0; i < size; i++) {
                    // Each element must be {classKey: {...}} with the element type's JsonClass
                    // key; a type without JsonClass fails with NullPointerException.
                    JsonClass jsonClass = (JsonClass) type.getAnnotation(CLASS_ANNOTATION);
                    String key = jsonClass.value();
                    // newInstance needs an accessible no-argument constructor on the element type.
                    Array.set(parsedObj, i, fillObject(type.newInstance(), jsonArray.getJSONObject(i).getJSONObject(key)));
                }
            }
        } catch (org.json.JSONException e) {
            Log.e("MOBIHELP_WARNING", "JSON Exception occurred :: " + e.getMessage());
        }
        return parsedObj;
    }


    /**
     * Sets the field values on objects with the given json values by
     * invoking all the corresponding setter methods in the class.
     *
     * @param object Object to be filled
     * @param json   JSONObject mapped to the object
     */
    private Object fillObject(Object object, JSONObject json)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InvocationTargetException {

        // Keys without both a matching getter and setter are skipped in invokeSetter.
        Iterator<?> keys = json.keys();
        HashMap<String, Method> getters = getAnnotatedMethods(object.getClass(), GETTER_ANNOTATION);
        HashMap<String, Method> setters = getAnnotatedMethods(object.getClass(), SETTER_ANNOTATION);
        while (keys.hasNext()) {
            String key = keys.next().toString();
            Object value = json.opt(key);
            if (value != null) {
                // Nested objects must themselves be {classKey: {...}} with a class registered in
                // JsonClassRegistry.
                if (value instanceof JSONObject) {
                    value = parseObject((JSONObject) value);
                }
            }
            Method getter = getters.get(key);
            Method setter = setters.get(key);
            invokeSetter(object, getter, setter, value);
        }
        return object;
    }


    /**
     * Iterates through all the the methods declared in the given class and returns the same
     * as a map with keys as the key declared in the annotation
     *
     * @param clazz      The class whose methods are to be returned
     * @param annotation Annotation to be searched for
     * @return HashMap List of methods of the class mapped to key
     */
    private HashMap getAnnotatedMethods(Class clazz, Class annotation) {
        // Declared methods only, so annotated methods inherited from a superclass are not found.
        Method[] methods = clazz.getDeclaredMethods();
        List<Method> methodList = new ArrayList<Method>();
        for (Method method : methods) {
            if (method.isAnnotationPresent(annotation)) {
                methodList.add(method);
            }
        }
        // With duplicate keys the later method overwrites the earlier, and getDeclaredMethods
        // gives no fixed order.
        return mapByKey(methodList, annotation);
    }

    /**
     * Constructs a hashmap with keys as the key declared in the annotations
     *
     * @param methodList All the methods in the class
     * @param annotation Annotation to be searched for
     * @return HashMap List of methods of the class mapped to key
     */
    private HashMap mapByKey(List methodList, Class annotation) {
        HashMap map = new HashMap();
        if (methodList.isEmpty()) {
            return map;
        } else if (((Method) methodList.get(0)).getAnnotation(annotation) instanceof JsonSetter) {
            for (Object method : methodList) {
                JsonSetter jsonSetter = (JsonSetter) ((Method) method).getAnnotation(annotation);
                map.put(jsonSetter.value(), method);
            }
        } else {
            for (Object method : methodList) {
                JsonGetter jsonGetter = (JsonGetter) ((Method) method).getAnnotation(annotation);
                map.put(jsonGetter.value(), method);
            }
        }
        return map;
    }

    /**
     * Invokes the setter method expecting a particular datatype with the given value
     *
     * @param object        The object on which the setter method is to be invoked
     * @param getter        The method of the JsonClass object annotated to the json field
     * @param setter        The set method of the base class for the json field
     * @param value         The json object to extract json values from
     */
    private void invokeSetter(Object object, Method getter, Method setter, Object value)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            InvocationTargetException {
        Class baseClass = object.getClass();
        // A field is set only when a getter and a setter share the key; the getter's return type
        // drives array conversion.
        if (getter != null && setter != null) {
            if (value instanceof JSONArray) {
                Class returnType = getter.getReturnType();
                String returnTypeName = returnType.getSimpleName();
                // A JSONArray for a non-array getter type is passed to the setter unchanged.
                if (returnType.isArray()) {
                    Class elementType = returnType.getComponentType();
                    // The simple name of an array type ends in "[]", e.g. "int[]" gives "int" for
                    // the ELEMENT_TYPE_NAMES check.
                    returnTypeName = returnTypeName.split("\\[\\]")[0];
                    boolean wrapped = isPrimitiveType(returnTypeName);
                    value = toArray(value, elementType, wrapped);
                }

            }
            // A parsed number or string is first brought to the setter's parameter type.
            setter.invoke(object, toType(value, setter.getParameterTypes()[0]));
        }
    }

    /**
     * Brings a parsed Integer, Long, Double or one-character String to the given number or char
     * type, boxed or primitive; any other value is returned as it is.
     */
    private Object toType(Object value, Class type) {
        String name = type.getSimpleName();
        if (value instanceof Number) {
            Number number = (Number) value;
            if (name.equalsIgnoreCase("float")) {
                return number.floatValue();
            } else if (name.equalsIgnoreCase("double")) {
                return number.doubleValue();
            } else if (name.equalsIgnoreCase("long")) {
                return number.longValue();
            } else if (name.equalsIgnoreCase("short")) {
                return number.shortValue();
            } else if (name.equalsIgnoreCase("byte")) {
                return number.byteValue();
            }
        } else if (value instanceof String && (name.equals("char") || name.equals("Character"))) {
            return ((String) value).charAt(0);
        }
        return value;
    }

    /**
     * Check whether the given field type is of primitive type
     *
     * @param type The field datatype
     * @return Boolean true if the type is present in ELEMENT_TYPE_NAMES
     */
    private boolean isPrimitiveType(String type) {
        // Matches by simple name only, so any class named "String" or "Integer" counts.
        return ELEMENT_TYPE_NAMES.contains(type);
    }

    /**
     * Creates an instance of the class registered for the first key of the given json object
     * and fills it with the values nested under that key
     *
     * @param json The json object to create the object from
     * @return Object The object created from JSON
     */
    private Object parseObject(JSONObject json)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InvocationTargetException {
        Object object;
        try {           //Assuming only one key
            // Only the first key is used; an empty object throws NoSuchElementException, which is
            // not caught here.
            String objectKey = json.keys().next();
            JSONObject obj = json.getJSONObject(objectKey);
            // A key not in the registry throws ClassNotFoundException.
            Class clazz = JsonClassRegistry.forName(objectKey);
            object = clazz.newInstance();
            object = fillObject(object, obj);
            return object;
        } catch (org.json.JSONException e) {
            Log.e("MOBIHELP_WARNING", "JSON Exception occurred :: " + e.getMessage());
            object = null;
        }
        return object;
    }

    public Object fromJson(String json) throws JsonMappingException {
        return fromJsonObject(new ApiResponse(json).getJsonObject());
    }

    /**
     * Deserialize the json into an object
     *
     * @param json The json object
     * @return Object The object formed in case of successfully parsing, null otherwise
     */
    public Object fromJsonObject(JSONObject json) throws JsonMappingException {
        try {
            return parseObject(json);
        } catch (Exception e) {
            throw new JsonMappingException(e);
        }

    }

    /**
     * Serializes the given object into json
     *
     * @param obj The object to be serialized
     * @return Object The object and its contents in JSONObject form
     */
    public JSONObject toJson(Object obj) throws JsonMappingException {
        // Null in gives null out; a nested null then drops its key, as JSONObject.put with null
        // removes it.
        if (obj == null) {
            return null;
        }
        try {
            Class objectClass = obj.getClass();
            // Nested objects and array elements also need JsonClass, or the whole call fails.
            if (!objectClass.isAnnotationPresent(CLASS_ANNOTATION)) {
                // This is caught below and wrapped again in another JsonMappingException.
                throw new JsonMappingException("Annotation is not present for the class " + objectClass.getName());
            }
            JSONObject jsonObj = new JSONObject();

            HashMap<String, Method> getters = getAnnotatedMethods(objectClass, GETTER_ANNOTATION);
            // Output key order follows the HashMap, not the declaration order.
            for (String key : getters.keySet()) {
                Method method = getters.get(key);
                String returnTypeName = method.getReturnType().getSimpleName();
                Object value = method.invoke(obj);
                // Written even when null, in which case put removes the key.
                if (isPrimitiveType(returnTypeName)) {     //Element of primitive types.
                    jsonObj.put(key, value);
                } else {
                    if (value != null) {
                        if (!method.getReturnType().isArray()) { //Another object
                            jsonObj.put(key, toJson(value));
                        } else {
                            String typeName = returnTypeName.split("\\[\\]")[0];
                            if (isPrimitiveType(typeName)) {        // primitive type array
                                // Written as a one-element list holding the array; toArray's
                                // wrapped branch reads index 0 back.
                                jsonObj.put(key, new JSONArray(Arrays.asList(value)));
                            } else {                                    //Array of objects
                                JSONArray jsonArray = new JSONArray();
                                for (Object part : (Object[]) value) {
                                    jsonArray.put(toJson(part));
                                }
                                jsonObj.put(key, jsonArray);
                            }

                        }
                    }
                }

            }
            // Every level is wrapped as {classKey: fields}, the shape parseObject reads.
            JSONObject nested = new JSONObject();
            nested.put(((JsonClass) objectClass.getAnnotation(CLASS_ANNOTATION)).value(), jsonObj);
            // Logs the whole serialized payload at debug level.
            MobihelpUtils.logDebug(nested.toString());
            return nested;
        } catch (Exception e) {
            throw new JsonMappingException(e);
        }
    }
}
