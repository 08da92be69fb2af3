// Stand-in for Firebase Realtime Database's DataSnapshot: holds a plain Java value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Children follow the order of the parsed JSON and carry no key, whereas Firebase orders them
     * by key and gives each a getKey.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        } else if (value instanceof List) {
            for (Object child : (List<?>) value) {
                if (child != null) {
                    children.add(new DataSnapshot(child));
                }
            }
        }
        return children;
    }
}
