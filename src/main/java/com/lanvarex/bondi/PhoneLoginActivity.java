/*
 * Drives a two-step phone sign-in. It validates a country code and local number, asks Firebase
 * Phone Authentication to send an SMS code, then turns either an auto-detected credential or a
 * typed six-digit code into a Firebase sign-in. The verification callbacks store the verification
 * id and resend token that verifyOtp and later resends depend on, so the OTP field and buttons
 * only appear after onCodeSent. On success it merges a profile into users/<uid> in the Realtime
 * Database and opens HomeActivity whether or not that write succeeded. Three flags and a 60-second
 * CountDownTimer guard against duplicate requests and early resends.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthMissingActivityForRecaptchaException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneLoginActivity extends AppCompatActivity {

    private static final String TAG = "BONDI_PHONE_AUTH";

    /**
     * Database instance passed to FirebaseDatabase.getInstance in onCreate; the users node is
     * taken from it.
     */
    private static final String FIREBASE_DATABASE_URL =
            "https://sample-project-default-rtdb.example/";

    /**
     * Length of the resend lockout started in onCodeSent; with the one-second tick the label
     * counts down from 60s.
     */
    private static final long OTP_RESEND_COOLDOWN_MS = 60_000L;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference usersReference;

    private EditText countryCodeInput;
    private EditText phoneInput;
    private EditText otpInput;

    private Button sendOtpButton;
    private Button verifyOtpButton;
    private Button resendOtpButton;

    private TextView phoneStatusText;

    /**
     * Set by onCodeSent or onCodeAutoRetrievalTimeOut; verifyOtp refuses to build a credential
     * while it is null or empty, and a successful sign-in clears it.
     */
    private String verificationId = null;
    /**
     * Non-null only after onCodeSent; it decides whether the resend button is re-enabled after
     * failures or cooldown, and whether sendOtp(true) forces a resend.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken = null;

    /**
     * Re-entrancy guards: isSendingOtp stays true from the verifyPhoneNumber call until a callback
     * or caught exception clears it, and isVerifyingOtp stays true until the sign-in task
     * completes.
     */
    private boolean isSendingOtp = false;
    private boolean isVerifyingOtp = false;
    /**
     * While true, sendOtp(true) is rejected and onCodeAutoRetrievalTimeOut leaves the resend
     * button disabled.
     */
    private boolean isOtpCooldownActive = false;

    /**
     * At most one live cooldown timer; it is always cancelled before being replaced, so two timers
     * never race on the resend button.
     */
    private CountDownTimer otpResendTimer;

    /**
     * Kept as a field so every request, first send or resend, reports into the same shared state.
     */
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                // Instant or auto-retrieval path: the SDK supplies the credential itself, so
                // sign-in starts without the user typing a code.
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    Log.d(TAG, "Firebase phone verification completed automatically.");

                    isSendingOtp = false;
                    phoneStatusText.setText("Phone verification successful...");

                    signInWithPhoneCredential(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    isSendingOtp = false;
                    sendOtpButton.setEnabled(true);
                    // Send is re-enabled so the user can correct the number; resend is offered
                    // only if an earlier onCodeSent supplied a token.
                    resendOtpButton.setEnabled(resendToken != null);

                    phoneStatusText.setText("Phone verification failed");

                    Log.e(
                            TAG,
                            "Firebase Phone verification failed."
                                    + " | exception=" + e.getClass().getName()
                                    + " | errorCode=" + e.getMessage(),
                            e
                    );

                    // The exception type chooses which message the user sees; invalid-credential
                    // errors point at a malformed number.
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(
                                PhoneLoginActivity.this,
                                "Phone number সঠিক নয়। Country code সহ সঠিক number দিন।",
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (e instanceof FirebaseAuthMissingActivityForRecaptchaException) {
                        Toast.makeText(
                                PhoneLoginActivity.this,
                                "Phone verification security verification সম্পন্ন করা যায়নি।",
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Toast.makeText(
                                PhoneLoginActivity.this,
                                "OTP পাঠানো যায়নি। Firebase Phone Authentication configuration পরীক্ষা করুন।",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }

                @Override
                public void onCodeSent(
                        String newVerificationId,
                        PhoneAuthProvider.ForceResendingToken newToken
                ) {
                    // Id and token are saved first because verifyOtp and any later resend read
                    // them.
                    isSendingOtp = false;

                    verificationId = newVerificationId;
                    resendToken = newToken;

                    // Send stays disabled once a code has gone out; further requests go through
                    // the resend button and its cooldown.
                    sendOtpButton.setEnabled(false);
                    startOtpResendCooldown();

                    otpInput.setVisibility(View.VISIBLE);
                    verifyOtpButton.setVisibility(View.VISIBLE);
                    resendOtpButton.setVisibility(View.VISIBLE);

                    phoneStatusText.setText("SMS code পাঠানো হয়েছে। আপনার 6-digit OTP লিখুন।");

                    otpInput.requestFocus();

                    Log.d(TAG, "Firebase OTP code sent successfully.");

                    Toast.makeText(
                            PhoneLoginActivity.this,
                            "OTP পাঠানো হয়েছে",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                @Override
                public void onCodeAutoRetrievalTimeOut(String timeoutVerificationId) {
                    // The id passed here replaces the stored one, so manual code entry still works
                    // after auto-retrieval gives up.
                    verificationId = timeoutVerificationId;
                    isSendingOtp = false;

                    sendOtpButton.setEnabled(false);
                    // During the cooldown, the timer's onFinish enables resend, so it is not
                    // enabled early here.
                    if (!isOtpCooldownActive) {
                        resendOtpButton.setEnabled(resendToken != null);
                    }

                    phoneStatusText.setText(
                            "OTP auto verification timeout হয়েছে। SMS থেকে code লিখুন।"
                    );

                    Log.d(TAG, "OTP auto-retrieval timeout.");
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_login);

        firebaseAuth = FirebaseAuth.getInstance();
        // Each account is stored under this node by uid.
        usersReference = FirebaseDatabase.getInstance(FIREBASE_DATABASE_URL)
                .getReference("users");

        countryCodeInput = findViewById(R.id.countryCodeInput);
        phoneInput = findViewById(R.id.phoneInput);
        otpInput = findViewById(R.id.otpInput);

        sendOtpButton = findViewById(R.id.sendOtpButton);
        verifyOtpButton = findViewById(R.id.verifyOtpButton);
        resendOtpButton = findViewById(R.id.resendOtpButton);

        phoneStatusText = findViewById(R.id.phoneStatusText);

        // The OTP controls stay hidden until onCodeSent reveals them.
        otpInput.setVisibility(View.GONE);
        verifyOtpButton.setVisibility(View.GONE);
        resendOtpButton.setVisibility(View.GONE);

        // Taps are dropped while a request is in flight; sendOtp checks the same flag again after
        // validation.
        sendOtpButton.setOnClickListener(view -> {
            if (isSendingOtp) {
                return;
            }

            sendOtp(false);
        });

        verifyOtpButton.setOnClickListener(view -> {
            if (isVerifyingOtp) {
                return;
            }

            verifyOtp();
        });

        resendOtpButton.setOnClickListener(view -> {
            if (isSendingOtp) {
                return;
            }

            sendOtp(true);
        });
    }

    /**
     * Builds a plus-prefixed number from both fields, or returns null after putting an error on
     * the offending field and focusing it. Spaces are stripped from the code, and spaces, hyphens
     * and parentheses from the number, before the checks. For example "+44" and "(012) 345-6789"
     * become "+44" and "0123456789"; suffix "44" passes the one-to-four-digit rule and the ten
     * digits pass six to fifteen, giving "+440123456789".
     */
    private String getFullPhoneNumber() {
        String countryCodeRaw = countryCodeInput.getText().toString().trim();

        String phoneNumberRaw = phoneInput.getText().toString().trim();

        String countryCode = countryCodeRaw
                .replace(" ", "");

        String localPhoneNumber = phoneNumberRaw
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "");

        if (TextUtils.isEmpty(countryCode)) {
            countryCodeInput.setError("Country code লিখুন");
            countryCodeInput.requestFocus();
            return null;
        }

        if (!countryCode.startsWith("+")) {
            countryCodeInput.setError("Country code + দিয়ে শুরু করুন। যেমন +880");
            countryCodeInput.requestFocus();
            return null;
        }

        // Drops the plus so only the digits are matched.
        String countrySuffix = countryCode.substring(1);

        if (!countrySuffix.matches("\\d{1,4}")) {
            countryCodeInput.setError("সঠিক country code লিখুন");
            countryCodeInput.requestFocus();
            return null;
        }

        if (TextUtils.isEmpty(localPhoneNumber)) {
            phoneInput.setError("Phone number লিখুন");
            phoneInput.requestFocus();
            return null;
        }

        if (!localPhoneNumber.matches("\\d{6,15}")) {
            phoneInput.setError("সঠিক phone number লিখুন");
            phoneInput.requestFocus();
            return null;
        }

        String fullPhoneNumber = countryCode + localPhoneNumber;

        // Only the length of the local number is logged, not its digits.
        Log.d(
                TAG,
                "Phone number prepared successfully."
                        + " Country code=" + countryCode
                        + ", local number length=" + localPhoneNumber.length()
        );

        return fullPhoneNumber;
    }

    /**
     * Starts or repeats phone verification. The cooldown check comes first, so a resend during the
     * lockout only shows a message and validates nothing; the outcome arrives later through
     * phoneCallbacks, which clear isSendingOtp.
     */
    private void sendOtp(boolean isResend) {
        if (isResend && isOtpCooldownActive) {
            Toast.makeText(
                    this,
                    "কিছুক্ষণ অপেক্ষা করে আবার OTP request করুন।",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        String fullPhoneNumber = getFullPhoneNumber();

        if (fullPhoneNumber == null) {
            return;
        }

        if (isSendingOtp) {
            return;
        }

        // Set before the SDK call so a second tap during the request is ignored.
        isSendingOtp = true;

        sendOtpButton.setEnabled(false);
        resendOtpButton.setEnabled(false);

        phoneStatusText.setText("SMS verification code পাঠানো হচ্ছে...");

        Log.d(
                TAG,
                "Starting Firebase Phone Authentication."
                        + " Resend=" + isResend
                        + ", countryCode=" + countryCodeInput.getText().toString().trim()
        );

        // setActivity lets the SDK run its reCAPTCHA or app-verification flow from this screen;
        // the 60-second timeout bounds auto-retrieval, after which onCodeAutoRetrievalTimeOut
        // fires.
        PhoneAuthOptions.Builder optionsBuilder =
                PhoneAuthOptions.newBuilder(firebaseAuth)
                        .setPhoneNumber(fullPhoneNumber)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(this)
                        .setCallbacks(phoneCallbacks);

        // Without a token from an earlier onCodeSent, a resend goes out as a plain new request.
        if (isResend && resendToken != null) {
            Log.d(TAG, "Using Firebase ForceResendingToken.");

            optionsBuilder.setForceResendingToken(resendToken);
        }

        PhoneAuthOptions options = optionsBuilder.build();

        // Synchronous failures from starting the request land here rather than in
        // onVerificationFailed, so the same button state is restored by hand.
        try {
            PhoneAuthProvider.verifyPhoneNumber(options);
        } catch (Exception e) {
            isSendingOtp = false;

            sendOtpButton.setEnabled(true);
            resendOtpButton.setEnabled(resendToken != null);

            phoneStatusText.setText("Phone verification failed");

            Log.e(
                    TAG,
                    "Unexpected error while requesting OTP: "
                            + e.getClass().getName()
                            + " | message=" + e.getMessage(),
                    e
            );

            Toast.makeText(
                    this,
                    "OTP request শুরু করা যায়নি। আবার চেষ্টা করুন।",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Starts the 60-second lockout, cancelling any earlier timer first so only one can later reset
     * the flag and the button text.
     */
    private void startOtpResendCooldown() {
        if (otpResendTimer != null) {
            otpResendTimer.cancel();
            otpResendTimer = null;
        }

        isOtpCooldownActive = true;

        resendOtpButton.setEnabled(false);

        otpResendTimer = new CountDownTimer(OTP_RESEND_COOLDOWN_MS, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Round up so the label shows whole seconds remaining
                long seconds = (millisUntilFinished + 999L) / 1000L;

                // With 59,400 ms left, (59,400 + 999) / 1000 = 60, so the label reads 60s; with
                // 400 ms left it reads 1s rather than 0s.
                resendOtpButton.setText("Resend OTP (" + seconds + "s)");
            }

            @Override
            public void onFinish() {
                isOtpCooldownActive = false;

                resendOtpButton.setText("Resend OTP");
                // Resend comes back only if a token exists; a successful sign-in nulls the token
                // but also cancels this timer first.
                resendOtpButton.setEnabled(resendToken != null);

                otpResendTimer = null;
            }
        }.start();
    }

    /**
     * Checks in order that a code was requested, that the field is not empty and that it is
     * exactly six digits; each failure returns before any state changes. Only then does it lock
     * the button and pass a credential built from the stored id to signInWithPhoneCredential.
     */
    private void verifyOtp() {
        if (TextUtils.isEmpty(verificationId)) {
            Toast.makeText(
                    this,
                    "আগে OTP request করুন।",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        String code = otpInput.getText().toString().trim();

        if (TextUtils.isEmpty(code)) {
            otpInput.setError("OTP লিখুন");
            otpInput.requestFocus();
            return;
        }

        if (!code.matches("\\d{6}")) {
            otpInput.setError("6 digit OTP লিখুন");
            otpInput.requestFocus();
            return;
        }

        // Checked after validation, so a rejected entry never leaves the flag set.
        if (isVerifyingOtp) {
            return;
        }

        isVerifyingOtp = true;

        verifyOtpButton.setEnabled(false);

        phoneStatusText.setText("OTP যাচাই করা হচ্ছে...");

        PhoneAuthCredential credential =
                PhoneAuthProvider.getCredential(
                        verificationId,
                        code
                );

        Log.d(TAG, "Submitting OTP credential to Firebase.");

        signInWithPhoneCredential(credential);
    }

    /**
     * Shared by manual entry and onVerificationCompleted. The listener is bound to this activity,
     * so it is dropped if the activity stops before the task finishes. Failure re-enables the
     * verify button and keeps the verification id, so the user can retry the code.
     */
    private void signInWithPhoneCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    isVerifyingOtp = false;

                    verifyOtpButton.setEnabled(true);

                    if (!task.isSuccessful()) {
                        Exception exception = task.getException();

                        Log.e(
                                TAG,
                                "Firebase phone sign-in failed."
                                        + " | exception="
                                        + (
                                        exception != null
                                                ? exception.getClass().getName()
                                                : "null"
                                )
                                        + " | message="
                                        + (
                                        exception != null
                                                ? exception.getMessage()
                                                : "null"
                                ),
                                exception
                        );

                        phoneStatusText.setText("OTP verification failed");

                        // No code was ever sent, so the user can only retry from the send button.
                        if (TextUtils.isEmpty(verificationId)) {
                            sendOtpButton.setEnabled(true);
                        }

                        Toast.makeText(
                                this,
                                "OTP সঠিক নয় অথবা verification failed। আবার চেষ্টা করুন।",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    // The null check stops savePhoneUserAndOpenHome from being reached without a
                    // uid.
                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    if (user == null) {
                        Log.e(
                                TAG,
                                "Phone sign-in succeeded but FirebaseUser is null."
                        );

                        Toast.makeText(
                                this,
                                "Account information পাওয়া যায়নি।",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    Log.d(TAG, "Firebase phone login successful.");

                    // Clears all request state and the running timer so nothing from this attempt
                    // fires after the screen leaves.
                    verificationId = null;
                    resendToken = null;
                    isVerifyingOtp = false;
                    isSendingOtp = false;

                    if (otpResendTimer != null) {
                        otpResendTimer.cancel();
                        otpResendTimer = null;
                    }

                    isOtpCooldownActive = false;

                    savePhoneUserAndOpenHome(user);
                });
    }

    /**
     * Merges fields into users/<uid> with updateChildren, so stored keys not listed here keep
     * their values.
     */
    private void savePhoneUserAndOpenHome(FirebaseUser user) {
        if (user == null) {
            return;
        }

        String uid = user.getUid();

        String phoneNumber = user.getPhoneNumber();

        Map<String, Object> userMap = new HashMap<>();

        userMap.put("uid", uid);
        // A null phone number is stored as an empty string.
        userMap.put("phoneNumber", phoneNumber == null ? "" : phoneNumber);
        userMap.put("phoneVerified", true);
        userMap.put("accountStatus", "active");
        userMap.put("authProvider", "phone");
        // Device clock time in milliseconds, not a server timestamp.
        userMap.put("lastLoginAt", System.currentTimeMillis());

        usersReference.child(uid)
                .updateChildren(userMap)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Exception exception = task.getException();

                        Log.e(
                                TAG,
                                "Failed to update users/" + uid
                                        + " in Realtime Database."
                                        + " | message="
                                        + (
                                        exception != null
                                                ? exception.getMessage()
                                                : "null"
                                ),
                                exception
                        );
                    } else {
                        Log.d(TAG, "Phone user data updated successfully.");
                    }

                    // Navigation runs on both branches, so a failed database write is only logged
                    // and does not block login.
                    openHomeActivity(uid);
                });
    }

    private void openHomeActivity(String uid) {
        Toast.makeText(
                this,
                "Phone Login successful",
                Toast.LENGTH_SHORT
        ).show();

        Intent intent = new Intent(
                PhoneLoginActivity.this,
                HomeActivity.class
        );

        intent.putExtra("USER_ID", uid);
        // CLEAR_TOP removes activities above an existing HomeActivity in the task, and finish()
        // removes this screen so Back does not return to it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );

        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its onTick and onFinish never touch views of a destroyed activity.
        if (otpResendTimer != null) {
            otpResendTimer.cancel();
            otpResendTimer = null;
        }

        isOtpCooldownActive = false;

        super.onDestroy();

        Log.d(TAG, "PhoneLoginActivity destroyed.");
    }
}
