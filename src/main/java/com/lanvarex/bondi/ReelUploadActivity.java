/*
 * Lets a signed-in user pick a video, preview it, and publish it as a reel. The user picks a file
 * with the system document picker, and its URI is kept in selectedVideoUri for the preview and the
 * later upload. uploadReel checks that a user is signed in and a video is picked, reserves a post
 * key under "posts", fetches a Firebase ID token and starts a background thread. On that thread
 * uploadToAWS streams a multipart POST and parses the JSON reply into an UploadResult. Back on the
 * UI thread, a non-empty media URL is written to the database by saveReelToFirebase; any other
 * result is shown as a toast.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Views, the auth handle, the posts reference and the picked URI are all set on the UI thread. The
 * upload thread reads selectedVideoUri and posts its progress back through runOnUiThread.
 */
public class ReelUploadActivity extends AppCompatActivity {

    /**
     * Endpoint that receives the multipart upload. The same host is put in front of any media or
     * thumbnail path that the server returns starting with "/".
     */
    private static final String AWS_UPLOAD_URL =
            ServerSetting.url("https://media-upload.example/api/upload");

    /**
     * Applied with setConnectTimeout, so a host that cannot be reached fails after 30 s with an
     * exception that is reported as an upload error.
     */
    private static final int CONNECT_TIMEOUT_MS =
            30000;

    /**
     * Read timeout of 120 s. It covers the wait for the response while the server still processes
     * the video after the body is sent.
     */
    private static final int READ_TIMEOUT_MS =
            120000;

    private static final int WRITE_TIMEOUT_MS =
            120000;

    /**
     * 256 KiB. It sets the size of the copy buffer for the video bytes and the chunk size when the
     * length is unknown and chunked streaming is used.
     */
    private static final int UPLOAD_BUFFER_SIZE =
            256 * 1024;

    /**
     * Request code that onActivityResult matches, so that results from other launches are ignored.
     */
    private static final int PICK_REEL = 5001;

    private VideoView reelPreview;

    private EditText reelCaption;

    private Button selectReelButton;

    private Button postReelButton;

    private TextView selectReelText;

    private ProgressBar reelUploadProgress;

    private FirebaseAuth auth;

    private DatabaseReference postsReference;

    /**
     * Null until a video is picked. uploadReel refuses to start while it is null, and a later pick
     * replaces it.
     */
    private Uri selectedVideoUri;

    /**
     * Result of one upload attempt. On success mediaUrl is non-empty and errorMessage is "". On
     * failure mediaUrl and thumbnailUrl are null and errorMessage holds text for the user.
     * thumbnailUrl may be null even on success.
     */
    private static class UploadResult {

        final String mediaUrl;

        final String thumbnailUrl;

        final String errorMessage;

        UploadResult(
                String mediaUrl,
                String thumbnailUrl,
                String errorMessage
        ) {

            this.mediaUrl =
                    mediaUrl;

            this.thumbnailUrl =
                    thumbnailUrl;

            this.errorMessage =
                    errorMessage;
        }
    }

    /**
     * Binds the views and the Firebase handles before any listener can fire. The listeners can
     * call openVideoPicker and uploadReel, and both use these fields.
     */
    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {

        super.onCreate(
                savedInstanceState
        );

        setContentView(
                R.layout.activity_reel_upload
        );

        reelPreview =
                findViewById(
                        R.id.reelPreview
                );

        reelCaption =
                findViewById(
                        R.id.reelCaption
                );

        selectReelButton =
                findViewById(
                        R.id.selectReelButton
                );

        postReelButton =
                findViewById(
                        R.id.postReelButton
                );

        selectReelText =
                findViewById(
                        R.id.selectReelText
                );

        reelUploadProgress =
                findViewById(
                        R.id.reelUploadProgress
                );

        auth =
                FirebaseAuth.getInstance();

        // Every reel is stored as a child of this node. Its push keys also act as post IDs that
        // are sent to the upload server.
        postsReference =
                FirebaseDatabase
                        .getInstance()
                        .getReference("posts");

        // The back control only closes this screen. An upload already running keeps going on its
        // own thread.
        findViewById(
                R.id.reelUploadBack
        ).setOnClickListener(
                view -> finish()
        );

        selectReelButton.setOnClickListener(
                view ->
                        openVideoPicker()
        );

        // The hint text opens the picker as well, so tapping the empty preview area also starts a
        // selection.
        selectReelText.setOnClickListener(
                view ->
                        openVideoPicker()
        );

        postReelButton.setOnClickListener(
                view ->
                        uploadReel()
        );
    }

    /**
     * ACTION_OPEN_DOCUMENT together with CATEGORY_OPENABLE limits the choice to video documents
     * that can be opened as a stream. The content resolver needs that later to read the size and
     * the bytes.
     */
    private void openVideoPicker() {

        Intent intent =
                new Intent(
                        Intent.ACTION_OPEN_DOCUMENT
                );

        intent.setType(
                "video/*"
        );

        intent.addCategory(
                Intent.CATEGORY_OPENABLE
        );

        startActivityForResult(
                intent,
                PICK_REEL
        );
    }

    /**
     * The result is used only when the request code matches and a URI came back. If the picker is
     * cancelled, the previous selection stays as it was.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {

        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        if (
                requestCode == PICK_REEL
                        &&
                        resultCode == RESULT_OK
                        &&
                        data != null
                        &&
                        data.getData() != null
        ) {

            selectedVideoUri =
                    data.getData();

            // Asks for a lasting read grant so the URI can still be read later. If the provider
            // offers no lasting grant, the exception is swallowed, and the preview and upload go
            // ahead with the grant that came with the result.
            try {

                getContentResolver()
                        .takePersistableUriPermission(
                                selectedVideoUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );

            } catch (Exception ignored) {
            }

            reelPreview.setVideoURI(
                    selectedVideoUri
            );

            // The preview starts playing by itself as soon as it is ready and loops, so the user
            // sees the clip without pressing play.
            reelPreview.setOnPreparedListener(
                    mediaPlayer -> {

                        mediaPlayer.setLooping(
                                true
                        );

                        mediaPlayer.start();
                    }
            );

            // Hides the prompt once a video is chosen. During an upload the same view is shown
            // again with byte counts.
            selectReelText.setVisibility(
                    android.view.View.GONE
            );
        }
    }

    private void uploadReel() {

        // A signed-in user is required because both the upload's bearer token and the userId of
        // the post come from the current user.
        if (
                auth.getCurrentUser()
                        ==
                        null
        ) {

            Toast.makeText(
                    this,
                    "আগে Login করুন",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        if (
                selectedVideoUri
                        ==
                        null
        ) {

            Toast.makeText(
                    this,
                    "একটি Reel ভিডিও নির্বাচন করুন",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The caption is read now, before any async work, so later edits to the field do not
        // change what gets saved.
        String caption =
                reelCaption.getText()
                        .toString()
                        .trim();

        String userId =
                auth.getCurrentUser()
                        .getUid();

        // push() creates a unique key on the client without a network round trip. The same key is
        // sent to the server as postId and later used as the database child, so both records share
        // one identifier.
        String postId =
                postsReference
                        .push()
                        .getKey();

        if (
                postId
                        ==
                        null
        ) {

            Toast.makeText(
                    this,
                    "Post ID তৈরি করা যায়নি",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Disabling the button stops a second tap from starting another upload with another post
        // key while this one is running.
        reelUploadProgress.setVisibility(
                View.VISIBLE
        );

        postReelButton.setEnabled(
                false
        );

        FirebaseUser firebaseUser =
                auth.getCurrentUser();

        // getIdToken(false) returns the cached token unless a refresh is needed. The token travels
        // as the bearer credential in the upload request.
        firebaseUser
                .getIdToken(false)
                .addOnSuccessListener(
                        tokenResult -> {

                            String firebaseToken =
                                    tokenResult.getToken();

                            // A missing or blank token would send an empty Authorization header,
                            // so the UI is reset and the flow stops here.
                            if (
                                    firebaseToken
                                            ==
                                            null
                                            ||
                                            firebaseToken
                                                    .trim()
                                                    .isEmpty()
                            ) {

                                reelUploadProgress.setVisibility(
                                        View.GONE
                                );

                                postReelButton.setEnabled(
                                        true
                                );

                                postReelButton.setText(
                                        "POST REEL"
                                );

                                Toast.makeText(
                                        ReelUploadActivity.this,
                                        "Firebase login token পাওয়া যায়নি",
                                        Toast.LENGTH_LONG
                                ).show();

                                return;
                            }

                            // The upload runs on a plain thread because HTTP I/O on the main
                            // thread is blocked on Android. The captured userId, postId and token
                            // are effectively final copies from this call.
                            new Thread(
                                    () -> {

                                        UploadResult uploadResult =

                                                uploadToAWS(
                                                        selectedVideoUri,
                                                        userId,
                                                        postId,
                                                        firebaseToken
                                                );

                                        // All view changes after the upload go back to the UI
                                        // thread. The button text is reset because uploadToAWS
                                        // replaced it with progress text.
                                        runOnUiThread(
                                                () -> {

                                                    reelUploadProgress.setVisibility(
                                                            View.GONE
                                                    );

                                                    postReelButton.setEnabled(
                                                            true
                                                    );

                                                    postReelButton.setText(
                                                            "POST REEL"
                                                    );

                                                    // Only a non-empty mediaUrl counts as success. The
                                                    // error branch also copes with a null result, even
                                                    // though uploadToAWS always returns an object.
                                                    if (
                                                            uploadResult
                                                                    !=
                                                                    null
                                                                    &&
                                                                    uploadResult
                                                                    .mediaUrl
                                                                    !=
                                                                    null
                                                                    &&
                                                                    !uploadResult
                                                                            .mediaUrl
                                                                            .isEmpty()
                                                    ) {

                                                        saveReelToFirebase(
                                                                postId,
                                                                userId,
                                                                uploadResult
                                                                        .mediaUrl,
                                                                uploadResult
                                                                        .thumbnailUrl,
                                                                caption
                                                        );

                                                    } else {

                                                        // Uses the server or exception message when there is
                                                        // one. A null or empty message falls back to a
                                                        // generic text.
                                                        String errorMessage =
                                                                uploadResult
                                                                        ==
                                                                        null
                                                                        ?
                                                                        null
                                                                        :
                                                                        uploadResult
                                                                        .errorMessage;

                                                        if (
                                                                errorMessage
                                                                        ==
                                                                        null
                                                                        ||
                                                                        errorMessage
                                                                                .isEmpty()
                                                        ) {

                                                            errorMessage =
                                                                    "ভিডিও AWS-তে "
                                                                            +
                                                                            "Upload হয়নি";
                                                        }

                                                        Toast.makeText(
                                                                ReelUploadActivity.this,
                                                                errorMessage,
                                                                Toast.LENGTH_LONG
                                                        ).show();
                                                    }
                                                }
                                        );
                                    }
                            ).start();
                        }
                )
                .addOnFailureListener(
                        tokenError -> {

                            // If the token cannot be fetched, the progress bar and button are
                            // restored and the cause is shown. No upload is attempted.
                            reelUploadProgress.setVisibility(
                                    View.GONE
                            );

                            postReelButton.setEnabled(
                                    true
                            );

                            Toast.makeText(
                                    ReelUploadActivity.this,
                                    "Firebase token error: "
                                            +
                                            tokenError.getMessage(),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );
    }

    /**
     * Sends one multipart/form-data POST: a file part with the streamed video, then userId, postId
     * and mediaType fields. It then reads and parses the JSON reply. It never throws; every
     * failure, including exceptions, becomes an UploadResult with an error message. It runs off
     * the UI thread and sends all view updates through runOnUiThread.
     */
    private UploadResult uploadToAWS(
            Uri uri,
            String userId,
            String postId,
            String firebaseToken
    ) {

        // A random UUID in the boundary makes it very unlikely that the boundary text occurs
        // inside the video bytes or the field values.
        String boundary =
                "----BondiBoundary"
                        +
                        UUID.randomUUID();

        HttpURLConnection connection =
                null;

        DataOutputStream outputStream =
                null;

        InputStream inputStream =
                null;

        try {

            URL url =
                    new URL(
                            AWS_UPLOAD_URL
                    );

            connection =
                    (HttpURLConnection)
                            url.openConnection();

            connection.setRequestMethod(
                    "POST"
            );

            connection.setDoInput(
                    true
            );

            connection.setDoOutput(
                    true
            );

            connection.setUseCaches(
                    false
            );

            connection.setConnectTimeout(
                    CONNECT_TIMEOUT_MS
            );

            connection.setReadTimeout(
                    READ_TIMEOUT_MS
            );

            // The boundary in this header must match the text that buildFilePartPrefix and
            // buildFilePartSuffix write around each part.
            connection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary="
                            +
                            boundary
            );

            connection.setRequestProperty(
                    "Authorization",
                    "Bearer "
                            +
                            firebaseToken
            );

            // Returns -1 when the provider does not report a size. That value selects chunked mode
            // below and turns off the percentage progress.
            long videoLength =
                    getVideoLength(
                            uri
                    );

            String prefix =
                    buildFilePartPrefix(
                            boundary
                    );

            String suffix =
                    buildFilePartSuffix(
                            boundary,
                            userId,
                            postId
                    );

            // Lengths are taken from the UTF-8 encoding, the same encoding used when writing,
            // because fixed-length mode counts bytes, not characters.
            long prefixBytes =
                    prefix.getBytes(
                            "UTF-8"
                    ).length;

            long suffixBytes =
                    suffix.getBytes(
                            "UTF-8"
                    ).length;

            // Stream with a fixed length when the size is known, otherwise fall back to chunked mode
            if (
                    videoLength
                            >=
                            0
            ) {

                // Example: a 200-byte prefix, a 10,000,000-byte video and a 400-byte suffix give
                // 10,000,600. The connection expects exactly that many body bytes, so the reported
                // size must match what the stream actually yields.
                long totalBytes =
                        prefixBytes
                                +
                                videoLength
                                +
                                suffixBytes;

                connection.setFixedLengthStreamingMode(
                        totalBytes
                );

            } else {

                // Without a known total, chunked transfer lets the body be streamed without
                // buffering the whole video in memory.
                connection.setChunkedStreamingMode(
                        UPLOAD_BUFFER_SIZE
                );
            }

            // Opening the output stream sends the request headers, so every header and
            // streaming-mode call must come before this line.
            outputStream =
                    new DataOutputStream(
                            connection.getOutputStream()
                    );

            outputStream.write(
                    prefix.getBytes(
                            "UTF-8"
                    )
            );

            // The prefix is already written before the video is opened. If opening fails, the
            // method returns, and the finally block closes the stream and disconnects.
            inputStream =
                    getContentResolver()
                            .openInputStream(
                                    uri
                            );

            if (
                    inputStream
                            ==
                            null
            ) {

                return new UploadResult(
                        null,
                        null,
                        "ভিডিও ফাইল পড়া যায়নি"
                );
            }

            byte[] buffer =
                    new byte[UPLOAD_BUFFER_SIZE];

            int bytesRead;

            long totalRead =
                    0;

            // Copies the video in pieces of up to 256 KiB, so memory use stays bounded whatever
            // the file size.
            while (
                    (
                            bytesRead =
                                    inputStream.read(
                                            buffer
                                    )
                    )
                            !=
                            -1
            ) {

                outputStream.write(
                        buffer,
                        0,
                        bytesRead
                );

                totalRead +=
                        bytesRead;

                // Progress is posted only when the size is known and positive. This also keeps the
                // division below from using a zero or negative divisor.
                if (
                        videoLength
                                >
                                0
                ) {

                    // Scales to 0–99 so that 100 is only reached once the whole body is sent.
                    // Example: 5,000,000 of 10,000,000 bytes gives 5,000,000*99/10,000,000 = 49.
                    // The 99L makes the product a long, so large files do not overflow int.
                    int uploadProgress =
                            (int)
                                    Math.min(
                                            99,
                                            (
                                                    totalRead
                                                            *
                                                            99L
                                            )
                                                    /
                                                    videoLength
                                    );

                    // A local copy is taken because the lambda needs an effectively final value,
                    // while totalRead keeps changing.
                    long uploadedBytes =
                            totalRead;

                    // A UI update is posted after every buffer, so updates can queue up faster
                    // than they are drawn. Each one carries its own snapshot of the values.
                    runOnUiThread(
                            () -> {

                                if (
                                        reelUploadProgress
                                                !=
                                                null
                                ) {

                                    reelUploadProgress.setProgress(
                                            uploadProgress
                                    );
                                }

                                if (
                                        postReelButton
                                                !=
                                                null
                                ) {

                                    postReelButton.setText(
                                            "Uploading "
                                                    +
                                                    uploadProgress
                                                    +
                                                    "%"
                                    );
                                }

                                if (
                                        selectReelText
                                                !=
                                                null
                                ) {

                                    selectReelText.setText(
                                            formatBytes(
                                                    uploadedBytes
                                            )
                                                    +
                                                    " / "
                                                    +
                                                    formatBytes(
                                                            videoLength
                                                    )
                                    );
                                }
                            }
                    );
                }
            }

            // The video stream is closed and set to null here so the finally block does not close
            // it a second time.
            if (
                    inputStream
                            !=
                            null
            ) {

                inputStream.close();
            }

            inputStream =
                    null;

            // The suffix closes the file part and adds the text fields and the closing boundary.
            // It must come after the last video byte for the body to match the fixed length.
            outputStream.write(
                    suffix.getBytes(
                            "UTF-8"
                    )
            );

            // Closing the output stream finishes the request body. Fields set to null are skipped
            // in the finally block.
            outputStream.flush();

            outputStream.close();

            outputStream =
                    null;

            // Shows 100% and a processing message, since getResponseCode below blocks until the
            // server has finished with the video, up to the read timeout.
            runOnUiThread(
                    () -> {

                        if (
                                reelUploadProgress
                                        !=
                                        null
                        ) {

                            reelUploadProgress.setProgress(
                                    100
                            );
                        }

                        if (
                                postReelButton
                                        !=
                                        null
                        ) {

                            postReelButton.setText(
                                    "Processing video..."
                            );
                        }

                        if (
                                selectReelText
                                        !=
                                        null
                        ) {

                            selectReelText.setText(
                                    "AWS server video processing..."
                            );
                        }
                    }
            );

            int responseCode =
                    connection.getResponseCode();

            // Status codes 200–399 are read from the normal stream. Others come from the error
            // stream, which can be null when the server sends no body.
            InputStream responseStream =

                    responseCode
                            >=
                            200
                            &&
                            responseCode
                            <
                            400
                            ?
                            connection.getInputStream()
                            :
                            connection.getErrorStream();

            // When no body came with the status, only the HTTP code can be reported.
            if (
                    responseStream
                            ==
                            null
            ) {

                return new UploadResult(
                        null,
                        null,
                        "AWS upload failed: HTTP "
                                +
                                responseCode
                );
            }

            ByteArrayOutputStream result =
                    new ByteArrayOutputStream();

            byte[] responseBuffer =
                    new byte[8192];

            int responseRead;

            while (
                    (
                            responseRead =
                                    responseStream.read(
                                            responseBuffer
                                    )
                    )
                            !=
                            -1
            ) {

                result.write(
                        responseBuffer,
                        0,
                        responseRead
                );
            }

            responseStream.close();

            String responseText =
                    result.toString(
                            "UTF-8"
                    );

            // An empty body is reported with its status code, instead of being passed to
            // JSONObject, which would throw on empty text.
            if (
                    responseText.isEmpty()
            ) {

                return new UploadResult(
                        null,
                        null,
                        "AWS upload failed: HTTP "
                                +
                                responseCode
                                +
                                " (empty response)"
                );
            }

            // A body that is not JSON, such as an HTML error page, throws here and is reported
            // through the catch block as an error.
            JSONObject json =
                    new JSONObject(
                            responseText
                    );

            // A missing "success" key counts as success only for a 2xx or 3xx status. A 4xx or
            // 5xx JSON reply without the flag is treated as a rejection.
            boolean success =
                    json.optBoolean(
                            "success",
                            responseCode >= 200 && responseCode < 400
                    );

            if (
                    !success
            ) {

                // The server's message is shown when it gives one; otherwise a fixed rejection
                // text is used.
                String awsMessage =
                        json.optString(
                                "message",
                                "AWS upload rejected the video"
                        );

                return new UploadResult(
                        null,
                        null,
                        "AWS upload failed ("
                                +
                                responseCode
                                +
                                "): "
                                +
                                awsMessage
                );
            }

            // The default "" lets the isEmpty checks below decide whether to try the next key.
            String mediaUrl =
                    json.optString(
                            "mediaUrl",
                            ""
                    );

            String thumbnailUrl =
                    json.isNull("thumbnailUrl")
                            ? ""
                            : json.optString(
                                    "thumbnailUrl",
                                    ""
                            );

            // The thumbnail is trimmed, and a leading "/" gets the server host. An empty value
            // becomes null, so saveReelToFirebase leaves the thumbnail field out.
            thumbnailUrl =
                    thumbnailUrl == null
                            ?
                            null
                            :
                            thumbnailUrl.trim();

            if (
                    thumbnailUrl != null
                            &&
                            thumbnailUrl
                                    .startsWith("/")
            ) {

                thumbnailUrl =
                        ServerSetting.url("https://media-upload.example")
                                +
                                thumbnailUrl;
            }

            if (
                    thumbnailUrl != null
                            &&
                            thumbnailUrl
                                    .isEmpty()
            ) {

                thumbnailUrl =
                        null;
            }

            // Other key names are tried in order: url, fileUrl, then path. The first non-empty
            // value wins.
            if (
                    mediaUrl.isEmpty()
            ) {

                mediaUrl =
                        json.optString(
                                "url",
                                ""
                        );
            }

            if (
                    mediaUrl.isEmpty()
            ) {

                mediaUrl =
                        json.optString(
                                "fileUrl",
                                ""
                        );
            }

            if (
                    mediaUrl.isEmpty()
            ) {

                mediaUrl =
                        json.optString(
                                "path",
                                ""
                        );
            }

            // No usable URL under any key counts as failure even with a 2xx status, because a post
            // cannot be saved without one.
            if (
                    mediaUrl.isEmpty()
            ) {

                return new UploadResult(
                        null,
                        null,
                        "AWS upload succeeded, but mediaUrl was missing"
                );
            }

            // A relative path such as "/videos/a.mp4" is made absolute with the upload host, so
            // the stored URL can be played directly.
            if (
                    mediaUrl.startsWith("/")
            ) {

                mediaUrl =
                        ServerSetting.url("https://media-upload.example")
                                +
                                mediaUrl;
            }

            // An empty errorMessage marks success. The caller checks mediaUrl, not the message.
            return new UploadResult(
                    mediaUrl,
                    thumbnailUrl,
                    ""
            );

        } catch (
                Exception exception
        ) {

            // Any I/O, parsing or URL exception ends up here. The class name and message are
            // included so the user can tell a timeout from a parse failure.
            exception.printStackTrace();

            return new UploadResult(
                    null,
                    null,
                    "AWS upload error: "
                            +
                            exception.getClass()
                                    .getSimpleName()
                            +
                            ": "
                            +
                            exception.getMessage()
            );

        } finally {

            // Closing is best effort. Each stream is closed in its own try, so a failure on one
            // still lets the other close and the connection disconnect.
            try {

                if (
                        inputStream
                                !=
                                null
                ) {

                    inputStream.close();
                }

            } catch (Exception ignored) {
            }

            try {

                if (
                        outputStream
                                !=
                                null
                ) {

                    outputStream.close();
                }

            } catch (Exception ignored) {
            }

            if (
                    connection
                            !=
                            null
            ) {

                connection.disconnect();
            }
        }
    }

    /**
     * Returns the byte size from the provider's OpenableColumns.SIZE. A null cursor, no row, a
     * missing column, a null size or any exception all give -1, which the caller treats as
     * "unknown".
     */
    private long getVideoLength(
            Uri uri
    ) {

        Cursor cursor =
                null;

        try {

            cursor =
                    getContentResolver().query(
                            uri,
                            new String[]{
                                    OpenableColumns.SIZE
                            },
                            null,
                            null,
                            null
                    );

            if (
                    cursor != null
                            &&
                            cursor.moveToFirst()
            ) {

                int sizeIndex =
                        cursor.getColumnIndex(
                                OpenableColumns.SIZE
                        );

                // getColumnIndex returns -1 when the column is absent, and the isNull check avoids
                // reading 0 for a size that is not known.
                if (
                        sizeIndex
                                >=
                                0
                                &&
                                !cursor.isNull(
                                        sizeIndex
                                )
                ) {

                    return cursor.getLong(
                            sizeIndex
                    );
                }
            }

        } catch (
                Exception ignored
        ) {
        } finally {

            if (
                    cursor
                            !=
                            null
            ) {

                // The cursor is closed on every path, including the early return and a failed
                // query.
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Opens the multipart body. It writes the boundary line, the headers of the "file" part and
     * the blank line (CRLF CRLF) that must come right before the raw video bytes.
     */
    private String buildFilePartPrefix(
            String boundary
    ) {

        return
                "--"
                        +
                        boundary
                        +
                        "\r\n"
                        +
                        "Content-Disposition: form-data; "
                        +
                        "name=\"file\"; "
                        +
                        "filename=\"reel.mp4\"\r\n"
                        +
                        "Content-Type: video/mp4\r\n\r\n";
    }

    /**
     * Closes the file part with CRLF, adds the userId, postId and mediaType text fields, and ends
     * with the closing boundary that has two trailing dashes. The IDs are inserted unescaped.
     */
    private String buildFilePartSuffix(
            String boundary,
            String userId,
            String postId
    ) {

        return
                "\r\n--"
                        +
                        boundary
                        +
                        "\r\n"
                        +
                        "Content-Disposition: form-data; "
                        +
                        "name=\"userId\"\r\n\r\n"
                        +
                        userId
                        +
                        "\r\n--"
                        +
                        boundary
                        +
                        "\r\n"
                        +
                        "Content-Disposition: form-data; "
                        +
                        "name=\"postId\"\r\n\r\n"
                        +
                        postId
                        +
                        "\r\n--"
                        +
                        boundary
                        +
                        "\r\n"
                        +
                        "Content-Disposition: form-data; "
                        +
                        "name=\"mediaType\"\r\n\r\n"
                        +
                        "video"
                        +
                        "\r\n--"
                        +
                        boundary
                        +
                        "--\r\n";
    }

    /**
     * Formats a byte count with binary units for the progress label. Locale.US keeps a dot as the
     * decimal mark. Examples: 512 gives "512 B", 1536 gives "1.5 KB", 5,242,880 gives "5.0 MB".
     */
    private String formatBytes(
            long bytes
    ) {

        if (
                bytes
                        <
                        1024
        ) {

            return bytes
                    +
                    " B";
        }

        if (
                bytes
                        <
                        1024 * 1024
        ) {

            return String.format(
                    Locale.US,
                    "%.1f KB",
                    bytes / 1024.0
            );
        }

        // The 1024L factors keep the gigabyte limit in long arithmetic.
        if (
                bytes
                        <
                        1024L * 1024L * 1024L
        ) {

            return String.format(
                    Locale.US,
                    "%.1f MB",
                    bytes
                            /
                            (
                                    1024.0
                                            *
                                            1024.0
                            )
            );
        }

        return String.format(
                Locale.US,
                "%.2f GB",
                bytes
                        /
                        (
                                1024.0
                                        *
                                        1024.0
                                        *
                                        1024.0
                        )
        );
    }

    private void writeFormField(
            DataOutputStream outputStream,
            String boundary,
            String name,
            String value
    ) throws Exception {

        outputStream.writeBytes(
                "--"
                        +
                        boundary
                        +
                        "\r\n"
        );

        outputStream.writeBytes(
                "Content-Disposition: form-data; "
                        +
                        "name=\""
                        +
                        name
                        +
                        "\"\r\n\r\n"
        );

        outputStream.writeBytes(
                value
                        +
                        "\r\n"
        );
    }

    /**
     * Merges the post fields into posts/postId with updateChildren. On success it opens
     * ReelsActivity and closes this screen; on failure it shows and logs the error. It is only
     * called after an upload that returned a media URL.
     */
    private void saveReelToFirebase(
            String postId,
            String userId,
            String videoUrl,
            String thumbnailUrl,
            String caption
    ) {

        DatabaseReference postReference =
                postsReference.child(
                        postId
                );

        HashMap<String, Object> postMap =
                new HashMap<>();

        postMap.put(
                "postId",
                postId
        );

        postMap.put(
                "userId",
                userId
        );

        // The URL is stored under both videoUrl and mediaUrl, so readers that use either key find
        // the video.
        postMap.put(
                "videoUrl",
                videoUrl
        );

        postMap.put(
                "mediaUrl",
                videoUrl
        );

        // The thumbnail field is written only when there is one, so a missing thumbnail leaves the
        // key absent rather than empty.
        if (
                thumbnailUrl !=null && !thumbnailUrl.trim().isEmpty()
        ){postMap.put( "thumbnailUrl", thumbnailUrl.trim());}

        // The caption is also stored under both text and caption, and it may be empty because no
        // length check is done.
        postMap.put(
                "text",
                caption
        );

        postMap.put(
                "caption",
                caption
        );

        // The device clock supplies the timestamp, so it follows local time settings, not server
        // time.
        postMap.put(
                "timestamp",
                System.currentTimeMillis()
        );

        postMap.put(
                "mediaType",
                "video"
        );

        postMap.put(
                "postType",
                "reel"
        );

        postMap.put(
                "storage",
                "aws"
        );

        postMap.put(
                "views",
                0
        );

        // updateChildren only sets the listed keys at this node, and leaves any other children
        // already at the path unchanged.
        postReference
                .updateChildren(
                        postMap
                )
                .addOnCompleteListener(
                        completeTask -> {

                            if (
                                    completeTask
                                            .isSuccessful()
                            ) {

                                Toast.makeText(
                                        this,
                                        "Reel সফলভাবে Post হয়েছে ✅",
                                        Toast.LENGTH_LONG
                                ).show();

                                Intent intent =
                                        new Intent(
                                                this,
                                                ReelsActivity.class
                                        );

                                // CLEAR_TOP removes activities above an existing ReelsActivity, so
                                // the user lands on the reels list rather than stacking a new copy
                                // above this screen.
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                );

                                startActivity(
                                        intent
                                );

                                finish();

                            } else {

                                Toast.makeText(
                                        this,
                                        "Reel Save failed: "
                                                +
                                                (
                                                        completeTask
                                                                .getException()
                                                                ==
                                                                null
                                                                ?
                                                                "Unknown Firebase error"
                                                                :
                                                                completeTask
                                                                        .getException()
                                                                        .getMessage()
                                                ),
                                        Toast.LENGTH_LONG
                                ).show();

                                // The exception is logged as well as shown, so the full stack
                                // trace of a failed save is kept in logcat.
                                Log.e(
                                        "BONDI_REEL_SAVE",
                                        "Firebase save failed",
                                        completeTask
                                                .getException()
                                );
                            }
                        }
                );
    }
    /**
     * Pauses the looping preview when the screen leaves the foreground, so playback does not
     * continue in the background.
     */
    @Override protected void onPause(){ if(reelPreview!=null){ reelPreview.pause(); } super.onPause(); }
}
