/*
 * What the tests and the start host share: a clean device (empty database, no accounts), a
 * verified signed-in user, reads of the database tree, and running the main looper.
 */
package com.lanvarex.bondi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.AuthStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseStandIn;
import com.google.firebase.database.FirebaseDatabase;
import com.lanvarex.server.ReplacementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class TestData {

    private TestData() {
    }

    /**
     * Empties the database and the accounts, and turns off the system credential service, so the
     * Google sign-in request reaches the app's registered provider as on a phone without it. The
     * server replacement runs before any screen class loads, so no URL constant keeps the code's
     * own server address. Notifications are allowed, as the user answered Home's question
     * (HomeJobsTest asks it anew).
     */
    static void reset() {
        ReplacementServer.start(RuntimeEnvironment.getApplication());
        resetStatic(BondiPresenceManager.class, "initialized", false);
        resetStatic(BondiPresenceManager.class, "startedActivityCount", 0);
        resetStatic(BondiAppOpenAdManager.class, "instance", null);
        resetStatic(BondiCallEndAdManager.class, "instance", null);
        clearStatic(FileProvider.class, "sCache");
        DatabaseStandIn.reset();
        resetStatic(com.google.firebase.storage.FirebaseStorage.class, "instance", null);
        AuthStandIn.reset();
        System.clearProperty("bondi.google.account");
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Static state of the app's own singletons outlives one test's Application (a phone starts a
     * new process instead), so each test starts them from their initial values.
     */
    static void resetStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties a static map that caches what belongs to one test's Application (its folders). */
    static void clearStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a verified email account, signs it in and writes users/{uid} as sign-up would. */
    static String signInVerified(String email, String password, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (!auth.signInWithEmailAndPassword(email, password).isSuccessful()) {
            auth.createUserWithEmailAndPassword(email, password);
            auth.getCurrentUser().sendEmailVerification();
            AuthStandIn.openLink(AuthStandIn.lastLink(email));
            auth.signOut();
            auth.signInWithEmailAndPassword(email, password);
        }
        String uid = auth.getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("email", email);
        user.put("name", name == null ? email.substring(0, email.indexOf('@')) : name);
        user.put("accountStatus", "active");
        db(null).child("users").child(uid).updateChildren(user);
        return uid;
    }

    static com.google.firebase.database.DatabaseReference db(String path) {
        return path == null
                ? FirebaseDatabase.getInstance().getReference()
                : FirebaseDatabase.getInstance().getReference(path);
    }

    /** The value at a path, read at once (the stand-in's get() is already complete). */
    static Object value(String path) {
        return db(path).get().getResult().getValue();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(json.get(key)));
        }
        return map;
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
