/*
 * Stand-in for Firebase Auth's FirebaseAuth: a sign-in service kept in this JVM's memory. It holds
 * the accounts, the signed-in account, the ID tokens it issued (uidForIdToken maps them back for
 * the server replacement), the action codes it mailed and the SMS codes it sent. Mail and SMS are
 * logged and kept in AuthStandIn's outbox. Each Task it returns is already complete, so its
 * listeners run as soon as they are added (on the main thread when given an Activity).
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every account, token and code only in static fields, so they last as long as the process
 * and are shared by all callers; AuthStandIn.reset clears them. Unlike Firebase Auth, nothing is
 * persisted across restarts and no network or project configuration is used. Each failure is a
 * failed Task built here with an error code of its own choosing, not a server reply.
 */
public class FirebaseAuth {

    static final String PASSWORD_PROVIDER = "password";
    static final String ACTION_URL = "https://bondi.example/__/auth/action?mode=";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>();
    /** ID token -> uid. */
    static final Map<String, String> idTokens = new ConcurrentHashMap<>();
    /** Mailed action code -> mode, uid, email. */
    static final Map<String, String[]> actionCodes = new ConcurrentHashMap<>();
    /** Verification id -> phone number, SMS code. */
    static final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    static final List<String> outbox = new CopyOnWriteArrayList<>();
    static volatile FirebaseUser current;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The uid of the live account an ID token from getIdToken belongs to, or null. */
    public static String uidForIdToken(String idToken) {
        String uid = idToken == null ? null : idTokens.get(idToken);
        return uid != null && accounts.containsKey(uid) ? uid : null;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public String getUid() {
        FirebaseUser user = current;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        current = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        FirebaseAuthException weak = checkPassword(password);
        if (weak != null) {
            return Tasks.forException(weak);
        }
        if (byEmail(address) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = newAccount(address);
        user.password = password;
        user.providers.add(PASSWORD_PROVIDER);
        return signIn(user, true);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = byEmail(email.trim().toLowerCase(Locale.ROOT));
        if (user == null) {
            return Tasks.forException(noUser());
        }
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signIn(user, false);
    }

    /** Phone: finds or creates the account with the verified number. Google: the token's email. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            String phone;
            try {
                phone = checkSmsCode((PhoneAuthCredential) credential);
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
            FirebaseUser user = byPhone(phone);
            boolean isNew = user == null;
            if (isNew) {
                user = newAccount(null);
                user.phoneNumber = phone;
                user.providers.add(PhoneAuthProvider.PROVIDER_ID);
            }
            return signIn(user, isNew);
        }
        JSONObject claims;
        try {
            // Only the payload part is decoded; the signature part is never checked, unlike
            // Firebase, which verifies the Google ID token before signing in.
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(
                    credential.idToken.split("\\.")[1]), StandardCharsets.UTF_8));
            if (!"https://accounts.google.com".equals(claims.getString("iss"))
                    || claims.getLong("exp") * 1000L < System.currentTimeMillis()) {
                throw new IllegalArgumentException("expired");
            }
        } catch (Exception e) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        String email = claims.optString("email").toLowerCase(Locale.ROOT);
        FirebaseUser user = byEmail(email);
        boolean isNew = user == null;
        if (isNew) {
            user = newAccount(email);
        } else if (!user.emailVerified) {
            // Google proves the mailbox; an unverified password on the address is dropped.
            user.password = null;
            user.providers.remove(PASSWORD_PROVIDER);
        }
        user.providers.add(GoogleAuthProvider.PROVIDER_ID);
        user.emailVerified = true;
        if (user.displayName == null) {
            user.displayName = claims.optString("name", null);
        }
        if (user.photoUrl == null) {
            user.photoUrl = claims.optString("picture", null);
        }
        return signIn(user, isNew);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        FirebaseUser user = byEmail(email.trim().toLowerCase(Locale.ROOT));
        if (user == null) {
            return Tasks.forException(noUser());
        }
        mailLink(user, "resetPassword",
                "Follow this link to reset your Bondi password for " + user.email + ": ");
        return Tasks.forResult(null);
    }

    /** Gives the email of the account a password reset code belongs to. */
    public Task<String> verifyPasswordResetCode(String code) {
        FirebaseUser user = actionTarget(code, "resetPassword");
        return user == null ? Tasks.forException(badActionCode()) : Tasks.forResult(user.email);
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        FirebaseUser user = actionTarget(code, "resetPassword");
        if (user == null) {
            return Tasks.forException(badActionCode());
        }
        FirebaseAuthException weak = checkPassword(newPassword);
        if (weak != null) {
            return Tasks.forException(weak);
        }
        actionCodes.remove(code);
        user.password = newPassword;
        user.providers.add(PASSWORD_PROVIDER);
        user.emailVerified = true;
        return Tasks.forResult(null);
    }

    private static Task<AuthResult> signIn(FirebaseUser user, boolean isNew) {
        current = user;
        AuthResult result = () -> () -> isNew;
        return Tasks.forResult(result);
    }

    private static FirebaseUser newAccount(String email) {
        FirebaseUser user = new FirebaseUser(randomText(28), email);
        accounts.put(user.getUid(), user);
        return user;
    }

    private static FirebaseUser byEmail(String email) {
        return accounts.values().stream()
                .filter(u -> email.equals(u.email)).findFirst().orElse(null);
    }

    static FirebaseUser byPhone(String phone) {
        return accounts.values().stream()
                .filter(u -> phone.equals(u.phoneNumber)).findFirst().orElse(null);
    }

    static FirebaseAuthException noUser() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier."
                        + " The user may have been deleted.");
    }

    static FirebaseAuthException checkPassword(String password) {
        return password != null && password.length() >= 6 ? null
                : new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private static FirebaseAuthException badActionCode() {
        return new FirebaseAuthException("ERROR_INVALID_ACTION_CODE",
                "The out of band code is invalid. This can happen if the code is malformed,"
                        + " expired, or has already been used.");
    }

    static String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return text.toString();
    }

    /** Hands a mail or SMS to its recipient: logged, printed and kept in the outbox. */
    static void deliver(String recipient, String text) {
        String entry = "To " + recipient + ": " + text;
        outbox.add(entry);
        Log.i("FirebaseAuth", entry);
        System.out.println("[auth stand-in] " + entry);
    }

    static void mailLink(FirebaseUser user, String mode, String text) {
        String code = randomText(40);
        // A code stays valid until it is used or reset, with no expiry, unlike Firebase's mailed
        // action codes, which expire.
        actionCodes.put(code, new String[] {mode, user.getUid(), user.email});
        deliver(user.email, text + ACTION_URL + mode + "&oobCode=" + code);
    }

    /** The live account an unused action code of this mode was mailed for, or null. */
    static FirebaseUser actionTarget(String code, String mode) {
        String[] entry = code == null ? null : actionCodes.get(code);
        FirebaseUser user = entry == null || !entry[0].equals(mode) ? null : accounts.get(entry[1]);
        return user != null && entry[2].equals(user.email) ? user : null;
    }

    /** Sends a fresh 6-digit code to the number and gives its verification id. */
    static String sendSmsCode(String phone) {
        String verificationId = randomText(32);
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        // The code never expires, unlike the SMS codes Firebase sends.
        smsCodes.put(verificationId, new String[] {phone, code});
        deliver(phone, code + " is your verification code for Bondi.");
        return verificationId;
    }

    /** The phone number a credential proves; its code is used up. */
    static String checkSmsCode(PhoneAuthCredential credential)
            throws FirebaseAuthInvalidCredentialsException {
        String[] sent = credential.verificationId == null ? null
                : smsCodes.get(credential.verificationId);
        if (sent == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid.");
        }
        if (!sent[1].equals(credential.smsCode)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is"
                            + " invalid. Please resend the verification code sms and be sure to"
                            + " use the verification code provided by the user.");
        }
        smsCodes.remove(credential.verificationId);
        return sent[0];
    }

    /** A new JWT-shaped (unsigned) ID token for the account, registered for uidForIdToken. */
    static String issueIdToken(FirebaseUser user) {
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> claims = new HashMap<>();
        claims.put("iss", "https://securetoken.google.com/bondi");
        claims.put("sub", user.getUid());
        claims.put("iat", now);
        claims.put("exp", now + 3600L);
        claims.put("jti", randomText(16));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The header declares alg none and the third part is left empty, so the token is unsigned,
        // unlike Firebase ID tokens, which are RS256-signed.
        String token = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(
                StandardCharsets.UTF_8)) + "." + base64.encodeToString(
                new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8)) + ".";
        idTokens.put(token, user.getUid());
        return token;
    }
}
