// Stand-in for Firebase Realtime Database's FirebaseDatabase: reads its URL from the app's
// string resource "database_url".
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Application app = ActivityThread.currentApplication();
            // A missing database_url resource gives id 0, so getString throws NotFoundException,
            // where Firebase throws DatabaseException.
            int id = app.getResources().getIdentifier("database_url", "string", app.getPackageName());
            instance = new FirebaseDatabase(app.getString(id));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url, "");
    }
}
