/*
 * Runs as a foreground service that listens to the "calls" node for records addressed to the
 * signed-in user. For each call that is ringing, recent, of a valid type and from a different
 * caller, it posts a high-priority full-screen notification. Each snapshot rebuilds the set of
 * currently valid calls. notifiedCallIds records which calls already have a notification, so each
 * call is posted once and cancelled when it fails a check or drops out of the snapshot. The
 * notification channel is created before startForeground, and the service stops itself when no
 * user is signed in or the signed-in user changes.
 */
package com.lanvarex.bondi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.Set;

public class IncomingCallService extends Service {

    /**
     * Used by both the ongoing service notification and the call notifications, so both share this
     * high-importance channel.
     */
    private static final String CHANNEL_ID = "bondi_incoming_calls";
    /**
     * Fixed id for the foreground notification; call notifications use ids derived from their call
     * ids instead.
     */
    private static final int SERVICE_NOTIFICATION_ID = 5001;
    private static final long MAX_RINGING_AGE_MS = 60_000L;

    private static final String DATABASE_URL =
            "https://realtime-db.example/";

    private DatabaseReference callsReference;
    private ValueEventListener callsListener;
    private Query callsQuery;
    private String userId;

    /**
     * Ids of calls whose notification has been posted and not yet cancelled. It is changed only in
     * the listener callback and in cancelCallNotification.
     */
    private final Set<String> notifiedCallIds = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
        // Called before the sign-in check, so even the path that stops the service at once has
        // first entered the foreground.
        startForeground(
                SERVICE_NOTIFICATION_ID,
                createServiceNotification()
        );

        FirebaseUser user =
                FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            stopSelf();
            return;
        }

        userId = user.getUid();

        callsReference =
                FirebaseDatabase
                        .getInstance(DATABASE_URL)
                        .getReference("calls");

        startCallListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service if it is killed. With no user, the
        // service stops and returns START_NOT_STICKY so it is not recreated.
        FirebaseUser user =
                FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // When userId is still null, a later start takes the current uid. Every start calls
        // startCallListener, whose own guards decide whether a listener is attached.
        if (userId == null) {
            userId = user.getUid();
        }
        startCallListener();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; returning null means no client can bind.
        return null;
    }

    private void startCallListener() {

        // These guards make the method do nothing until callsReference and a non-blank uid exist,
        // and nothing once a listener is already attached.
        if (callsReference == null
                || userId == null
                || userId.trim().isEmpty()
                || callsListener != null) {
            return;
        }

        // Captured once, so the listener compares every snapshot against the uid it was created
        // for.
        String authenticatedUid = userId;

        callsQuery =
                callsReference
                        .orderByChild("receiverId")
                        .equalTo(authenticatedUid);

        callsListener = new ValueEventListener() {

            @Override
            public void onDataChange(
                    @NonNull DataSnapshot snapshot
            ) {

                FirebaseUser currentUser =
                        FirebaseAuth
                                .getInstance()
                                .getCurrentUser();

                // A sign-out or account switch ends the whole service; onDestroy then detaches
                // this listener.
                if (currentUser == null
                        || !authenticatedUid.equals(
                        currentUser.getUid())) {

                    stopSelf();
                    return;
                }

                NotificationManager manager =
                        (NotificationManager)
                                getSystemService(
                                        Context.NOTIFICATION_SERVICE
                                );

                // Collects the calls in this snapshot that pass every check. Afterwards it is
                // compared with notifiedCallIds to cancel notifications for calls that
                // disappeared.
                Set<String> activeCallIds =
                        new HashSet<>();

                for (DataSnapshot callSnapshot :
                        snapshot.getChildren()) {

                    String callId =
                            callSnapshot.getKey();

                    if (callId == null
                            || callId.trim().isEmpty()) {
                        continue;
                    }

                    String receiverId =
                            callSnapshot.child(
                                            "receiverId"
                                    )
                                    .getValue(
                                            String.class
                                    );

                    String callerId =
                            callSnapshot.child(
                                            "callerId"
                                    )
                                    .getValue(
                                            String.class
                                    );

                    String callerName =
                            callSnapshot.child(
                                            "callerName"
                                    )
                                    .getValue(
                                            String.class
                                    );

                    String status =
                            callSnapshot.child(
                                            "status"
                                    )
                                    .getValue(
                                            String.class
                                    );

                    String callType =
                            callSnapshot.child(
                                            "callType"
                                    )
                                    .getValue(
                                            String.class
                                    );

                    // Falls back to the "type" field when "callType" is missing or is neither
                    // audio nor video. The value keeps its stored case, for example "Video".
                    if (!isValidCallType(callType)) {
                        callType =
                                callSnapshot.child(
                                                "type"
                                        )
                                        .getValue(
                                                String.class
                                        );
                    }

                    // Each rejection below also cancels any notification already posted for that
                    // call, so a call that stops ringing or goes stale loses its notification.
                    if (!isValidCallType(callType)) {
                        cancelCallNotification(
                                manager,
                                callId
                        );
                        continue;
                    }

                    if (receiverId == null
                            || !authenticatedUid.equals(
                            receiverId)) {

                        cancelCallNotification(
                                manager,
                                callId
                        );
                        continue;
                    }

                    if (callerId == null
                            || callerId.trim().isEmpty()
                            || authenticatedUid.equals(
                            callerId)) {

                        cancelCallNotification(
                                manager,
                                callId
                        );
                        continue;
                    }

                    if (!"ringing".equalsIgnoreCase(
                            status)) {

                        cancelCallNotification(
                                manager,
                                callId
                        );
                        continue;
                    }

                    Long timestamp =
                            callSnapshot.child(
                                            "timestamp"
                                    )
                                    .getValue(
                                            Long.class
                                    );

                    if (timestamp == null
                            || timestamp <= 0L) {

                        cancelCallNotification(
                                manager,
                                callId
                        );
                        continue;
                    }

                    long ageMs =
                            System.currentTimeMillis()
                                    - timestamp;

                    // Example: a timestamp 30000 ms old passes, while one 60001 ms old or more
                    // than 60000 ms in the future is rejected and its notification removed. This
                    // check runs only when a snapshot arrives.
                    if (ageMs < -MAX_RINGING_AGE_MS
                            || ageMs >
                            MAX_RINGING_AGE_MS) {

                        cancelCallNotification(
                                manager,
                                callId
                        );
                        continue;
                    }

                    // Added before the duplicate check so an already-notified call still counts as
                    // active and survives the cleanup loop.
                    activeCallIds.add(callId);

                    if (notifiedCallIds.contains(
                            callId)) {
                        continue;
                    }

                    if (callerName == null
                            || callerName.trim()
                            .isEmpty()) {
                        callerName = "Bondi User";
                    }

                    // Recorded before posting, so later snapshots containing the same call do not
                    // post it again.
                    notifiedCallIds.add(callId);

                    showIncomingCall(
                            callId,
                            callerId,
                            callerName,
                            callType
                    );
                }

                // Drop notifications for calls that are no longer ringing.
                for (String callId :
                        new HashSet<>(
                                notifiedCallIds
                        )) {

                    // The loop iterates a copy because cancelCallNotification removes ids from
                    // notifiedCallIds, and removing from the set being iterated would throw
                    // ConcurrentModificationException.
                    if (!activeCallIds.contains(
                            callId)) {

                        cancelCallNotification(
                                manager,
                                callId
                        );
                    }
                }
            }

            // A cancelled listener is no longer registered, so it is cleared to let a later
            // start attach a new one.
            @Override
            public void onCancelled(
                    @NonNull DatabaseError error
            ) {
                callsListener = null;
                callsQuery = null;
            }
        };

        callsQuery.addValueEventListener(
                callsListener
        );
    }

    private boolean isValidCallType(
            String callType
    ) {

        // The comparison ignores case, so "AUDIO" and "Video" are accepted; null and any other
        // value are rejected.
        return callType != null
                && (
                "audio".equalsIgnoreCase(
                        callType
                )
                        || "video".equalsIgnoreCase(
                        callType
                )
        );
    }

    private void showIncomingCall(
            String callId,
            String callerId,
            String callerName,
            String callType
    ) {

        // The intent targets IncomingCallActivity and is wrapped in one PendingIntent that serves
        // both as the tap action and as the full-screen intent.
        Intent callIntent =
                new Intent(
                        this,
                        IncomingCallActivity.class
                );

        callIntent.putExtra(
                "USER_ID",
                userId
        );

        callIntent.putExtra(
                "OTHER_USER_ID",
                callerId
        );

        callIntent.putExtra(
                "REMOTE_USER_ID",
                callerId
        );

        callIntent.putExtra(
                "OTHER_USER_NAME",
                callerName
        );

        callIntent.putExtra(
                "CALL_ID",
                callId
        );

        callIntent.putExtra(
                "CALL_TYPE",
                callType
        );

        callIntent.putExtra(
                "CALL_MODE",
                "incoming"
        );

        callIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // The call id's hash is the request code, so each call gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when the same code recurs, and an explicit
        // mutability flag is required when targeting Android 12 or later.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        callId.hashCode(),
                        callIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        // Any type other than "video", in any case, gets the audio title; only audio and video
        // reach this point.
        String title =
                "video".equalsIgnoreCase(
                        callType
                )
                        ? "Incoming Video Call"
                        : "Incoming Audio Call";

        String message =
                callerName
                        + " is calling you";

        // The call category, maximum priority and the high-importance channel mark this as an
        // urgent call alert, and auto-cancel removes it once tapped.
        Notification notification =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_ID
                )
                        .setSmallIcon(
                                android
                                        .R
                                        .drawable
                                        .sym_call_incoming
                        )
                        .setContentTitle(
                                title
                        )
                        .setContentText(
                                message
                        )
                        .setCategory(
                                NotificationCompat
                                        .CATEGORY_CALL
                        )
                        .setPriority(
                                NotificationCompat
                                        .PRIORITY_MAX
                        )
                        .setVisibility(
                                NotificationCompat
                                        .VISIBILITY_PUBLIC
                        )
                        .setAutoCancel(
                                true
                        )
                        .setOngoing(
                                false
                        )
                        .setContentIntent(
                                pendingIntent
                        )
                        .setFullScreenIntent(
                                pendingIntent,
                                true
                        )
                        .build();

        NotificationManager manager =
                (NotificationManager)
                        getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );

        if (manager != null) {
            manager.notify(
                    callNotificationId(
                            callId
                    ),
                    notification
            );
        }
    }

    /**
     * Show and cancel both derive the notification id from the call id's hash, so they address the
     * same notification. A hash of 0 is replaced by a fixed non-zero id.
     */
    private int callNotificationId(
            String callId
    ) {

        int id =
                callId.hashCode();

        if (id == 0) {
            id = 5002;
        }

        return id;
    }

    /**
     * Removes the id first so a later snapshot can post it again, then cancels; cancelling an id
     * with no notification has no effect.
     */
    private void cancelCallNotification(
            NotificationManager manager,
            String callId
    ) {

        notifiedCallIds.remove(
                callId
        );

        if (manager != null) {
            manager.cancel(
                    callNotificationId(
                            callId
                    )
            );
        }
    }

    /**
     * The low-priority ongoing notification that keeps the service in the foreground; tapping it
     * opens HomeActivity with fixed request code 100.
     */
    private Notification createServiceNotification() {

        Intent intent =
                new Intent(
                        this,
                        HomeActivity.class
                );

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        100,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        return new NotificationCompat.Builder(
                this,
                CHANNEL_ID
        )
                .setSmallIcon(
                        android
                                .R
                                .drawable
                                .sym_def_app_icon
                )
                .setContentTitle(
                        "Bondi"
                )
                .setContentText(
                        "Call service active"
                )
                .setPriority(
                        NotificationCompat
                                .PRIORITY_LOW
                )
                .setContentIntent(
                        pendingIntent
                )
                .setOngoing(
                        true
                )
                .build();
    }

    private void createNotificationChannel() {

        // Channels exist only from API 26; earlier versions skip this step and rely on the builder
        // priority. Creating a channel that already exists keeps the user's settings for it.
        if (Build.VERSION.SDK_INT
                < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL_ID,
                        "Bondi Incoming Calls",
                        NotificationManager
                                .IMPORTANCE_HIGH
                );

        channel.setDescription(
                "Incoming audio and video calls"
        );

        channel.setLockscreenVisibility(
                NotificationCompat
                        .VISIBILITY_PUBLIC
        );

        NotificationManager manager =
                getSystemService(
                        NotificationManager.class
                );

        if (manager != null) {
            manager.createNotificationChannel(
                    channel
            );
        }
    }

    @Override
    public void onDestroy() {

        // Detaches the listener so no callback runs after destruction, then removes the foreground
        // notification. Posted call notifications are not cancelled here.
        if (callsQuery != null
                && callsListener != null) {

            callsQuery.removeEventListener(
                    callsListener
            );
        }

        callsListener = null;
        callsQuery = null;
        callsReference = null;

        stopForeground(true);

        super.onDestroy();
    }
}
