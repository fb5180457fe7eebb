// Stand-in for Firebase Realtime Database's FirebaseDatabase: one JSON tree in memory per process,
// started from seed.json beside this class. Listeners are called on the main thread; value listeners
// again whenever the value they watch changes. Lists are kept as children "0", "1", …; empty nodes
// do not exist.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Gson GSON = new Gson();
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private JsonObject root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        JsonElement last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        load();
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** For tests: the tree as the seed has it, and no listeners. */
    public static void reset() {
        INSTANCE.load();
    }

    private synchronized void load() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("seed.json")) {
            JsonElement seed = normalize(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            root = seed instanceof JsonObject ? (JsonObject) seed : new JsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("seed.json of the database stand-in can't be read", e);
        }
        registrations.clear();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeAll(Collections.singleton(""));
        return keys;
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean continuing) {
        JsonElement value = evaluate(query);
        if (continuing) {
            Registration r = new Registration(query, listener);
            r.last = value;
            registrations.add(r);
        }
        deliver(listener, value);
    }

    synchronized void unlisten(ValueEventListener listener) {
        // Drops the listener from every query it was registered with, whichever query
        // removeEventListener was called on; Firebase removes it only from the query the call is
        // made on.
        registrations.removeIf(r -> r.listener == listener);
    }

    synchronized void set(List<String> path, Object value) {
        JsonElement node = normalize(value == null ? null : GSON.toJsonTree(value));
        if (path.isEmpty()) {
            // Writing a primitive at the root empties the tree here, where Firebase would keep the
            // primitive as the root's value.
            root = node instanceof JsonObject ? (JsonObject) node : new JsonObject();
        } else {
            JsonObject parent = root;
            List<JsonObject> parents = new ArrayList<>();
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(parent);
                JsonElement next = parent.get(key);
                if (!(next instanceof JsonObject)) {
                    if (node == null) {
                        break;
                    }
                    next = new JsonObject();
                    parent.add(key, next);
                }
                parent = (JsonObject) next;
            }
            if (node != null) {
                parent.add(path.get(path.size() - 1), node);
            } else if (parents.size() == path.size() - 1) {
                parent.remove(path.get(path.size() - 1));
                // parents left empty no longer exist
                for (int i = parents.size() - 1; i >= 0 && parent.size() == 0; i--) {
                    parents.get(i).remove(path.get(i));
                    parent = parents.get(i);
                }
            }
        }
        for (Registration r : registrations) {
            JsonElement now = evaluate(r.query);
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r.listener, now);
            }
        }
    }

    private void deliver(final ValueEventListener listener, JsonElement value) {
        final DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    /** A copy of the query's node: children by key, or by the ordered child's value and filtered. */
    private JsonElement evaluate(Query query) {
        JsonElement node = root;
        for (String key : query.path) {
            node = node instanceof JsonObject ? ((JsonObject) node).get(key) : null;
        }
        node = sortedByKey(node);
        if (query.orderBy == null || !(node instanceof JsonObject)) {
            return query.filtered ? null : node;
        }
        List<Map.Entry<String, JsonElement>> children = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : ((JsonObject) node).entrySet()) {
            JsonElement v = orderValue(e.getValue(), query.orderBy);
            if (!query.filtered || Objects.equals(v, query.equal)) {
                children.add(e);
            }
        }
        // entries are in key order already, and the sort is stable: ties stay by key
        Collections.sort(children, Comparator.comparing(e -> orderValue(e.getValue(), query.orderBy), FirebaseDatabase::compareValues));
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> e : children) {
            result.add(e.getKey(), e.getValue());
        }
        return result.size() == 0 ? null : result;
    }

    private static JsonElement orderValue(JsonElement child, String key) {
        JsonElement v = child;
        for (String k : split(key)) {
            v = v instanceof JsonObject ? ((JsonObject) v).get(k) : null;
        }
        return v;
    }

    /** null, false, true, numbers, strings, then objects. */
    private static int compareValues(JsonElement a, JsonElement b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
        }
        if (ra == 4) {
            return a.getAsString().compareTo(b.getAsString());
        }
        return 0;
    }

    private static int rank(JsonElement v) {
        if (!(v instanceof JsonPrimitive)) {
            return v == null ? 0 : 5;
        }
        JsonPrimitive p = (JsonPrimitive) v;
        return p.isBoolean() ? (p.getAsBoolean() ? 2 : 1) : p.isNumber() ? 3 : 4;
    }

    /** Keys that are 32-bit integers first, numerically, then the others as strings. */
    private static int compareKeys(String a, String b) {
        Long la = intKey(a), lb = intKey(b);
        if (la != null && lb != null) {
            return la.compareTo(lb);
        }
        if (la != null || lb != null) {
            return la != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long l = Long.parseLong(key);
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? l : null;
    }

    private static JsonElement sortedByKey(JsonElement node) {
        if (!(node instanceof JsonObject)) {
            return node == null ? null : node.deepCopy();
        }
        List<String> keys = new ArrayList<>(((JsonObject) node).keySet());
        Collections.sort(keys, FirebaseDatabase::compareKeys);
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            copy.add(key, sortedByKey(((JsonObject) node).get(key)));
        }
        return copy;
    }

    /** Lists become children "0", "1", …; nulls and empty lists or objects are dropped. */
    private static JsonElement normalize(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e instanceof JsonPrimitive) {
            return e;
        }
        JsonObject o = new JsonObject();
        if (e instanceof JsonArray) {
            JsonArray a = (JsonArray) e;
            for (int i = 0; i < a.size(); i++) {
                JsonElement item = normalize(a.get(i));
                if (item != null) {
                    o.add(String.valueOf(i), item);
                }
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                JsonElement item = normalize(entry.getValue());
                if (item != null) {
                    o.add(entry.getKey(), item);
                }
            }
        }
        return o.size() == 0 ? null : o;
    }
}
