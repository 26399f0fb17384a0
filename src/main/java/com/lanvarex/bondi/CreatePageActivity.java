/*
 * Gathers a new page's details and optional profile and cover images, then creates it through a
 * chain of callbacks. createPage checks the form and writes the record under a pushed key in
 * pages. uploadImagesIfNeeded uploads the profile image if one was picked, uploadCover does the
 * same for the cover, and finishCreation opens PageProfileActivity with the new pageId. Image URLs
 * start as empty strings and are filled in once each download URL is known. The progress dialog is
 * passed along the chain, and each failure branch dismisses it and turns the create button back
 * on.
 */
package com.lanvarex.bondi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;

public class CreatePageActivity extends AppCompatActivity {

    private EditText pageNameEdit, usernameEdit, descriptionEdit, addressEdit, websiteEdit;
    private Spinner categorySpinner;
    private ImageView profilePreview, coverPreview;
    private Button selectProfileButton, selectCoverButton, createButton;

    /**
     * Null until the user picks an image. A null URI means that upload step is skipped.
     */
    private Uri profileUri;
    private Uri coverUri;

    /**
     * Registered as field initialisers, before onCreate runs, because the Activity Result API
     * needs registration before the activity starts. A cancelled pick returns null and keeps any
     * earlier choice and its preview.
     */
    private final ActivityResultLauncher<String> profilePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    profileUri = uri;
                    profilePreview.setImageURI(uri);
                }
            });

    private final ActivityResultLauncher<String> coverPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    coverUri = uri;
                    coverPreview.setImageURI(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_page);

        pageNameEdit = findViewById(R.id.pageNameEdit);
        usernameEdit = findViewById(R.id.usernameEdit);
        descriptionEdit = findViewById(R.id.descriptionEdit);
        addressEdit = findViewById(R.id.addressEdit);
        websiteEdit = findViewById(R.id.websiteEdit);

        categorySpinner = findViewById(R.id.categorySpinner);
        profilePreview = findViewById(R.id.profilePreview);
        coverPreview = findViewById(R.id.coverPreview);

        selectProfileButton = findViewById(R.id.selectProfileButton);
        selectCoverButton = findViewById(R.id.selectCoverButton);
        createButton = findViewById(R.id.createButton);

        // The chosen label itself is stored as the page category, so these strings are the values
        // saved in the database.
        String[] categories = {
                "Digital creator",
                "Personal blog",
                "Product/service",
                "Musician/band",
                "Health/beauty",
                "Women's clothing shop",
                "E-commerce website",
                "Men's clothing shop",
                "Baby and children's clothing shop",
                "Not a business"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                categories
        );
        categorySpinner.setAdapter(adapter);

        selectProfileButton.setOnClickListener(v -> profilePicker.launch("image/*"));
        selectCoverButton.setOnClickListener(v -> coverPicker.launch("image/*"));
        createButton.setOnClickListener(v -> createPage());
    }

    private void createPage() {
        String pageName = pageNameEdit.getText().toString().trim();
        // Username is normalised: trimmed, lower-cased with the default locale, and stripped of
        // spaces. For example, " My Shop " becomes "myshop". Only space characters are removed.
        String username = usernameEdit.getText().toString().trim().toLowerCase().replace(" ", "");
        String description = descriptionEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        String website = websiteEdit.getText().toString().trim();
        String category = categorySpinner.getSelectedItem().toString();

        // Checks stop at the first missing required field and focus it. Address and website are
        // optional and are saved even when empty.
        if (TextUtils.isEmpty(pageName)) {
            pageNameEdit.setError("Page name is required");
            pageNameEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(username)) {
            usernameEdit.setError("Username is required");
            usernameEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(category)) {
            Toast.makeText(this, "Select a category", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(description)) {
            descriptionEdit.setError("Description is required");
            descriptionEdit.requestFocus();
            return;
        }

        // A page needs a signed-in owner. Without one nothing is written and the form stays as it
        // is.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String ownerId = user != null ? user.getUid() : null;

        if (ownerId == null) {
            Toast.makeText(this, "Please login first.", Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog cannot be cancelled and the button is disabled, so no second page can be
        // pushed while the chain runs.
        createButton.setEnabled(false);
        ProgressDialog progressDialog = ProgressDialog.show(this, "Creating Page", "Please wait...", true, false);

        // push() makes a new unique key on the device. That key becomes the pageId used for the
        // storage paths and passed to the profile screen.
        DatabaseReference pageRef = FirebaseDatabase.getInstance()
                .getReference("pages")
                .push();

        String pageId = pageRef.getKey();

        if (pageId == null) {
            progressDialog.dismiss();
            createButton.setEnabled(true);
            Toast.makeText(this, "Could not create Page.", Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, Object> pageData = new HashMap<>();
        pageData.put("ownerId", ownerId);
        pageData.put("pageName", pageName);
        pageData.put("username", username);
        pageData.put("category", category);
        pageData.put("description", description);
        pageData.put("address", address);
        pageData.put("website", website);
        // Empty image URLs and zero counters give the record every field from the start. The
        // upload steps later overwrite just the two URL children.
        pageData.put("profileImageUrl", "");
        pageData.put("coverImageUrl", "");
        pageData.put("followersCount", 0);
        pageData.put("followingCount", 0);
        pageData.put("postsCount", 0);
        pageData.put("createdAt", System.currentTimeMillis());
        pageData.put("status", "active");

        // Images are uploaded only after the record exists, so the URL writes update an existing
        // page node.
        pageRef.setValue(pageData).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                progressDialog.dismiss();
                createButton.setEnabled(true);
                Toast.makeText(this, "Page creation failed.", Toast.LENGTH_LONG).show();
                return;
            }

            uploadImagesIfNeeded(pageRef, pageId, progressDialog);
        });
    }

    /**
     * The profile image goes first and the cover after it, never at the same time. With neither
     * picked, creation finishes right after the record write.
     */
    private void uploadImagesIfNeeded(DatabaseReference pageRef, String pageId, ProgressDialog progressDialog) {
        if (profileUri == null && coverUri == null) {
            finishCreation(pageId, progressDialog);
            return;
        }

        if (profileUri != null) {
            // Fixed storage names under the pageId, so a given page has one profile and one cover
            // object whatever the picked file's type.
            StorageReference profileRef = FirebaseStorage.getInstance()
                    .getReference()
                    .child("pages/" + pageId + "/profile.jpg");

            profileRef.putFile(profileUri)
                    .continueWithTask(task -> {
                        if (!task.isSuccessful()) {
                            throw task.getException() != null
                                    ? task.getException()
                                    : new Exception("Profile upload failed");
                        }
                        return profileRef.getDownloadUrl();
                    })
                    .addOnSuccessListener(uri -> {
                        // The URL write is issued without waiting for its result, and the cover
                        // step starts right after.
                        pageRef.child("profileImageUrl").setValue(uri.toString());
                        uploadCover(pageRef, pageId, progressDialog);
                    })
                    .addOnFailureListener(e -> {
                        pageRef.removeValue();
                        progressDialog.dismiss();
                        createButton.setEnabled(true);
                        Toast.makeText(this, "Profile image upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
        } else {
            // Only a cover was picked, so control goes straight to the cover step.
            uploadCover(pageRef, pageId, progressDialog);
        }
    }

    private void uploadCover(DatabaseReference pageRef, String pageId, ProgressDialog progressDialog) {
        if (coverUri == null) {
            finishCreation(pageId, progressDialog);
            return;
        }

        StorageReference coverRef = FirebaseStorage.getInstance()
                .getReference()
                .child("pages/" + pageId + "/cover.jpg");

        coverRef.putFile(coverUri)
                .continueWithTask(task -> {
                    if (!task.isSuccessful()) {
                        throw task.getException() != null
                                ? task.getException()
                                : new Exception("Cover upload failed");
                    }
                    return coverRef.getDownloadUrl();
                })
                .addOnSuccessListener(uri -> {
                    // finishCreation waits for this URL write to complete, whether it succeeded or
                    // not.
                    pageRef.child("coverImageUrl").setValue(uri.toString())
                            .addOnCompleteListener(task -> finishCreation(pageId, progressDialog));
                })
                .addOnFailureListener(e -> {
                    pageRef.removeValue();
                    progressDialog.dismiss();
                    createButton.setEnabled(true);
                    Toast.makeText(this, "Cover image upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Ends the chain: dismisses the dialog, opens the new page by its pageId, and finishes this
     * form so back does not return to it.
     */
    private void finishCreation(String pageId, ProgressDialog progressDialog) {
        progressDialog.dismiss();
        Intent intent = new Intent(this, PageProfileActivity.class);
        intent.putExtra("pageId", pageId);
        startActivity(intent);
        finish();
    }
}
