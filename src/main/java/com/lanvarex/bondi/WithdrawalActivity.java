/*
 * Builds a withdrawal request form in code and writes each valid submission as a new record under
 * "withdrawals" with status "pending". onCreate requires a signed-in Firebase user and stores its
 * uid before building the screen. submitWithdrawal checks the amount, method and account in that
 * order and stops at the first problem. It then disables the submit button until the write
 * succeeds or fails. On success it clears the form and opens WithdrawalHistoryActivity, which the
 * history button also opens directly.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class WithdrawalActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    /**
     * Uses the default database instance rather than an explicit URL.
     */
    private DatabaseReference withdrawalsReference;

    /**
     * Set once from the signed-in user. submitWithdrawal still checks it before writing.
     */
    private String userId;

    private EditText amountInput;
    private EditText accountNumberInput;
    private Spinner paymentMethodSpinner;
    private Button submitButton;
    private Button historyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();
        withdrawalsReference = FirebaseDatabase.getInstance().getReference("withdrawals");

        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        // Finishes before any view is set, so the form never appears without a uid.
        if (currentUser == null) {
            Toast.makeText(this, "User login পাওয়া যায়নি", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        userId = currentUser.getUid();

        createScreen();
    }

    /**
     * The whole layout is built in code. The inputs are kept in fields because submitWithdrawal
     * reads them later.
     */
    private void createScreen() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(245, 245, 245));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(24));

        TextView title = new TextView(this);
        title.setText("💰 Withdraw");
        title.setTextSize(26);
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(10));
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("আপনার earnings থেকে withdrawal request দিন");
        subtitle.setTextSize(14);
        subtitle.setTextColor(Color.DKGRAY);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, 0, 0, dp(22));
        root.addView(subtitle);

        root.addView(createLabel("💵 Withdrawal Amount"));

        amountInput = new EditText(this);
        amountInput.setHint("যেমন: 10");
        amountInput.setTextSize(17);
        // The decimal flag allows an amount such as 2.5, and the number keyboard offers no minus
        // sign.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setSingleLine(true);
        root.addView(amountInput, createFieldParams());

        root.addView(createLabel("💳 Payment Method"));

        paymentMethodSpinner = new Spinner(this);

        // The spinner shows these strings, and the selected one is stored as it is in
        // paymentMethod.
        String[] paymentMethods = new String[] {
                "bKash",
                "Nagad",
                "Rocket",
                "Bank"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                paymentMethods
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentMethodSpinner.setAdapter(adapter);
        root.addView(paymentMethodSpinner, createFieldParams());

        root.addView(createLabel("📱 Account Number"));

        accountNumberInput = new EditText(this);
        accountNumberInput.setHint("bKash/Nagad/Bank account number");
        accountNumberInput.setTextSize(16);
        // The phone input type gives a dial-pad keyboard for account digits.
        accountNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        accountNumberInput.setSingleLine(true);
        root.addView(accountNumberInput, createFieldParams());

        TextView note = new TextView(this);
        note.setText("ℹ️ Withdrawal request পাঠানোর পরে Admin আপনার request review করবে।");
        note.setTextSize(14);
        note.setTextColor(Color.DKGRAY);
        note.setPadding(0, dp(16), 0, dp(18));
        root.addView(note);

        submitButton = new Button(this);
        submitButton.setText("💰 Submit Withdrawal");
        submitButton.setTextSize(16);
        submitButton.setAllCaps(false);
        root.addView(submitButton, createButtonParams());

        historyButton = new Button(this);
        historyButton.setText("📜 Withdrawal History");
        historyButton.setTextSize(15);
        historyButton.setAllCaps(false);
        root.addView(historyButton, createButtonParams());

        submitButton.setOnClickListener(v -> submitWithdrawal());

        historyButton.setOnClickListener(v -> {
            Intent intent = new Intent(WithdrawalActivity.this, WithdrawalHistoryActivity.class);
            startActivity(intent);
        });

        scrollView.addView(root);
        setContentView(scrollView);
    }

    /**
     * Each check returns early and shows feedback on the field at fault, so nothing is written
     * unless every check passes.
     */
    private void submitWithdrawal() {
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "User ID পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            return;
        }

        String amountText = amountInput.getText().toString().trim();

        if (TextUtils.isEmpty(amountText)) {
            amountInput.setError("Amount দিন");
            amountInput.requestFocus();
            return;
        }

        double amount;

        try {
            // Text such as "1,5" throws here and shows the invalid-amount error.
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            amountInput.setError("সঠিক amount দিন");
            amountInput.requestFocus();
            return;
        }

        // Example: "0.5" parses but is rejected here, while "1" passes.
        if (amount < 1) {
            amountInput.setError("Minimum withdrawal amount $1");
            amountInput.requestFocus();
            Toast.makeText(this, "Minimum withdrawal amount $1", Toast.LENGTH_SHORT).show();
            return;
        }

        String paymentMethod = String.valueOf(paymentMethodSpinner.getSelectedItem());

        if (TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(this, "Payment method নির্বাচন করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        String accountNumber = accountNumberInput.getText().toString().trim();

        if (TextUtils.isEmpty(accountNumber)) {
            accountNumberInput.setError("Account number দিন");
            accountNumberInput.requestFocus();
            return;
        }

        // Disabling the button stops a second tap from pushing a duplicate request while the write
        // is pending.
        submitButton.setEnabled(false);
        submitButton.setText("Sending...");

        // push() makes the key locally, with no network round trip, so the ID exists before the
        // write.
        String withdrawalId = withdrawalsReference.push().getKey();

        // No listener will run on this path, so the button is restored here at once.
        if (TextUtils.isEmpty(withdrawalId)) {
            submitButton.setEnabled(true);
            submitButton.setText("💰 Submit Withdrawal");
            Toast.makeText(this, "Withdrawal ID তৈরি করা যায়নি", Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, Object> withdrawal = new HashMap<>();
        // The key is also stored inside the record, next to the uid and the amount parsed as a
        // double.
        withdrawal.put("withdrawalId", withdrawalId);
        withdrawal.put("userId", userId);
        withdrawal.put("amount", amount);
        withdrawal.put("paymentMethod", paymentMethod);
        withdrawal.put("accountNumber", accountNumber);
        withdrawal.put("status", "pending");
        // Uses the device clock in milliseconds, not a server timestamp.
        withdrawal.put("createdAt", System.currentTimeMillis());

        // Both listeners restore the button so that the form can be used again.
        withdrawalsReference.child(withdrawalId).setValue(withdrawal)
                .addOnSuccessListener(unused -> {
                    submitButton.setEnabled(true);
                    submitButton.setText("💰 Submit Withdrawal");

                    Toast.makeText(
                            WithdrawalActivity.this,
                            "Withdrawal request সফলভাবে পাঠানো হয়েছে",
                            Toast.LENGTH_LONG
                    ).show();

                    // Only the text fields are cleared. The spinner keeps its selection.
                    amountInput.setText("");
                    accountNumberInput.setText("");

                    Intent intent = new Intent(WithdrawalActivity.this, WithdrawalHistoryActivity.class);
                    startActivity(intent);
                })
                .addOnFailureListener(e -> {
                    submitButton.setEnabled(true);
                    submitButton.setText("💰 Submit Withdrawal");

                    Toast.makeText(
                            WithdrawalActivity.this,
                            "Withdrawal failed: " + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(15);
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(0, dp(8), 0, dp(6));
        return label;
    }

    /**
     * Full width with a 12 dp bottom margin between the fields.
     */
    private LinearLayout.LayoutParams createFieldParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        params.setMargins(0, 0, 0, dp(12));
        return params;
    }

    private LinearLayout.LayoutParams createButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Buttons get 6 dp above and below.
        params.setMargins(0, dp(6), 0, dp(6));
        return params;
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. For example, 18 dp
     * at density 2.75 is 49.5, which gives 49 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
