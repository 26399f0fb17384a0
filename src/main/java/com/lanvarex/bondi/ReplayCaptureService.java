/*
 * Records the live broadcaster's screen to an MP4 in the app's storage while a live runs.
 * LiveActivity starts it with com.lanvarex.bondi.REPLAY_START, carrying the screen-capture
 * consent (resultCode, resultData): the service enters the foreground (media projection type),
 * turns the consent into a MediaProjection and mirrors the screen through a VirtualDisplay onto a
 * MediaRecorder's input surface. com.lanvarex.bondi.REPLAY_STOP ends the recording and answers
 * with com.lanvarex.bondi.REPLAY_FINISHED to the app only: success true with filePath when a
 * non-empty file was written, otherwise success false. A start that fails answers false at once
 * and stops; a STOP reaching a service with nothing recorded answers false. When the system ends
 * the projection early, the file is closed and its result is kept for the STOP.
 */
package com.lanvarex.bondi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;

public class ReplayCaptureService extends Service {

    private static final String TAG = "BondiReplay";
    private static final String ACTION_START = "com.lanvarex.bondi.REPLAY_START";
    private static final String ACTION_STOP = "com.lanvarex.bondi.REPLAY_STOP";
    private static final String ACTION_FINISHED = "com.lanvarex.bondi.REPLAY_FINISHED";
    private static final String CHANNEL_ID = "bondi_replay_capture";
    private static final int NOTIFICATION_ID = 5101;
    /**
     * The longer side of the recording is scaled down to this many pixels.
     */
    private static final int MAX_SIDE = 1280;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    private File outputFile;

    /**
     * Set when the recording ended before a STOP (the system stopped the projection); the STOP
     * then reports this result.
     */
    private boolean hasResult = false;
    private boolean resultSuccess = false;
    private String resultPath = null;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            if (recorder != null) {
                Log.w(TAG, "Screen capture ended by the system");
                closeRecording();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        if (ACTION_START.equals(action)) {
            // startForegroundService requires this call whether or not the recording can start.
            enterForeground();
            if (recorder == null && !hasResult && !startRecording(intent)) {
                releaseCapture();
                finish(false, null);
            }
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(action)) {
            if (recorder != null) {
                closeRecording();
            }
            finish(resultSuccess, resultPath);
            return START_NOT_STICKY;
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private boolean startRecording(Intent intent) {
        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent resultData = intent.getParcelableExtra("resultData");
        if (resultData == null) {
            Log.e(TAG, "No screen capture consent in the start request");
            return false;
        }

        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            projection = manager == null ? null : manager.getMediaProjection(resultCode, resultData);
            if (projection == null) {
                Log.e(TAG, "Screen capture consent was refused or has expired");
                return false;
            }
            // Required before createVirtualDisplay from API 34.
            projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float scale = Math.min(1f, MAX_SIDE / (float) Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels)));
            // Encoders want dimensions in multiples of 16.
            int width = Math.max(16, (int) (metrics.widthPixels * scale) / 16 * 16);
            int height = Math.max(16, (int) (metrics.heightPixels * scale) / 16 * 16);

            File folder = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (folder == null) {
                folder = new File(getFilesDir(), "replays");
            }
            if (!folder.isDirectory() && !folder.mkdirs()) {
                Log.e(TAG, "Cannot create " + folder);
                return false;
            }
            outputFile = new File(folder, "replay_" + System.currentTimeMillis() + ".mp4");

            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this)
                    : new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(4_000_000);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();

            virtualDisplay = projection.createVirtualDisplay(
                    "BondiReplay",
                    width,
                    height,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(),
                    null,
                    null
            );
            recorder.start();
            Log.i(TAG, "Recording replay to " + outputFile);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Replay recording could not start", e);
            return false;
        }
    }

    /**
     * Stops the recorder and keeps the outcome: success needs a clean stop and a non-empty file.
     */
    private void closeRecording() {
        boolean stopped = false;
        try {
            recorder.stop();
            stopped = true;
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws when no frame was recorded.
            Log.e(TAG, "Replay recorder stop failed", e);
        }
        releaseCapture();

        hasResult = true;
        resultSuccess = stopped && outputFile != null && outputFile.length() > 0;
        resultPath = resultSuccess ? outputFile.getAbsolutePath() : null;
    }

    /**
     * Releases the recorder, the virtual display and the projection, each at most once.
     */
    private void releaseCapture() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "Replay recorder release failed", e);
            }
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            MediaProjection ending = projection;
            projection = null;
            try {
                ending.unregisterCallback(projectionCallback);
                ending.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "Screen capture stop failed", e);
            }
        }
    }

    /**
     * Answers LiveActivity and stops the service. A file that is not reported is deleted.
     */
    private void finish(boolean success, String filePath) {
        if (!success && outputFile != null && outputFile.exists() && !outputFile.delete()) {
            Log.w(TAG, "Could not delete " + outputFile);
        }

        Intent result = new Intent(ACTION_FINISHED);
        result.setPackage(getPackageName());
        result.putExtra("success", success);
        result.putExtra("filePath", filePath);
        sendBroadcast(result);

        hasResult = false;
        resultSuccess = false;
        resultPath = null;
        outputFile = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    private void enterForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Live replay recording",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Bondi Live")
                .setContentText("Replay recording চলছে")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // A service destroyed mid-recording still closes its file; nobody is waiting for it.
        if (recorder != null) {
            closeRecording();
        }
        releaseCapture();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
