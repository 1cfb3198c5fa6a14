/*
 * Mirrors a JSON object as a HashMap, recursing into nested objects and arrays through JsonMap and
 * JsonArrayList, and toJsonObject rebuilds the org.json form. parse is the entry point from text.
 * The get accessors read typed values, and the opt versions fall back to a default when a key is
 * absent.
 */
package com.garrebex.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UncheckedExceptionDeclared", "DesignForExtension"})
public class JsonMap extends HashMap {
    public JsonMap() {
        super();
    }

    public JsonMap(JSONObject obj) {
        super();

        final Iterator<?> keys = obj.keys();
        try {
            while (keys.hasNext()) {
                final String key = keys.next().toString();
                final Object o = obj.get(key);
                if (o instanceof JSONObject) {
                    put(key, new JsonMap((JSONObject) o));
                } else if (o instanceof JSONArray) {
                    put(key, new JsonArrayList((JSONArray) o));
                } else {
                    put(key, o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        final Iterator<?> keys = keySet().iterator();
        try {
            while (keys.hasNext()) {
                final String key = keys.next().toString();
                final Object o = get(key);
                if (o instanceof JsonMap) {
                    obj.put(key, ((JsonMap) o).toJsonObject());
                } else if (o instanceof JsonArrayList) {
                    obj.put(key, ((JsonArrayList) o).toJsonArray());
                } else {
                    obj.put(key, o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public static JsonMap parse(String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        return new JsonMap(obj);
    }

    // A String value is parsed, so "42" gives 42; any other value is cast to Integer.
    public int getInt(String key) {
        final Object o = get(key);

        // values may be stored either as numeric strings or as Integers
        return o instanceof String ? Integer.valueOf(o.toString()) : (Integer) o;
    }

    public String getString(String key) {
        // An absent key gives null; a present value is turned into text, so a stored 5 comes back
        // as "5".
        if (!containsKey(key)) return null;

        return get(key).toString();
    }

    public JsonArrayList getArray(String key) {
        if (!containsKey(key)) return null;

        return (JsonArrayList) get(key);
    }

    // The default is used only when the key is missing; a present key goes through getInt.
    public int optInt(String key, int defaultValue) {
        return containsKey(key) ? getInt(key) : defaultValue;
    }

    public String optString(String key, String defaultValue) {
        return containsKey(key) ? getString(key) : defaultValue;
    }

    public JsonArrayList optArray(String key, JsonArrayList defaultValue) {
        return containsKey(key) ? getArray(key) : defaultValue;
    }

}
