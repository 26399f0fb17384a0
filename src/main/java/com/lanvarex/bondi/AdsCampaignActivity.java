/*
 * Lets a signed-in advertiser build an ad campaign and submit it for approval. The campaign holds
 * text, a call to action, a budget, a cost per click, a date range, one image or video, and
 * country targeting. submitCampaign checks the form field by field and stops at the first problem.
 * It then has checkWalletBalanceBeforeCampaign read the advertiser's node under adWallets, and
 * only when the available balance covers the budget does it reserve a campaign key and call
 * uploadCampaignMedia. That method copies the media to the cache on a worker thread, gets a
 * Firebase ID token, posts a multipart request with OkHttp, and passes the returned URL to
 * saveCampaignToFirebase, which writes the record as pending under adCampaigns. The picked media
 * and the country selection live in fields shared by the picker, the dialog, the summary label and
 * the final save.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AdsCampaignActivity extends AppCompatActivity {

    /**
     * Request code for the media picker. onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int REQUEST_PICK_MEDIA = 5001;

    /**
     * Base address passed through ServerSetting.url. It builds the upload endpoint below and also
     * turns relative paths from the upload response into full URLs in normalizeMediaUrl.
     */
    private static final String SERVER_IP = ServerSetting.url("http://203.0.113.10");
    private static final String AWS_UPLOAD_URL = SERVER_IP + "/api/upload";

    /**
     * Limits in bytes, checked against the cached copy after copying: 10 × 1024 × 1024 =
     * 10,485,760 for images and 104,857,600 for videos.
     */
    private static final long MAX_IMAGE_SIZE = 10L * 1024L * 1024L;
    private static final long MAX_VIDEO_SIZE = 100L * 1024L * 1024L;

    private EditText etCampaignName;
    private EditText etAdText;
    private EditText etCtaText;
    private EditText etCtaUrl;
    private EditText etBudget;
    private EditText etCostPerClick;
    private EditText etStartDate;
    private EditText etEndDate;

    private TextView tvMediaType;

    private Button btnSelectMedia;
    private Button btnSubmitCampaign;
    private Button btnMyCampaigns;

    private RadioGroup targetingModeGroup;
    private RadioButton radioWorldwide;
    private RadioButton radioSelectedCountries;
    private RadioButton radioTargetFirstGlobal;

    private Button btnSelectTargetCountries;
    private TextView tvTargetingSummary;

    private ProgressBar progressBar;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference campaignsReference;
    private DatabaseReference walletReference;

    /**
     * Set together in onActivityResult. An empty type means nothing usable is picked, and
     * submitCampaign refuses to go on until both are set.
     */
    private Uri selectedMediaUri;
    private String selectedMediaType = "";

    /**
     * Parallel to targetCountryCodes: the name at index i belongs to the code at the same index.
     * Both arrays hold 23 entries, and adding or removing a country means editing both in the same
     * position.
     */
    private final String[] targetCountryNames = {
            "Bangladesh",
            "India",
            "Pakistan",
            "Saudi Arabia",
            "United Arab Emirates",
            "Qatar",
            "Kuwait",
            "Oman",
            "Malaysia",
            "Singapore",
            "United Kingdom",
            "United States",
            "Canada",
            "Australia",
            "Germany",
            "France",
            "Italy",
            "Spain",
            "Japan",
            "South Korea",
            "Turkey",
            "Nepal",
            "Sri Lanka"
    };

    private final String[] targetCountryCodes = {
            "BD",
            "IN",
            "PK",
            "SA",
            "AE",
            "QA",
            "KW",
            "OM",
            "MY",
            "SG",
            "GB",
            "US",
            "CA",
            "AU",
            "DE",
            "FR",
            "IT",
            "ES",
            "JP",
            "KR",
            "TR",
            "NP",
            "LK"
    };

    /**
     * The applied country selection, one flag per index of the two arrays. The two lists below are
     * always rebuilt from these flags by rebuildSelectedCountries, so they follow array order.
     */
    private final boolean[] selectedCountryFlags = new boolean[targetCountryNames.length];
    private final ArrayList<String> selectedCountryNames = new ArrayList<>();
    private final ArrayList<String> selectedCountryCodes = new ArrayList<>();

    /**
     * One client serves every upload. Each upload is a single multipart POST that can reach 100 MB
     * for video, and the write and read timeouts of 180 seconds bound how long that transfer and
     * the server's reply may take.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_campaign);

        firebaseAuth = FirebaseAuth.getInstance();
        // The two database nodes this screen uses: campaigns are written under
        // adCampaigns/<campaignId>, and wallets are read and created under adWallets/<uid>.
        campaignsReference = FirebaseDatabase.getInstance().getReference("adCampaigns");
        walletReference = FirebaseDatabase.getInstance().getReference("adWallets");

        // Views must be bound before setupListeners runs, because every listener is attached to
        // one of these fields.
        initializeViews();
        setupListeners();
    }

    private void initializeViews() {
        etCampaignName = findViewById(R.id.etCampaignName);
        etAdText = findViewById(R.id.etAdText);
        etCtaText = findViewById(R.id.etCtaText);
        etCtaUrl = findViewById(R.id.etCtaUrl);
        etBudget = findViewById(R.id.etBudget);
        etCostPerClick = findViewById(R.id.etCostPerClick);
        etStartDate = findViewById(R.id.etStartDate);
        etEndDate = findViewById(R.id.etEndDate);

        tvMediaType = findViewById(R.id.tvMediaType);

        btnSelectMedia = findViewById(R.id.btnSelectMedia);
        btnSubmitCampaign = findViewById(R.id.btnSubmitCampaign);
        btnMyCampaigns = findViewById(R.id.btnMyCampaigns);

        targetingModeGroup = findViewById(R.id.targetingModeGroup);
        radioWorldwide = findViewById(R.id.radioWorldwide);
        radioSelectedCountries = findViewById(R.id.radioSelectedCountries);
        radioTargetFirstGlobal = findViewById(R.id.radioTargetFirstGlobal);

        btnSelectTargetCountries = findViewById(R.id.btnSelectTargetCountries);
        tvTargetingSummary = findViewById(R.id.tvTargetingSummary);

        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Wires every control. The targeting listener is registered before the default radio is
     * checked, so that first check can already reach it.
     */
    private void setupListeners() {
        btnSelectMedia.setOnClickListener(view -> selectMedia());

        etStartDate.setOnClickListener(view -> showDatePicker(etStartDate));
        etEndDate.setOnClickListener(view -> showDatePicker(etEndDate));

        btnSubmitCampaign.setOnClickListener(view -> submitCampaign());

        btnMyCampaigns.setOnClickListener(view -> {
            // Opens the campaign list screen on top of this one; the form stays as it is
            // underneath.
            Intent intent = new Intent(AdsCampaignActivity.this, CampaignManagementActivity.class);
            startActivity(intent);
        });

        targetingModeGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Choosing Worldwide wipes the country selection completely. A later switch to either
            // country mode therefore starts with no countries and shows the "No country selected
            // yet" summary.
            if (checkedId == R.id.radioWorldwide) {
                btnSelectTargetCountries.setEnabled(false);
                clearSelectedCountries();
                tvTargetingSummary.setText("🎯 Audience: Worldwide");

            } else if (
                    checkedId == R.id.radioSelectedCountries ||
                            checkedId == R.id.radioTargetFirstGlobal
            ) {
                // Both country modes share one selection; they differ only in the summary label
                // and in the mode string saved with the campaign.
                btnSelectTargetCountries.setEnabled(true);
                updateTargetingSummary();
            }
        });

        btnSelectTargetCountries.setOnClickListener(view -> showTargetCountryDialog());

        // If the layout already marks Worldwide as checked, this call changes nothing and fires no
        // listener. The two calls after it set the initial button state and summary in either
        // case.
        radioWorldwide.setChecked(true);
        btnSelectTargetCountries.setEnabled(false);
        updateTargetingSummary();
    }

    private void showTargetCountryDialog() {
        // The dialog edits a clone, so Cancel, back or tapping outside leaves selectedCountryFlags
        // untouched. Checkbox taps change only pendingFlags.
        final boolean[] pendingFlags = selectedCountryFlags.clone();

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("🌍 Select target countries")
                .setMultiChoiceItems(
                        targetCountryNames,
                        pendingFlags,
                        (dialogInterface, which, isChecked) -> pendingFlags[which] = isChecked
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", null)
                .create();

        // Keep the dialog open while no country is selected
        dialog.setOnShowListener(dialogInterface -> {
            // The positive button exists only once the dialog is shown, so its click listener is
            // replaced here. Setting it directly stops the builder's automatic dismissal, and the
            // handler below decides whether the dialog closes.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        // Keeps the current flags, applies the pending ones and rebuilds the lists
                        // to test them. For example, if India was applied and the user unchecks
                        // everything and taps Apply, the India flag is restored, a toast appears
                        // and the dialog stays open.
                        boolean[] appliedFlags = selectedCountryFlags.clone();
                        System.arraycopy(pendingFlags, 0, selectedCountryFlags, 0, pendingFlags.length);
                        rebuildSelectedCountries();

                        if (selectedCountryNames.isEmpty()) {
                            System.arraycopy(appliedFlags, 0, selectedCountryFlags, 0, appliedFlags.length);
                            rebuildSelectedCountries();
                            Toast.makeText(
                                    this,
                                    "কমপক্ষে ১টি দেশ নির্বাচন করুন",
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        // Only a non-empty selection reaches this point; the summary is refreshed
                        // before the dialog closes.
                        updateTargetingSummary();
                        dialog.dismiss();
                    });
        });

        dialog.show();
    }

    /**
     * Walks the arrays in index order, so list order follows the arrays and not the order of taps.
     * Ticking Nepal and then India gives [India, Nepal] and [IN, NP].
     */
    private void rebuildSelectedCountries() {
        selectedCountryNames.clear();
        selectedCountryCodes.clear();

        for (int i = 0; i < targetCountryNames.length; i++) {
            if (selectedCountryFlags[i]) {
                selectedCountryNames.add(targetCountryNames[i]);
                selectedCountryCodes.add(targetCountryCodes[i]);
            }
        }
    }

    /**
     * Resets the lists and every flag, so the next dialog opens with all boxes unchecked.
     */
    private void clearSelectedCountries() {
        selectedCountryNames.clear();
        selectedCountryCodes.clear();

        for (int i = 0; i < selectedCountryFlags.length; i++) {
            selectedCountryFlags[i] = false;
        }
    }

    private void updateTargetingSummary() {
        // Returns quietly if the views are not yet bound.
        if (targetingModeGroup == null || tvTargetingSummary == null) {
            return;
        }

        int checkedId = targetingModeGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.radioWorldwide) {
            tvTargetingSummary.setText("🎯 Audience: Worldwide");
            return;
        }

        // Any checked id other than the target-first option, including no checked button (-1),
        // gets the plain "Selected countries" label.
        String mode = checkedId == R.id.radioTargetFirstGlobal
                ? "🎯 Target countries first → Global"
                : "🎯 Selected countries";

        if (selectedCountryNames.isEmpty()) {
            tvTargetingSummary.setText(mode + "\nNo country selected yet");
            return;
        }

        StringBuilder builder = new StringBuilder();

        // Show up to four names, then a "+N more" suffix
        for (int i = 0; i < selectedCountryNames.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }

            // From the fifth name on, the remainder is counted instead of listed. With six
            // countries the loop appends four names, then at i = 4 appends ", +2 more" and stops.
            // With exactly five it shows four names and "+1 more" rather than the fifth name.
            if (i >= 4) {
                builder.append("+").append(selectedCountryNames.size() - 4).append(" more");
                break;
            }

            builder.append(selectedCountryNames.get(i));
        }

        tvTargetingSummary.setText(mode + "\n" + builder.toString());
    }

    private boolean hasValidCountryTargeting() {
        // Worldwide needs no countries. Both country modes, and the case where no button is
        // checked, need at least one applied country.
        int checkedId = targetingModeGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.radioWorldwide) {
            return true;
        }

        return !selectedCountryNames.isEmpty();
    }

    private String getSelectedTargetingMode() {
        // These mode strings are saved with the campaign and compared again in
        // saveCampaignToFirebase. Any checked id that is not one of the two country modes falls
        // back to "worldwide".
        int checkedId = targetingModeGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.radioSelectedCountries) {
            return "selected_countries";
        }

        if (checkedId == R.id.radioTargetFirstGlobal) {
            return "target_first_global";
        }

        return "worldwide";
    }

    private ArrayList<String> getSelectedTargetCountryNames() {
        // Returns a copy, so the caller cannot change the shared selection list.
        return new ArrayList<>(selectedCountryNames);
    }

    private ArrayList<String> getSelectedTargetCountryCodes() {
        return new ArrayList<>(selectedCountryCodes);
    }

    private void selectMedia() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.setType("*/*");
        intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                new String[]{"image/*", "video/*"}
        );
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, REQUEST_PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result from another request, a cancelled pick or a result without a URI leaves any
        // earlier selection as it was.
        if (requestCode != REQUEST_PICK_MEDIA) {
            return;
        }

        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        selectedMediaUri = data.getData();

        // The kind of media is decided by the MIME type the content resolver reports, not by the
        // file name. A null type, or one that is neither image/ nor video/, clears the selection,
        // which also discards an earlier valid pick.
        String mimeType = getContentResolver().getType(selectedMediaUri);

        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/")) {
            selectedMediaType = "video";
            tvMediaType.setText("Media: Video selected");

        } else if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/")) {
            selectedMediaType = "image";
            tvMediaType.setText("Media: Image selected");

        } else {
            selectedMediaUri = null;
            selectedMediaType = "";
            tvMediaType.setText("Media: Not selected");

            Toast.makeText(
                    this,
                    "শুধু Photo অথবা Video নির্বাচন করুন",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void showDatePicker(final EditText targetEditText) {
        // The picker opens on today's date in the device's default time zone.
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> targetEditText.setText(
                        String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                ),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        datePickerDialog.show();
    }

    private void submitCampaign() {
        // Checks run in form order, and the first failure shows its error and returns. No wallet
        // read or upload happens until every field has passed.
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(
                    this,
                    "প্রথমে Login করুন",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        String advertiserId = firebaseAuth.getCurrentUser().getUid();

        String campaignName = etCampaignName.getText().toString().trim();
        String adText = etAdText.getText().toString().trim();
        String ctaText = etCtaText.getText().toString().trim();
        String ctaUrl = etCtaUrl.getText().toString().trim();

        String budgetText = etBudget.getText().toString().trim();
        String costPerClickText = etCostPerClick.getText().toString().trim();

        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();

        if (TextUtils.isEmpty(campaignName)) {
            etCampaignName.setError("Campaign name লিখুন");
            etCampaignName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(adText)) {
            etAdText.setError("Advertisement text লিখুন");
            etAdText.requestFocus();
            return;
        }

        if (
                selectedMediaUri == null ||
                        TextUtils.isEmpty(selectedMediaType)
        ) {
            Toast.makeText(
                    this,
                    "Photo অথবা Video নির্বাচন করুন",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (TextUtils.isEmpty(budgetText)) {
            etBudget.setError("Budget লিখুন");
            etBudget.requestFocus();
            return;
        }

        double budget;

        try {
            // Text that is not a number throws NumberFormatException, which is caught here and
            // marked as an invalid budget.
            budget = Double.parseDouble(budgetText);
        } catch (Exception exception) {
            etBudget.setError("সঠিক Budget লিখুন");
            etBudget.requestFocus();
            return;
        }

        // Zero and negative budgets are rejected. Later code relies on the budget being positive,
        // for example when a freshly created wallet is compared against it.
        if (budget <= 0) {
            etBudget.setError("Budget 0-এর বেশি হতে হবে");
            etBudget.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(costPerClickText)) {
            etCostPerClick.setError("প্রতি ক্লিকে কত টাকা কাটবে লিখুন");
            etCostPerClick.requestFocus();
            return;
        }

        double costPerClick;

        try {
            costPerClick = Double.parseDouble(costPerClickText);
        } catch (Exception exception) {
            etCostPerClick.setError("সঠিক Cost per click লিখুন");
            etCostPerClick.requestFocus();
            return;
        }

        if (costPerClick <= 0) {
            etCostPerClick.setError("Cost per click 0-এর বেশি হতে হবে");
            etCostPerClick.requestFocus();
            return;
        }

        // One click may cost the whole budget but no more: a budget of 50 with a cost per click of
        // 50 passes, while 50.01 fails.
        if (costPerClick > budget) {
            etCostPerClick.setError("একটি click-এর খরচ Budget-এর চেয়ে বেশি হতে পারবে না");
            etCostPerClick.requestFocus();
            return;
        }

        // The date fields only set an error and do not take focus, unlike the numeric fields
        // above.
        if (TextUtils.isEmpty(startDate)) {
            etStartDate.setError("Start date নির্বাচন করুন");
            return;
        }

        if (TextUtils.isEmpty(endDate)) {
            etEndDate.setError("End date নির্বাচন করুন");
            return;
        }

        // For zero-padded yyyy-MM-dd text, as written by showDatePicker, string order matches
        // calendar order. An end date equal to the start date gives compareTo 0 and is accepted.
        if (endDate.compareTo(startDate) < 0) {
            etEndDate.setError("End date Start date-এর আগে হতে পারবে না");
            return;
        }

        // Targeting is checked last, still before any network call.
        if (!hasValidCountryTargeting()) {
            Toast.makeText(
                    this,
                    "Targeting-এর জন্য কমপক্ষে ১টি দেশ নির্বাচন করুন",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The callback runs only when the wallet exists and its available balance covers the
        // budget. The loading state is already on at that point, because the wallet check turned
        // it on.
        checkWalletBalanceBeforeCampaign(
                advertiserId,
                budget,
                () -> {
                    // push().getKey() makes a unique key on the device without writing anything.
                    // The same key is sent as postId with the upload and later becomes the child
                    // key of the saved campaign, which ties the media to the record.
                    String campaignId = campaignsReference.push().getKey();

                    if (TextUtils.isEmpty(campaignId)) {
                        Toast.makeText(
                                this,
                                "Campaign ID তৈরি হয়নি",
                                Toast.LENGTH_SHORT
                        ).show();
                        setLoading(false);
                        return;
                    }

                    // Keeps the controls disabled for the whole upload. Every end of the upload
                    // chain turns loading off again.
                    setLoading(true);

                    Toast.makeText(
                            this,
                            "AWS server-এ Ad media upload হচ্ছে...",
                            Toast.LENGTH_LONG
                    ).show();

                    uploadCampaignMedia(
                            campaignId,
                            advertiserId,
                            campaignName,
                            adText,
                            ctaText,
                            ctaUrl,
                            budget,
                            costPerClick,
                            startDate,
                            endDate
                    );
                }
        );
    }

    /**
     * Turns loading on, then reads the wallet once. Each path that does not run onBalanceOk turns
     * loading off, while the success path leaves it on for the upload that follows.
     */
    private void checkWalletBalanceBeforeCampaign(
            String advertiserId,
            double campaignBudget,
            Runnable onBalanceOk
    ) {
        setLoading(true);

        walletReference.child(advertiserId).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // No wallet yet: create an empty one and report zero balance
                        if (!snapshot.exists()) {
                            // Creates the wallet with zero amounts and a server-side timestamp.
                            // The budget is always above zero by this point, so a brand-new wallet
                            // always leads to the insufficient-balance dialog with zeros.
                            Map<String, Object> walletValue = new HashMap<>();
                            walletValue.put("balance", 0.0);
                            walletValue.put("held", 0.0);
                            walletValue.put("totalRecharged", 0.0);
                            walletValue.put("totalSpent", 0.0);
                            walletValue.put("updatedAt", ServerValue.TIMESTAMP);

                            walletReference.child(advertiserId)
                                    .setValue(walletValue)
                                    .addOnSuccessListener(unused -> {
                                        setLoading(false);

                                        showInsufficientWalletDialog(
                                                0,
                                                0,
                                                0,
                                                campaignBudget
                                        );
                                    })
                                    .addOnFailureListener(error -> {
                                        setLoading(false);

                                        Toast.makeText(
                                                AdsCampaignActivity.this,
                                                "Wallet initialize failed: " + error.getMessage(),
                                                Toast.LENGTH_LONG
                                        ).show();
                                    });

                            return;
                        }

                        // A missing or unreadable number comes back as null and is treated as 0
                        // below. Negative stored values are also clamped to 0 before use.
                        Double walletBalance =
                                snapshot.child("balance").getValue(Double.class);

                        Double heldBalance =
                                snapshot.child("held").getValue(Double.class);

                        if (walletBalance == null) {
                            walletBalance = 0.0;
                        }

                        if (heldBalance == null) {
                            heldBalance = 0.0;
                        }

                        if (walletBalance < 0) {
                            walletBalance = 0.0;
                        }

                        if (heldBalance < 0) {
                            heldBalance = 0.0;
                        }

                        // Held funds are not available for new campaigns
                        double availableBalance =
                                walletBalance - heldBalance;

                        // For example, a balance of 500 with 120 held leaves 380 available: a
                        // budget of 400 opens the dialog, while a budget of 380 passes. If more is
                        // held than stored, the result is clamped to 0.
                        if (availableBalance < 0) {
                            availableBalance = 0.0;
                        }

                        if (availableBalance < campaignBudget) {
                            setLoading(false);

                            showInsufficientWalletDialog(
                                    walletBalance,
                                    heldBalance,
                                    availableBalance,
                                    campaignBudget
                            );

                            return;
                        }

                        // The null check lets a caller use this method only to show the dialog
                        // when funds are short.
                        if (onBalanceOk != null) {
                            onBalanceOk.run();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        setLoading(false);

                        Toast.makeText(
                                AdsCampaignActivity.this,
                                "Wallet Balance check failed: " + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
        );
    }

    private void showInsufficientWalletDialog(
            double walletBalance,
            double heldBalance,
            double availableBalance,
            double campaignBudget
    ) {
        // Amounts are formatted with Locale.US and two decimals, so the decimal separator is "."
        // on every device; 12.5 shows as 12.50.
        String message =
                "Campaign চালু করার জন্য পর্যাপ্ত Wallet Balance নেই.\n\n"
                        + "Wallet Balance: ৳"
                        + String.format(Locale.US, "%.2f", walletBalance)
                        + "\n"
                        + "Held: ৳"
                        + String.format(Locale.US, "%.2f", heldBalance)
                        + "\n"
                        + "Available: ৳"
                        + String.format(Locale.US, "%.2f", availableBalance)
                        + "\n"
                        + "Campaign Budget: ৳"
                        + String.format(Locale.US, "%.2f", campaignBudget)
                        + "\n\n"
                        + "Campaign চালাতে আগে Wallet Recharge করুন।";

        new AlertDialog.Builder(this)
                .setTitle("💰 Insufficient Wallet Balance")
                .setMessage(message)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton(
                        "RECHARGE NOW",
                        (dialog, which) -> {
                            // Opens the payment screen on top of this one, so the filled-in form
                            // is still here when the user comes back.
                            Intent intent = new Intent(
                                    AdsCampaignActivity.this,
                                    BondiPayActivity.class
                            );

                            startActivity(intent);
                        }
                )
                .show();
    }

    private void uploadCampaignMedia(
            String campaignId,
            String advertiserId,
            String campaignName,
            String adText,
            String ctaText,
            String ctaUrl,
            double budget,
            double costPerClick,
            String startDate,
            String endDate
    ) {
        // Copies the picked media into locals so the worker thread and the callbacks all use the
        // selection as it was when the upload started.
        final Uri mediaUri = selectedMediaUri;
        final String mediaType = selectedMediaType;

        // Resolver lookups and copying the file run on a plain background thread instead of the UI
        // thread. Every UI update from here on goes through runOnUiThread.
        new Thread(() -> {
            File tempFile = null;

            try {
                String mimeType = getContentResolver().getType(mediaUri);

                // Used when the provider reports no MIME type: video falls back to video/mp4 and
                // anything else to image/jpeg.
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "video".equals(mediaType)
                            ? "video/mp4"
                            : "image/jpeg";
                }

                // The size limits are checked on the cached copy, so the whole file is copied
                // before an oversized one is rejected. Throwing sends control to the outer catch,
                // which deletes the copy and shows the message.
                tempFile = copyUriToCache(mediaUri, mediaType);

                if (tempFile == null || !tempFile.exists()) {
                    throw new IOException("Temporary file তৈরি হয়নি");
                }

                long fileSize = tempFile.length();

                if ("image".equals(mediaType)) {
                    if (fileSize > MAX_IMAGE_SIZE) {
                        throw new IOException("Image সর্বোচ্চ 10MB হতে পারবে");
                    }
                } else if (fileSize > MAX_VIDEO_SIZE) {
                    throw new IOException("Video সর্বোচ্চ 100MB হতে পারবে");
                }

                // The file part is sent under the form field "file" with the cache file name,
                // along with userId, postId and mediaType as plain form fields.
                RequestBody fileBody = RequestBody.create(
                        tempFile,
                        MediaType.parse(mimeType)
                );

                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                                "file",
                                tempFile.getName(),
                                fileBody
                        )
                        .addFormDataPart("userId", advertiserId)
                        .addFormDataPart("postId", campaignId)
                        .addFormDataPart("mediaType", mediaType)
                        .build();

                // Login is checked again before asking for a token. Setting tempFile to null
                // before deleting means the outer catch cannot act on the same file a second time.
                if (
                        firebaseAuth == null ||
                                firebaseAuth.getCurrentUser() == null
                ) {
                    File cleanupFile = tempFile;
                    tempFile = null;

                    deleteTempFile(cleanupFile);

                    runOnUiThread(() -> {
                        setLoading(false);

                        Toast.makeText(
                                AdsCampaignActivity.this,
                                "Login session পাওয়া যায়নি। আবার Login করুন।",
                                Toast.LENGTH_LONG
                        ).show();
                    });

                    return;
                }

                // An effectively final copy for the lambdas below, because tempFile is reassigned
                // and so cannot be captured. From here on the asynchronous callbacks own the copy,
                // and each of their exits deletes it.
                File cleanupFile = tempFile;

                // getIdToken(false) returns the cached token unless it has expired. Its listeners
                // run on the main thread, which is why the HTTP call below is enqueued instead of
                // executed there.
                Task<GetTokenResult> tokenTask = firebaseAuth.getCurrentUser()
                        .getIdToken(false)
                        .addOnSuccessListener(getTokenResult -> {
                            String idToken = null;

                            if (getTokenResult != null) {
                                idToken = getTokenResult.getToken();
                            }

                            // Without a token no request is sent; the copy is removed and the
                            // loading state cleared.
                            if (TextUtils.isEmpty(idToken)) {
                                deleteTempFile(cleanupFile);

                                runOnUiThread(() -> {
                                    setLoading(false);

                                    Toast.makeText(
                                            AdsCampaignActivity.this,
                                            "Firebase login token পাওয়া যায়নি",
                                            Toast.LENGTH_LONG
                                    ).show();
                                });

                                return;
                            }

                            // The ID token goes in a Bearer Authorization header; the endpoint
                            // answers 401 or 403 when it rejects the caller.
                            Request request = new Request.Builder()
                                    .url(AWS_UPLOAD_URL)
                                    .header(
                                            "Authorization",
                                            "Bearer " + idToken
                                    )
                                    .post(requestBody)
                                    .build();

                            // enqueue runs the request on OkHttp's own threads, so both callbacks
                            // reach the UI through runOnUiThread.
                            httpClient.newCall(request).enqueue(
                                    new Callback() {
                                        @Override
                                        public void onFailure(
                                                Call call,
                                                IOException e
                                        ) {
                                            deleteTempFile(cleanupFile);

                                            runOnUiThread(() -> {
                                                setLoading(false);

                                                Toast.makeText(
                                                        AdsCampaignActivity.this,
                                                        "AWS Upload failed: " + e.getMessage(),
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            });
                                        }

                                        @Override
                                        public void onResponse(
                                                Call call,
                                                Response response
                                        ) throws IOException {
                                            // The body is read in full before the status is
                                            // checked. The finally block deletes the copy on every
                                            // way out of this method, including the early returns.
                                            try {
                                                String responseText = "";

                                                if (response.body() != null) {
                                                    responseText = response.body().string();
                                                }

                                                if (!response.isSuccessful()) {
                                                    int responseCode = response.code();

                                                    runOnUiThread(() -> {
                                                        setLoading(false);

                                                        // 401 and 403 get their own messages; any other
                                                        // failing code is shown as a number.
                                                        if (responseCode == 401) {
                                                            Toast.makeText(
                                                                    AdsCampaignActivity.this,
                                                                    "Login session বৈধ নয়। আবার Login করুন।",
                                                                    Toast.LENGTH_LONG
                                                            ).show();
                                                        } else if (responseCode == 403) {
                                                            Toast.makeText(
                                                                    AdsCampaignActivity.this,
                                                                    "এই media upload করার অনুমতি নেই।",
                                                                    Toast.LENGTH_LONG
                                                            ).show();
                                                        } else {
                                                            Toast.makeText(
                                                                    AdsCampaignActivity.this,
                                                                    "AWS Server error: " + responseCode,
                                                                    Toast.LENGTH_LONG
                                                            ).show();
                                                        }
                                                    });

                                                    return;
                                                }

                                                JSONObject jsonResponse =
                                                        new JSONObject(responseText);

                                                // A reply with no "success" field counts as
                                                // successful, so only the presence of a URL decides
                                                // the outcome.
                                                boolean success =
                                                        jsonResponse.optBoolean(
                                                                "success",
                                                                true
                                                        );

                                                // The server may report the URL under any of these keys
                                                String mediaUrl =
                                                        jsonResponse.optString(
                                                                "mediaUrl",
                                                                ""
                                                        );

                                                // The first non-empty key wins, in the order
                                                // mediaUrl, url, fileUrl, path. For example,
                                                // {"url":"/uploads/a.jpg"} is taken from url, and
                                                // the lookup stops there.
                                                if (TextUtils.isEmpty(mediaUrl)) {
                                                    mediaUrl =
                                                            jsonResponse.optString(
                                                                    "url",
                                                                    ""
                                                            );
                                                }

                                                if (TextUtils.isEmpty(mediaUrl)) {
                                                    mediaUrl =
                                                            jsonResponse.optString(
                                                                    "fileUrl",
                                                                    ""
                                                            );
                                                }

                                                if (TextUtils.isEmpty(mediaUrl)) {
                                                    mediaUrl =
                                                            jsonResponse.optString(
                                                                    "path",
                                                                    ""
                                                            );
                                                }

                                                if (!success || TextUtils.isEmpty(mediaUrl)) {
                                                    runOnUiThread(() -> {
                                                        setLoading(false);

                                                        Toast.makeText(
                                                                AdsCampaignActivity.this,
                                                                "AWS response-এ Media URL পাওয়া যায়নি",
                                                                Toast.LENGTH_LONG
                                                        ).show();
                                                    });

                                                    return;
                                                }

                                                // normalizeMediaUrl trims its input, so a reply
                                                // whose URL is only spaces passes the check above
                                                // but comes back empty here and is rejected.
                                                mediaUrl = normalizeMediaUrl(mediaUrl);

                                                if (TextUtils.isEmpty(mediaUrl)) {
                                                    runOnUiThread(() -> {
                                                        setLoading(false);

                                                        Toast.makeText(
                                                                AdsCampaignActivity.this,
                                                                "Media URL সঠিক নয়",
                                                                Toast.LENGTH_LONG
                                                        ).show();
                                                    });

                                                    return;
                                                }

                                                // Runs on an OkHttp thread; inside
                                                // saveCampaignToFirebase the UI work happens in
                                                // Firebase listeners and in setLoading.
                                                saveCampaignToFirebase(
                                                        campaignId,
                                                        advertiserId,
                                                        campaignName,
                                                        adText,
                                                        mediaType,
                                                        mediaUrl,
                                                        ctaText,
                                                        ctaUrl,
                                                        budget,
                                                        costPerClick,
                                                        startDate,
                                                        endDate
                                                );

                                            } catch (Exception jsonException) {
                                                // Also catches replies that are not valid JSON,
                                                // because the JSONObject constructor throws on them.
                                                runOnUiThread(() -> {
                                                    setLoading(false);

                                                    Toast.makeText(
                                                            AdsCampaignActivity.this,
                                                            "AWS response error: " + jsonException.getMessage(),
                                                            Toast.LENGTH_LONG
                                                    ).show();
                                                });
                                            } finally {
                                                deleteTempFile(cleanupFile);
                                            }
                                        }
                                    }
                            );
                        });

                // A second listener on the same token task, so failing to get a token also deletes
                // the copy and clears the loading state.
                tokenTask.addOnFailureListener(
                        tokenException -> {
                            deleteTempFile(cleanupFile);

                            runOnUiThread(() -> {
                                setLoading(false);

                                Toast.makeText(
                                        AdsCampaignActivity.this,
                                        "Firebase authentication failed: "
                                                + tokenException.getMessage(),
                                        Toast.LENGTH_LONG
                                ).show();
                            });
                        }
                );

            }  catch (Exception exception) {
                // Covers failures that happen before the work is handed to the token callbacks:
                // resolver errors, a failed copy, and the size limits. The exception message is
                // shown to the user.
                if (tempFile != null) {
                    deleteTempFile(tempFile);
                }

                runOnUiThread(() -> {
                    setLoading(false);

                    Toast.makeText(
                            AdsCampaignActivity.this,
                            "Upload error: " + exception.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }
    /**
     * Builds the record as a map and writes it in a single setValue. Status starts as "pending"
     * and spent, impressions, views and clicks start at 0. createdAt and updatedAt come from the
     * device clock, unlike the wallet's server timestamp.
     */
    private void saveCampaignToFirebase(
            String campaignId,
            String advertiserId,
            String campaignName,
            String adText,
            String mediaType,
            String mediaUrl,
            String ctaText,
            String ctaUrl,
            double budget,
            double costPerClick,
            String startDate,
            String endDate
    ) {
        Map<String, Object> campaignValue = new HashMap<>();

        campaignValue.put("campaignId", campaignId);
        campaignValue.put("advertiserId", advertiserId);
        campaignValue.put("campaignName", campaignName);
        campaignValue.put("adText", adText);

        campaignValue.put("mediaType", mediaType);
        campaignValue.put("mediaUrl", mediaUrl);
        // Marks where the media is stored, alongside the absolute URL saved above.
        campaignValue.put("storage", "aws");

        campaignValue.put("ctaText", ctaText);
        campaignValue.put("ctaUrl", ctaUrl);

        campaignValue.put("budget", budget);
        campaignValue.put("costPerClick", costPerClick);
        campaignValue.put("spent", 0);

        campaignValue.put("startDate", startDate);
        campaignValue.put("endDate", endDate);

        campaignValue.put("status", "pending");

        campaignValue.put("impressions", 0);
        campaignValue.put("views", 0);
        campaignValue.put("clicks", 0);

        long currentTime = System.currentTimeMillis();

        campaignValue.put("createdAt", currentTime);
        campaignValue.put("updatedAt", currentTime);

        Map<String, Object> targetingValue = new HashMap<>();

        String targetingMode = getSelectedTargetingMode();

        targetingValue.put("mode", targetingMode);

        // Countries are stored as a code-to-true map, so selecting Bangladesh and India writes
        // {"BD": true, "IN": true}. Names go in a separate list in array order. In Worldwide mode
        // both are empty, because choosing Worldwide clears the selection.
        Map<String, Boolean> countryMap = new HashMap<>();
        ArrayList<String> selectedNames = getSelectedTargetCountryNames();
        ArrayList<String> selectedCodes = getSelectedTargetCountryCodes();

        for (int i = 0; i < selectedCodes.size(); i++) {
            String code = selectedCodes.get(i);

            if (!TextUtils.isEmpty(code)) {
                countryMap.put(code, true);
            }
        }

        targetingValue.put("countries", countryMap);
        targetingValue.put("countryNames", selectedNames);

        // Worldwide saves false here and for globalFallback. Selected countries saves true and
        // false, and target-first-global saves true and true.
        targetingValue.put(
                "countryTargetingEnabled",
                !"worldwide".equals(targetingMode)
        );

        targetingValue.put(
                "globalFallback",
                "target_first_global".equals(targetingMode)
        );

        campaignValue.put("targeting", targetingValue);

        campaignsReference.child(campaignId)
                .setValue(campaignValue)
                .addOnSuccessListener(unused -> {
                    setLoading(false);

                    Toast.makeText(
                            AdsCampaignActivity.this,
                            "Campaign সফলভাবে Submit হয়েছে। Admin approval-এর অপেক্ষায় আছে।",
                            Toast.LENGTH_LONG
                    ).show();

                    // Only a confirmed write closes the screen. After a failure the form stays
                    // filled in so the user can try again.
                    finish();
                })
                .addOnFailureListener(error -> {
                    setLoading(false);

                    Toast.makeText(
                            AdsCampaignActivity.this,
                            "Campaign save failed: " + error.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Copies the stream into the cache directory under a millisecond-stamped name with an
     * extension chosen by getFileExtension. The copy runs in 8 KB chunks, and both streams are
     * closed in finally with close errors ignored.
     */
    private File copyUriToCache(
            Uri uri,
            String mediaType
    ) throws IOException {
        String extension = getFileExtension(uri, mediaType);

        File tempFile = new File(
                getCacheDir(),
                "bondi_ad_upload_" + System.currentTimeMillis() + extension
        );

        InputStream inputStream = getContentResolver().openInputStream(uri);

        // openInputStream can return null; that is turned into an IOException before any output
        // file is opened.
        if (inputStream == null) {
            throw new IOException("InputStream পাওয়া যায়নি");
        }

        FileOutputStream outputStream = new FileOutputStream(tempFile);

        byte[] buffer = new byte[8192];
        int readLength;

        try {
            while ((readLength = inputStream.read(buffer)) != -1) {
                outputStream.write(
                        buffer,
                        0,
                        readLength
                );
            }

            return tempFile;

        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }

            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private String getFileExtension(
            Uri uri,
            String mediaType
    ) {
        // Maps seven known MIME types. Anything else falls back on the media kind: image/heic
        // becomes ".jpg" and video/webm becomes ".mp4". The extension only affects the cache file
        // name, which is also sent as the multipart file name.
        String mimeType = getContentResolver().getType(uri);

        if (!TextUtils.isEmpty(mimeType)) {
            if ("image/jpeg".equals(mimeType)) {
                return ".jpg";
            }

            if ("image/png".equals(mimeType)) {
                return ".png";
            }

            if ("image/webp".equals(mimeType)) {
                return ".webp";
            }

            if ("image/gif".equals(mimeType)) {
                return ".gif";
            }

            if ("video/mp4".equals(mimeType)) {
                return ".mp4";
            }

            if ("video/3gpp".equals(mimeType)) {
                return ".3gp";
            }

            if ("video/quicktime".equals(mimeType)) {
                return ".mov";
            }
        }

        if ("video".equals(mediaType)) {
            return ".mp4";
        }

        return ".jpg";
    }

    // Turns server-relative paths into absolute URLs on the upload server
    private String normalizeMediaUrl(String mediaUrl) {
        if (TextUtils.isEmpty(mediaUrl)) {
            return "";
        }

        String url = mediaUrl.trim();

        // Absolute http or https URLs are returned trimmed but otherwise unchanged.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        // "/uploads/a.jpg" becomes SERVER_IP + "/uploads/a.jpg", and "uploads/a.jpg" gains the
        // missing slash to give the same result. Any other relative text, such as "media/a.jpg",
        // is returned as is.
        if (url.startsWith("/")) {
            return SERVER_IP + url;
        }

        if (url.startsWith("uploads/")) {
            return SERVER_IP + "/" + url;
        }

        return url;
    }

    private void deleteTempFile(File file) {
        // Accepts null or missing files and swallows errors, so callers can delete in every path
        // without checks. A second call on an already deleted file does nothing.
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    private void setLoading(boolean loading) {
        // Posts to the UI thread, so background threads and OkHttp callbacks can call it directly.
        runOnUiThread(() -> {
            progressBar.setVisibility(
                    loading
                            ? View.VISIBLE
                            : View.GONE
            );

            btnSubmitCampaign.setEnabled(!loading);
            btnSelectMedia.setEnabled(!loading);
            radioWorldwide.setEnabled(!loading);
            radioSelectedCountries.setEnabled(!loading);
            radioTargetFirstGlobal.setEnabled(!loading);
            // The country button follows the same rule as the targeting listener: it is enabled
            // only when not loading and not in Worldwide mode.
            btnSelectTargetCountries.setEnabled(!loading && !radioWorldwide.isChecked());
        });
    }
}
