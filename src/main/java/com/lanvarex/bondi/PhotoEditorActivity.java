/*
 * Loads a photo from the content URI passed in the MEDIA_URI intent extra, lets the user change
 * brightness, zoom, rotation and overlay text on a preview, and returns the result as a JPEG file
 * URI. Each slider move or rotate click reruns applyPreview, which rebuilds editedBitmap from
 * originalBitmap using the shared fields currentRotation, currentScale and currentBrightness, then
 * draws the overlay text again. The save step works on whatever editedBitmap holds at that
 * moment. Reset restores the state fields and the sliders, and
 * saveAndReturn writes editedBitmap to the cache and finishes with RESULT_OK.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoEditorActivity extends AppCompatActivity {

    private ImageView photoPreview;
    private SeekBar brightnessSeekBar;
    private SeekBar zoomSeekBar;
    private TextView brightnessValue;
    private TextView zoomValue;

    /**
     * Decoded once in loadPhoto and only read afterwards; every preview is rebuilt from it.
     */
    private Bitmap originalBitmap;
    /**
     * The bitmap on screen and the one that gets saved; applyPreview, applyTextPreview and
     * resetEditor each replace it wholesale.
     */
    private Bitmap editedBitmap;

    private Uri originalUri;

    /**
     * Offset in percentage points, from -100 to 100, taken from the brightness slider's progress
     * minus 100.
     */
    private float currentBrightness = 0f;
    /**
     * Uniform scale factor set from the zoom slider.
     */
    private float currentScale = 1.0f;
    /**
     * Degrees, cycling through 0, 90, 180 and 270 via the rotate button.
     */
    private float currentRotation = 0f;
    private String overlayText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        photoPreview = findViewById(R.id.photoPreview);
        brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        zoomSeekBar = findViewById(R.id.zoomSeekBar);
        brightnessValue = findViewById(R.id.brightnessValue);
        zoomValue = findViewById(R.id.zoomValue);

        String uriString = getIntent().getStringExtra("MEDIA_URI");

        // A missing or empty extra ends the activity before any listeners are attached.
        if (TextUtils.isEmpty(uriString)) {
            Toast.makeText(this, "Photo \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            originalUri = Uri.parse(uriString);
            loadPhoto(originalUri);
        } catch (Exception e) {
            Toast.makeText(this, "Photo load \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // These calls still run when loadPhoto has called finish(), because loadPhoto handles its
        // own exception and finish() does not return from onCreate.
        setupBrightness();
        setupZoom();
        setupButtons();
    }

    private void loadPhoto(Uri uri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);

            if (inputStream == null) {
                throw new Exception("InputStream null");
            }

            // decodeStream returns null for data it cannot decode; the check below sends that case
            // to the error path.
            originalBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            if (originalBitmap == null) {
                throw new Exception("Bitmap null");
            }

            // A mutable ARGB_8888 copy, so drawing on it never touches originalBitmap.
            editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            photoPreview.setImageBitmap(editedBitmap);
            photoPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } catch (Exception e) {
            Toast.makeText(this, "\u099b\u09ac\u09bf \u0996\u09c1\u09b2\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupBrightness() {
        // Progress runs from 0 to 200 with 100 as neutral, so the midpoint means no brightness
        // change.
        brightnessSeekBar.setMax(200);
        brightnessSeekBar.setProgress(100);
        brightnessValue.setText("100%");

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 150 gives +50, and progress 30 gives -70.
                currentBrightness = progress - 100;
                brightnessValue.setText(progress + "%");
                applyPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupZoom() {
        zoomSeekBar.setMax(200);
        zoomSeekBar.setProgress(100);
        zoomValue.setText("100%");

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Linear mapping: progress 0 gives 0.5, 100 gives 1.0 and 200 gives 1.5.
                currentScale = 0.5f + (progress / 200f);
                // The cast drops the fraction instead of rounding it.
                int percent = (int) (currentScale * 100);
                zoomValue.setText(percent + "%");
                applyPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Starts from originalBitmap every time, so repeated previews never compound each other's
     * resampling. Rotation comes first; the zoom then scales the rotated picture about its centre
     * inside a frame of the same size.
     */
    private void applyPreview() {
        if (originalBitmap == null) {
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(currentRotation);

        Bitmap transformed;

        try {
            // With a non-identity matrix, createBitmap returns a new bitmap sized to the
            // transformed bounds. For example, a 400x300 source rotated 90° gives 300x400.
            // Filtering is on to smooth the resampling.
            transformed = Bitmap.createBitmap(
                    originalBitmap,
                    0,
                    0,
                    originalBitmap.getWidth(),
                    originalBitmap.getHeight(),
                    matrix,
                    true
            );
        } catch (Exception e) {
            // Any exception here leaves the previous preview and editedBitmap in place.
            return;
        }

        // Above 100% the centre fills the frame and the edges are cut off; below 100% the whole
        // picture sits smaller in the middle of a transparent frame.
        Bitmap zoomed = Bitmap.createBitmap(transformed.getWidth(), transformed.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas zoomCanvas = new Canvas(zoomed);
        zoomCanvas.scale(currentScale, currentScale, zoomed.getWidth() / 2f, zoomed.getHeight() / 2f);
        zoomCanvas.drawBitmap(transformed, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        editedBitmap = applyBrightness(zoomed, currentBrightness);

        photoPreview.setImageBitmap(editedBitmap);

        // The added text is drawn again on the rebuilt picture, so it outlives the change.
        if (!TextUtils.isEmpty(overlayText)) {
            applyTextPreview();
        }
    }

    private Bitmap applyBrightness(Bitmap source, float brightness) {
        // A zero offset returns the source itself and skips a second allocation.
        if (brightness == 0f) {
            return source;
        }

        Bitmap result = Bitmap.createBitmap(
                source.getWidth(),
                source.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ColorMatrix colorMatrix = new ColorMatrix();
        // Converts percent to an additive channel offset: +50 gives 127.5, and -100 gives -255,
        // which drives every colour channel to black.
        float amount = (brightness / 100f) * 255f;

        // An identity colour matrix whose last column adds the offset to red, green and blue.
        // Alpha is left unchanged, and results are clamped to 0..255.
        float[] matrix = new float[]{
                1, 0, 0, 0, amount,
                0, 1, 0, 0, amount,
                0, 0, 1, 0, amount,
                0, 0, 0, 1, 0
        };

        colorMatrix.set(matrix);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        canvas.drawBitmap(source, 0, 0, paint);

        return result;
    }

    private void setupButtons() {
        ImageButton editorBackButton = findViewById(R.id.editorBackButton);
        Button rotateButton = findViewById(R.id.rotateButton);
        Button textButton = findViewById(R.id.textButton);
        Button resetButton = findViewById(R.id.resetButton);
        Button nextButton = findViewById(R.id.nextButton);

        editorBackButton.setOnClickListener(v -> finish());

        rotateButton.setOnClickListener(v -> {
            // Four clicks bring the value back to 0 rather than letting it grow past 360.
            currentRotation += 90f;
            if (currentRotation >= 360f) {
                currentRotation = 0f;
            }
            applyPreview();
        });

        textButton.setOnClickListener(v -> showTextDialog());

        resetButton.setOnClickListener(v -> resetEditor());

        nextButton.setOnClickListener(v -> saveAndReturn());
    }

    private void showTextDialog() {
        EditText input = new EditText(this);
        input.setHint("\u099b\u09ac\u09bf\u09b0 \u0989\u09aa\u09b0 Text \u09b2\u09bf\u0996\u09c1\u09a8");
        input.setSingleLine(false);
        input.setPadding(30, 20, 30, 20);

        new AlertDialog.Builder(this)
                .setTitle("Add Text")
                .setView(input)
                .setPositiveButton("Add", (dialog, which) -> {
                    // Input made only of whitespace trims to empty and leaves the previous overlay
                    // in place.
                    String text = input.getText().toString().trim();

                    if (!TextUtils.isEmpty(text)) {
                        overlayText = text;
                        applyPreview();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Draws on a copy of editedBitmap, so the text sits on top of the current brightness, zoom and
     * rotation result.
     */
    private void applyTextPreview() {
        if (editedBitmap == null) {
            return;
        }

        Bitmap textBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(textBitmap);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setTextSize(70);
        shadowPaint.setShadowLayer(8f, 3f, 3f, Color.BLACK);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        // The size is in bitmap pixels, so after FIT_CENTER scaling the text looks smaller on
        // large photos and larger on small ones.
        textPaint.setTextSize(70);
        textPaint.setShadowLayer(8f, 3f, 3f, Color.BLACK);

        float x = 50;
        // The baseline sits 100 px above the bottom edge and 50 px from the left; a
        // 1080-pixel-high bitmap puts it at y 980.
        float y = textBitmap.getHeight() - 100;

        canvas.drawText(overlayText, x, y, textPaint);

        editedBitmap = textBitmap;
        photoPreview.setImageBitmap(editedBitmap);
    }

    private void resetEditor() {
        if (originalBitmap == null) {
            return;
        }

        currentBrightness = 0f;
        currentScale = 1f;
        currentRotation = 0f;
        overlayText = "";

        // Each setProgress fires its listener when the progress actually changes, which runs
        // applyPreview with the values set at that moment. The copy below then replaces whatever
        // those calls produced.
        brightnessSeekBar.setProgress(100);
        zoomSeekBar.setProgress(100);

        editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        photoPreview.setImageBitmap(editedBitmap);

        Toast.makeText(this, "Editor reset \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
    }

    private void saveAndReturn() {
        if (editedBitmap == null) {
            Toast.makeText(this, "Photo \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Writes into the app's private cache under a fixed subfolder. If the folder cannot be
            // created, opening the stream below throws and the handler reports it.
            File dir = new File(getCacheDir(), "bondi_edited");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A millisecond timestamp keeps file names distinct across saves.
            File outputFile = new File(dir, "edited_photo_" + System.currentTimeMillis() + ".jpg");

            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {

            // JPEG has no alpha channel; quality is 95 out of 100.
            editedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);

            fileOutputStream.flush();
            }

            Uri editedUri = Uri.fromFile(outputFile);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("EDITED_URI", editedUri.toString());
            resultIntent.putExtra("POST_TYPE", "photo");
            setResult(RESULT_OK, resultIntent);

            Toast.makeText(this, "Photo \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4 \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
            finish();

        } catch (Exception e) {
            // On failure the activity stays open, so the user can try again.
            Toast.makeText(this, "Photo save \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
