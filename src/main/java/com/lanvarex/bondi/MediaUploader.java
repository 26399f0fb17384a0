/*
 * Uploads one post media file (a photo or a video) to the media server's /api/upload as the app's
 * post uploads do: a multipart POST of the file with userId and mediaType, authorised by the
 * signed-in user's Firebase ID token. The reply's media URL, or null when nobody is signed in or
 * the upload fails, reaches the callback on the main thread.
 */
package com.lanvarex.bondi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

final class MediaUploader {

    private static final String UPLOAD_URL = ServerSetting.url("https://media-upload.example/api/upload");

    interface Callback {
        void onUploaded(String mediaUrl);
    }

    private MediaUploader() {
    }

    /** mediaType is "image" (sent as image/jpeg) or "video" (video/mp4). */
    static void upload(Context context, Uri file, String mediaType, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            main.post(() -> callback.onUploaded(null));
            return;
        }
        String userId = user.getUid();
        user.getIdToken(false).addOnCompleteListener(task -> new Thread(() -> {
            String mediaUrl = null;
            try {
                RequestBody body = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return MediaType.get("image".equals(mediaType) ? "image/jpeg" : "video/mp4");
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        try (InputStream in = resolver.openInputStream(file)) {
                            sink.writeAll(Okio.source(in));
                        }
                    }
                };
                Request request = new Request.Builder()
                        .url(UPLOAD_URL)
                        .header("Authorization", "Bearer " + task.getResult().getToken())
                        .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getLastPathSegment(), body)
                                .addFormDataPart("userId", userId)
                                .addFormDataPart("mediaType", mediaType)
                                .build())
                        .build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    JSONObject reply = new JSONObject(response.body().string());
                    if (response.isSuccessful() && reply.optBoolean("success", true)) {
                        mediaUrl = reply.optString("mediaUrl", null);
                    }
                }
            } catch (Exception ignored) {
                // Reported to the caller as a failed upload (null).
            }
            String result = mediaUrl;
            main.post(() -> callback.onUploaded(result));
        }).start());
    }
}
