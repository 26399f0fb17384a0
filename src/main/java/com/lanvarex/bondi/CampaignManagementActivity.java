/*
 * Lists the signed-in advertiser's own ad campaigns, opened from AdsCampaignActivity's "My
 * campaigns" button. It reads adCampaigns once on the database AdsCampaignActivity writes to,
 * filtered by advertiserId equal to the signed-in uid, and shows one card per campaign, newest
 * first: name, status (with the admin's reason when rejected), budget, spent, and start and end
 * dates, as AdsCampaignActivity.saveCampaignToFirebase and CampaignApprovalActivity write them.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CampaignManagementActivity extends AppCompatActivity {

    private LinearLayout campaignContainer;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!FirebaseSessionManager.requireValidSession(this)) {
            return;
        }

        setContentView(R.layout.activity_campaign_management);

        campaignContainer = findViewById(R.id.campaignContainer);
        progressBar = findViewById(R.id.progressBarCampaigns);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        loadMyCampaigns(FirebaseSessionManager.getCurrentUid());
    }

    private void loadMyCampaigns(String advertiserId) {
        progressBar.setVisibility(View.VISIBLE);
        campaignContainer.removeAllViews();

        FirebaseDatabase.getInstance()
                .getReference("adCampaigns")
                .orderByChild("advertiserId")
                .equalTo(advertiserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        progressBar.setVisibility(View.GONE);

                        List<DataSnapshot> campaigns = new ArrayList<>();
                        for (DataSnapshot campaign : snapshot.getChildren()) {
                            campaigns.add(campaign);
                        }

                        if (campaigns.isEmpty()) {
                            addMessage("এখনো কোনো campaign তৈরি করা হয়নি।");
                            return;
                        }

                        Collections.sort(campaigns, (a, b) ->
                                Long.compare(number(b, "createdAt"), number(a, "createdAt")));

                        for (DataSnapshot campaign : campaigns) {
                            addCampaignCard(campaign);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        progressBar.setVisibility(View.GONE);
                        addMessage("❌ Campaign load failed: " + error.getMessage());
                    }
                });
    }

    private void addCampaignCard(DataSnapshot snapshot) {
        String campaignName = readString(snapshot, "campaignName");
        if (TextUtils.isEmpty(campaignName)) {
            campaignName = "Unnamed Campaign";
        }
        String status = readString(snapshot, "status").toLowerCase(Locale.ROOT);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackgroundColor(Color.WHITE);

        TextView name = createText("📢  " + campaignName, 18, Color.rgb(5, 5, 5));
        name.setTypeface(null, Typeface.BOLD);
        card.addView(name);

        TextView statusText = createText(statusLabel(status), 13, statusColor(status));
        statusText.setTypeface(null, Typeface.BOLD);
        statusText.setPadding(0, dp(4), 0, dp(6));
        card.addView(statusText);

        String reason = readString(snapshot, "rejectionReason");
        if ("rejected".equals(status) && !TextUtils.isEmpty(reason)) {
            card.addView(createText("Reason: " + reason, 14, Color.rgb(192, 57, 43)));
        }

        card.addView(createText("Budget: " + money(snapshot, "budget"), 15, Color.rgb(60, 64, 67)));
        card.addView(createText("Spent: " + money(snapshot, "spent"), 15, Color.rgb(60, 64, 67)));
        card.addView(createText("Start Date: " + orDash(readString(snapshot, "startDate")), 15, Color.rgb(60, 64, 67)));
        card.addView(createText("End Date: " + orDash(readString(snapshot, "endDate")), 15, Color.rgb(60, 64, 67)));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, dp(12));
        campaignContainer.addView(card, cardParams);
    }

    private String statusLabel(String status) {
        switch (status) {
            case "pending":
                return "⏳ PENDING APPROVAL";
            case "approved":
                return "✅ APPROVED";
            case "rejected":
                return "❌ REJECTED";
            default:
                return TextUtils.isEmpty(status) ? "UNKNOWN" : status.toUpperCase(Locale.ROOT);
        }
    }

    private int statusColor(String status) {
        switch (status) {
            case "pending":
                return Color.rgb(230, 126, 34);
            case "approved":
                return Color.rgb(39, 174, 96);
            case "rejected":
                return Color.rgb(192, 57, 43);
            default:
                return Color.DKGRAY;
        }
    }

    private void addMessage(String message) {
        TextView text = createText(message, 16, Color.rgb(101, 103, 107));
        text.setPadding(dp(8), dp(24), dp(8), dp(24));
        campaignContainer.addView(text);
    }

    private TextView createText(String value, int sizeSp, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        return text;
    }

    private String readString(DataSnapshot parent, String key) {
        Object value = parent.child(key).getValue();
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Budget and spent are stored as numbers; a missing or non-numeric value shows as ৳0.00.
     */
    private String money(DataSnapshot parent, String key) {
        Object value = parent.child(key).getValue();
        double amount = value instanceof Number ? ((Number) value).doubleValue() : 0d;
        return "৳" + String.format(Locale.US, "%.2f", amount);
    }

    private long number(DataSnapshot parent, String key) {
        Object value = parent.child(key).getValue();
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private String orDash(String value) {
        return TextUtils.isEmpty(value) ? "—" : value;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
