/*
 * Shows one image full screen with no title bar, loading the URL from the IMAGE_URL extra through
 * Glide and scaling it to fit inside the view. A missing or blank URL shows a short toast and
 * closes the screen at once. Otherwise, tapping either the image or the close button finishes the
 * activity.
 */
package com.lanvarex.bondi;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class ImageViewerActivity extends AppCompatActivity {

    private ImageView imageView;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, which is why this step
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_image_viewer);

        imageView = findViewById(R.id.fullImageView);
        closeButton = findViewById(R.id.closeImageButton);

        String imageUrl = getIntent().getStringExtra("IMAGE_URL");

        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            Toast.makeText(this, "ছবি পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Glide.with(this)
                .load(imageUrl)
                .fitCenter()
                .into(imageView);

        closeButton.setOnClickListener(v -> finish());

        imageView.setOnClickListener(v -> finish());
    }
}
