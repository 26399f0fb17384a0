/*
 * Stand-in for Firebase Storage's FirebaseStorage: one bucket kept in the app's own storage, under
 * the Application's files dir in firebase-storage/. The Context is the running Application, found
 * through ActivityThread as a library without a Context finds it.
 */
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final Context context;
    private final File root;

    private FirebaseStorage(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app == null) throw new IllegalStateException("No running Application");
                instance = new FirebaseStorage((Context) app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No running Application", e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    Context getContext() {
        return context;
    }

    File getRoot() {
        return root;
    }
}
