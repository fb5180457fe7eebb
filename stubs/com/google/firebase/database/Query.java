// Stand-in for Firebase Realtime Database's Query: a path of the in-memory tree, optionally ordered by
// a child's value and filtered to the children whose child equals a value.
package com.google.firebase.database;

import com.google.gson.JsonPrimitive;

import java.util.List;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    final String orderBy;
    final boolean filtered;
    final JsonPrimitive equal;

    Query(FirebaseDatabase db, List<String> path, String orderBy, boolean filtered, JsonPrimitive equal) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equal = equal;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, filtered, equal);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, true, value == null ? null : new JsonPrimitive(value));
    }

    public Query equalTo(double value) {
        return new Query(db, path, orderBy, true, new JsonPrimitive(value));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }
}
