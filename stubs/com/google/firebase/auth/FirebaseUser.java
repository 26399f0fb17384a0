/*
 * Stand-in for Firebase Auth's FirebaseUser: one account of the FirebaseAuth stand-in, read and
 * changed in place. Calls on an account that was deleted fail with ERROR_USER_NOT_FOUND.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseUser {

    private final String uid;
    final String email;
    final Set<String> providers = new LinkedHashSet<>();
    String password;
    String phoneNumber;
    String displayName;
    String photoUrl;
    boolean emailVerified;
    private String idToken;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** The Firebase entry first, then each linked sign-in method. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(() -> "firebase");
        for (String provider : providers) {
            data.add(() -> provider);
        }
        return data;
    }

    public Task<Void> sendEmailVerification() {
        if (!isLive()) {
            return Tasks.forException(FirebaseAuth.noUser());
        }
        if (email == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_MISSING_EMAIL",
                    "This account has no email address."));
        }
        FirebaseAuth.mailLink(this, "verifyEmail",
                "Follow this link to verify your email address for Bondi: ");
        return Tasks.forResult(null);
    }

    /** Removes the account, its ID tokens and its session. */
    public Task<Void> delete() {
        // No recent-sign-in check is made here, unlike Firebase, which can fail delete with
        // FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
        if (!isLive()) {
            return Tasks.forException(FirebaseAuth.noUser());
        }
        FirebaseAuth.accounts.remove(uid);
        FirebaseAuth.idTokens.values().removeIf(uid::equals);
        if (FirebaseAuth.current == this) {
            FirebaseAuth.current = null;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        // Only a live account and the password rule are checked; Firebase can also refuse this
        // with FirebaseAuthRecentLoginRequiredException.
        FirebaseAuthException error = isLive() ? FirebaseAuth.checkPassword(newPassword)
                : FirebaseAuth.noUser();
        if (error != null) {
            return Tasks.forException(error);
        }
        password = newPassword;
        if (email != null) {
            providers.add(FirebaseAuth.PASSWORD_PROVIDER);
        }
        return Tasks.forResult(null);
    }

    /** Links the number the credential's SMS code proves, unless another account has it. */
    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        if (!isLive()) {
            return Tasks.forException(FirebaseAuth.noUser());
        }
        String phone;
        try {
            phone = FirebaseAuth.checkSmsCode(credential);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        FirebaseUser owner = FirebaseAuth.byPhone(phone);
        if (owner != null && owner != this) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        phoneNumber = phone;
        providers.add(PhoneAuthProvider.PROVIDER_ID);
        return Tasks.forResult(null);
    }

    /** The account's ID token; a new one when forceRefresh is set or none was issued yet. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!isLive()) {
            return Tasks.forException(FirebaseAuth.noUser());
        }
        // A stored token is reused until forceRefresh and never expires here; Firebase ID tokens
        // expire after an hour and the SDK then gets a new one.
        if (forceRefresh || idToken == null) {
            idToken = FirebaseAuth.issueIdToken(this);
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private boolean isLive() {
        return FirebaseAuth.accounts.get(uid) == this;
    }
}
