/*
 * Turns an org.json array into a plain Java list and back again. The constructor walks the array
 * and wraps nested objects as JsonMap and nested arrays as JsonArrayList, so a whole tree becomes
 * Java collections. toJsonArray undoes that mapping element by element.
 */
package com.garrebex.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UncheckedExceptionDeclared", "DesignForExtension"})
public class JsonArrayList extends ArrayList {

    public JsonArrayList() {
        super();
    }

    public JsonArrayList(JSONArray array) throws JSONException {

        for (int i = 0; i < array.length(); i++) {
            Object obj = array.get(i);

            if (obj instanceof JSONObject) {
                add(new JsonMap((JSONObject) obj));
            } else if (obj instanceof JSONArray) {
                add(new JsonArrayList((JSONArray) obj));
            } else {
                // Strings, numbers, booleans and JSONObject.NULL are kept as they are.
                add(obj);
            }
        }
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (Object obj : this) {
            if (obj instanceof JsonMap) {
                array.put(((JsonMap)obj).toJsonObject());
            } else if (obj instanceof JsonArrayList) {
                array.put(((JsonArrayList)obj).toJsonArray());
            } else {
                array.put(obj);
            }
        }

        return array;
    }
}
