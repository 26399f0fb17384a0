/*
 * Shows an earnings dashboard for one page, whose id arrives as the "pageId" intent extra, and
 * only to that page's owner. onCreate checks sign-in and the id, binds the views, then calls
 * loadPageOwner, which reads pages/<pageId> once. If the signed-in uid matches that page's
 * ownerId, it chains into loadMonetization, which reads pageEarnings/<pageId> once and fills in
 * the counters and amounts. The helpers at the bottom turn raw snapshot values into display text,
 * using defaults when a field is missing or is not a number.
 */
package com.lanvarex.bondi;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

public class PageMonetizationActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private DatabaseReference root;
    private String pageId;
    private String ownerId;
    private TextView pageNameText, eligibilityText, impressionsText, clicksText, earningsText, availableText, pendingText, withdrawnText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_monetization);
        auth = FirebaseAuth.getInstance();
        root = FirebaseDatabase.getInstance().getReference();
        pageId = getIntent().getStringExtra("pageId");
        // Exits before any view is bound or query started, so the callbacks later on can rely on a
        // signed-in user and a non-blank page id; an id of only whitespace counts as missing.
        if (auth.getCurrentUser() == null || pageId == null || pageId.trim().isEmpty()) { finish(); return; }
        // Views must be bound before loadPageOwner runs, because both database callbacks write
        // into them.
        bindViews();
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.withdrawButton).setOnClickListener(v -> Toast.makeText(this, "Withdrawal will be connected to Bondi payout system.", Toast.LENGTH_LONG).show());
        loadPageOwner();
    }

    private void bindViews() {
        pageNameText = findViewById(R.id.pageNameText);
        eligibilityText = findViewById(R.id.eligibilityText);
        impressionsText = findViewById(R.id.impressionsText);
        clicksText = findViewById(R.id.clicksText);
        earningsText = findViewById(R.id.earningsText);
        availableText = findViewById(R.id.availableText);
        pendingText = findViewById(R.id.pendingText);
        withdrawnText = findViewById(R.id.withdrawnText);
    }

    private void loadPageOwner() {
        root.child("pages").child(pageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                // A missing ownerId becomes an empty string, which no real uid equals, so the
                // ownership check below turns the user away.
                ownerId = value(snapshot, "ownerId", "");
                pageNameText.setText(value(snapshot, "pageName", "Page"));
                // Earnings are read only after ownership is confirmed; a non-owner sees this
                // message and no second query is made.
                if (!auth.getCurrentUser().getUid().equals(ownerId)) { eligibilityText.setText("Only the Page owner can access monetization."); return; }
                loadMonetization();
            }
            @Override public void onCancelled(DatabaseError error) { eligibilityText.setText("Unable to load Page."); }
        });
    }

    private void loadMonetization() {
        root.child("pageEarnings").child(pageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                // Missing children give null, which number and decimal turn into zero, so an empty
                // earnings node shows all zeros instead of failing.
                long impressions = number(snapshot.child("impressions").getValue());
                long clicks = number(snapshot.child("clicks").getValue());
                double total = decimal(snapshot.child("totalEarningsUSD").getValue());
                double available = decimal(snapshot.child("availableUSD").getValue());
                double pending = decimal(snapshot.child("pendingUSD").getValue());
                double withdrawn = decimal(snapshot.child("withdrawnUSD").getValue());
                impressionsText.setText("Ad Impressions: " + impressions);
                clicksText.setText("Ad Clicks: " + clicks);
                earningsText.setText(money("Total Earnings", total));
                availableText.setText(money("Available", available));
                pendingText.setText(money("Pending", pending));
                withdrawnText.setText(money("Withdrawn", withdrawn));
                eligibilityText.setText("Monetization dashboard is active. Final payout eligibility depends on KYC, policy compliance and Bondi payout rules.");
            }
            @Override public void onCancelled(DatabaseError error) { eligibilityText.setText("Could not load monetization data."); }
        });
    }

    /**
     * Always two decimals with a US-style point, whatever the device locale; for example
     * money("Pending", 3.5) gives "Pending: $3.50".
     */
    private String money(String label, double amount) { return label + ": $" + String.format(Locale.US, "%.2f", amount); }
    private String value(DataSnapshot s, String key, String fallback) { String v = s.child(key).getValue(String.class); return v == null ? fallback : v; }
    /**
     * Accepts any numeric type the database returns; a Double such as 12.9 truncates to 12, and
     * null or non-numeric values give 0.
     */
    private long number(Object value) { return value instanceof Number ? ((Number) value).longValue() : 0L; }
    private double decimal(Object value) { return value instanceof Number ? ((Number) value).doubleValue() : 0.0; }
}
