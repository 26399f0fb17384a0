/*
 * Lets the signed-in user edit their profile record under users/<uid> in Realtime Database and
 * link a phone number through Firebase phone authentication. onCreate checks the session, binds
 * views, builds the phone callbacks, wires clicks and then reads the record once to fill the form.
 * Saving writes only the editable profile keys with updateChildren, so phone fields and any other
 * keys in the record are left as they are. The phone path runs sendPhoneOtp, then either instant
 * verification or a typed code through verifyPhoneOtp, and both end in linkVerifiedPhone, which
 * updates the auth account first and the database record second. The isSaving and isVerifyingPhone
 * flags, together with setLoading, keep repeated taps from starting a second save or phone
 * request.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EditProfileActivity extends AppCompatActivity {

    private static final String DATABASE_URL = "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";
    private static final String USERS_PATH = "users";

    /**
     * Set once in onCreate from the authenticated user, never from intent extras, and userRef is
     * built from it.
     */
    private String userId;
    private DatabaseReference userRef;
    private FirebaseAuth auth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneCallbacks;

    private ImageButton backButton;
    private EditText editName;
    private EditText editUsername;
    private EditText editBio;
    private EditText editLocation;
    private EditText editCountry;
    private EditText editHometown;
    private EditText editBirthday;
    private EditText editRelationship;
    private EditText editGender;
    private EditText editPhoneNumber;
    private EditText phoneOtpInput;
    private EditText editWork;
    private EditText editCompany;
    private EditText editEducation;
    private EditText editTravel;
    private Button saveButton;
    private Button cancelButton;
    private Button sendOtpButton;
    private Button verifyOtpButton;
    private ProgressBar progressBar;
    private TextView phoneSecurityStatus;

    /**
     * Raised just before a profile write and cleared in both of its callbacks, so saveProfile
     * ignores taps while a write is pending.
     */
    private boolean isSaving = false;
    /**
     * Raised while an OTP request or phone link is running; every phone callback and completion
     * path clears it again.
     */
    private boolean isVerifyingPhone = false;
    /**
     * Filled by onCodeSent or the auto-retrieval timeout; verifyPhoneOtp refuses to build a
     * credential while it is still empty.
     */
    private String verificationId;

    /**
     * Parallel to countryCodes by index: the picker's selected position reads both arrays, so the
     * two must keep the same length and order.
     */
    private final String[] countries = new String[]{
            "Bangladesh", "India", "Pakistan", "Nepal", "Bhutan", "Sri Lanka",
            "United States", "United Kingdom", "Canada", "Australia",
            "Saudi Arabia", "United Arab Emirates", "Malaysia", "Singapore",
            "Indonesia", "Other"
    };

    /**
     * United States and Canada both map to +1, and the empty entry for Other means picking it
     * never prefills the phone field.
     */
    private final String[] countryCodes = new String[]{
            "+880", "+91", "+92", "+977", "+975", "+94",
            "+1", "+44", "+1", "+61",
            "+966", "+971", "+60", "+65",
            "+62", ""
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the check fails it signs out, opens login and finishes this activity, so the null
        // check below then stops setup before any layout is inflated.
        FirebaseSessionManager.requireValidSession(this);
        FirebaseUser currentUser = FirebaseSessionManager.getCurrentUser();
        if (currentUser == null) {
            finish();
            return;
        }

        userId = currentUser.getUid();
        auth = FirebaseAuth.getInstance();
        // Every read and write on this screen goes through this one node, users/<uid>.
        userRef = FirebaseDatabase.getInstance(DATABASE_URL)
                .getReference(USERS_PATH)
                .child(userId);

        // Views are bound before the phone callbacks, click listeners and profile load, because
        // all of those touch the bound fields and buttons.
        setContentView(R.layout.activity_edit_profile);
        initializeViews();
        initializePhoneAuthentication();
        setupClickListeners();
        loadProfile();
    }

    private void initializeViews() {
        backButton = findViewById(R.id.editProfileBackButton);

        editName = findViewById(R.id.editName);
        editUsername = findViewById(R.id.editUsername);
        editBio = findViewById(R.id.editBio);
        editLocation = findViewById(R.id.editLocation);
        editCountry = findViewById(R.id.editCountry);
        editHometown = findViewById(R.id.editHometown);
        editBirthday = findViewById(R.id.editBirthday);
        editRelationship = findViewById(R.id.editRelationship);
        editGender = findViewById(R.id.editGender);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);
        phoneOtpInput = findViewById(R.id.phoneOtpInput);
        editWork = findViewById(R.id.editWork);
        editCompany = findViewById(R.id.editCompany);
        editEducation = findViewById(R.id.editEducation);
        editTravel = findViewById(R.id.editTravel);

        saveButton = findViewById(R.id.saveProfileChangesButton);
        cancelButton = findViewById(R.id.cancelEditProfileButton);
        sendOtpButton = findViewById(R.id.sendPhoneOtpButton);
        verifyOtpButton = findViewById(R.id.verifyPhoneOtpButton);

        progressBar = findViewById(R.id.editProfileProgress);
        phoneSecurityStatus = findViewById(R.id.phoneSecurityStatus);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> finish());
        cancelButton.setOnClickListener(v -> finish());
        saveButton.setOnClickListener(v -> saveProfile());
        editCountry.setOnClickListener(v -> showCountryPicker());
        editBirthday.setOnClickListener(v -> showBirthdayPicker());
        sendOtpButton.setOnClickListener(v -> sendPhoneOtp());
        verifyOtpButton.setOnClickListener(v -> verifyPhoneOtp());
    }

    private void loadProfile() {
        // Shows progress and disables save and both OTP buttons until the single read answers.
        setLoading(true);

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The read can answer after the user has left; touching views of a finishing or
                // destroyed activity is skipped.
                if (isFinishing() || isDestroyed()) return;

                // Name falls back to displayName when the name key is missing or blank.
                setField(editName, snapshot, "name", "displayName");
                setField(editUsername, snapshot, "username");
                setField(editBio, snapshot, "bio");
                setField(editLocation, snapshot, "location");
                setField(editCountry, snapshot, "country");
                setField(editHometown, snapshot, "hometown");
                setField(editBirthday, snapshot, "birthday");
                setField(editRelationship, snapshot, "relationship");
                setField(editGender, snapshot, "gender");
                setField(editWork, snapshot, "work");
                setField(editCompany, snapshot, "company");
                setField(editEducation, snapshot, "education");
                setField(editTravel, snapshot, "travel");

                // A verified number is shown in preference to an unverified phoneNumber.
                String phone = readString(snapshot, "verifiedPhoneNumber", "phoneNumber");
                editPhoneNumber.setText(phone);
                // getValue returns null when the key is absent, and Boolean.TRUE.equals treats
                // that the same as false.
                if (Boolean.TRUE.equals(snapshot.child("phoneVerified").getValue(Boolean.class))) {
                    phoneSecurityStatus.setText("Phone number verified");
                    sendOtpButton.setText("Verify another number");
                } else {
                    phoneSecurityStatus.setText("Verify your phone number before using it for recovery.");
                }

                setLoading(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                setLoading(false);
                showToast("Profile load failed: " + error.getMessage());
            }
        });
    }

    private void setField(EditText field, DataSnapshot snapshot, String... keys) {
        field.setText(readString(snapshot, keys));
    }

    /**
     * Returns the first key whose value is non-blank, converted with String.valueOf and not
     * trimmed, or an empty string when none match. For example name "  " and displayName "Ana"
     * gives "Ana".
     */
    private String readString(DataSnapshot snapshot, String... keys) {
        for (String key : keys) {
            Object value = snapshot.child(key).getValue();
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    private void saveProfile() {
        if (isSaving) return;

        String name = getValue(editName);
        String username = getValue(editUsername);

        // Name is the only required field; the other profile fields may be saved empty.
        if (TextUtils.isEmpty(name)) {
            editName.setError("Enter your name");
            editName.requestFocus();
            return;
        }

        if (!TextUtils.isEmpty(username)) {
            // Every @ is removed before matching, so "@ana.k" is stored as "ana.k". "ab" fails for
            // having under three characters, and an empty username skips the check and is saved as
            // "".
            username = username.replace("@", "").trim();
            if (!username.matches("[A-Za-z0-9._]{3,30}")) {
                editUsername.setError("Use 3–30 letters, numbers, dots or underscores");
                editUsername.requestFocus();
                return;
            }
        }

        Map<String, Object> profile = new HashMap<>();
        profile.put("name", name);
        // Both keys get the same value, matching the name-then-displayName fallback used when
        // loading.
        profile.put("displayName", name);
        profile.put("username", username);
        profile.put("bio", getValue(editBio));
        profile.put("location", getValue(editLocation));
        profile.put("country", getValue(editCountry));
        profile.put("hometown", getValue(editHometown));
        profile.put("birthday", getValue(editBirthday));
        profile.put("relationship", getValue(editRelationship));
        profile.put("gender", getValue(editGender));
        profile.put("work", getValue(editWork));
        profile.put("company", getValue(editCompany));
        profile.put("education", getValue(editEducation));
        profile.put("travel", getValue(editTravel));
        // The database server fills in its own time for this key when the write is applied.
        profile.put("profileUpdatedAt", ServerValue.TIMESTAMP);

        isSaving = true;
        setLoading(true);

        // On success the activity returns RESULT_OK and closes; on failure it stays open with the
        // typed values intact so the user can retry.
        userRef.updateChildren(profile)
                .addOnSuccessListener(unused -> {
                    isSaving = false;
                    setLoading(false);
                    showToast("Profile updated successfully");
                    setResult(RESULT_OK);
                    finish();
                })
                .addOnFailureListener(error -> {
                    isSaving = false;
                    setLoading(false);
                    showToast("Save failed: " + error.getMessage());
                });
    }

    private void showCountryPicker() {
        new AlertDialog.Builder(this)
                .setTitle("Select country")
                .setItems(countries, (dialog, which) -> {
                    editCountry.setText(countries[which]);
                    // Only prefills the dialing code when the phone field is empty and the country
                    // has a code, so a typed number is never overwritten. The cursor then moves to
                    // the end so typing continues after the code.
                    if (TextUtils.isEmpty(getValue(editPhoneNumber)) && !TextUtils.isEmpty(countryCodes[which])) {
                        editPhoneNumber.setText(countryCodes[which]);
                        editPhoneNumber.setSelection(editPhoneNumber.length());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    // DatePicker months are zero-based, so month 0 is written as 01; Locale.US
                    // keeps the digits ASCII in yyyy-MM-dd form.
                    String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    editBirthday.setText(date);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // Caps the picker at the current moment, so a future birthday cannot be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    // ── Firebase Phone Authentication / Number Linking ───────────────

    private void initializePhoneAuthentication() {
        // Built once and shared by every sendPhoneOtp call; each callback clears isVerifyingPhone
        // and the loading state it started.
        phoneCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                // Instant verification arrives while the send request still holds the flag
                isVerifyingPhone = false;
                linkVerifiedPhone(credential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException exception) {
                isVerifyingPhone = false;
                setLoading(false);
                showToast("Phone verification failed: " + exception.getMessage());
            }

            @Override
            public void onCodeSent(@NonNull String sentVerificationId,
                                  @NonNull PhoneAuthProvider.ForceResendingToken token) {
                // Keeps the id the typed code is later checked against, and reveals the OTP field
                // and verify button, which otherwise stay in their layout state.
                verificationId = sentVerificationId;
                isVerifyingPhone = false;
                setLoading(false);
                phoneOtpInput.setVisibility(View.VISIBLE);
                verifyOtpButton.setVisibility(View.VISIBLE);
                phoneSecurityStatus.setText("OTP sent. Enter the 6-digit code.");
                showToast("OTP sent successfully");
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(@NonNull String sentVerificationId) {
                // Keeps the id current after auto-retrieval gives up, so a manually typed code can
                // still be verified.
                verificationId = sentVerificationId;
            }
        };
    }

    private void sendPhoneOtp() {
        if (isVerifyingPhone) return;

        String phone = getValue(editPhoneNumber);
        // Requires international form: a plus, a first digit of 1 to 9, then 7 to 14 more digits,
        // so 8 to 15 digits in total. Spaces or dashes make it fail.
        if (TextUtils.isEmpty(phone) || !phone.matches("^\\+[1-9][0-9]{7,14}$")) {
            editPhoneNumber.setError("Enter a valid number with country code, e.g. +8801XXXXXXXXX");
            editPhoneNumber.requestFocus();
            return;
        }

        // Phone verification is tied to the signed-in account, so nothing is sent without one.
        if (auth.getCurrentUser() == null) {
            showToast("Please sign in again");
            return;
        }

        isVerifyingPhone = true;
        setLoading(true);
        // Auto-retrieval waits up to 60 seconds; the result arrives through phoneCallbacks, which
        // clear the flag set above.
        PhoneAuthProvider.verifyPhoneNumber(
                PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(phone)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(this)
                        .setCallbacks(phoneCallbacks)
                        .build()
        );
    }

    private void verifyPhoneOtp() {
        // Does not set the flag itself; linkVerifiedPhone does once the credential is built.
        if (isVerifyingPhone) return;

        String otp = getValue(phoneOtpInput);
        if (TextUtils.isEmpty(verificationId)) {
            showToast("First request an OTP");
            return;
        }
        // Accepts exactly six ASCII digits, with no spaces.
        if (!otp.matches("[0-9]{6}")) {
            phoneOtpInput.setError("Enter the 6-digit OTP");
            phoneOtpInput.requestFocus();
            return;
        }

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otp);
        linkVerifiedPhone(credential);
    }

    /**
     * Shared end point for instant verification and typed codes. The auth account is updated first
     * and the database only after that succeeds, so the record never marks a number verified that
     * auth rejected.
     */
    private void linkVerifiedPhone(@NonNull PhoneAuthCredential credential) {
        FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser == null) {
            showToast("Please sign in again");
            return;
        }
        // Drops the request while a send or another link is still running.
        if (isVerifyingPhone) return;

        isVerifyingPhone = true;
        setLoading(true);

        firebaseUser.updatePhoneNumber(credential)
                .addOnSuccessListener(unused -> {
                    // The stored number is read back from the auth user rather than taken from the
                    // text field, so the record holds the number auth actually linked.
                    String verifiedPhone = firebaseUser.getPhoneNumber();
                    if (TextUtils.isEmpty(verifiedPhone)) {
                        isVerifyingPhone = false;
                        setLoading(false);
                        showToast("Phone linked, but number could not be read. Please reload.");
                        return;
                    }

                    Map<String, Object> securityUpdate = new HashMap<>();
                    // Both keys get the same number, so loadProfile shows it whichever key it
                    // reads.
                    securityUpdate.put("phoneNumber", verifiedPhone);
                    securityUpdate.put("verifiedPhoneNumber", verifiedPhone);
                    securityUpdate.put("phoneVerified", true);
                    securityUpdate.put("phoneVerifiedAt", ServerValue.TIMESTAMP);

                    userRef.updateChildren(securityUpdate)
                            .addOnSuccessListener(nothing -> {
                                isVerifyingPhone = false;
                                setLoading(false);
                                phoneSecurityStatus.setText("Phone number verified successfully");
                                phoneOtpInput.setVisibility(View.GONE);
                                verifyOtpButton.setVisibility(View.GONE);
                                sendOtpButton.setText("Verify another number");
                                showToast("Phone verified and linked");
                            })
                            .addOnFailureListener(error -> {
                                // The auth account already holds the new number here; only the
                                // profile record missed the update.
                                isVerifyingPhone = false;
                                setLoading(false);
                                showToast("Phone linked, but profile update failed: " + error.getMessage());
                            });
                })
                .addOnFailureListener(error -> {
                    isVerifyingPhone = false;
                    setLoading(false);
                    showToast("Could not link phone: " + error.getMessage());
                });
    }

    private String getValue(EditText field) {
        // Trimmed input means a field holding only spaces counts as empty in every check above.
        return field.getText().toString().trim();
    }

    private void setLoading(boolean loading) {
        // Each view is null-checked, so the call skips any view that is not bound.
        if (progressBar != null) progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (saveButton != null) saveButton.setEnabled(!loading);
        if (sendOtpButton != null) sendOtpButton.setEnabled(!loading);
        if (verifyOtpButton != null) verifyOtpButton.setEnabled(!loading);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
