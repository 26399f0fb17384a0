/*
 * Resets a forgotten password by proving control of a phone number through Firebase phone
 * authentication. requestOtp asks Firebase to send a code, and phoneCallbacks store the resulting
 * verificationId and resendToken. verifyOtp builds a credential from that id and the typed code,
 * or onVerificationCompleted supplies one directly, and authenticateExistingAccount signs in with
 * it. The password form is revealed only when that sign-in matches an existing account with a
 * phone number. resetPassword then changes the password of the signed-in user and signs out. Busy
 * flags block double taps while calls are pending, and otpCooldownUntil with cooldownRunnable
 * throttles repeated code requests.
 */
package com.lanvarex.bondi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class PasswordRecoveryActivity extends AppCompatActivity {
    /**
     * Wait enforced after every sent code before requestOtp will ask for another one.
     */
    private static final long OTP_COOLDOWN_MS = 60000L;

    private FirebaseAuth firebaseAuth;

    private EditText phoneInput;
    private EditText otpInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    private Button sendOtpButton;
    private Button verifyOtpButton;
    private Button resetPasswordButton;

    private TextView resendOtpText;
    private TextView statusText;
    private TextView backButton;
    private View otpSection;
    private View passwordSection;
    private View successSection;

    /**
     * Set by onCodeSent and onCodeAutoRetrievalTimeOut and required by verifyOtp; cleared after a
     * successful verification so the same code cannot be submitted again.
     */
    private String verificationId;
    /**
     * Used only for forced resends, and its presence decides whether the resend text is re-enabled
     * after a failure.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Each busy flag is set before an asynchronous call and cleared in its completion path, so
     * repeated taps are ignored while a request is pending.
     */
    private boolean isSendingOtp = false;
    private boolean isVerifyingOtp = false;
    private boolean isResettingPassword = false;
    /**
     * Epoch milliseconds until which resending is blocked; 0 means no cooldown is running.
     */
    private long otpCooldownUntil = 0L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and reposts itself every second until the deadline passes, then
     * re-enables the resend text.
     */
    private final Runnable cooldownRunnable = new Runnable() {
        @Override
        public void run() {
            long remainingMillis = otpCooldownUntil - System.currentTimeMillis();
            if (remainingMillis <= 0L) {
                otpCooldownUntil = 0L;
                resendOtpText.setText("Didn't receive the OTP? Send again");
                resendOtpText.setEnabled(true);
                return;
            }

            // Round up to whole seconds for display
            long remainingSeconds = (remainingMillis + 999L) / 1000L;
            resendOtpText.setText("You can resend OTP in " + remainingSeconds + "s");
            resendOtpText.setEnabled(false);
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        firebaseAuth = FirebaseAuth.getInstance();

        phoneInput = findViewById(R.id.recoveryPhoneInput);
        otpInput = findViewById(R.id.recoveryOtpInput);
        newPasswordInput = findViewById(R.id.recoveryNewPasswordInput);
        confirmPasswordInput = findViewById(R.id.recoveryConfirmPasswordInput);

        sendOtpButton = findViewById(R.id.recoverySendOtpButton);
        verifyOtpButton = findViewById(R.id.recoveryVerifyOtpButton);
        resetPasswordButton = findViewById(R.id.recoveryResetPasswordButton);

        resendOtpText = findViewById(R.id.recoveryResendOtpText);
        statusText = findViewById(R.id.recoveryStatusText);
        backButton = findViewById(R.id.recoveryBackButton);
        otpSection = findViewById(R.id.recoveryOtpSection);
        passwordSection = findViewById(R.id.recoveryPasswordSection);
        successSection = findViewById(R.id.recoverySuccessSection);

        backButton.setOnClickListener(v -> finish());
        sendOtpButton.setOnClickListener(v -> requestOtp(false));
        resendOtpText.setOnClickListener(v -> requestOtp(true));
        verifyOtpButton.setOnClickListener(v -> verifyOtp());
        resetPasswordButton.setOnClickListener(v -> resetPassword());
    }

    /**
     * forceResend is true only from the resend text and attaches the stored resendToken; both
     * entry points share the busy, cooldown and phone-format checks.
     */
    private void requestOtp(boolean forceResend) {
        if (isSendingOtp) {
            return;
        }

        // Returns silently during the cooldown, because the countdown label already shows the
        // wait.
        if (otpCooldownUntil > System.currentTimeMillis()) {
            return;
        }

        String phoneNumber = phoneInput.getText().toString().trim();
        if (!isValidInternationalPhone(phoneNumber)) {
            phoneInput.setError("Country code সহ phone number দিন, যেমন +8801XXXXXXXXX");
            phoneInput.requestFocus();
            return;
        }

        // Flags and buttons are locked before the asynchronous request, and every callback below
        // unlocks them.
        isSendingOtp = true;
        sendOtpButton.setEnabled(false);
        if (forceResend) {
            resendOtpText.setEnabled(false);
        }
        statusText.setText("OTP পাঠানো হচ্ছে...");

        // The 60-second timeout bounds automatic SMS retrieval, after which
        // onCodeAutoRetrievalTimeOut fires.
        PhoneAuthOptions.Builder options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(phoneCallbacks);

        // Without a stored token, a resend is sent as an ordinary request.
        if (forceResend && resendToken != null) {
            options.setForceResendingToken(resendToken);
        }

        try {
            PhoneAuthProvider.verifyPhoneNumber(options.build());
        } catch (Exception e) {
            // verifyPhoneNumber threw synchronously, so no callback will run and the busy state
            // must be restored here. Resend is allowed again only when the cooldown has ended and
            // a token exists.
            isSendingOtp = false;
            sendOtpButton.setEnabled(true);
            if (otpCooldownUntil <= System.currentTimeMillis()) {
                resendOtpText.setEnabled(resendToken != null);
            }
            statusText.setText("OTP request করা যায়নি। আবার চেষ্টা করুন।");
        }
    }

    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    isSendingOtp = false;
                    statusText.setText("Phone verification successful.");
                    authenticateExistingAccount(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    isSendingOtp = false;
                    sendOtpButton.setEnabled(true);
                    if (otpCooldownUntil <= System.currentTimeMillis()) {
                        resendOtpText.setEnabled(resendToken != null);
                    }
                    statusText.setText("OTP পাঠানো যায়নি। আবার চেষ্টা করুন।");

                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        phoneInput.setError("Phone number সঠিক নয়।");
                    } else {
                        Toast.makeText(
                                PasswordRecoveryActivity.this,
                                "OTP request failed। কিছুক্ষণ পরে আবার চেষ্টা করুন।",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }

                @Override
                public void onCodeSent(String newVerificationId, PhoneAuthProvider.ForceResendingToken token) {
                    isSendingOtp = false;
                    verificationId = newVerificationId;
                    resendToken = token;
                    sendOtpButton.setEnabled(false);
                    otpSection.setVisibility(View.VISIBLE);
                    statusText.setText("আপনার phone-এ 6-digit OTP পাঠানো হয়েছে।");
                    startOtpCooldown();
                    otpInput.requestFocus();
                }

                @Override
                public void onCodeAutoRetrievalTimeOut(String newVerificationId) {
                    verificationId = newVerificationId;
                    isSendingOtp = false;
                    if (otpCooldownUntil <= System.currentTimeMillis()) {
                        resendOtpText.setEnabled(resendToken != null);
                    }
                    statusText.setText("OTP auto verification timeout হয়েছে। SMS-এর code দিন।");
                }
            };

    private void startOtpCooldown() {
        otpCooldownUntil = System.currentTimeMillis() + OTP_COOLDOWN_MS;
        // Removing the pending runnable first stops two countdown loops from running at once when
        // a new code arrives.
        handler.removeCallbacks(cooldownRunnable);
        handler.post(cooldownRunnable);
    }

    private void verifyOtp() {
        if (isVerifyingOtp) {
            return;
        }

        if (TextUtils.isEmpty(verificationId)) {
            Toast.makeText(this, "আগে OTP request করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        String otp = otpInput.getText().toString().trim();
        // Accepts exactly six characters 0-9, so "12345" or "12 345" is rejected before any
        // network call.
        if (!otp.matches("\\d{6}")) {
            otpInput.setError("6-digit OTP লিখুন");
            otpInput.requestFocus();
            return;
        }

        isVerifyingOtp = true;
        verifyOtpButton.setEnabled(false);
        statusText.setText("OTP verify করা হচ্ছে...");

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otp);
        authenticateExistingAccount(credential);
    }

    /**
     * Phone sign-in creates an account for an unknown number, so the isNewUser result tells
     * whether the number belonged to an existing account. On success, the user is left signed in,
     * and resetPassword relies on that session.
     */
    private void authenticateExistingAccount(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            // Resets the verify state on every outcome, including sign-ins started from
            // onVerificationCompleted.
            isVerifyingOtp = false;
            verifyOtpButton.setEnabled(true);

            if (!task.isSuccessful()) {
                statusText.setText("OTP verification failed.");
                Toast.makeText(
                        this,
                        "OTP সঠিক নয় অথবা verification failed।",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            AuthResult authResult = task.getResult();
            AdditionalUserInfo additionalUserInfo = authResult.getAdditionalUserInfo();
            // Missing additional info is treated as an existing user.
            boolean isNewUser = additionalUserInfo != null && additionalUserInfo.isNewUser();

            // Signing in with an unknown number creates a new account; remove it again
            if (isNewUser) {
                FirebaseUser newlyCreatedUser = firebaseAuth.getCurrentUser();
                if (newlyCreatedUser != null) {
                    // Sign-out and the not-found message run after the delete finishes, whether or
                    // not the delete succeeded.
                    newlyCreatedUser.delete().addOnCompleteListener(deleteTask -> {
                        firebaseAuth.signOut();
                        showAccountNotFound();
                    });
                } else {
                    firebaseAuth.signOut();
                    showAccountNotFound();
                }
                return;
            }

            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user == null) {
                firebaseAuth.signOut();
                showAccountNotFound();
                return;
            }

            // An account without a phone number is rejected and signed out even though sign-in
            // succeeded.
            if (TextUtils.isEmpty(user.getPhoneNumber())) {
                firebaseAuth.signOut();
                showAccountNotFound();
                return;
            }

            // Clearing the id and token means verifyOtp now shows the "request first" toast
            // instead of reusing the old code.
            verificationId = null;
            resendToken = null;
            otpSection.setVisibility(View.GONE);
            passwordSection.setVisibility(View.VISIBLE);
            statusText.setText("OTP verified. এখন নতুন password দিন।");
            newPasswordInput.requestFocus();
        });
    }

    /**
     * Hides both the code and password sections, leaving only the phone entry so the user can try
     * another number.
     */
    private void showAccountNotFound() {
        statusText.setText("এই phone number দিয়ে Bondi account পাওয়া যায়নি।");
        otpSection.setVisibility(View.GONE);
        passwordSection.setVisibility(View.GONE);
        sendOtpButton.setEnabled(true);
        Toast.makeText(
                this,
                "এই phone numberটি কোনো Bondi account-এর সঙ্গে যুক্ত নেই।",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Works only while the session from authenticateExistingAccount is active; after sign-out or a
     * restarted activity, getCurrentUser is null and the user must verify again.
     */
    private void resetPassword() {
        if (isResettingPassword) {
            return;
        }

        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            Toast.makeText(
                    this,
                    "Recovery session পাওয়া যায়নি। আবার OTP request করুন।",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The passwords are not trimmed, so leading or trailing spaces become part of the
        // password.
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        if (!isStrongPassword(newPassword)) {
            newPasswordInput.setError("8+ characters, uppercase, lowercase এবং number দিন");
            newPasswordInput.requestFocus();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordInput.setError("Password দুটো একই নয়");
            confirmPasswordInput.requestFocus();
            return;
        }

        isResettingPassword = true;
        resetPasswordButton.setEnabled(false);
        statusText.setText("নতুন password সেট করা হচ্ছে...");

        user.updatePassword(newPassword).addOnCompleteListener(this, task -> {
            isResettingPassword = false;
            if (task.isSuccessful()) {
                // Signing out after the change ends the recovery session, so the success screen
                // leaves no signed-in user behind.
                firebaseAuth.signOut();
                passwordSection.setVisibility(View.GONE);
                successSection.setVisibility(View.VISIBLE);
                statusText.setText("Password successfully changed.");
            } else {
                resetPasswordButton.setEnabled(true);
                statusText.setText("Password পরিবর্তন করা যায়নি। আবার OTP verify করুন।");
            }
        });
    }

    /**
     * Each character counts toward at most one class, and symbols are ignored. For example,
     * "Abcdefg1" passes, while "abcdefg1" fails for lacking an uppercase letter.
     */
    private boolean isStrongPassword(String password) {
        if (password == null || password.length() < 8) {
            return false;
        }

        boolean hasUppercase = false;
        boolean hasLowercase = false;
        boolean hasDigit = false;

        for (int i = 0; i < password.length(); i++) {
            char character = password.charAt(i);
            if (Character.isUpperCase(character)) {
                hasUppercase = true;
            } else if (Character.isLowerCase(character)) {
                hasLowercase = true;
            } else if (Character.isDigit(character)) {
                hasDigit = true;
            }
        }

        return hasUppercase && hasLowercase && hasDigit;
    }

    /**
     * Requires a plus sign followed by 8 to 15 digits only. For example, "+12345678" passes with 8
     * digits, while "+1234567" and "+123 456 789" fail.
     */
    private boolean isValidInternationalPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        if (!phoneNumber.startsWith("+")) {
            return false;
        }

        String digitsOnly = phoneNumber.substring(1);
        if (!digitsOnly.matches("\\d+")) {
            return false;
        }

        return digitsOnly.length() >= 8 && digitsOnly.length() <= 15;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown from reposting and updating views after the activity is destroyed.
        handler.removeCallbacks(cooldownRunnable);
        super.onDestroy();
    }
}
