/*
 * Runs the login screen. On start it checks for an existing session, then lets users sign in by
 * email and password or by a Google ID token from Credential Manager, and it can also send
 * password-reset and verification emails. Every successful path ends in openHomeActivity, which
 * starts HomeActivity with the user's uid and finishes this screen. There is one boolean flag per
 * pending request, and each flag blocks repeat taps until its own completion path clears it.
 * Google sign-in also writes a profile record under the "users" node of the Realtime Database
 * without waiting for the write, and a main-thread Handler counts down a one-minute lock on the
 * password-reset button.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {

    /**
     * This value is passed as the server client ID when the Google ID-token request is built in
     * signInWithGoogle.
     */
    private static final String GOOGLE_WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The reset lock lasts 60 000 ms, counted from the moment the reset request completes, not
     * from the tap.
     */
    private static final long RESET_COOLDOWN_MS = 60 * 1000L;

    /**
     * getInstance with this URL selects that Realtime Database instance; only its "users" child is
     * used here.
     */
    private static final String FIREBASE_DATABASE_URL =
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";

    private EditText emailInput;
    private EditText passwordInput;
    private ImageView passwordVisibilityToggle;

    private Button loginButton;
    private Button registerButton;
    private TextView forgotPasswordButton;
    private TextView resendVerificationButton;

    private View googleLoginButton;
    private View phoneLoginButton;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference usersReference;

    private CredentialManager credentialManager;
    private ExecutorService googleExecutor;

    /**
     * Flipped on every tap of the eye icon. True selects plain-text display with the ic_eye icon,
     * and false selects masking with ic_eye_off.
     */
    private boolean isPasswordVisible = false;

    /**
     * Each flag is set before its asynchronous request starts and cleared in that request's
     * completion paths, so a second tap during the request returns early instead of starting a
     * duplicate call.
     */
    private boolean isLoggingIn = false;
    private boolean isSendingReset = false;
    private boolean isSendingVerification = false;
    private boolean isGoogleLoggingIn = false;

    /**
     * Epoch time in milliseconds until which reset emails are refused; 0 means no cooldown is
     * active.
     */
    private long resetCooldownUntil = 0L;
    /**
     * Bound to the main looper so the countdown runnable can update the button directly.
     */
    private final Handler resetHandler = new Handler(Looper.getMainLooper());

    /**
     * The countdown re-posts itself, and on each run it recomputes the time left from
     * resetCooldownUntil instead of counting ticks, so a late run still shows the right value.
     */
    private final Runnable resetCooldownRunnable = new Runnable() {
        @Override
        public void run() {
            long remainingMillis = resetCooldownUntil - System.currentTimeMillis();

            // Once the deadline has passed, the cooldown is cleared and the button is restored;
            // returning without re-posting ends the loop.
            if (remainingMillis <= 0) {
                resetCooldownUntil = 0L;

                if (forgotPasswordButton != null) {
                    forgotPasswordButton.setEnabled(true);
                    forgotPasswordButton.setText("Forgot password?");
                }

                return;
            }

            if (forgotPasswordButton != null) {
                // Rounds up to whole seconds so the label never shows 0 while time remains: 59 001
                // ms gives (59 001 + 999) / 1000 = 60, and 1 ms gives 1.
                long remainingSeconds = (remainingMillis + 999L) / 1000L;
                forgotPasswordButton.setText(
                        "Reset email আবার পাঠাতে " + remainingSeconds + "s"
                );
            }

            // Re-posts every second until the branch above stops it; onDestroy removes any run
            // still pending.
            resetHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Binds the views, then sends an already signed-in user straight home before any sign-in
     * machinery is built. That early return skips all listener setup, since the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        resendVerificationButton = findViewById(R.id.resendVerificationButton);
        googleLoginButton = findViewById(R.id.googleLoginButton);
        phoneLoginButton = findViewById(R.id.phoneLoginButton);
        passwordVisibilityToggle = findViewById(R.id.passwordVisibilityToggle);

        passwordVisibilityToggle.setOnClickListener(v -> {
            isPasswordVisible = !isPasswordVisible;

            // Setting a new transformation method moves the cursor, so its position is saved
            // first; getSelectionStart returns -1 when there is none, and the check below skips
            // that case.
            int cursorPosition = passwordInput.getSelectionStart();

            if (isPasswordVisible) {
                passwordInput.setTransformationMethod(
                        HideReturnsTransformationMethod.getInstance()
                );
                passwordVisibilityToggle.setImageResource(R.drawable.ic_eye);
                passwordVisibilityToggle.setContentDescription("Hide password");
            } else {
                passwordInput.setTransformationMethod(
                        PasswordTransformationMethod.getInstance()
                );
                passwordVisibilityToggle.setImageResource(R.drawable.ic_eye_off);
                passwordVisibilityToggle.setContentDescription("Show password");
            }

            // Clamped to the text length so setSelection stays within range.
            if (cursorPosition >= 0) {
                passwordInput.setSelection(
                        Math.min(cursorPosition, passwordInput.getText().length())
                );
            }
        });

        firebaseAuth = FirebaseAuth.getInstance();
        usersReference = FirebaseDatabase.getInstance(FIREBASE_DATABASE_URL)
                .getReference("users");

        // A session that FirebaseAuth kept from an earlier run, or null.
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        if (currentUser != null) {
            // Google or phone accounts skip the verification check below. Any linked provider
            // counts, so an email account that also has Google linked passes too.
            boolean isGoogleOrPhoneUser = currentUser.getProviderData()
                    .stream()
                    .anyMatch(profile -> {
                        String providerId = profile.getProviderId();

                        return GoogleAuthProvider.PROVIDER_ID.equals(providerId)
                                || PhoneAuthProvider.PROVIDER_ID.equals(providerId);
                    });

            // Either condition sends the user home without showing the login form.
            if (currentUser.isEmailVerified() || isGoogleOrPhoneUser) {
                openHomeActivity(currentUser.getUid());
                return;
            }

            // An unverified email/password session is dropped here, so the user must log in again
            // and pass the checks in loginUser.
            firebaseAuth.signOut();
        }

        // Reached only when the screen stays open. Credential Manager callbacks run on this single
        // background thread and switch to the UI thread themselves.
        credentialManager = CredentialManager.create(this);
        googleExecutor = Executors.newSingleThreadExecutor();

        loginButton.setOnClickListener(v -> {
            // This guard and the one at the top of loginUser read the same flag.
            if (isLoggingIn) return;
            loginUser();
        });

        registerButton.setOnClickListener(v ->
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class))
        );

        forgotPasswordButton.setOnClickListener(v -> sendPasswordResetEmail());

        findViewById(R.id.recoverWithPhoneButton).setOnClickListener(v ->
                startActivity(new Intent(LoginActivity.this, PasswordRecoveryActivity.class))
        );

        resendVerificationButton.setOnClickListener(v -> resendVerificationEmail());

        googleLoginButton.setOnClickListener(v -> {
            if (isGoogleLoggingIn) return;
            signInWithGoogle();
        });

        phoneLoginButton.setOnClickListener(v ->
                startActivity(new Intent(LoginActivity.this, PhoneLoginActivity.class))
        );
    }

    /**
     * Validates the form, signs in with Firebase and lets the user through only if the email is
     * verified; an unverified sign-in is undone at once.
     */
    private void loginUser() {
        if (isLoggingIn) return;

        // The email is trimmed but the password is taken as typed, so leading or trailing spaces
        // in a password count.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailInput.setError("Email লিখুন");
            emailInput.requestFocus();
            return;
        }

        // Format check with Android's built-in email pattern. It runs after the empty check so
        // each case gets its own error.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("সঠিক Email address লিখুন");
            emailInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            passwordInput.setError("Password লিখুন");
            passwordInput.requestFocus();
            return;
        }

        // The button stays disabled until the completion listener runs. Because the listener is
        // bound to this activity, it runs on the main thread.
        isLoggingIn = true;
        loginButton.setEnabled(false);

        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    // Cleared before any branch so every outcome below, success or failure, leaves
                    // the button usable again.
                    isLoggingIn = false;
                    loginButton.setEnabled(true);

                    if (!task.isSuccessful()) {
                        showLoginError(task.getException());
                        return;
                    }

                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    if (user == null) {
                        Toast.makeText(
                                this,
                                "Account information পাওয়া যায়নি।",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Email accounts must be verified to enter; the toast points the user to the
                    // resend button.
                    if (!user.isEmailVerified()) {
                        Toast.makeText(
                                this,
                                "আপনার Email এখনো verify করা হয়নি। নিচের 'Resend verification' ব্যবহার করুন।",
                                Toast.LENGTH_LONG
                        ).show();

                        // Signing out keeps the startup check in onCreate from picking up an
                        // unverified session later.
                        firebaseAuth.signOut();
                        return;
                    }

                    String uid = user.getUid();
                    Toast.makeText(this, "Login successful", Toast.LENGTH_SHORT).show();
                    openHomeActivity(uid);
                });
    }

    /**
     * Builds a Google ID-token request and hands it to Credential Manager. The callback either
     * passes the credential to handleGoogleCredential or resets the button and shows a mapped
     * error.
     */
    private void signInWithGoogle() {
        if (isGoogleLoggingIn) return;

        isGoogleLoggingIn = true;

        googleLoginButton.setEnabled(false);

        // Each attempt gets a fresh random UUID, which is set as the nonce of the ID-token request
        // only.
        String rawNonce = UUID.randomUUID().toString();

        // setFilterByAuthorizedAccounts(false) lets the picker offer every Google account on the
        // device, not only accounts that already authorized this client.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(GOOGLE_WEB_CLIENT_ID)
                .setNonce(rawNonce)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // The null argument is the optional cancellation signal. Results arrive on googleExecutor,
        // off the main thread.
        credentialManager.getCredentialAsync(
                this,
                request,
                null,
                googleExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        // Views and Toasts need the main thread, so both callbacks switch to it
                        // first. The try catches any failure in reading or handling the
                        // credential, so the Google button is always re-enabled.
                        runOnUiThread(() -> {
                            try {
                                Credential credential = result.getCredential();
                                handleGoogleCredential(credential);
                            } catch (Exception e) {
                                resetGoogleLoginState();

                                Toast.makeText(
                                        LoginActivity.this,
                                        "Google account information পড়া যায়নি। আবার চেষ্টা করুন।",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        runOnUiThread(() -> {
                            resetGoogleLoginState();

                            String errorMessage = getGoogleCredentialErrorMessage(e);

                            Toast.makeText(
                                    LoginActivity.this,
                                    errorMessage,
                                    Toast.LENGTH_LONG
                            ).show();
                        });
                    }
                }
        );
    }

    /**
     * Accepts only a CustomCredential whose type is the Google ID-token type, extracts the token
     * and exchanges it for a Firebase sign-in. Every rejection path resets the Google button
     * before showing a message.
     */
    private void handleGoogleCredential(@NonNull Credential credential) {
        if (!(credential instanceof CustomCredential)) {
            resetGoogleLoginState();

            Toast.makeText(
                    this,
                    "Google credential পাওয়া যায়নি",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        CustomCredential customCredential = (CustomCredential) credential;

        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                customCredential.getType()
        )) {
            resetGoogleLoginState();

            Toast.makeText(
                    this,
                    "অপরিচিত Google credential",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        try {
            // createFrom parses the credential's Bundle and can throw on malformed data; the outer
            // catch turns that into a generic error toast.
            GoogleIdTokenCredential googleIdTokenCredential =
                    GoogleIdTokenCredential.createFrom(customCredential.getData());

            String idToken = googleIdTokenCredential.getIdToken();

            if (TextUtils.isEmpty(idToken)) {
                resetGoogleLoginState();

                Toast.makeText(
                        this,
                        "Google ID token পাওয়া যায়নি",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            // The second argument is an access token, which is not needed when an ID token is
            // given.
            AuthCredential firebaseCredential =
                    GoogleAuthProvider.getCredential(idToken, null);

            firebaseAuth.signInWithCredential(firebaseCredential)
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                            if (firebaseUser != null) {
                                saveGoogleUserAndOpenHome(firebaseUser);
                            } else {
                                // When the task succeeded but no user is present, getException is
                                // normally null, so this branch usually only re-enables the button
                                // and shows no message.
                                resetGoogleLoginState();

                                Exception exception = task.getException();

                                if (exception != null) {
                                    exception.printStackTrace();

                                    Toast.makeText(
                                            this,
                                            exception.getMessage(),
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        } else {
                            resetGoogleLoginState();

                            Exception exception = task.getException();

                            if (exception != null) {
                                exception.printStackTrace();

                                Toast.makeText(
                                        this,
                                        exception.getMessage(),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    });

        } catch (Exception e) {
            resetGoogleLoginState();

            Toast.makeText(
                    this,
                    "Google Login-এ সমস্যা হয়েছে",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Checks for null again even though the caller already did, then saves the profile and opens
     * home. The database write is started but not awaited, so navigation never waits for it.
     */
    private void saveGoogleUserAndOpenHome(@Nullable FirebaseUser firebaseUser) {
        if (firebaseUser == null) {
            resetGoogleLoginState();

            Toast.makeText(
                    this,
                    "Google account information পাওয়া যায়নি।",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        String uid = firebaseUser.getUid();

        // ডাটাবেস সেভ আপডেট করার পাশাপাশি সাথে সাথে সরাসরি হোম পেজে নিয়ে যাবে
        saveOrUpdateGoogleUser(firebaseUser);
        openHomeActivity(uid);
    }

    /**
     * Does the same ID-token exchange as the Firebase step in handleGoogleCredential, but failures
     * go through showGoogleFirebaseError for mapped messages instead of the raw exception text.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential authCredential =
                GoogleAuthProvider.getCredential(idToken, null);

        firebaseAuth.signInWithCredential(authCredential)
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful()) {
                        resetGoogleLoginState();
                        showGoogleFirebaseError(task.getException());
                        return;
                    }

                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    if (firebaseUser == null) {
                        resetGoogleLoginState();

                        Toast.makeText(
                                this,
                                "Google account information পাওয়া যায়নি।",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    String uid = firebaseUser.getUid();

                    saveOrUpdateGoogleUser(firebaseUser);

                    openHomeActivity(uid);
                });
    }

    /**
     * Builds a partial record for users/<uid> and merges it with updateChildren, which changes
     * only the listed keys and leaves other fields of the record as they are.
     */
    private void saveOrUpdateGoogleUser(@NonNull FirebaseUser firebaseUser) {
        String uid = firebaseUser.getUid();
        String email = firebaseUser.getEmail();
        String name = firebaseUser.getDisplayName();
        // A missing photo becomes an empty string so the profileImage check below can skip it;
        // email and name fall back to empty strings the same way.
        String photoUrl = firebaseUser.getPhotoUrl() != null
                ? firebaseUser.getPhotoUrl().toString()
                : "";

        Map<String, Object> userData = new HashMap<>();

        userData.put("uid", uid);
        userData.put("email", email == null ? "" : email);
        userData.put("name", name == null ? "" : name);
        // Google users are always written as verified and active, whatever the stored record held
        // before.
        userData.put("emailVerified", true);
        userData.put("accountStatus", "active");
        userData.put("authProvider", GoogleAuthProvider.PROVIDER_ID);
        // Epoch milliseconds from the device clock, rewritten on every Google login.
        userData.put("lastLoginAt", System.currentTimeMillis());

        // profileImage is left out rather than written empty, so a missing Google photo never
        // clears an image already stored.
        if (!TextUtils.isEmpty(photoUrl)) {
            userData.put("profileImage", photoUrl);
        }

        // The failure listener does nothing, so a failed write is ignored and the login carries
        // on.
        usersReference.child(uid)
                .updateChildren(userData)
                .addOnFailureListener(e -> {
                    // Google login ব্যর্থ হবে না,
                    // শুধু user info database-এ update না হতে পারে।
                });
    }

    /**
     * Common exit for every successful login. It re-enables the Google button, passes the uid to
     * HomeActivity under the "USER_ID" extra and finishes this activity.
     */
    private void openHomeActivity(@NonNull String uid) {
        resetGoogleLoginState();

        Toast.makeText(
                this,
                "Login successful",
                Toast.LENGTH_SHORT
        ).show();

        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        intent.putExtra("USER_ID", uid);
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task, and
        // finish() below keeps Back from returning to this screen.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        startActivity(intent);
        finish();
    }

    /**
     * Clears the Google in-flight flag and re-enables its button; calling it more than once has no
     * further effect.
     */
    private void resetGoogleLoginState() {
        isGoogleLoggingIn = false;

        if (googleLoginButton != null) {
            googleLoginButton.setEnabled(true);
        }
    }

    /**
     * Maps a Credential Manager exception to a message by substring match on its lowercased text.
     * For example, "User canceled" contains "cancel" and gives the cancellation text, and text
     * containing "network" gives the connection hint. A null exception, a null message or any
     * other text gets the generic retry message.
     */
    @NonNull
    private String getGoogleCredentialErrorMessage(@Nullable Exception exception) {
        if (exception == null) {
            return "Google Login করা যায়নি। আবার চেষ্টা করুন।";
        }

        String message = exception.getMessage();

        if (message == null) {
            return "Google Login করা যায়নি। আবার চেষ্টা করুন।";
        }

        String cleanMessage = message.toLowerCase();

        if (cleanMessage.contains("cancel")
                || cleanMessage.contains("canceled")) {
            return "Google Login বাতিল করা হয়েছে।";
        }

        if (cleanMessage.contains("network")) {
            return "Internet connection পরীক্ষা করে আবার চেষ্টা করুন।";
        }

        return "Google Login করা যায়নি। আবার চেষ্টা করুন।";
    }

    /**
     * Uses the same substring mapping for Firebase sign-in failures, checked in order so the first
     * matching phrase wins; with no match the generic text stays.
     */
    private void showGoogleFirebaseError(@Nullable Exception exception) {
        String message = "Google Login করা যায়নি। আবার চেষ্টা করুন।";

        if (exception != null && exception.getMessage() != null) {
            String raw = exception.getMessage().toLowerCase();

            if (raw.contains("account-exists-with-different-credential")) {
                message =
                        "এই Email দিয়ে ইতিমধ্যে অন্য Login method-এর account আছে। " +
                                "আগে সেই method দিয়ে Login করুন।";
            } else if (raw.contains("network")) {
                message = "Internet connection পরীক্ষা করে আবার চেষ্টা করুন।";
            } else if (raw.contains("too-many-requests")) {
                message = "অনেকবার চেষ্টা করা হয়েছে। কিছুক্ষণ পরে আবার চেষ্টা করুন।";
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a reset email to the typed address after the same checks as login. Both the in-flight
     * flag and the cooldown deadline must be clear first.
     */
    private void sendPasswordResetEmail() {
        if (isSendingReset) return;

        // Returns silently while the cooldown runs; the button label already shows the seconds
        // left.
        if (resetCooldownUntil > System.currentTimeMillis()) {
            return;
        }

        String email = emailInput.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            emailInput.setError("Password reset করার জন্য Email লিখুন");
            emailInput.requestFocus();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("সঠিক Email address লিখুন");
            emailInput.requestFocus();
            return;
        }

        isSendingReset = true;
        // The button stays disabled through the request and then through the cooldown. Only
        // resetCooldownRunnable enables it again.
        forgotPasswordButton.setEnabled(false);

        firebaseAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(this, task -> {
                    isSendingReset = false;

                    // The cooldown starts whenever the request completes, whether or not it
                    // succeeded, and the toast below reads the same for both outcomes.
                    resetCooldownUntil =
                            System.currentTimeMillis() + RESET_COOLDOWN_MS;

                    // Removing before posting keeps a single countdown loop running, and the
                    // immediate post updates the label at once instead of a second later.
                    resetHandler.removeCallbacks(resetCooldownRunnable);
                    resetHandler.post(resetCooldownRunnable);

                    Toast.makeText(
                            this,
                            "যদি এই Email-এর Bondi account থাকে, password reset instructions পাঠানো হয়েছে। আপনার Inbox/Spam folder দেখুন।",
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Needs the password because the verification email is sent from a signed-in FirebaseUser. It
     * signs in, sends the email only if the address is still unverified, and signs out again on
     * every path where the sign-in succeeded.
     */
    private void resendVerificationEmail() {
        if (isSendingVerification) return;

        // Only emptiness is checked here, not the email pattern that loginUser applies.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailInput.setError("আপনার Registration-এর Email লিখুন");
            emailInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            passwordInput.setError("Verification email আবার পাঠাতে Password লিখুন");
            passwordInput.requestFocus();
            return;
        }

        isSendingVerification = true;
        resendVerificationButton.setEnabled(false);

        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    // Every failed sign-in here shows the same wrong-credentials message, with no
                    // mapping through showLoginError.
                    if (!task.isSuccessful()) {
                        isSendingVerification = false;
                        resendVerificationButton.setEnabled(true);

                        Toast.makeText(
                                this,
                                "Email অথবা Password সঠিক নয়।",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    if (user == null) {
                        isSendingVerification = false;
                        resendVerificationButton.setEnabled(true);

                        Toast.makeText(
                                this,
                                "Account information পাওয়া যায়নি।",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // If the address is already verified, nothing is sent and the temporary
                    // session is closed so the user can log in normally.
                    if (user.isEmailVerified()) {
                        isSendingVerification = false;
                        resendVerificationButton.setEnabled(true);

                        Toast.makeText(
                                this,
                                "আপনার Email ইতিমধ্যেই verified। এখন Login করতে পারবেন।",
                                Toast.LENGTH_LONG
                        ).show();

                        firebaseAuth.signOut();
                        return;
                    }

                    user.sendEmailVerification()
                            .addOnCompleteListener(this, verificationTask -> {
                                isSendingVerification = false;
                                resendVerificationButton.setEnabled(true);

                                // Signs out before reporting, whatever the send outcome, so this
                                // flow never leaves a session behind.
                                firebaseAuth.signOut();

                                if (verificationTask.isSuccessful()) {
                                    Toast.makeText(
                                            this,
                                            "Verification email আবার পাঠানো হয়েছে। Inbox/Spam folder দেখুন।",
                                            Toast.LENGTH_LONG
                                    ).show();
                                } else {
                                    Toast.makeText(
                                            this,
                                            "Verification email পাঠানো যায়নি। কিছুক্ষণ পরে আবার চেষ্টা করুন।",
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            });
                });
    }

    /**
     * Picks a login error message by substring match on the lowercased exception text, in the
     * order listed. A null exception or message keeps the default wrong-credentials text.
     */
    private void showLoginError(@Nullable Exception exception) {
        String message = "Email অথবা Password সঠিক নয়।";

        if (exception != null && exception.getMessage() != null) {
            String raw = exception.getMessage().toLowerCase();

            if (raw.contains("invalid-credential")
                    || raw.contains("invalid login credentials")) {
                message = "Email অথবা Password সঠিক নয়।";
            } else if (raw.contains("user-not-found")) {
                message = "এই Email দিয়ে কোনো Bondi account পাওয়া যায়নি।";
            } else if (raw.contains("wrong-password")) {
                message = "Password সঠিক নয়।";
            } else if (raw.contains("operation-not-allowed")) {
                message = "Email/Password Login Firebase-এ বর্তমানে বন্ধ আছে।";
            } else if (raw.contains("user-disabled")) {
                message = "এই account বর্তমানে disabled করা হয়েছে।";
            } else if (raw.contains("too-many-requests")) {
                message = "অনেকবার Login চেষ্টা করা হয়েছে। কিছুক্ষণ পরে আবার চেষ্টা করুন।";
            } else if (raw.contains("network")) {
                message = "Internet connection পরীক্ষা করে আবার চেষ্টা করুন।";
            } else if (raw.contains("email-already-in-use")) {
                message = "এই Email দিয়ে ইতিমধ্যে একটি account আছে।";
            } else {
                // Any text not recognized above is shown with the raw Firebase message appended.
                message = "Login করা যায়নি। Firebase error: "
                        + exception.getMessage();
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stops the countdown so it cannot run after the activity is gone, and shutdownNow interrupts
     * any pending Google work on the executor. googleExecutor is null when onCreate returned early
     * for a signed-in user.
     */
    @Override
    protected void onDestroy() {
        resetHandler.removeCallbacks(resetCooldownRunnable);

        if (googleExecutor != null) {
            googleExecutor.shutdownNow();
        }

        super.onDestroy();
    }
}
