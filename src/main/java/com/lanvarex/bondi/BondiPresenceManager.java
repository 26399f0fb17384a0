/*
 * Publishes the signed-in user's online flag and last-seen time to the Realtime Database under
 * users/<uid>, driven by the app's activity lifecycle. initialize registers the callbacks once,
 * and a count of started activities decides when the app is in the foreground. The first start
 * writes online, and the last stop schedules a delayed offline write on the main thread. All state
 * is static and shared by the callbacks, the delayed runnable and the write helpers. Each helper
 * re-reads the current Firebase user before writing, so a sign-out or account switch redirects or
 * suppresses the write.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public final class BondiPresenceManager {

    private static final String DATABASE_URL =
            "https://app-database.example/";

    /**
     * Grace period between the last activity stopping and the offline write. A start arriving
     * within it cancels the pending write, for example when an activity is stopped and started
     * again, so presence does not flicker.
     */
    private static final long OFFLINE_DELAY_MS = 1200L;

    private static final Handler MAIN_HANDLER =
            new Handler(Looper.getMainLooper());

    /**
     * Keeps the lifecycle callbacks from being registered twice.
     */
    private static boolean initialized = false;

    /**
     * Counts activities between onStart and onStop; zero means no screen of the app is started.
     */
    private static int startedActivityCount = 0;

    /**
     * Cached users/<uid> reference for the signed-in user; it is null and presenceUid is empty
     * when nobody is signed in.
     */
    private static DatabaseReference presenceRef;

    private static String presenceUid = "";

    // Marks the user offline once no activity is started anymore.
    private static final Runnable OFFLINE_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            // Writes only if nothing was started during the delay.
            if (startedActivityCount == 0) {
                setOffline();
            }
        }
    };

    private BondiPresenceManager() {
        // Do not create object.
    }

    public static synchronized void initialize(Application application) {
        if (application == null) {
            return;
        }

        // Later calls only pick up a possibly changed user.
        if (initialized) {
            refreshAuthenticatedUser();
            return;
        }

        initialized = true;

        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // No action needed.
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        startedActivityCount++;

                        // Cancels a pending offline write, so a quick restart keeps the user
                        // online without an offline write in between.
                        MAIN_HANDLER.removeCallbacks(OFFLINE_RUNNABLE);
                        refreshAuthenticatedUser();

                        // Only the 0 to 1 transition writes online here; further starts just
                        // increase the count.
                        if (startedActivityCount == 1) {
                            setOnline();
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        refreshAuthenticatedUser();

                        // Every resume of a started activity repeats the online write, which also
                        // registers the disconnect handler again, for example after the user
                        // signed in on the visible screen.
                        if (startedActivityCount > 0) {
                            setOnline();
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        // No action needed.
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Floored at zero, so a stop without a matching counted start cannot drive
                        // the count negative.
                        if (startedActivityCount > 0) {
                            startedActivityCount--;
                        }

                        if (startedActivityCount == 0) {
                            MAIN_HANDLER.removeCallbacks(OFFLINE_RUNNABLE);
                            // Posted with a delay rather than written at once, giving a following
                            // start the chance to cancel it.
                            MAIN_HANDLER.postDelayed(OFFLINE_RUNNABLE, OFFLINE_DELAY_MS);
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(
                            Activity activity,
                            Bundle outState
                    ) {
                        // No action needed.
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // No action needed.
                    }
                }
        );

        refreshAuthenticatedUser();
    }

    private static void refreshAuthenticatedUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        // Signing out clears the cache, so both write helpers return without writing.
        if (user == null) {
            presenceRef = null;
            presenceUid = "";
            return;
        }

        String uid = user.getUid();

        // An empty uid leaves the previous cache in place.
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        // Builds a new reference only when the uid changed or none exists yet, so repeated
        // refreshes reuse the same reference.
        if (!uid.equals(presenceUid) || presenceRef == null) {
            presenceUid = uid;

            presenceRef = FirebaseDatabase
                    .getInstance(DATABASE_URL)
                    .getReference("users")
                    .child(uid);
        }
    }

    private static void setOnline() {
        refreshAuthenticatedUser();

        if (presenceRef == null || TextUtils.isEmpty(presenceUid)) {
            return;
        }

        // The disconnect update is registered before the online write. If the connection drops,
        // the server then marks the user offline. Slash paths in updateChildren write nested
        // children without replacing their siblings, so the top-level fields and the presence
        // child are both kept in step.
        Map<String, Object> offlineData = new HashMap<>();

        offlineData.put("online", false);
        offlineData.put("lastSeen", ServerValue.TIMESTAMP);

        offlineData.put("presence/online", false);
        offlineData.put("presence/lastSeen", ServerValue.TIMESTAMP);

        // If the connection drops, Firebase sets the user offline.
        presenceRef.onDisconnect().updateChildren(offlineData);

        // The online write leaves lastSeen out, so lastSeen keeps the time the user last went
        // offline.
        Map<String, Object> onlineData = new HashMap<>();
        onlineData.put("online", true);
        onlineData.put("presence/online", true);

        presenceRef.updateChildren(onlineData);
    }

    private static void setOffline() {
        refreshAuthenticatedUser();

        if (presenceRef == null || TextUtils.isEmpty(presenceUid)) {
            return;
        }

        // Writes the same fields as the disconnect handler, with lastSeen taken from the server
        // clock.
        Map<String, Object> data = new HashMap<>();

        data.put("online", false);
        data.put("lastSeen", ServerValue.TIMESTAMP);

        data.put("presence/online", false);
        data.put("presence/lastSeen", ServerValue.TIMESTAMP);

        presenceRef.updateChildren(data);
    }
}
