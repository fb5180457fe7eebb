// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of a node of the in-memory tree, its
// children in key order (or in the query's order).
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** Map, List, String, Long, Double or Boolean; null when the node is absent. */
    public Object getValue() {
        return toJava(value);
    }

    public <T> T getValue(Class<T> valueType) {
        // Gson fills the class's fields directly, private ones too, while Firebase's own mapper
        // goes through public getters, setters and fields and needs a no-argument constructor, so
        // a class may map differently here than with Firebase.
        return value == null ? null : GSON.fromJson(forGson(value), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) value).entrySet()) {
                children.add(new DataSnapshot(e.getValue()));
            }
        }
        return children;
    }

    /** The size of the list an object stands for (keys "0", "1", … as the database keeps lists), or -1. */
    private static int listSize(JsonObject o) {
        int max = -1;
        for (String key : o.keySet()) {
            if (!key.matches("0|[1-9][0-9]{0,8}")) {
                return -1;
            }
            max = Math.max(max, Integer.parseInt(key));
        }
        return max >= 0 && max < 2 * o.size() ? max + 1 : -1;
    }

    private static JsonElement forGson(JsonElement e) {
        if (!(e instanceof JsonObject)) {
            return e;
        }
        JsonObject o = (JsonObject) e;
        int size = listSize(o);
        if (size >= 0) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < size; i++) {
                JsonElement item = o.get(String.valueOf(i));
                a.add(item == null ? JsonNull.INSTANCE : forGson(item));
            }
            return a;
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            copy.add(entry.getKey(), forGson(entry.getValue()));
        }
        return copy;
    }

    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e instanceof JsonPrimitive) {
            JsonPrimitive p = (JsonPrimitive) e;
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isString()) {
                return p.getAsString();
            }
            BigDecimal d = p.getAsBigDecimal();
            return d.signum() == 0 || d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValue() : (Object) d.doubleValue();
        }
        JsonObject o = (JsonObject) e;
        int size = listSize(o);
        if (size >= 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                list.add(toJava(o.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }
}
