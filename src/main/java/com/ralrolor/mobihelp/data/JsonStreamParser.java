/*
 * Parses one JSON value from a UTF-8 stream into org.json objects using the platform's streaming
 * reader. getValue starts a recursive descent: readValue peeks at the next token and hands arrays
 * and objects to readArray and readObject, which call readValue for each element. Read errors are
 * logged, and whatever was built so far is returned.
 */
package com.ralrolor.mobihelp.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonStreamParser {

    private JsonReader reader;
    private Object parsedValue;

    public JsonStreamParser(InputStream is) {
        try {
            reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // If this happens the reader stays null and getValue returns null.
            Log.e("MOBIHELP", "Exception occured", uee);
        }
    }

    private JSONArray readArray(JsonReader reader) {
        JSONArray jsonArray = new JSONArray();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                jsonArray.put(readValue(reader));
            }
            reader.endArray();
        } catch (IOException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        return jsonArray;
    }


    /**
     * Numbers are read as long, or as double when fractional or beyond long range; JSON null and
     * unknown tokens give a Java null.
     */
    private Object readValue(JsonReader reader) {
        Object value = null;
        try {
            JsonToken token = reader.peek();
            if (JsonToken.BEGIN_ARRAY.equals(token)) {
                value = readArray(reader);
            } else if (JsonToken.BEGIN_OBJECT.equals(token)) {
                value = readObject(reader);
            } else if (JsonToken.BOOLEAN.equals(token)) {
                value = reader.nextBoolean();
            } else if (JsonToken.NUMBER.equals(token)) {
                try {
                    value = reader.nextLong();
                } catch (NumberFormatException e) {
                    // nextLong does not consume a token it cannot parse, so nextDouble then reads
                    // the same token: 42 gives Long 42, while 1.5 gives Double 1.5.
                    value = reader.nextDouble();
                }
            } else if (JsonToken.STRING.equals(token)) {
                value = reader.nextString();
            } else if (JsonToken.NULL.equals(token)) {
                reader.nextNull();
            }
        } catch (IOException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        return value;
    }

    private JSONObject readObject(JsonReader reader) {
        JSONObject jsonObject = new JSONObject();
        String key;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                key = reader.nextName();
                // org.json drops a key whose value is null, so {"a":null} becomes an empty object,
                // whereas readArray keeps nulls as array elements.
                jsonObject.put(key, readValue(reader));
            }
            reader.endObject();
        } catch (IOException | JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }

        return jsonObject;
    }

    public Object getValue() {
        if (parsedValue == null && reader != null) {
            // The stream is read only the first time; later calls return the cached result.
            parsedValue = readValue(reader);
        }
        return parsedValue;
    }
}
