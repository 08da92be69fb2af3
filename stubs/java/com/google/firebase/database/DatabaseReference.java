// Stand-in for Firebase Realtime Database's DatabaseReference: a listener gets one read of
// <databaseUrl><path>.json over HTTP (the path percent-encoded, as keys may hold spaces),
// delivered on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {

    private final String url;
    private final String path;

    DatabaseReference(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        // This takes any key, where Firebase rejects one holding '.', '#', '$', '[' or ']'.
        return new DatabaseReference(url, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Any failure, network errors included, ends in onCancelled, which Firebase calls only when
     * the server refuses the listener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Object value = Json.parse(fetch(url + new URI(null, null, path + ".json", null).getRawPath()));
                handler.post(() -> listener.onDataChange(new DataSnapshot(value)));
            } catch (Exception e) {
                handler.post(() -> listener.onCancelled(new DatabaseError(e.toString())));
            }
        }).start();
        return listener;
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code + " for " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
