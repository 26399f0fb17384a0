/*
 * Collects a user's identity-verification details and three camera photos, uploads each photo
 * through a presigned URL, and records the submission under the user's node in the Realtime
 * Database. onCreate works out whose profile is shown and wires the views, then reads the stored
 * profile and its kyc child to prefill fields and to lock or unlock the form by status. Each
 * capture runs through a permission check, then a temp file in the cache directory exposed through
 * FileProvider, then onActivityResult, which keeps the URI for that slot. Submission validates
 * fields and sizes, then chains the uploads front, back and selfie, passing storage keys forward
 * until saveKycRecord writes them with a pending status. The pending* fields carry one in-flight
 * capture between those callbacks, so only one capture is tracked at a time.
 */
package com.lanvarex.bondi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Screen state lives in instance fields. The three slot URIs hold accepted photos until a
 * successful save clears them, and a single pending file, URI and request code describe the
 * capture now in the camera app.
 */
public class KycVerificationActivity extends AppCompatActivity {

    /**
     * Base address for the presign endpoint; uploadToAwsKyc appends /api/kyc/presign to it.
     */
    private static final String BACKEND_URL = ServerSetting.url("https://kyc-backend.example");
    /**
     * These request codes only need to differ from each other, so onRequestPermissionsResult and
     * onActivityResult can tell the permission reply and the three capture slots apart.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 9101;
    private static final int REQUEST_CAPTURE_DOCUMENT_FRONT = 9102;
    private static final int REQUEST_CAPTURE_DOCUMENT_BACK = 9103;
    private static final int REQUEST_CAPTURE_SELFIE = 9104;
    /**
     * Upper size limit checked by validateFileSize: 10 * 1024 * 1024 = 10,485,760 bytes. A photo
     * of exactly that size passes, and one byte more is refused.
     */
    private static final long MAX_KYC_FILE_SIZE = 10L * 1024L * 1024L;

    /**
     * One client is shared by the presign POST and the image PUT for every upload in the activity.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private FirebaseAuth auth;
    private DatabaseReference usersReference;
    /**
     * Uid whose profile is loaded and written. It may differ from the signed-in user when passed
     * by intent, and submitKyc refuses to submit in that case.
     */
    private String profileUserId;

    private TextView tvKycStatus;
    private TextView tvDocumentFrontLabel;
    private TextView tvDocumentBackLabel;
    private EditText editLegalName;
    private EditText editCountry;
    private EditText editIdNumber;
    private Spinner spinnerIdType;
    private Button btnCaptureDocumentFront;
    private Button btnCaptureDocumentBack;
    private Button btnCaptureSelfie;
    private Button btnSubmitKyc;
    private ProgressBar progressBarKyc;
    private ImageView ivKycDocumentFront;
    private ImageView ivKycDocumentBack;
    private ImageView ivKycSelfie;

    /**
     * Accepted photo per slot; null means not yet captured, and documentBackUri may stay null for
     * passports.
     */
    private Uri documentFrontUri;
    private Uri documentBackUri;
    private Uri selfieUri;
    /**
     * Set by openCamera before launching the camera and read by onActivityResult. It is cleared on
     * both accept and discard, so a stale file is never assigned to a later slot.
     */
    private Uri pendingCameraUri;
    private File pendingCameraFile;
    /**
     * Capture slot awaiting a permission reply or a camera result; -1 means none is pending.
     */
    private int pendingCaptureRequest = -1;

    /**
     * Falls back to the signed-in uid when no PROFILE_USER_ID extra is given; if both are missing,
     * profileUserId stays empty and loadProfileAndKyc closes the screen. Views must be bound
     * before the spinner, buttons and labels are set up, since those steps touch the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc_verification);

        auth = FirebaseAuth.getInstance();
        usersReference = FirebaseDatabase.getInstance().getReference("users");
        profileUserId = getIntent().getStringExtra("PROFILE_USER_ID");
        if (TextUtils.isEmpty(profileUserId) && auth.getCurrentUser() != null) {
            profileUserId = auth.getCurrentUser().getUid();
        }
        if (savedInstanceState != null) {
            String pendingPath = savedInstanceState.getString("pendingCameraFile");
            pendingCameraFile = pendingPath != null ? new File(pendingPath) : null;
            pendingCameraUri = savedInstanceState.getParcelable("pendingCameraUri");
            pendingCaptureRequest = savedInstanceState.getInt("pendingCaptureRequest", -1);
        }

        bindViews();
        setupIdTypeSpinner();
        setupButtons();
        // Sets the labels for the spinner's initial prompt entry, in case the listener has not
        // fired yet.
        updateDocumentLabels();
        loadProfileAndKyc();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingCameraFile != null) {
            outState.putString("pendingCameraFile", pendingCameraFile.getAbsolutePath());
        }
        outState.putParcelable("pendingCameraUri", pendingCameraUri);
        outState.putInt("pendingCaptureRequest", pendingCaptureRequest);
    }

    /**
     * Looks up every view field. Later methods use most of these without null checks, so this runs
     * first in onCreate.
     */
    private void bindViews() {
        tvKycStatus = findViewById(R.id.tvKycStatus);
        editLegalName = findViewById(R.id.editKycLegalName);
        editCountry = findViewById(R.id.editKycCountry);
        spinnerIdType = findViewById(R.id.spinnerKycIdType);
        editIdNumber = findViewById(R.id.editKycIdNumber);
        btnSubmitKyc = findViewById(R.id.btnSubmitKyc);
        progressBarKyc = findViewById(R.id.progressBarKyc);
        tvDocumentFrontLabel = findViewById(R.id.tvKycDocumentFrontLabel);
        tvDocumentBackLabel = findViewById(R.id.tvKycDocumentBackLabel);
        ivKycDocumentFront = findViewById(R.id.ivKycDocumentFront);
        ivKycDocumentBack = findViewById(R.id.ivKycDocumentBack);
        ivKycSelfie = findViewById(R.id.ivKycSelfie);
        btnCaptureDocumentFront = findViewById(R.id.btnCaptureKycDocumentFront);
        btnCaptureDocumentBack = findViewById(R.id.btnCaptureKycDocumentBack);
        btnCaptureSelfie = findViewById(R.id.btnCaptureKycSelfie);
    }

    /**
     * The first entry is a prompt, not a real type, and submitKyc rejects it by its exact text.
     * selectIdType restores a saved type by exact text match against these strings, so renaming an
     * entry affects both.
     */
    private void setupIdTypeSpinner() {
        String[] idTypes = new String[]{
                "Select ID type",
                "National ID / NID",
                "Passport",
                "Driving Licence"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                idTypes
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIdType.setAdapter(adapter);

        // Both callbacks relabel the document slots, so switching to Passport marks the back page
        // optional at once.
        spinnerIdType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDocumentLabels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateDocumentLabels();
            }
        });
    }

    /**
     * Each capture button passes its slot's request code, which later picks the target URI and
     * preview in onActivityResult.
     */
    private void setupButtons() {
        findViewById(R.id.btnBackKyc).setOnClickListener(v -> finish());
        btnCaptureDocumentFront.setOnClickListener(v -> startCameraCapture(REQUEST_CAPTURE_DOCUMENT_FRONT));
        btnCaptureDocumentBack.setOnClickListener(v -> startCameraCapture(REQUEST_CAPTURE_DOCUMENT_BACK));
        btnCaptureSelfie.setOnClickListener(v -> startCameraCapture(REQUEST_CAPTURE_SELFIE));
        btnSubmitKyc.setOnClickListener(v -> submitKyc());
    }

    /**
     * Passport makes the second photo optional; every other type, including the prompt entry, asks
     * for both sides. The labels mirror the rule submitKyc enforces with the same case-insensitive
     * comparison.
     */
    private void updateDocumentLabels() {
        String idType = getSelectedIdType();
        if ("Passport".equalsIgnoreCase(idType)) {
            tvDocumentFrontLabel.setText("Passport identity / photo page *");
            tvDocumentBackLabel.setText("Additional passport page (optional)");
            btnCaptureDocumentBack.setText("📷 Capture additional page");
        } else {
            tvDocumentFrontLabel.setText("ID / document front *");
            tvDocumentBackLabel.setText("ID / document back *");
            btnCaptureDocumentBack.setText("📷 Capture document back");
        }
    }

    /**
     * Returns an empty string instead of null when the spinner is unbound or has no selection, so
     * callers can compare without null checks.
     */
    private String getSelectedIdType() {
        if (spinnerIdType == null || spinnerIdType.getSelectedItem() == null) {
            return "";
        }
        return spinnerIdType.getSelectedItem().toString().trim();
    }

    /**
     * Without camera permission, the slot is remembered and the system dialog is shown, and
     * onRequestPermissionsResult later opens the camera for that slot. With permission, it opens
     * the camera directly.
     */
    private void startCameraCapture(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCaptureRequest = requestCode;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        openCamera(requestCode);
    }

    /**
     * Creates an empty jpg in cache/kyc_camera with a slot-specific prefix, for example selfie_
     * followed by a generated part. It hands the camera app a FileProvider content URI with read
     * and write grants so the camera can fill that file. The authority is the package name plus
     * .fileprovider and must match the provider the app declares. On IOException the pending file
     * and URI are cleared, so onActivityResult finds nothing to accept.
     */
    private void openCamera(int requestCode) {
        try {
            File captureDir = new File(getCacheDir(), "kyc_camera");
            // mkdirs is only tried when the directory is absent, and a failure returns before any
            // pending state is set.
            if (!captureDir.exists() && !captureDir.mkdirs()) {
                Toast.makeText(this, "Secure camera storage could not be created", Toast.LENGTH_LONG).show();
                return;
            }

            // Any code other than selfie or back falls through to the front prefix.
            String prefix;
            if (requestCode == REQUEST_CAPTURE_SELFIE) {
                prefix = "selfie_";
            } else if (requestCode == REQUEST_CAPTURE_DOCUMENT_BACK) {
                prefix = "document_back_";
            } else {
                prefix = "document_front_";
            }

            pendingCameraFile = File.createTempFile(prefix, ".jpg", captureDir);
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    pendingCameraFile
            );

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Recorded again here because the permission path cleared it before calling
            // openCamera.
            pendingCaptureRequest = requestCode;
            startActivityForResult(intent, requestCode);
        } catch (IOException exception) {
            pendingCameraFile = null;
            pendingCameraUri = null;
            Toast.makeText(this, "Could not prepare camera: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the camera permission request is handled. The pending slot is copied and reset before
     * openCamera, so a repeated grant cannot open it twice. An empty grantResults array counts as
     * a denial, and after a denial the stored slot is simply overwritten by the next capture tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingCaptureRequest != -1) {
                int requestToOpen = pendingCaptureRequest;
                pendingCaptureRequest = -1;
                openCamera(requestToOpen);
            }
        } else {
            Toast.makeText(this, "Camera permission is required for KYC photo capture", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Results for other request codes are ignored. A capture counts only when the result is OK and
     * the pending file exists with a non-zero length. Otherwise the temp file is deleted and the
     * pending state reset, so a cancelled camera leaves the slot's previous photo in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_CAPTURE_DOCUMENT_FRONT
                && requestCode != REQUEST_CAPTURE_DOCUMENT_BACK
                && requestCode != REQUEST_CAPTURE_SELFIE) {
            return;
        }

        if (resultCode != RESULT_OK || pendingCameraFile == null || !pendingCameraFile.exists() || pendingCameraFile.length() <= 0L) {
            cleanupPendingCameraFile();
            return;
        }

        // The URI is copied out before the pending fields are cleared below.
        Uri capturedUri = pendingCameraUri;
        if (capturedUri == null) {
            Toast.makeText(this, "Captured image URI is unavailable", Toast.LENGTH_LONG).show();
            cleanupPendingCameraFile();
            return;
        }

        // The request code picks the slot; the else branch is always the selfie, because other
        // codes returned above.
        if (requestCode == REQUEST_CAPTURE_DOCUMENT_FRONT) {
            documentFrontUri = capturedUri;
            showPreview(ivKycDocumentFront, documentFrontUri);
            btnCaptureDocumentFront.setText("🔄 Retake document front");
        } else if (requestCode == REQUEST_CAPTURE_DOCUMENT_BACK) {
            documentBackUri = capturedUri;
            showPreview(ivKycDocumentBack, documentBackUri);
            btnCaptureDocumentBack.setText("🔄 Retake document back");
        } else {
            selfieUri = capturedUri;
            showPreview(ivKycSelfie, selfieUri);
            btnCaptureSelfie.setText("🔄 Retake selfie");
        }

        // Clearing without deleting keeps the file, since the slot URI now refers to it.
        pendingCameraFile = null;
        pendingCameraUri = null;
        pendingCaptureRequest = -1;
        Toast.makeText(this, "Photo captured successfully", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the temp file of a discarded capture, ignoring any failure, and resets all three
     * pending fields whether or not a file existed.
     */
    private void cleanupPendingCameraFile() {
        if (pendingCameraFile != null) {
            try {
                if (pendingCameraFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    pendingCameraFile.delete();
                }
            } catch (Exception ignored) {
            }
        }
        pendingCameraFile = null;
        pendingCameraUri = null;
        pendingCaptureRequest = -1;
    }

    /**
     * The view is made visible only once there is a URI; Glide loads and center-crops the image
     * asynchronously.
     */
    private void showPreview(ImageView imageView, Uri uri) {
        if (imageView == null || uri == null) {
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        Glide.with(this).load(uri).centerCrop().into(imageView);
    }

    /**
     * Closes the screen if no uid could be resolved. Otherwise it reads the user node once rather
     * than with a live listener, so later database changes do not refresh the form.
     */
    private void loadProfileAndKyc() {
        if (TextUtils.isEmpty(profileUserId)) {
            Toast.makeText(this, "User account not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setLoading(true);

        usersReference.child(profileUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The name prefers name over displayName, and the country prefers
                        // countryName over country. Missing or blank values fall through to the
                        // next key, and to empty text if all are blank.
                        editLegalName.setText(firstNonEmpty(value(snapshot, "name"), value(snapshot, "displayName")));
                        editCountry.setText(firstNonEmpty(value(snapshot, "countryName"), value(snapshot, "country")));

                        DataSnapshot kyc = snapshot.child("kyc");
                        String status = value(kyc, "status");
                        // A missing kyc child or status is treated as not_verified, which leaves
                        // the form unlocked.
                        if (TextUtils.isEmpty(status)) {
                            status = "not_verified";
                        }

                        // The first call locks or unlocks the inputs before they are filled.
                        // setLoading(false) then re-enables the submit and capture buttons
                        // unconditionally, so the second call is needed to lock them again for
                        // pending or verified records.
                        updateStatusUi(status);
                        editIdNumber.setText(value(kyc, "idNumber"));
                        // idType is matched by exact text against the spinner entries; an unknown
                        // value leaves the current selection.
                        selectIdType(value(kyc, "idType"));
                        setLoading(false);
                        updateStatusUi(status);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        setLoading(false);
                        Toast.makeText(KycVerificationActivity.this, "KYC information load failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Checks run in a fixed order and stop at the first failure: signed-in user, ownership of
     * profileUserId, legal name, country, ID type, ID number, front photo, back photo unless
     * Passport, selfie, then file sizes. Only then does the upload chain start under one fresh
     * submission id, so all three uploads and the saved record share it.
     */
    private void submitKyc() {
        if (auth.getCurrentUser() == null) {
            Toast.makeText(this, "Please login again", Toast.LENGTH_LONG).show();
            return;
        }

        // Viewing another user's profile through the intent extra is allowed, but submission only
        // works for the signed-in user's own uid.
        if (!auth.getCurrentUser().getUid().equals(profileUserId)) {
            Toast.makeText(this, "You can only verify your own profile", Toast.LENGTH_LONG).show();
            return;
        }

        String legalName = getText(editLegalName);
        String country = getText(editCountry);
        String idNumber = getText(editIdNumber);
        String idType = getSelectedIdType();

        if (legalName.isEmpty()) {
            editLegalName.setError("Legal name is required");
            editLegalName.requestFocus();
            return;
        }

        if (country.isEmpty()) {
            editCountry.setError("Country is required");
            editCountry.requestFocus();
            return;
        }

        // The prompt entry counts as no selection.
        if (idType.isEmpty() || "Select ID type".equals(idType)) {
            Toast.makeText(this, "Select an ID type", Toast.LENGTH_SHORT).show();
            return;
        }

        if (idNumber.isEmpty()) {
            editIdNumber.setError("ID number is required");
            editIdNumber.requestFocus();
            return;
        }

        if (documentFrontUri == null) {
            Toast.makeText(this, "Document front / passport identity page is required", Toast.LENGTH_LONG).show();
            return;
        }

        // Captured once, so the nested upload callback sees the type chosen at submit time.
        boolean passport = "Passport".equalsIgnoreCase(idType);
        if (!passport && documentBackUri == null) {
            Toast.makeText(this, "Document back is required", Toast.LENGTH_LONG).show();
            return;
        }

        if (selfieUri == null) {
            Toast.makeText(this, "A live camera selfie is required", Toast.LENGTH_LONG).show();
            return;
        }

        // documentBackUri may be null here for a passport. validateFileSize accepts null, so only
        // captured photos are measured.
        if (!validateFileSize(documentFrontUri) || !validateFileSize(documentBackUri) || !validateFileSize(selfieUri)) {
            return;
        }

        String submissionId = UUID.randomUUID().toString();
        setLoading(true);

        // Uploads are strictly sequential: each callback starts the next upload, and the selfie
        // callback saves the record. A failure at any step shows a message and stops the chain
        // without saving.
        uploadKycDocument(documentFrontUri, "document_front.jpg", submissionId, frontKey -> {
            // A passport without an additional page skips the back upload and passes a null back
            // key.
            if (passport && documentBackUri == null) {
                uploadSelfie(selfieUri, submissionId, frontKey, null);
                return;
            }

            uploadKycDocument(documentBackUri, "document_back.jpg", submissionId, backKey -> {
                uploadSelfie(selfieUri, submissionId, frontKey, backKey);
            });
        });
    }

    /**
     * Reads the size from the file descriptor's stat rather than by loading bytes. For example, a
     * 3,000,000-byte photo passes, while a size of 0 or an unknown size (reported as a
     * non-positive value) is refused, as is anything above 10,485,760. Null is accepted because
     * the optional passport page may be absent.
     */
    private boolean validateFileSize(Uri uri) {
        if (uri == null) {
            return true;
        }
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            long size = descriptor.getStatSize();
            if (size <= 0L) {
                Toast.makeText(this, "Could not read KYC image", Toast.LENGTH_LONG).show();
                return false;
            }
            if (size > MAX_KYC_FILE_SIZE) {
                Toast.makeText(this, "KYC image must be smaller than 10 MB", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } catch (Exception exception) {
            Toast.makeText(this, "Could not validate KYC image", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * A null URI completes at once with a null key, which the chain treats as a skipped optional
     * page. The storage type comes from the file name: only document_front.jpg maps to
     * document_front, and every other name maps to document_back.
     */
    private void uploadKycDocument(Uri uri, String fileName, String submissionId, KycUploadCallback callback) {
        if (uri == null) {
            callback.onUploaded(null);
            return;
        }

        if (auth.getCurrentUser() == null) {
            setLoading(false);
            Toast.makeText(this, "Please login again", Toast.LENGTH_LONG).show();
            return;
        }

        String type = "document_front.jpg".equals(fileName) ? "document_front" : "document_back";
        uploadToAwsKyc(uri, auth.getCurrentUser().getUid(), submissionId, type, fileName, callback);
    }

    /**
     * A selfie is required. On success its key is passed with the two document keys to
     * saveKycRecord.
     */
    private void uploadSelfie(Uri uri, String submissionId, String frontKey, @Nullable String backKey) {
        if (uri == null) {
            setLoading(false);
            Toast.makeText(this, "Selfie is required", Toast.LENGTH_LONG).show();
            return;
        }

        if (auth.getCurrentUser() == null) {
            setLoading(false);
            Toast.makeText(this, "Please login again", Toast.LENGTH_LONG).show();
            return;
        }

        uploadToAwsKyc(uri, auth.getCurrentUser().getUid(), submissionId, "selfie", "selfie.jpg", selfieKey -> {
            saveKycRecord(submissionId, frontKey, backKey, selfieKey);
        });
    }

    // Requests a presigned upload URL from the backend, then PUTs the image bytes to it.
    private void uploadToAwsKyc(Uri uri, String userId, String submissionId, String documentType, String fileName, KycUploadCallback callback) {
        // Falls back to image/jpeg when the resolver reports no MIME type. The same value goes
        // into the presign payload and the PUT, so both requests declare one content type.
        try {
            String contentType = firstNonEmpty(getContentResolver().getType(uri), "image/jpeg");

            // getIdToken(false) reuses a cached Firebase ID token while it is still valid, and the
            // token is sent to the backend as a bearer token.
            auth.getCurrentUser()
                    .getIdToken(false)
                    .addOnSuccessListener(tokenResult -> {
                        String token = tokenResult.getToken();
                        if (TextUtils.isEmpty(token)) {
                            setLoading(false);
                            Toast.makeText(KycVerificationActivity.this, "Authentication token unavailable", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("userId", userId);
                            payload.put("submissionId", submissionId);
                            payload.put("documentType", documentType);
                            payload.put("contentType", contentType);
                        } catch (Exception exception) {
                            setLoading(false);
                            Toast.makeText(KycVerificationActivity.this, "Invalid KYC upload data", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The reply is read as JSON with uploadUrl and key. Either one missing or
                        // empty is treated as an error below.
                        Request presignRequest = new Request.Builder()
                                .url(BACKEND_URL + "/api/kyc/presign")
                                .addHeader("Authorization", "Bearer " + token)
                                .post(RequestBody.create(payload.toString(), MediaType.parse("application/json; charset=utf-8")))
                                .build();

                        httpClient.newCall(presignRequest).enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                                runOnUiThread(() -> {
                                    setLoading(false);
                                    Toast.makeText(KycVerificationActivity.this, "KYC upload preparation failed: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                                });
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                // The body is read before the status check because a response body
                                // can be consumed only once.
                                String responseBody = response.body() != null ? response.body().string() : "";
                                if (!response.isSuccessful()) {
                                    runOnUiThread(() -> {
                                        setLoading(false);
                                        Toast.makeText(KycVerificationActivity.this, "KYC server rejected upload preparation", Toast.LENGTH_LONG).show();
                                    });
                                    return;
                                }

                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    String presignedUrl = json.optString("uploadUrl", "");
                                    String key = json.optString("key", "");

                                    if (presignedUrl.isEmpty() || key.isEmpty()) {
                                        throw new Exception("Invalid presigned upload response");
                                    }

                                    // The whole image is read into memory for the PUT; the earlier
                                    // 10 MB check bounds this buffer.
                                    byte[] imageBytes = readBytes(uri);
                                    // The PUT carries no Authorization header, so access comes
                                    // from the presigned URL itself.
                                    Request uploadRequest = new Request.Builder()
                                            .url(presignedUrl)
                                            .put(RequestBody.create(imageBytes, MediaType.parse(contentType)))
                                            .build();

                                    httpClient.newCall(uploadRequest).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                                            runOnUiThread(() -> {
                                                setLoading(false);
                                                Toast.makeText(KycVerificationActivity.this, "AWS KYC upload failed: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                                            });
                                        }

                                        @Override
                                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                            response.close();
                                            if (!response.isSuccessful()) {
                                                runOnUiThread(() -> {
                                                    setLoading(false);
                                                    Toast.makeText(KycVerificationActivity.this, "AWS rejected KYC document upload", Toast.LENGTH_LONG).show();
                                                });
                                                return;
                                            }
                                            // The key from the presign reply, not the URL, is what
                                            // reaches the callback and is later stored in the
                                            // record.
                                            runOnUiThread(() -> callback.onUploaded(key));
                                        }
                                    });
                                } catch (Exception exception) {
                                    // Catches JSON parse errors, the empty-field check and read
                                    // failures alike, and reports them all as a file read failure.
                                    runOnUiThread(() -> {
                                        setLoading(false);
                                        Toast.makeText(KycVerificationActivity.this, "KYC file read failed: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                                    });
                                }
                            }
                        });
                    })
                    .addOnFailureListener(exception -> {
                        setLoading(false);
                        Toast.makeText(KycVerificationActivity.this, "Authentication failed: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                    });
        } catch (Exception exception) {
            setLoading(false);
            Toast.makeText(this, "KYC upload error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the stream in 8 KB chunks and closes it in finally even if a read fails. A null
     * stream from the resolver becomes an IOException.
     */
    private byte[] readBytes(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Could not open KYC image");
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    /**
     * Rereads the form fields at save time rather than at submit. updateChildren replaces only
     * these keys under kyc and keeps its other children.
     */
    private void saveKycRecord(String submissionId, String frontPath, String backPath, String selfiePath) {
        String legalName = getText(editLegalName);
        String country = getText(editCountry);
        String idNumber = getText(editIdNumber);
        String idType = getSelectedIdType();

        Map<String, Object> kyc = new HashMap<>();
        // Writing pending is what locks the form on the next load through updateStatusUi.
        kyc.put("status", "pending");
        kyc.put("fullName", legalName);
        kyc.put("countryName", country);
        kyc.put("idType", idType);
        kyc.put("idNumber", idNumber);
        kyc.put("documentFrontCaptured", true);
        // The back flag depends on whether a back key exists, so a passport without an extra page
        // records false. Under updateChildren, the null documentBackPath removes that key from the
        // database.
        kyc.put("documentBackCaptured", backPath != null);
        kyc.put("selfieCaptured", true);
        kyc.put("documentFrontPath", frontPath);
        kyc.put("documentBackPath", backPath);
        kyc.put("selfiePath", selfiePath);
        kyc.put("submissionId", submissionId);
        // Server-side timestamps are filled in by the database, not by the device clock.
        kyc.put("submittedAt", ServerValue.TIMESTAMP);
        kyc.put("updatedAt", ServerValue.TIMESTAMP);

        usersReference.child(profileUserId)
                .child("kyc")
                .updateChildren(kyc)
                .addOnSuccessListener(aVoid -> {
                    setLoading(false);
                    updateStatusUi("pending");
                    // Local photos are discarded only after the record is saved; on failure they
                    // stay, so the user can retry without recapturing.
                    cleanupCapturedFiles();
                    Toast.makeText(this, "KYC submitted securely and is now Pending review.", Toast.LENGTH_LONG).show();
                })
                .addOnFailureListener(exception -> {
                    setLoading(false);
                    Toast.makeText(this, "KYC record save failed: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Deletes the slot files, clears the URIs and hides the previews, so a new submission needs
     * fresh captures.
     */
    private void cleanupCapturedFiles() {
        deleteUriFile(documentFrontUri);
        deleteUriFile(documentBackUri);
        deleteUriFile(selfieUri);
        documentFrontUri = null;
        documentBackUri = null;
        selfieUri = null;
        if (ivKycDocumentFront != null) ivKycDocumentFront.setVisibility(View.GONE);
        if (ivKycDocumentBack != null) ivKycDocumentBack.setVisibility(View.GONE);
        if (ivKycSelfie != null) ivKycSelfie.setVisibility(View.GONE);
    }

    /**
     * Takes the URI's last path segment as a file name in the capture directory and deletes that
     * file if it exists; any exception is swallowed.
     */
    private void deleteUriFile(@Nullable Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            String path = uri.getLastPathSegment();
            if (path != null) {
                File file = new File(new File(getCacheDir(), "kyc_camera"), path);
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A linear scan of the adapter for an exact, case-sensitive match. No match or empty input
     * leaves the selection unchanged.
     */
    private void selectIdType(String idType) {
        if (TextUtils.isEmpty(idType)) {
            return;
        }
        for (int i = 0; i < spinnerIdType.getCount(); i++) {
            Object item = spinnerIdType.getItemAtPosition(i);
            if (item != null && idType.equals(item.toString())) {
                spinnerIdType.setSelection(i);
                return;
            }
        }
    }

    /**
     * Maps the status to a label case-insensitively, and unknown values, including not_verified,
     * show Not Verified. pending and verified lock every input and button, while rejected,
     * resubmit and unknown statuses reopen the form.
     */
    private void updateStatusUi(String status) {
        String label;
        if ("pending".equalsIgnoreCase(status)) {
            label = "Verification status: Pending";
        } else if ("verified".equalsIgnoreCase(status)) {
            label = "Verification status: Verified";
        } else if ("rejected".equalsIgnoreCase(status)) {
            label = "Verification status: Rejected";
        } else if ("resubmit".equalsIgnoreCase(status)) {
            label = "Verification status: Resubmit required";
        } else {
            label = "Verification status: Not Verified";
        }

        tvKycStatus.setText(label);

        boolean lock = "pending".equalsIgnoreCase(status) || "verified".equalsIgnoreCase(status);
        editLegalName.setEnabled(!lock);
        editCountry.setEnabled(!lock);
        spinnerIdType.setEnabled(!lock);
        editIdNumber.setEnabled(!lock);
        btnCaptureDocumentFront.setEnabled(!lock);
        btnCaptureDocumentBack.setEnabled(!lock);
        btnCaptureSelfie.setEnabled(!lock);
        btnSubmitKyc.setEnabled(!lock);

        // The submit button text doubles as a status hint while it is locked.
        if ("verified".equalsIgnoreCase(status)) {
            btnSubmitKyc.setText("Verified");
        } else if ("pending".equalsIgnoreCase(status)) {
            btnSubmitKyc.setText("Under Review");
        } else {
            btnSubmitKyc.setText("Submit for Verification");
        }
    }

    /**
     * Returns trimmed text and tolerates a null view, so whitespace-only input counts as empty in
     * submitKyc.
     */
    private String getText(@Nullable EditText editText) {
        return editText == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Any stored type is converted with String.valueOf, so a numeric value comes back as its text,
     * and a missing child gives an empty string.
     */
    private String value(DataSnapshot snapshot, String key) {
        if (snapshot == null) {
            return "";
        }
        Object value = snapshot.child(key).getValue();
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Returns the first value that is not blank, trimmed; for example, (null, "  ", " Bob ") gives
     * "Bob", and all-blank input gives an empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Turning loading on disables submit and all capture buttons. Turning it off re-enables them,
     * and updateStatusUi locks them again for pending or verified records.
     */
    private void setLoading(boolean loading) {
        if (progressBarKyc != null) {
            progressBarKyc.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (btnSubmitKyc != null) {
            btnSubmitKyc.setEnabled(!loading);
        }
        btnCaptureDocumentFront.setEnabled(!loading);
        btnCaptureDocumentBack.setEnabled(!loading);
        btnCaptureSelfie.setEnabled(!loading);
    }

    /**
     * Carries the storage key of a finished upload to the next step; null means that upload was
     * skipped.
     */
    private interface KycUploadCallback {
        void onUploaded(@Nullable String key);
    }
}
