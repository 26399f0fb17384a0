/*
 * Turns FCM data messages of type incoming_call into a high-priority call notification whose tap
 * or full-screen intent opens IncomingCallActivity. A message is dropped with nothing shown if it
 * lacks callId, callerId, receiverId or callType, or if its call type is neither audio nor video.
 * It is also dropped if a user is signed in whose uid differs from receiverId. The channel is
 * created before each post, and on Android 13 and later the notification is posted only if
 * POST_NOTIFICATIONS is granted.
 */
package com.lanvarex.bondi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BondiFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Must match the id used in createCallNotificationChannel; on Android 8 and later the
     * channel's importance decides how the alert appears.
     */
    private static final String CHANNEL_ID = "bondi_incoming_calls";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Only the data payload is read, and any notification payload is ignored here.
        if (!"incoming_call".equals(data.get("type"))) return;
        String callId = data.get("callId"), callerId = data.get("callerId"), receiverId = data.get("receiverId");
        String callerName = data.get("callerName"), callType = data.get("callType");
        if (callId == null || callerId == null || receiverId == null || callType == null) return;
        if (!"audio".equals(callType) && !"video".equals(callType)) return;
        String uid = FirebaseAuth.getInstance().getUid();
        // With no signed-in user the uid is null and the message still goes through; only a
        // different signed-in user blocks it.
        if (uid != null && !uid.equals(receiverId)) return;
        createCallNotificationChannel();
        Intent callIntent = new Intent(this, IncomingCallActivity.class);
        // Some values go under two keys (CALL_TYPE and TYPE, OTHER_USER_ID and REMOTE_USER_ID) so
        // the activity can read either. A null or blank caller name becomes "Incoming call".
        callIntent.putExtra("CALL_ID", callId); callIntent.putExtra("CALL_TYPE", callType); callIntent.putExtra("TYPE", callType); callIntent.putExtra("USER_ID", receiverId); callIntent.putExtra("OTHER_USER_ID", callerId); callIntent.putExtra("REMOTE_USER_ID", callerId); callIntent.putExtra("OTHER_USER_NAME", callerName == null || callerName.trim().isEmpty() ? "Incoming call" : callerName); callIntent.putExtra("CALL_MODE", "incoming");
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing IncomingCallActivity at the
        // top instead of stacking a second one.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same callId yields the same id, so a repeated message for one call replaces its
        // notification. FLAG_UPDATE_CURRENT also refreshes the PendingIntent extras.
        int notificationId = callId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // CATEGORY_CALL with a full-screen intent lets the system raise the call screen when the
        // device is locked or idle, where it allows this. setOngoing blocks swipe dismissal, and
        // setAutoCancel removes the notification on tap.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(callerName == null || callerName.trim().isEmpty() ? "Incoming call" : callerName).setContentText("audio".equals(callType) ? "Incoming audio call" : "Incoming video call").setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(pendingIntent).setFullScreenIntent(pendingIntent, true).setAutoCancel(true).setOngoing(true).build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) NotificationManagerCompat.from(this).notify(notificationId, notification);
    }

    private void createCallNotificationChannel() {
        // Channels exist only from API 26; below that, the builder's priority applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notifications for Bondi audio and video calls");
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not change its importance, so doing it
        // for every message costs nothing.
        if (manager != null) manager.createNotificationChannel(channel);
    }
}
