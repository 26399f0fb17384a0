/*
 * Static helpers that decide whether the signed-in Firebase user may use a screen, and send the
 * app back to login when not. getCurrentUid turns a missing or blank UID into null, and the UID
 * checks compare it with an optional expected UID, where blank means any signed-in user.
 * requireValidSession reads that expected UID from the USER_ID intent extra, and
 * openAuthenticatedActivity writes the current UID into the same extra, so a screen opened through
 * it passes its own check. Any failed check ends in forceLogoutAndOpenLogin.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Central session guard for Firebase Authentication.
 *
 * Treats FirebaseAuth.getCurrentUser() as the only trusted source of truth and
 * validates any caller-supplied UID against it before reading or writing user data.
 */
public final class FirebaseSessionManager {

    /**
     * No instances; every member is static.
     */
    private FirebaseSessionManager() {
    }

    @Nullable
    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    @Nullable
    public static String getCurrentUid() {
        FirebaseUser user = getCurrentUser();
        if (user == null) return null;
        String uid = user.getUid();
        // A blank UID is reported as null, so callers only need one null check.
        return uid == null || uid.trim().isEmpty() ? null : uid;
    }

    public static boolean isSignedIn() {
        return getCurrentUid() != null;
    }

    /**
     * @return true when the current auth UID can be trusted for this caller.
     * When {@code expectedUid} is empty, this returns true for any signed-in user.
     */
    public static boolean isUidValid(@Nullable String expectedUid) {
        String currentUid = getCurrentUid();
        if (currentUid == null) return false;
        if (expectedUid == null || expectedUid.trim().isEmpty()) return true;
        // The match is exact and case-sensitive; a UID with extra spaces does not match.
        return currentUid.equals(expectedUid);
    }

    /**
     * Returns the current UID only when it is safe for this screen to use. A
     * supplied UID that differs from the signed-in user yields null.
     */
    @Nullable
    public static String getTrustedUid(@Nullable String expectedUid) {
        String currentUid = getCurrentUid();
        if (currentUid == null) return null;
        if (expectedUid != null && !expectedUid.trim().isEmpty() && !currentUid.equals(expectedUid)) {
            return null;
        }
        return currentUid;
    }

    /**
     * Use in onCreate for activities that are launched with USER_ID. If no user
     * is signed in or the USER_ID does not match, the task stack is cleared and
     * the user goes to Login.
     */
    public static boolean requireValidSession(@Nullable Activity activity) {
        // An activity already finishing gets false without a second logout or login launch.
        if (activity == null || activity.isFinishing()) return false;

        Intent intent = activity.getIntent();
        // A missing intent or extra counts as blank, which lets any signed-in user pass.
        String expectedUid = intent == null ? null : intent.getStringExtra("USER_ID");
        String trustedUid = getTrustedUid(expectedUid);
        if (trustedUid != null) return true;

        forceLogoutAndOpenLogin(activity);
        return false;
    }

    public static void forceLogoutAndOpenLogin(@Nullable Activity activity) {
        if (activity == null) return;

        // Signing out first means later getCurrentUser calls return null, so screens checking for
        // a null user stop their setup too.
        FirebaseAuth.getInstance().signOut();

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to a signed-in
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Launches an authenticated destination using the latest Firebase UID.
     */
    public static boolean openAuthenticatedActivity(@Nullable Activity activity,
                                                    @Nullable Class<?> destination) {
        if (activity == null || destination == null) return false;

        // Uses the UID at launch time rather than a cached one, so the destination's USER_ID check
        // compares against the same account.
        String uid = getCurrentUid();
        if (uid == null) {
            forceLogoutAndOpenLogin(activity);
            return false;
        }

        Intent intent = new Intent(activity, destination);
        intent.putExtra("USER_ID", uid);
        activity.startActivity(intent);
        return true;
    }
}
