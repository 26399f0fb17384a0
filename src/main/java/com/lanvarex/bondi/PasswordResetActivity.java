/*
 * Completes an email password reset from an incoming link. The link's query must carry mode
 * "resetPassword" and an oobCode. That code is first checked with Firebase, which returns the
 * account email shown above the form, and the same code is then used to confirm the new password
 * once it passes local strength and match checks. onNewIntent repeats this for a link that arrives
 * while the activity is open. Every failure goes through showError, which hides both the form and
 * the success view, so the form is reachable only after a successful verification.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

public class PasswordResetActivity extends AppCompatActivity {
    private FirebaseAuth firebaseAuth;

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button resetButton;
    private TextView emailText;
    private TextView statusText;
    private View formContainer;
    private View successContainer;

    /**
     * Assigned only after the mode and code checks pass, and used by both verification and
     * confirmation.
     */
    private String oobCode;
    private boolean isResetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        firebaseAuth = FirebaseAuth.getInstance();
        newPasswordInput = findViewById(R.id.newPasswordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        resetButton = findViewById(R.id.resetPasswordButton);
        emailText = findViewById(R.id.resetEmailText);
        statusText = findViewById(R.id.resetStatusText);
        formContainer = findViewById(R.id.resetFormContainer);
        successContainer = findViewById(R.id.resetSuccessContainer);

        resetButton.setOnClickListener(view -> resetPassword());
        handleIncomingLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newer link rather
        // than the one that first started the activity.
        setIntent(intent);
        handleIncomingLink(intent);
    }

    private void handleIncomingLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            showError("Password reset link পাওয়া যায়নি।");
            return;
        }

        String mode = data.getQueryParameter("mode");
        String code = data.getQueryParameter("oobCode");
        // A missing mode, another mode or an empty code all lead to the same invalid-link message.
        if (!"resetPassword".equals(mode) || TextUtils.isEmpty(code)) {
            showError("এই linkটি password reset-এর জন্য বৈধ নয়।");
            return;
        }

        oobCode = code;
        verifyCode();
    }

    private void verifyCode() {
        // The form becomes visible only here, after Firebase accepts the code. An expired or used
        // code leaves the form hidden.
        firebaseAuth.verifyPasswordResetCode(oobCode).addOnCompleteListener(this, task -> {
            if (!task.isSuccessful()) {
                showError("এই password reset linkটি মেয়াদ শেষ হয়েছে বা ইতিমধ্যে ব্যবহার করা হয়েছে। নতুন reset email পাঠান।");
                return;
            }

            String accountEmail = task.getResult();
            emailText.setText(accountEmail == null ? "" : accountEmail);
            statusText.setText("আপনার নতুন password সেট করুন।");
            formContainer.setVisibility(View.VISIBLE);
            successContainer.setVisibility(View.GONE);
        });
    }

    private void resetPassword() {
        if (isResetting) {
            return;
        }

        if (TextUtils.isEmpty(oobCode)) {
            showError("Reset linkটি বৈধ নয়।");
            return;
        }

        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Length is checked separately from the character classes so that each failure shows its
        // own message. The rules match the recovery screen: at least 8 characters with an
        // uppercase letter, a lowercase letter and a digit; symbols are ignored.
        if (newPassword.length() < 8) {
            newPasswordInput.setError("Password কমপক্ষে 8 characters হতে হবে");
            newPasswordInput.requestFocus();
            return;
        }

        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasDigit = false;
        for (int index = 0; index < newPassword.length(); index++) {
            char character = newPassword.charAt(index);
            if (Character.isUpperCase(character)) {
                hasUpper = true;
            } else if (Character.isLowerCase(character)) {
                hasLower = true;
            } else if (Character.isDigit(character)) {
                hasDigit = true;
            }
        }

        if (!hasUpper || !hasLower || !hasDigit) {
            newPasswordInput.setError("Uppercase, lowercase এবং number দিন");
            newPasswordInput.requestFocus();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordInput.setError("Password দুটো একই নয়");
            confirmPasswordInput.requestFocus();
            return;
        }

        isResetting = true;
        resetButton.setEnabled(false);

        // Uses the same oobCode that was verified earlier. On failure, showError hides the form,
        // so the re-enabled button cannot be reached without a new link.
        firebaseAuth.confirmPasswordReset(oobCode, newPassword).addOnCompleteListener(this, task -> {
            isResetting = false;
            if (task.isSuccessful()) {
                formContainer.setVisibility(View.GONE);
                successContainer.setVisibility(View.VISIBLE);
                statusText.setText("Password successfully changed.");
                Toast.makeText(
                        this,
                        "Password পরিবর্তন সফল হয়েছে। এখন Login করুন।",
                        Toast.LENGTH_LONG
                ).show();
            } else {
                resetButton.setEnabled(true);
                showError("Password reset করা যায়নি। নতুন reset email request করুন।");
            }
        });
    }

    /**
     * Hides both containers so only the message remains, and forces the status text visible for
     * when it was hidden.
     */
    private void showError(String message) {
        formContainer.setVisibility(View.GONE);
        successContainer.setVisibility(View.GONE);
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }
}
