/*
 * Shows an admin-only list of ad campaigns whose status is "pending" in Firebase Realtime
 * Database, and lets the admin approve or reject each one. onCreate reads the admin id from the
 * launching intent. verifyAdminAndLoad then checks that user's record under users, and only on
 * success does loadPendingCampaigns query adCampaigns. Each result becomes a card built entirely
 * in code, with details, an advertiser box filled by a second read, targeting, a media preview and
 * two buttons. The buttons open dialogs that call updateCampaignStatus, which writes the decision
 * and reloads the list; every read is a single-value listener, so the list never refreshes on its
 * own.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CampaignApprovalActivity extends AppCompatActivity {

    /**
     * Database root; the campaign query, status writes and the users node are all reached from it.
     */
    private DatabaseReference database;
    /**
     * Node used twice: once for the admin check and once per card for the advertiser lookup.
     */
    private DatabaseReference usersReference;
    /**
     * Parent of every card, empty state and error card; cleared at each reload and by
     * showFatalMessage.
     */
    private LinearLayout campaignContainer;
    private ProgressBar progressBar;

    /**
     * Null or empty stops the screen before any query; otherwise it is written as approvedBy on
     * every status change.
     */
    private String adminUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaign_approval);

        campaignContainer = findViewById(R.id.campaignApprovalContainer);
        progressBar = findViewById(R.id.progressBarCampaignApproval);

        // Read from the intent extra "USER_ID"; may be null if the launcher did not supply it,
        // which verifyAdminAndLoad handles.
        adminUserId = getIntent().getStringExtra("USER_ID");

        database = FirebaseDatabase
                .getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/")
                .getReference();

        usersReference = database.child("users");

        // Campaigns are loaded only through this check, so a non-admin never triggers the
        // adCampaigns query.
        verifyAdminAndLoad();
    }

    private void verifyAdminAndLoad() {
        // Covers both a missing extra (null) and an empty string, before usersReference.child is
        // called with it.
        if (TextUtils.isEmpty(adminUserId)) {
            showFatalMessage("Admin User ID পাওয়া যায়নি");
            return;
        }

        setLoading(true);

        usersReference.child(adminUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Catches any failure while reading the profile so a malformed user record
                        // shows a message instead of escaping the callback.
                        try {
                            boolean adminFlag = readBoolean(snapshot, "admin");
                            String role = readString(snapshot, "role");

                            // Either signal is enough: admin=1 with role "user" passes via
                            // readBoolean, and admin absent with role "ADMIN" passes via the
                            // case-insensitive compare.
                            boolean isAdmin = adminFlag || "admin".equalsIgnoreCase(role);

                            if (isAdmin) {
                                // No setLoading(false) on this path because loadPendingCampaigns
                                // turns loading on itself and hides it when its query returns.
                                loadPendingCampaigns();
                            } else {
                                setLoading(false);
                                showFatalMessage("Admin access required");
                            }

                        } catch (Exception e) {
                            setLoading(false);
                            showFatalMessage("Admin verification error: " + safeError(e));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        setLoading(false);
                        showFatalMessage("Admin Firebase error: " + error.getMessage());
                    }
                });
    }

    private void loadPendingCampaigns() {
        setLoading(true);
        // Clears old cards first so a reload after an approve or reject replaces the list instead
        // of appending duplicates.
        campaignContainer.removeAllViews();

        // Server-side filter on the exact string "pending"; a decided campaign no longer matches
        // and drops out on the next reload.
        database.child("adCampaigns")
                .orderByChild("status")
                .equalTo("pending")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        setLoading(false);

                        // A query with no matching child yields a non-existent snapshot, so this
                        // is the normal empty case.
                        if (!snapshot.exists()) {
                            addEmptyState(
                                    "✅ No pending campaigns",
                                    "বর্তমানে Admin approval-এর জন্য কোনো campaign নেই।"
                            );
                            return;
                        }

                        int count = 0;

                        // Each child is one campaign; the per-card try/catch lets one malformed
                        // record show an error card while the rest still render.
                        for (DataSnapshot campaignSnapshot : snapshot.getChildren()) {
                            count++;

                            try {
                                addSafeCampaignCard(campaignSnapshot);
                            } catch (Exception e) {
                                addErrorCard(campaignSnapshot.getKey(), e);
                            }
                        }

                        // Fallback for a snapshot that exists but yields no children, so the
                        // screen is never left blank.
                        if (count == 0) {
                            addEmptyState(
                                    "No pending campaigns",
                                    "Pending campaign পাওয়া যায়নি।"
                            );
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        setLoading(false);
                        // On query failure the container stays empty apart from this message;
                        // there is no retry.
                        addEmptyState("❌ Campaign load failed", error.getMessage());
                    }
                });
    }

    private void addSafeCampaignCard(DataSnapshot snapshot) {
        // Falls back to "unknown" for an empty key so the ID row and button captures always have
        // text.
        String campaignId = TextUtils.isEmpty(snapshot.getKey())
                ? "unknown"
                : snapshot.getKey();

        String campaignName = readString(snapshot, "campaignName");
        if (TextUtils.isEmpty(campaignName)) {
            campaignName = "Unnamed Campaign";
        }

        String advertiserId = readString(snapshot, "advertiserId");
        String adText = readString(snapshot, "adText");
        String mediaType = readString(snapshot, "mediaType");
        String mediaUrl = readString(snapshot, "mediaUrl");
        // Media URL fallback order is mediaUrl, then videoUrl, then imageUrl; it may still be
        // empty, which addMediaPreview handles.
        if (TextUtils.isEmpty(mediaUrl)) {
            mediaUrl = readString(snapshot, "videoUrl");
        }
        if (TextUtils.isEmpty(mediaUrl)) {
            mediaUrl = readString(snapshot, "imageUrl");
        }
        String budget = readString(snapshot, "budget");
        String spent = readString(snapshot, "spent");
        String startDate = readString(snapshot, "startDate");
        String endDate = readString(snapshot, "endDate");
        String ctaText = readString(snapshot, "ctaText");
        DataSnapshot targetingSnapshot = snapshot.child("targeting");
        String targetingMode = readString(targetingSnapshot, "mode");
        // Country names are collected with blanks skipped and the rest trimmed, kept in the order
        // getChildren returns them.
        ArrayList<String> countryNames = new ArrayList<>();
        DataSnapshot countryNamesSnapshot = targetingSnapshot.child("countryNames");
        if (countryNamesSnapshot.exists()) {
            for (DataSnapshot countryChild : countryNamesSnapshot.getChildren()) {
                String countryName = countryChild.getValue(String.class);
                if (!TextUtils.isEmpty(countryName)) {
                    countryNames.add(countryName.trim());
                }
            }
        }
        // A missing mode becomes "worldwide", so with no countries the box shows "Worldwide" and
        // "All countries".
        if (TextUtils.isEmpty(targetingMode)) {
            targetingMode = "worldwide";
        }

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        // Bottom margin separates stacked cards in the vertical container.
        cardParams.setMargins(0, 0, 0, dp(14));
        card.setLayoutParams(cardParams);

        card.addView(createText(
                "📢  " + campaignName,
                19,
                Color.rgb(5, 5, 5),
                true
        ));

        card.addView(createText(
                "⏳ PENDING APPROVAL",
                13,
                Color.rgb(230, 126, 34),
                true
        ));

        // createDetail swaps empty values for "Not available", so missing fields still get a row.
        card.addView(createDetail("Campaign ID", campaignId));
        card.addView(createDetail("Advertiser ID", advertiserId));
        // The advertiser box is attached immediately with "Loading..." text and filled later by
        // its own async read, so card order does not wait on it.
        addAdvertiserDetails(card, advertiserId);
        card.addView(createDetail("Media Type", mediaType));
        card.addView(createDetail("Budget", budget));
        card.addView(createDetail("Spent", spent));
        card.addView(createDetail("Start Date", startDate));
        card.addView(createDetail("End Date", endDate));
        addTargetingDetails(card, targetingMode, countryNames);

        if (!TextUtils.isEmpty(adText)) {
            card.addView(createDetail("Ad Text", adText));
        }

        if (!TextUtils.isEmpty(ctaText)) {
            card.addView(createDetail("CTA", ctaText));
        }

        // Placed after the text details and before the buttons; it handles an empty URL itself.
        addMediaPreview(card, mediaUrl, mediaType);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        Button approveButton = new Button(this);
        approveButton.setText("✅ Approve");

        Button rejectButton = new Button(this);
        rejectButton.setText("❌ Reject");

        // Width 0 with weight 1 on both buttons splits the row's width equally, with 6dp on each
        // side of the gap.
        LinearLayout.LayoutParams approveParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                );
        approveParams.setMargins(0, dp(12), dp(6), 0);

        LinearLayout.LayoutParams rejectParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                );
        rejectParams.setMargins(dp(6), dp(12), 0, 0);

        buttonRow.addView(approveButton, approveParams);
        buttonRow.addView(rejectButton, rejectParams);

        // campaignName is reassigned above, so it is not effectively final and cannot be captured
        // by the lambdas directly; the copies can be.
        String finalCampaignId = campaignId;
        String finalCampaignName = campaignName;

        approveButton.setOnClickListener(v ->
                confirmApprove(finalCampaignId, finalCampaignName)
        );

        rejectButton.setOnClickListener(v ->
                showRejectDialog(finalCampaignId, finalCampaignName)
        );

        card.addView(buttonRow);

        campaignContainer.addView(card);
    }

    private void confirmApprove(String campaignId, String campaignName) {
        // Approve passes an empty reason, which updateCampaignStatus stores as an empty
        // rejectionReason.
        new AlertDialog.Builder(this)
                .setTitle("Approve Campaign")
                .setMessage("আপনি কি \"" + campaignName + "\" campaign approve করতে চান?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Approve", (dialog, which) ->
                        updateCampaignStatus(campaignId, "approved", "")
                )
                .show();
    }

    private void showRejectDialog(String campaignId, String campaignName) {
        // Built in code and placed in the dialog with setView; multi-line with room for at least
        // three lines.
        EditText reasonInput = new EditText(this);
        reasonInput.setHint("Reject reason লিখুন");
        reasonInput.setSingleLine(false);
        reasonInput.setMinLines(3);
        reasonInput.setPadding(dp(20), dp(20), dp(20), dp(20));

        new AlertDialog.Builder(this)
                .setTitle("Reject Campaign")
                .setMessage(campaignName)
                .setView(reasonInput)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reject", (dialog, which) -> {
                    // Text is read when Reject is tapped, not when the dialog opens, so whatever
                    // the admin typed is used.
                    String reason = reasonInput.getText()
                            .toString()
                            .trim();

                    // Blank or whitespace-only input gets a default, so a rejected record always
                    // has a non-empty reason.
                    if (TextUtils.isEmpty(reason)) {
                        reason = "Campaign rejected by admin";
                    }

                    updateCampaignStatus(campaignId, "rejected", reason);
                })
                .show();
    }

    private void updateCampaignStatus(String campaignId, String status, String reason) {
        // Without an id, child("") would point at the adCampaigns node itself, so the write is
        // skipped.
        if (TextUtils.isEmpty(campaignId)) {
            return;
        }

        setLoading(true);

        DatabaseReference campaignRef = database.child("adCampaigns")
                .child(campaignId);

        // updateChildren writes only these four keys and leaves the rest of the campaign record,
        // such as budget or media, unchanged.
        Map<String, Object> updates = new HashMap<>();
        updates.put("status", status);
        updates.put("updatedAt", System.currentTimeMillis());
        // Recorded for both outcomes, so it holds whoever made the last decision, not only
        // approvals.
        updates.put("approvedBy", adminUserId);

        // Approving writes an empty reason, which overwrites any reason left by an earlier
        // rejection.
        if ("rejected".equals(status)) {
            updates.put("rejectionReason", reason);
        } else {
            updates.put("rejectionReason", "");
        }

        campaignRef.updateChildren(updates)
                .addOnSuccessListener(aVoid -> {
                    setLoading(false);

                    Toast.makeText(
                            this,
                            "Campaign status: " + status,
                            Toast.LENGTH_SHORT
                    ).show();

                    // Reload so the decided card disappears, since its status no longer equals
                    // "pending".
                    loadPendingCampaigns();
                })
                .addOnFailureListener(e -> {
                    // On failure the list is not reloaded, so the card stays and the admin can try
                    // again.
                    setLoading(false);

                    Toast.makeText(
                            this,
                            "Update failed: " + safeError(e),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Value conversion: a Boolean is returned as is. A Number is true when its int value is
     * non-zero, so 1 gives true, while 0 and 0.5 (truncated to 0) give false. Any other value is
     * true only for the text "true" in any case, and a missing key gives false.
     */
    private boolean readBoolean(
            @NonNull DataSnapshot parent,
            @NonNull String key
    ) {
        Object value = parent.child(key).getValue();

        if (value instanceof Boolean) {
            return (boolean) value;
        }

        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }

        if (value != null) {
            return "true".equalsIgnoreCase(String.valueOf(value));
        }

        return false;
    }

    /**
     * Missing keys give "" rather than null; other values are stringified and trimmed, so a
     * numeric budget of 500 stored as a Long becomes "500".
     */
    private String readString(
            @NonNull DataSnapshot parent,
            @NonNull String key
    ) {
        Object value = parent.child(key).getValue();

        if (value == null) {
            return "";
        }

        return String.valueOf(value).trim();
    }

    private void addTargetingDetails(
            LinearLayout card,
            String mode,
            ArrayList<String> countryNames
    ) {
        LinearLayout targetingBox = new LinearLayout(this);
        targetingBox.setOrientation(LinearLayout.VERTICAL);
        targetingBox.setPadding(dp(12), dp(12), dp(12), dp(12));
        targetingBox.setBackgroundColor(Color.rgb(245, 246, 247));

        LinearLayout.LayoutParams targetingParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        targetingParams.topMargin = dp(12);
        targetingBox.setLayoutParams(targetingParams);

        targetingBox.addView(createText(
                "🎯 Targeting",
                16,
                Color.rgb(5, 5, 5),
                true
        ));

        String modeLabel;

        // Mode labels are matched ignoring case, and any unrecognised mode falls through to
        // "Worldwide".
        if ("selected_countries".equalsIgnoreCase(mode)) {
            modeLabel = "Selected countries only";
        } else if ("target_first_global".equalsIgnoreCase(mode)) {
            modeLabel = "Target countries first → Global";
        } else {
            modeLabel = "Worldwide";
        }

        targetingBox.addView(createDetail("Delivery", modeLabel));

        // A country list takes precedence over the mode. Mode "selected_countries" with an empty
        // list shows "No country data", while "worldwide" with an empty list shows "All
        // countries".
        if (countryNames != null && !countryNames.isEmpty()) {
            targetingBox.addView(createDetail(
                    "Countries",
                    buildCountryDisplay(countryNames)
            ));
        } else if ("worldwide".equalsIgnoreCase(mode)) {
            targetingBox.addView(createDetail("Countries", "🌍 All countries"));
        } else {
            targetingBox.addView(createDetail("Countries", "No country data"));
        }

        card.addView(targetingBox);
    }

    /**
     * Joins names as bullet lines, e.g. ["Spain", "Chile"] gives "• Spain\n• Chile"; it is called
     * only with a non-empty list.
     */
    private String buildCountryDisplay(ArrayList<String> countryNames) {
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < countryNames.size(); i++) {
            if (i > 0) {
                output.append("\n");
            }

            output.append("• ")
                    .append(countryNames.get(i));
        }

        return output.toString();
    }

    private void addMediaPreview(
            LinearLayout card,
            String rawMediaUrl,
            String mediaType
    ) {
        // An empty URL gets a grey note and no media view or URL line.
        if (TextUtils.isEmpty(rawMediaUrl)) {
            card.addView(createText(
                    "🖼 Media: Not available",
                    13,
                    Color.rgb(100, 100, 100),
                    false
            ));
            return;
        }

        String mediaUrl = normalizeMediaUrl(rawMediaUrl);

        if (TextUtils.isEmpty(mediaUrl)) {
            card.addView(createText(
                    "⚠ Media URL invalid",
                    13,
                    Color.rgb(198, 40, 40),
                    false
            ));
            return;
        }

        TextView mediaTitle = createText(
                "🖼 Campaign Media",
                16,
                Color.rgb(5, 5, 5),
                true
        );

        // createText always sets LinearLayout params, so this cast holds; the 5dp top margin is
        // raised to 12dp to separate the section.
        LinearLayout.LayoutParams mediaTitleParams =
                (LinearLayout.LayoutParams) mediaTitle.getLayoutParams();
        mediaTitleParams.topMargin = dp(12);
        mediaTitle.setLayoutParams(mediaTitleParams);

        card.addView(mediaTitle);

        // Either signal selects video. For example, mediaType "image" with a URL ending
        // "/clip.MP4?x=1" is lower-cased, contains ".mp4", and is shown in a VideoView.
        boolean isVideo = "video".equalsIgnoreCase(mediaType)
                || isVideoUrl(mediaUrl);

        if (isVideo) {
            VideoView videoView = new VideoView(this);

            LinearLayout.LayoutParams videoParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(230)
                    );

            videoParams.topMargin = dp(6);
            // Fixed 230dp height with a black background, matching the image branch so cards keep
            // a stable size before media loads.
            videoView.setLayoutParams(videoParams);

            videoView.setBackgroundColor(Color.BLACK);

            card.addView(videoView);

            try {
                videoView.setVideoURI(Uri.parse(mediaUrl));

                // Seek to the first frame so the preview shows a still image.
                videoView.setOnPreparedListener(mediaPlayer -> {
                    mediaPlayer.setLooping(false);
                    videoView.seekTo(1);
                });

                // Returning true marks the error as handled, so VideoView shows only this toast
                // instead of its own error dialog.
                videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                    Toast.makeText(
                            this,
                            "Campaign video preview চালানো যাচ্ছে না",
                            Toast.LENGTH_SHORT
                    ).show();
                    return true;
                });

            } catch (Exception e) {
                // A parse or setup failure adds a red note below the black video box instead of
                // dropping the card.
                card.addView(createText(
                        "⚠ Video preview failed: " + safeError(e),
                        12,
                        Color.rgb(198, 40, 40),
                        false
                ));
            }

        } else {
            ImageView imageView = new ImageView(this);

            LinearLayout.LayoutParams imageParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(230)
                    );

            imageParams.topMargin = dp(6);
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.BLACK);

            card.addView(imageView);

            try {
                // Glide loads asynchronously; the gallery icon shows while loading and again if
                // the load fails.
                Glide.with(this)
                        .load(mediaUrl)
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_gallery)
                        .into(imageView);

            } catch (Exception e) {
                imageView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        }

        // The normalised URL is shown, not the raw field, so it reflects what the preview actually
        // requested.
        TextView urlView = createText(
                "Media URL: " + mediaUrl,
                11,
                Color.rgb(100, 100, 100),
                false
        );

        urlView.setMaxLines(2);
        // Middle ellipsis keeps both the host and the file end visible for long URLs capped at two
        // lines.
        urlView.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);

        card.addView(urlView);
    }

    // Relative paths are resolved against the media host.
    private String normalizeMediaUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "";
        }

        String url = rawUrl.trim();

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        if (url.startsWith("/")) {
            return ServerSetting.url("https://media-host.example" + url);
        }

        // Anything else, such as "media/a.jpg" with no leading slash, is returned unchanged and
        // used as is.
        return url;
    }

    /**
     * Substring match anywhere in the URL, so query strings or fragments after the extension do
     * not prevent detection.
     */
    private boolean isVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String lower = url.toLowerCase();

        return lower.contains(".mp4")
                || lower.contains(".m4v")
                || lower.contains(".3gp")
                || lower.contains(".mov")
                || lower.contains(".webm")
                || lower.contains(".m3u8");
    }

    private void addAdvertiserDetails(LinearLayout card, String advertiserId) {
        // The box is built and attached synchronously; the listener below later rewrites the three
        // TextViews it captures.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(10), dp(10), dp(10), dp(10));
        box.setBackgroundColor(Color.rgb(245, 246, 247));

        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        boxParams.topMargin = dp(10);
        box.setLayoutParams(boxParams);

        box.addView(createText("👤 Advertiser Details", 16, Color.rgb(5, 5, 5), true));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView avatar = new ImageView(this);
        avatar.setImageResource(android.R.drawable.ic_menu_gallery);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(58), dp(58));
        avatarParams.rightMargin = dp(12);
        headerRow.addView(avatar, avatarParams);

        LinearLayout infoColumn = new LinearLayout(this);
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        headerRow.addView(infoColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView nameText = createText("Name: Loading...", 15, Color.rgb(20, 20, 20), true);
        TextView emailText = createText("Email: Loading...", 13, Color.rgb(70, 70, 70), false);
        TextView bioText = createText("", 13, Color.rgb(70, 70, 70), false);

        infoColumn.addView(nameText);
        infoColumn.addView(emailText);
        infoColumn.addView(bioText);

        box.addView(headerRow);
        card.addView(box);

        // Without an advertiser id there is nothing to look up, so final placeholders are set and
        // no read is made.
        if (TextUtils.isEmpty(advertiserId)) {
            nameText.setText("Name: Advertiser ID unavailable");
            emailText.setText("Email: Not available");
            bioText.setVisibility(android.view.View.GONE);
            return;
        }

        usersReference.child(advertiserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Candidate keys are tried in the listed order, so "name" wins over "displayName"
                // when both are set.
                String name = firstUserString(snapshot, "name", "displayName", "fullName", "userName");
                String email = firstUserString(snapshot, "email");
                String bio = firstUserString(snapshot, "bio", "about");
                String photo = firstUserString(
                        snapshot,
                        "profileImage",
                        "profilePhoto",
                        "profilePhotoUrl",
                        "photoUrl"
                );

                // An advertiser record with no usable name field still gets a display name.
                if (TextUtils.isEmpty(name)) {
                    name = "Bondi User";
                }

                nameText.setText("Name: " + name);
                emailText.setText(TextUtils.isEmpty(email) ? "Email: Not available" : "Email: " + email);

                if (TextUtils.isEmpty(bio)) {
                    bioText.setVisibility(android.view.View.GONE);
                } else {
                    bioText.setVisibility(android.view.View.VISIBLE);
                    bioText.setText("Bio: " + bio);
                }

                if (!TextUtils.isEmpty(photo)) {
                    try {
                        // Inside the anonymous listener, this refers to the listener, so the
                        // activity must be named explicitly for Glide.
                        Glide.with(CampaignApprovalActivity.this)
                                .load(normalizeUserPhotoUrl(photo))
                                .placeholder(android.R.drawable.ic_menu_gallery)
                                .error(android.R.drawable.ic_menu_gallery)
                                .into(avatar);
                    } catch (Exception e) {
                        avatar.setImageResource(android.R.drawable.ic_menu_gallery);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Read failure replaces the "Loading..." texts so the box does not look stuck.
                nameText.setText("Name: Advertiser");
                emailText.setText("Email: User details unavailable");
                bioText.setVisibility(android.view.View.GONE);
            }
        });
    }

    // Returns the first non-empty value among the given keys.
    private String firstUserString(@NonNull DataSnapshot parent, @NonNull String... keys) {
        for (String key : keys) {
            // Values of any type are stringified, so a numeric field would still be accepted.
            Object value = parent.child(key).getValue();
            if (value != null) {
                String text = String.valueOf(value).trim();
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Same rules as normalizeMediaUrl, applied to profile photo paths.
     */
    private String normalizeUserPhotoUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "";
        }
        String url = rawUrl.trim();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("/")) {
            return ServerSetting.url("https://media-host.example" + url);
        }
        return url;
    }

    private TextView createDetail(String label, String value) {
        // For example, createDetail("Budget", "") gives "Budget: Not available".
        String safeValue = TextUtils.isEmpty(value)
                ? "Not available"
                : value;

        return createText(
                label + ": " + safeValue,
                13,
                Color.rgb(70, 70, 70),
                false
        );
    }

    /**
     * All text views use this; setTextSize(float) interprets size as sp, and each view fills the
     * width with a 5dp top margin.
     */
    private TextView createText(
            String text,
            float size,
            int color,
            boolean bold
    ) {
        TextView textView = new TextView(this);

        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(color);

        if (bold) {
            textView.setTypeface(null, android.graphics.Typeface.BOLD);
        }

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        params.topMargin = dp(5);
        textView.setLayoutParams(params);

        return textView;
    }

    /**
     * Shared centered title and subtitle used for an empty query, a query failure and fatal
     * messages.
     */
    private void addEmptyState(String title, String subtitle) {
        TextView titleView = createText(
                title,
                20,
                Color.rgb(30, 30, 30),
                true
        );

        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(10), dp(40), dp(10), dp(8));

        campaignContainer.addView(titleView);

        TextView subtitleView = createText(
                subtitle,
                14,
                Color.rgb(100, 100, 100),
                false
        );

        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setPadding(dp(10), 0, dp(10), dp(20));

        campaignContainer.addView(subtitleView);
    }

    /**
     * The id comes from the snapshot key and may print as "null"; only the exception text is
     * shown, not a stack trace.
     */
    private void addErrorCard(String id, Exception e) {
        TextView errorText = createText(
                "⚠ Campaign load error\nID: "
                        + id
                        + "\n"
                        + safeError(e),
                13,
                Color.rgb(198, 40, 40),
                false
        );

        errorText.setPadding(dp(12), dp(12), dp(12), dp(12));

        campaignContainer.addView(errorText);
    }

    private void showFatalMessage(String message) {
        // Clears any cards before showing the error, so stale campaigns are not left visible
        // beside it.
        if (campaignContainer != null) {
            campaignContainer.removeAllViews();

            addEmptyState(
                    "❌ Campaign Approval Error",
                    message
            );
        }

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Null check keeps the call harmless if the view is missing from the layout.
     */
    private void setLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(
                    loading
                            ? android.view.View.VISIBLE
                            : android.view.View.GONE
            );
        }
    }

    /**
     * Falls back to the class name when there is no message, e.g. a NullPointerException without
     * text gives "NullPointerException".
     */
    private String safeError(Exception e) {
        if (e == null) {
            return "Unknown error";
        }

        String message = e.getMessage();

        if (TextUtils.isEmpty(message)) {
            return e.getClass().getSimpleName();
        }

        return message;
    }

    /**
     * Converts dp to pixels by truncation. At density 2.625, dp(16) is 42.0, giving 42, and dp(6)
     * is 15.75, giving 15.
     */
    private int dp(int value) {
        float density =
                getResources().getDisplayMetrics().density;

        return (int) (value * density);
    }
}
