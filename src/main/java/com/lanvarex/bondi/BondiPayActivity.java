/*
 * Screen for topping up an ad wallet. It shows the current balance read once from
 * adWallets/<uid>/balance in Realtime Database and collects billing details and an amount. After
 * validating them it fetches a fresh Firebase ID token, posts the details as JSON to the
 * payment-create endpoint on a worker thread, and opens the returned gateway page URL in another
 * app. Results from the worker thread go back to the UI through runOnUiThread. setLoading brackets
 * the whole token-and-request sequence so the buttons cannot start another one.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BondiPayActivity extends AppCompatActivity {

    private static final String DATABASE_URL =
            "https://app-database.example/";

    /**
     * The endpoint string passes through ServerSetting.url once, when the class loads.
     */
    private static final String PAYMENT_CREATE_URL =
            ServerSetting.url("http://203.0.113.10:3002/api/ad-wallet/payment/create");

    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * A connect that takes over 30 seconds, or a read or write stalled for 60, throws inside
     * sendPaymentRequest and ends in its catch block.
     */
    private final OkHttpClient httpClient =
            new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

    private FirebaseAuth firebaseAuth;
    /**
     * Assigned only in loadWalletBalance, and only when a user is signed in.
     */
    private DatabaseReference walletReference;

    private TextView tvWalletBalance;
    private TextView tvPaymentStatus;

    private EditText etName;
    private EditText etEmail;
    private EditText etMobile;
    private EditText etAddress;
    private EditText etCity;
    private EditText etPostalCode;
    private EditText etAmount;

    private Button btn500;
    private Button btn1000;
    private Button btn5000;
    private Button btn10000;
    private Button btnPayNow;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bondi_pay);

        firebaseAuth = FirebaseAuth.getInstance();

        initializeViews();
        // finish() does not stop the rest of onCreate, which is why each later method checks for a
        // user itself and returns early.
        checkLogin();
        setupRechargeButtons();
        loadWalletBalance();
        loadUserEmail();
    }

    private void initializeViews() {
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvPaymentStatus = findViewById(R.id.tvPaymentStatus);

        etName = findViewById(R.id.etName);
        etEmail = findViewById(R.id.etEmail);
        etMobile = findViewById(R.id.etMobile);
        etAddress = findViewById(R.id.etAddress);
        etCity = findViewById(R.id.etCity);
        etPostalCode = findViewById(R.id.etPostalCode);
        etAmount = findViewById(R.id.etAmount);

        btn500 = findViewById(R.id.btn500);
        btn1000 = findViewById(R.id.btn1000);
        btn5000 = findViewById(R.id.btn5000);
        btn10000 = findViewById(R.id.btn10000);

        btnPayNow = findViewById(R.id.btnPayNow);
        progressBar = findViewById(R.id.progressBar);

        btnPayNow.setOnClickListener(view -> createPayment());
    }

    private void checkLogin() {
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void loadUserEmail() {
        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null) {
            return;
        }

        // The account email is prefilled only when it is non-empty; the user can still edit it.
        if (!TextUtils.isEmpty(user.getEmail())) {
            etEmail.setText(user.getEmail());
        }
    }

    private void loadWalletBalance() {
        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null) {
            return;
        }

        FirebaseDatabase database =
                FirebaseDatabase.getInstance(DATABASE_URL);

        walletReference =
                database.getReference("adWallets").child(user.getUid());

        // A single read, so a payment made meanwhile does not update the shown balance until the
        // screen loads again.
        walletReference.child("balance").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        double balance = 0.0;

                        Object value = snapshot.getValue();

                        // The balance may be stored as a number or as text. Text like "1500.5"
                        // parses to 1500.5 and shows as "1,500.50", while unparseable text shows
                        // 0.
                        if (value instanceof Number) {
                            balance = ((Number) value).doubleValue();
                        } else if (value != null) {
                            try {
                                balance = Double.parseDouble(String.valueOf(value));
                            } catch (Exception ignored) {
                                balance = 0.0;
                            }
                        }

                        tvWalletBalance.setText("৳ " + formatMoney(balance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A denied or cancelled read shows a zero balance rather than an error.
                        tvWalletBalance.setText("৳ 0");
                    }
                }
        );
    }

    private String formatMoney(double amount) {
        // Whole values drop the decimals: 1500.0 gives "1,500". Locale.US fixes comma grouping and
        // a dot decimal separator whatever the device locale is.
        if (amount == Math.floor(amount)) {
            return String.format(Locale.US, "%,.0f", amount);
        }

        return String.format(Locale.US, "%,.2f", amount);
    }

    private void setupRechargeButtons() {
        btn500.setOnClickListener(view -> setRechargeAmount(500));
        btn1000.setOnClickListener(view -> setRechargeAmount(1000));
        btn5000.setOnClickListener(view -> setRechargeAmount(5000));
        btn10000.setOnClickListener(view -> setRechargeAmount(10000));
    }

    private void setRechargeAmount(double amount) {
        // The int cast keeps ".0" out of the field, so 500 shows as "500".
        etAmount.setText(String.valueOf((int) amount));
        // Puts the cursor after the inserted digits.
        etAmount.setSelection(etAmount.length());
    }

    private void createPayment() {
        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_LONG).show();
            return;
        }

        String name = etName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String city = etCity.getText().toString().trim();
        String postalCode = etPostalCode.getText().toString().trim();
        String amountText = etAmount.getText().toString().trim();

        // Fields are checked in order, and the first empty or bad one gets the error and focus.
        // Nothing is sent until all of them pass.
        if (TextUtils.isEmpty(name)) {
            etName.setError("Enter your name");
            etName.requestFocus();
            return;
        }

        // The address must match Patterns.EMAIL_ADDRESS as a whole, not just contain a match.
        if (TextUtils.isEmpty(email)
                || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError("Enter a valid email");
            etEmail.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(mobile)) {
            etMobile.setError("Enter mobile number");
            etMobile.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(address)) {
            etAddress.setError("Enter address");
            etAddress.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(city)) {
            etCity.setError("Enter city");
            etCity.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(postalCode)) {
            etPostalCode.setError("Enter Postal / ZIP Code");
            etPostalCode.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(amountText)) {
            etAmount.setError("Enter recharge amount");
            etAmount.requestFocus();
            return;
        }

        double amount;

        try {
            // Text such as "12a" throws here and is rejected, while "250.75" becomes 250.75.
            amount = Double.parseDouble(amountText);
        } catch (Exception exception) {
            etAmount.setError("Enter a valid amount");
            etAmount.requestFocus();
            return;
        }

        // Together with the next check, the accepted range is above 0 up to and including
        // 1,000,000; 1000000 passes and 1000000.01 does not.
        if (amount <= 0) {
            etAmount.setError("Amount must be greater than 0");
            etAmount.requestFocus();
            return;
        }

        if (amount > 1000000) {
            etAmount.setError("Maximum recharge amount is ৳1,000,000");
            etAmount.requestFocus();
            return;
        }

        // Loading starts before the token fetch, and every failure branch below calls
        // setLoading(false) to undo it.
        setLoading(true);
        tvPaymentStatus.setText("Creating secure payment...");

        // Passing true forces a token refresh from the server instead of reusing a cached one.
        // These listeners run on the main thread, so they can touch views directly.
        user.getIdToken(true)
                .addOnSuccessListener(result -> {
                    String token = result.getToken();

                    if (TextUtils.isEmpty(token)) {
                        setLoading(false);
                        tvPaymentStatus.setText("Authentication token unavailable");
                        Toast.makeText(
                                this,
                                "Authentication token unavailable",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    sendPaymentRequest(
                            token,
                            name,
                            email,
                            mobile,
                            address,
                            city,
                            postalCode,
                            amount
                    );
                })
                .addOnFailureListener(exception -> {
                    setLoading(false);
                    tvPaymentStatus.setText("Authentication failed");
                    Toast.makeText(
                            this,
                            "Authentication failed: " + exception.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    private void sendPaymentRequest(
            String token,
            String name,
            String email,
            String phone,
            String address,
            String city,
            String postalCode,
            double amount
    ) {
        // execute() blocks, so the request runs on its own thread and each outcome is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();

                json.put("name", name);
                json.put("email", email);
                json.put("phone", phone);
                json.put("address", address);
                json.put("city", city);
                json.put("postalCode", postalCode);
                // The amount is sent as a JSON number, not as text.
                json.put("amount", amount);

                RequestBody body =
                        RequestBody.create(json.toString(), JSON);

                Request request = new Request.Builder()
                        .url(PAYMENT_CREATE_URL)
                        .addHeader("Authorization", "Bearer " + token)
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();

                // try-with-resources closes the response and its body on every path.
                try (Response response =
                             httpClient.newCall(request).execute()) {

                    // The body can be read only once, so it is read here, before the status check.
                    String responseText =
                            response.body() != null
                                    ? response.body().string()
                                    : "";

                    if (!response.isSuccessful()) {
                        runOnUiThread(() -> {
                            setLoading(false);
                            tvPaymentStatus.setText(
                                    "Payment server error: "
                                            + response.code()
                            );

                            Toast.makeText(
                                    this,
                                    "Payment request failed",
                                    Toast.LENGTH_LONG
                            ).show();
                        });

                        return;
                    }

                    // A successful status with a body that is not JSON throws here and ends in the
                    // catch below as a connection error.
                    JSONObject responseJson =
                            new JSONObject(responseText);

                    boolean success =
                            responseJson.optBoolean("success", false);

                    String gatewayPageURL =
                            responseJson.optString("gatewayPageURL", "");

                    // Success needs both success=true and a non-empty gatewayPageURL; otherwise
                    // the server's message, or a default one, is shown.
                    if (success && !TextUtils.isEmpty(gatewayPageURL)) {
                        runOnUiThread(() -> {
                            setLoading(false);
                            tvPaymentStatus.setText("Opening secure payment gateway...");
                            // The balance is not reloaded here; the gateway is opened and the
                            // screen stays as it is.
                            openPaymentGateway(gatewayPageURL);
                        });
                    } else {
                        String message =
                                responseJson.optString(
                                        "message",
                                        "Unable to create payment"
                                );

                        runOnUiThread(() -> {
                            setLoading(false);
                            tvPaymentStatus.setText(message);
                            Toast.makeText(
                                    this,
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        });
                    }
                }
            } catch (Exception exception) {
                // Network, JSON and other exceptions all end here with a generic status line and
                // the exception message in a toast.
                runOnUiThread(() -> {
                    setLoading(false);
                    tvPaymentStatus.setText("Unable to connect to payment server.");
                    Toast.makeText(
                            this,
                            "Payment error: " + exception.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    private void openPaymentGateway(String url) {
        try {
            // ACTION_VIEW hands the URL to whichever installed app handles it. If none does,
            // startActivity throws and the toast is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(
                    this,
                    "Unable to open payment gateway",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Touches views, so callers reach it only from main-thread listeners or through runOnUiThread.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        btnPayNow.setEnabled(!loading);
        btn500.setEnabled(!loading);
        btn1000.setEnabled(!loading);
        btn5000.setEnabled(!loading);
        btn10000.setEnabled(!loading);

        // Restores the label to "PAY NOW" when loading ends.
        btnPayNow.setText(loading ? "Processing..." : "PAY NOW");
    }
}
