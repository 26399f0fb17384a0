/*
 * Runs the email/password sign-up screen: it validates the three inputs, then creates the account
 * with FirebaseAuth, sends a verification email, and writes a profile record under the "users"
 * node. Each of these steps is an asynchronous task, and only its success callback starts the next
 * one: registerUser, then sendEmailVerification, then saveUser. The isRegistering flag and the
 * disabled register button are shared across the whole chain, and every failure branch restores
 * both. On full success the new user is signed out and LoginActivity is shown.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button registerButton;
    private Button loginButton;
    private TextView passwordToggle;
    private TextView confirmPasswordToggle;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference usersReference;

    private boolean isPasswordVisible = false;
    private boolean isConfirmPasswordVisible = false;
    /**
     * Set to true just before the auth call and cleared on every failure path and when the profile
     * save completes, so a second tap cannot start a parallel registration while the tasks are
     * pending.
     */
    private boolean isRegistering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        registerButton = findViewById(R.id.registerButton);
        loginButton = findViewById(R.id.loginButton);
        passwordToggle = findViewById(R.id.passwordToggle);
        confirmPasswordToggle = findViewById(R.id.confirmPasswordToggle);

        // Each field has its own flag, which is flipped before the call so the helper gets the new
        // state; the first tap sets it to true, showing plain text with the label "Hide".
        passwordToggle.setOnClickListener(v -> {
            isPasswordVisible = !isPasswordVisible;
            togglePasswordVisibility(passwordInput, passwordToggle, isPasswordVisible);
        });

        confirmPasswordToggle.setOnClickListener(v -> {
            isConfirmPasswordVisible = !isConfirmPasswordVisible;
            togglePasswordVisibility(confirmPasswordInput, confirmPasswordToggle, isConfirmPasswordVisible);
        });

        firebaseAuth = FirebaseAuth.getInstance();
        // Profile records are stored under this reference as children keyed by the auth uid.
        usersReference = FirebaseDatabase
                .getInstance("https://app-database.example/")
                .getReference("users");

        // This guard and the one at the top of registerUser both check the flag; the button is
        // also disabled during the async chain.
        registerButton.setOnClickListener(v -> {
            if (isRegistering) {
                return;
            }

            registerUser();
        });

        loginButton.setOnClickListener(v -> {
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            // Finishing here removes the sign-up screen from the back stack.
            finish();
        });
    }

    private void registerUser() {
        if (isRegistering) {
            return;
        }

        // Only the email is trimmed; the passwords are kept exactly as typed, so leading or
        // trailing spaces count toward the length and must match in the confirmation.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // The checks run in a fixed order, and the first one that fails sets an error, moves focus
        // and returns, so at most one error is shown per tap.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError("Email লিখুন");
            emailInput.requestFocus();
            return;
        }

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

        // Length counts UTF-16 chars; for example "Abcdef1" (7) stops here, while "Abcdefg1" also
        // passes the uppercase, lowercase and digit checks below.
        if (password.length() < 8) {
            passwordInput.setError("Password কমপক্ষে 8 অক্ষরের হতে হবে");
            passwordInput.requestFocus();
            return;
        }

        if (!containsUppercase(password)) {
            passwordInput.setError("Password-এ অন্তত 1টি বড় হাতের অক্ষর দিন");
            passwordInput.requestFocus();
            return;
        }

        if (!containsLowercase(password)) {
            passwordInput.setError("Password-এ অন্তত 1টি ছোট হাতের অক্ষর দিন");
            passwordInput.requestFocus();
            return;
        }

        if (!containsNumber(password)) {
            passwordInput.setError("Password-এ অন্তত 1টি সংখ্যা দিন");
            passwordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordInput.setError("Confirm Password লিখুন");
            confirmPasswordInput.requestFocus();
            return;
        }

        // Confirmation is compared only after the password has passed every strength rule.
        if (!password.equals(confirmPassword)) {
            confirmPasswordInput.setError("Password মিলছে না");
            confirmPasswordInput.requestFocus();
            return;
        }

        isRegistering = true;
        registerButton.setEnabled(false);

        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful()) {
                        isRegistering = false;
                        registerButton.setEnabled(true);
                        showRegistrationError(task.getException());
                        return;
                    }

                    // A successful create leaves the new user signed in, so the current user is
                    // read here rather than from the task result.
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    if (firebaseUser == null) {
                        isRegistering = false;
                        registerButton.setEnabled(true);
                        Toast.makeText(
                                RegisterActivity.this,
                                "Account তৈরি হয়েছে কিন্তু User information পাওয়া যায়নি।",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    sendEmailVerification(firebaseUser, email);
                });
    }

    /**
     * Second step of the chain; on failure it re-enables registration, and on success it passes
     * the uid and email on to saveUser.
     */
    private void sendEmailVerification(FirebaseUser firebaseUser, String email) {
        firebaseUser.sendEmailVerification()
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful()) {
                        // Removes the just-created account so that a later attempt can create it
                        // again; registration is re-enabled once the removal completes.
                        firebaseUser.delete().addOnCompleteListener(this, deleteTask -> {
                            isRegistering = false;
                            registerButton.setEnabled(true);
                        });

                        Toast.makeText(
                                RegisterActivity.this,
                                "Verification email পাঠানো যায়নি। Internet connection পরীক্ষা করে আবার চেষ্টা করুন।",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    // The profile is written only after the verification email has been sent
                    // successfully.
                    saveUser(firebaseUser.getUid(), email);
                });
    }

    /**
     * Third step: it writes the profile with setValue on users/<uid>, replacing any data already
     * at that child.
     */
    private void saveUser(String uid, String email) {
        Map<String, Object> userData = new HashMap<>();
        userData.put("uid", uid);
        userData.put("email", email);
        userData.put("createdAt", System.currentTimeMillis());
        // The profile is written with emailVerified set to false; nothing in this class updates it
        // afterwards.
        userData.put("emailVerified", false);
        userData.put("accountStatus", "active");

        usersReference.child(uid)
                .setValue(userData)
                .addOnCompleteListener(this, task -> {
                    // Cleared on both outcomes because this is the last task in the chain.
                    isRegistering = false;
                    registerButton.setEnabled(true);

                    if (task.isSuccessful()) {
                        Toast.makeText(
                                RegisterActivity.this,
                                "Account তৈরি হয়েছে। আপনার Email-এ verification link পাঠানো হয়েছে। Email verify করে Login করুন।",
                                Toast.LENGTH_LONG
                        ).show();

                        // Signs out the user that account creation signed in, so LoginActivity
                        // starts with no current user.
                        firebaseAuth.signOut();

                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        // CLEAR_TOP removes any activities above an existing LoginActivity in the
                        // task, so it is the one brought to the front.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // On failure the user stays signed in and on this screen with the button
                        // enabled again.
                        Toast.makeText(
                                RegisterActivity.this,
                                "Account profile save করা যায়নি। আবার চেষ্টা করুন।",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * Returns on the first match and false for an empty string; Character.isUpperCase is
     * Unicode-aware, so a non-ASCII capital such as 'É' also passes.
     */
    private boolean containsUppercase(String password) {
        for (int i = 0; i < password.length(); i++) {
            if (Character.isUpperCase(password.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as containsUppercase, using Character.isLowerCase.
     */
    private boolean containsLowercase(String password) {
        for (int i = 0; i < password.length(); i++) {
            if (Character.isLowerCase(password.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only 0–9.
     */
    private boolean containsNumber(String password) {
        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    private void togglePasswordVisibility(EditText passwordField, TextView toggleView, boolean isVisible) {
        // getSelectionStart returns -1 when the field has no selection, which the check below
        // skips.
        int cursorPosition = passwordField.getSelectionStart();

        if (isVisible) {
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            toggleView.setText("Hide");
        } else {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            toggleView.setText("Show");
        }

        // Keep the cursor where it was after the transformation change
        if (cursorPosition >= 0) {
            // Clamped to the current text length so that setSelection never receives an index past
            // the end.
            passwordField.setSelection(Math.min(cursorPosition, passwordField.getText().length()));
        }
    }

    /**
     * Turns a registration exception into one Toast message, starting from a generic fallback that
     * any unmatched case keeps.
     */
    private void showRegistrationError(Exception exception) {
        String message = "Registration করা যায়নি। আবার চেষ্টা করুন।";

        // FirebaseAuthUserCollisionException extends FirebaseAuthException, so it must be tested
        // first or the general branch would catch it.
        if (exception instanceof FirebaseAuthUserCollisionException) {
            message = "এই Gmail দিয়ে ইতিমধ্যে অ্যাকাউন্ট খোলা আছে। Login করুন।";

        } else if (exception instanceof FirebaseAuthException) {
            String errorCode = ((FirebaseAuthException) exception).getErrorCode();

            // A switch on a null String throws NullPointerException, so a null code shows the
            // generic message and returns early.
            if (errorCode == null) {
                message = "Registration করা যায়নি। আবার চেষ্টা করুন।";
                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // Codes are matched as exact strings; any code not listed falls to the generic
            // message.
            switch (errorCode) {
                case "ERROR_EMAIL_ALREADY_IN_USE":
                case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                    message = "এই Gmail দিয়ে ইতিমধ্যে অ্যাকাউন্ট খোলা আছে। Login করুন।";
                    break;

                case "ERROR_INVALID_EMAIL":
                    message = "সঠিক Email address লিখুন।";
                    break;

                case "ERROR_WEAK_PASSWORD":
                    message = "আরও শক্তিশালী Password ব্যবহার করুন।";
                    break;

                case "ERROR_NETWORK_REQUEST_FAILED":
                    message = "Internet connection পরীক্ষা করে আবার চেষ্টা করুন।";
                    break;

                case "ERROR_OPERATION_NOT_ALLOWED":
                    message = "Firebase-এ Email/Password Registration চালু আছে কি না পরীক্ষা করুন।";
                    break;

                case "ERROR_TOO_MANY_REQUESTS":
                    message = "অনেকবার চেষ্টা করা হয়েছে। কিছুক্ষণ পরে আবার চেষ্টা করুন।";
                    break;

                default:
                    message = "Registration করা যায়নি। আবার চেষ্টা করুন।";
                    break;
            }
        } else if (exception != null) {
            // For exceptions outside FirebaseAuth, the lowercased message is matched by substring;
            // the collision text is tested first, so a message containing both phrases gets the
            // collision message.
            String rawMessage = exception.getMessage();

            if (rawMessage != null) {
                String lower = rawMessage.toLowerCase();

                if (lower.contains("email-already-in-use") || lower.contains("already in use")) {
                    message = "এই Gmail দিয়ে ইতিমধ্যে অ্যাকাউন্ট খোলা আছে। Login করুন।";
                } else if (lower.contains("network")) {
                    message = "Internet connection পরীক্ষা করে আবার চেষ্টা করুন।";
                }
            }
        }

        // Every path except the null-code early return reaches this single Toast.
        Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
    }
}
