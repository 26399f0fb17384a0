/*
 * Binds a list of chat messages into RecyclerView rows that show text, an image, a video thumbnail
 * or a voice message inside a bubble. Each bubble is aligned and tinted by sender and by the
 * per-conversation theme kept in shared preferences. Image and video rows ask a backend endpoint
 * for a signed download URL on a background executor and cache it for a few minutes. Glide then
 * loads it only if the row's ImageView still carries the same media URL tag. Voice rows download
 * the file into the cache directory on a second single-thread executor and play it with one shared
 * MediaPlayer; a session counter lets stop calls and newer taps discard stale download and prepare
 * callbacks. A long press opens a dialog whose items react to, reply to, copy, forward, delete or
 * report the message, writing to Firebase Realtime Database paths keyed by a sorted pair of user
 * ids.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the playback state, both executors and the signed-URL cache for the list it is
 * given. The list is kept by reference, so the removal done in deleteForMe also changes the
 * caller's list, and callers that change the list must notify this adapter themselves.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    /**
     * Lifetime of a cached signed URL: 4 × 60 × 1000 = 240,000 ms, four minutes.
     * getCachedSignedMediaUrl treats an entry as gone once this much time has passed since
     * cacheSignedMediaUrl stored it.
     */
    private static final long SIGNED_MEDIA_CACHE_MS = 4L * 60L * 1000L;

    private final Context context;
    private final List<Message> messageList;
    private final String currentUserId;
    private final OnMediaClickListener mediaClickListener;

    /**
     * Prefix of every preference key built by getCustomizationKey; never null, because the setter
     * maps null to an empty string.
     */
    private String customizationConversationId = "";

    /**
     * The single player shared by all voice rows; it is null whenever nothing is prepared or
     * playing, and stopCurrentAudio restores that state.
     */
    private MediaPlayer audioPlayer = null;
    /**
     * Adapter position of the row whose audio is loaded, or -1. onBindViewHolder uses it to choose
     * the pause icon, playVoiceMessage uses it for pause and resume, and onViewRecycled uses it to
     * decide whether to stop.
     */
    private int playingPosition = -1;
    /**
     * Position whose voice file is being downloaded, or -1. While it matches, playVoiceMessage
     * returns early instead of queuing a second download for the same row.
     */
    private int downloadingPosition = -1;
    // Incremented to invalidate pending downloads and playback callbacks
    private long voicePlaybackSession = 0;
    /**
     * Button of the row that currently owns playback. Completion, error and stopCurrentAudio reset
     * its icon, enabled state and alpha through this field, because those listeners are created
     * away from the bind that owns the button.
     */
    private ImageButton activeVoicePlayButton = null;

    /**
     * Voice downloads run one at a time on this thread, so a newer tap queues behind an older
     * download; the session check on the main thread drops the older result when it arrives.
     */
    private final ExecutorService audioDownloadExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Signed-URL lookups for image and video previews run serially here, on a thread apart from
     * voice downloads.
     */
    private final ExecutorService mediaDownloadExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Maps the trimmed original media URL to its signed URL. It is read on the main thread and
     * written on the media executor thread, so both maps are touched only while holding this map's
     * monitor.
     */
    private final Map<String, String> signedMediaUrlCache = new HashMap<>();
    /**
     * Absolute expiry time in milliseconds for each key of signedMediaUrlCache; the two maps are
     * always put, removed and cleared together.
     */
    private final Map<String, Long> signedMediaUrlExpiry = new HashMap<>();

    /**
     * Carries results from both executors back to the UI thread; releaseAdapterResources clears
     * any callbacks still pending on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One OkHttp client serves every signed-URL request and every voice file download, image and
     * video lookups included.
     */
    private final OkHttpClient audioHttpClient = new OkHttpClient();

    /**
     * Optional; while it is null, the Reply action shows a toast instead.
     */
    private OnReplyListener onReplyListener;

    /**
     * Implemented by the host screen to begin a reply to the message chosen from the long-press
     * menu.
     */
    public interface OnReplyListener {
        void onReply(Message message);
    }

    /**
     * Receives taps on image and video previews; the adapter never opens full-size media itself.
     */
    public interface OnMediaClickListener {
        void onImageClick(Message message);
        void onVideoClick(Message message);
    }

    /**
     * Read each time the Reply item is picked, so a listener set later takes effect for the next
     * dialog.
     */
    public void setOnReplyListener(OnReplyListener listener) {
        this.onReplyListener = listener;
    }

    /**
     * Nothing is copied or checked here. A null list makes getItemCount return 0 and
     * onBindViewHolder return early, and a null currentUserId makes every message render as
     * received.
     */
    public ChatAdapter(
            Context context,
            List<Message> messageList,
            String currentUserId,
            OnMediaClickListener mediaClickListener
    ) {
        this.context = context;
        this.messageList = messageList;
        this.currentUserId = currentUserId;
        this.mediaClickListener = mediaClickListener;
    }

    /**
     * The full rebind is needed because getThemeBubbleColor reads preferences during every bind,
     * so visible bubbles only pick up the new conversation's theme when they are bound again.
     */
    public void setCustomizationConversationId(String conversationId) {
        customizationConversationId = conversationId == null ? "" : conversationId;
        notifyDataSetChanged();
    }

    /**
     * Preferences are fetched on every theme or reaction lookup rather than held in a field, so a
     * value saved elsewhere shows at the next bind.
     */
    private SharedPreferences getChatPreferences() {
        return context.getSharedPreferences("bondi_chat_customization", Context.MODE_PRIVATE);
    }

    /**
     * Example: conversation id "u1_u2" with suffix "theme" gives the key "u1_u2_theme".
     */
    private String getCustomizationKey(String suffix) {
        return customizationConversationId + "_" + suffix;
    }

    /**
     * Falls back to "Classic", which getThemeBubbleColor maps to the untinted drawable.
     */
    private String getSelectedTheme() {
        return getChatPreferences().getString(getCustomizationKey("theme"), "Classic");
    }

    /**
     * The default is the thumbs-up; showMessageActions also falls back to it when a blank value
     * was stored.
     */
    private String getSelectedQuickReaction() {
        return getChatPreferences().getString(getCustomizationKey("reaction"), "👍");
    }

    // Returns 0 when the default bubble drawable should be used untinted
    private int getThemeBubbleColor(boolean sentMessage) {
        // An unknown stored name falls through to the default branch, so it looks exactly like
        // Classic.
        String theme = getSelectedTheme();

        switch (theme) {
            case "Ocean":
                return sentMessage ? 0xFF1877F2 : 0xFFE1F2FF;

            case "Forest":
                return sentMessage ? 0xFF248A52 : 0xFFE4F5E7;

            case "Sunset":
                return sentMessage ? 0xFFE87532 : 0xFFFFEBDC;

            case "Lavender":
                return sentMessage ? 0xFF8655C7 : 0xFFF1E8FF;

            // This is also the only theme that switches received text, label and icon colours, in
            // the received branch of onBindViewHolder.
            case "Dark":
                return sentMessage ? 0xFF343B48 : 0xFF252A33;

            case "Classic":
            default:
                return 0;
        }
    }

    /**
     * Every row shares one layout and one view type; onBindViewHolder shows or hides the text,
     * media and voice sections per message.
     */
    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);

        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull MessageViewHolder holder,
            int position
    ) {
        // Returns without touching the row when the position is outside the list, so the row keeps
        // whatever it last showed.
        if (messageList == null || position < 0 || position >= messageList.size()) {
            return;
        }

        Message message = messageList.get(position);

        // A null entry is skipped the same way, leaving the row's previous content in place.
        if (message == null) {
            return;
        }

        // A null currentUserId or a senderId that differs both mean received, which puts the
        // bubble on the start side.
        boolean sentByCurrentUser =
                currentUserId != null &&
                currentUserId.equals(message.senderId);

        // Every section is hidden and every listener cleared first, because the holder may be a
        // recycled row that last showed a different message type.
        holder.messageText.setVisibility(View.GONE);

        holder.mediaContainer.setVisibility(View.GONE);
        holder.messageImage.setVisibility(View.GONE);
        holder.videoIcon.setVisibility(View.GONE);

        holder.voiceContainer.setVisibility(View.GONE);

        // Clearing the tag matters: the signed-URL callbacks compare it with the URL they loaded,
        // so a row reused for a text message refuses a late image.
        holder.messageImage.setImageDrawable(null);
        holder.messageImage.setTag(null);
        holder.messageImage.setOnClickListener(null);
        holder.messageImage.setTag(null);
        holder.audioPlayButton.setOnClickListener(null);

        // Only the row that is actually playing gets the pause icon; a paused player at this
        // position shows play.
        if (playingPosition == position
                && audioPlayer != null
                && audioPlayer.isPlaying()) {
            holder.audioPlayButton.setImageResource(
                    android.R.drawable.ic_media_pause
            );
        } else {
            holder.audioPlayButton.setImageResource(
                    android.R.drawable.ic_media_play
            );
        }

        // Without the bubble view, alignment and theming cannot be applied, so the bind stops
        // after logging and the content sections stay hidden.
        if (holder.bubble == null) {
            Log.e(
                    "BondiChat",
                    "Message bubble view is missing: check item_chat_message.xml"
            );

            return;
        }

        // The bubble is expected to sit in a FrameLayout; otherwise fresh wrap-content params are
        // created, and they replace any margins the old params carried.
        ViewGroup.LayoutParams rawBubbleLayoutParams =
                holder.bubble.getLayoutParams();

        FrameLayout.LayoutParams bubbleLayoutParams;

        if (rawBubbleLayoutParams instanceof FrameLayout.LayoutParams) {
            bubbleLayoutParams =
                    (FrameLayout.LayoutParams) rawBubbleLayoutParams;
        } else {
            bubbleLayoutParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
        }

        // Start is only a baseline here; the sender branch below sets the final gravity.
        bubbleLayoutParams.gravity = Gravity.START;
        holder.bubble.setLayoutParams(bubbleLayoutParams);

        // formatTime yields an empty string for a timestamp of zero or less, so the time view is
        // blank then.
        holder.messageTime.setText(
                formatTime(message.timestamp)
        );

        // Type checks ignore case, so "IMAGE" and "image" render alike; any type not matched here
        // or below falls into the text branch.
        if ("image".equalsIgnoreCase(message.type)) {

            holder.mediaContainer.setVisibility(
                    View.VISIBLE
            );

            holder.messageImage.setVisibility(
                    View.VISIBLE
            );

            // The tag is set before the asynchronous load so loadImageIfStillBound can tell
            // whether this row still shows this message when the signed URL arrives.
            if (
                    message.mediaUrl != null &&
                    !message.mediaUrl.trim().isEmpty()
            ) {
                holder.messageImage.setTag(
                        message.mediaUrl
                );

                loadSignedImage(
                        message.mediaUrl,
                        holder.messageImage
                );
            }

            // The listener captures this bind's message and is cleared on the next bind and on
            // recycle, so a reused row never opens the earlier message.
            holder.messageImage.setOnClickListener(v -> {
                if (mediaClickListener != null) {
                    mediaClickListener.onImageClick(
                            message
                    );
                }
            });

        } else if ("video".equalsIgnoreCase(message.type)) {

            holder.mediaContainer.setVisibility(
                    View.VISIBLE
            );

            holder.messageImage.setVisibility(
                    View.VISIBLE
            );

            // The overlay icon marks the first-frame thumbnail as a video rather than a still
            // image.
            holder.videoIcon.setVisibility(
                    View.VISIBLE
            );

            if (
                    message.mediaUrl != null &&
                    !message.mediaUrl.trim().isEmpty()
            ) {
                holder.messageImage.setTag(
                        message.mediaUrl
                );

                loadSignedVideoThumbnail(
                        message.mediaUrl,
                        holder.messageImage
                );
            }

            holder.messageImage.setOnClickListener(v -> {
                if (mediaClickListener != null) {
                    mediaClickListener.onVideoClick(
                            message
                    );
                }
            });

        } else if (
                "audio".equalsIgnoreCase(message.type) ||
                "voice".equalsIgnoreCase(message.type)
        ) {

            holder.voiceContainer.setVisibility(
                    View.VISIBLE
            );

            holder.audioLabel.setText(
                    "Voice message"
            );

            // These colours are only provisional; the sender branch below sets them again, and for
            // received rows it also follows the Dark theme.
            if (sentByCurrentUser) {
                holder.audioPlayButton.setColorFilter(
                        Color.WHITE
                );
            } else {
                holder.audioPlayButton.setColorFilter(
                        Color.DKGRAY
                );
            }

            if (sentByCurrentUser) {
                holder.audioLabel.setTextColor(
                        Color.WHITE
                );
            } else {
                holder.audioLabel.setTextColor(
                        Color.BLACK
                );
            }

            // The position is read at click time rather than captured at bind, since inserts above
            // the row shift it; playVoiceMessage ignores NO_POSITION.
            holder.audioPlayButton.setOnClickListener(v -> {
                int adapterPosition =
                        holder.getBindingAdapterPosition();

                playVoiceMessage(
                        message,
                        adapterPosition,
                        holder.audioPlayButton
                );
            });

        } else {

            // Text, null and unknown types land here; a null text shows as an empty bubble rather
            // than "null".
            holder.messageText.setVisibility(
                    View.VISIBLE
            );

            String messageContent =
                    message.text == null
                            ? ""
                            : message.text;

            holder.messageText.setText(
                    messageContent
            );
        }

        if (sentByCurrentUser) {

            bubbleLayoutParams.gravity = Gravity.END;
            holder.bubble.setLayoutParams(bubbleLayoutParams);

            // Image and video bubbles get a transparent background and no tint, so the media has
            // no coloured frame; every other type uses the sent drawable, tinted when the theme
            // supplies a colour.
            boolean mediaBubble =
                    "video".equalsIgnoreCase(message.type) ||
                    "image".equalsIgnoreCase(message.type);

            int themeBubbleColor = getThemeBubbleColor(true);

            if (mediaBubble) {
                holder.bubble.setBackgroundColor(
                        Color.TRANSPARENT
                );

                holder.bubble.setBackgroundTintList(
                        null
                );

            } else {
                holder.bubble.setBackgroundResource(
                        R.drawable.bg_message_sent
                );

                // Zero from getThemeBubbleColor means Classic. The tint list is cleared rather
                // than left alone, because a recycled bubble may still carry another theme's tint.
                if (themeBubbleColor != 0) {
                    holder.bubble.setBackgroundTintList(
                            ColorStateList.valueOf(themeBubbleColor)
                    );
                } else {
                    holder.bubble.setBackgroundTintList(
                            null
                    );
                }
            }

            // Sent text, voice label and play icon are white in every theme.
            holder.messageText.setTextColor(
                    Color.WHITE
            );

            holder.audioLabel.setTextColor(
                    Color.WHITE
            );

            holder.audioPlayButton.setColorFilter(
                    Color.WHITE
            );

            // On a media bubble the time sits over a transparent background, so it uses dark grey;
            // text bubbles use the light grey "#D0D0D0".
            if (mediaBubble) {
                holder.messageTime.setTextColor(
                        Color.DKGRAY
                );
            } else {
                holder.messageTime.setTextColor(
                        Color.parseColor("#D0D0D0")
                );
            }

        } else {

            bubbleLayoutParams.gravity = Gravity.START;
            holder.bubble.setLayoutParams(bubbleLayoutParams);

            boolean mediaBubble =
                    "video".equalsIgnoreCase(message.type) ||
                    "image".equalsIgnoreCase(message.type);

            // The theme name is read here only to decide on the Dark colours below; the bubble
            // colour itself comes from getThemeBubbleColor.
            String selectedTheme = getSelectedTheme();
            int themeBubbleColor = getThemeBubbleColor(false);

            if (mediaBubble) {
                holder.bubble.setBackgroundColor(
                        Color.TRANSPARENT
                );

                holder.bubble.setBackgroundTintList(
                        null
                );

            } else {
                holder.bubble.setBackgroundResource(
                        R.drawable.bg_message_received
                );

                if (themeBubbleColor != 0) {
                    holder.bubble.setBackgroundTintList(
                            ColorStateList.valueOf(themeBubbleColor)
                    );
                } else {
                    holder.bubble.setBackgroundTintList(
                            null
                    );
                }
            }

            // Only the Dark theme switches received text, label and icon to light colours; every
            // other theme keeps dark text on its light tint.
            boolean darkTheme = "Dark".equals(selectedTheme);

            holder.messageText.setTextColor(
                    darkTheme ? Color.WHITE : Color.BLACK
            );

            holder.audioLabel.setTextColor(
                    darkTheme ? Color.WHITE : Color.BLACK
            );

            holder.audioPlayButton.setColorFilter(
                    darkTheme ? Color.WHITE : Color.DKGRAY
            );

            if (mediaBubble) {
                holder.messageTime.setTextColor(
                        Color.DKGRAY
                );
            } else {
                // Media bubbles keep a dark grey time, and text bubbles use light grey in Dark and
                // grey otherwise.
                holder.messageTime.setTextColor(
                        darkTheme ? Color.LTGRAY : Color.GRAY
                );
            }
        }

        // The message is looked up by position at long-press time and checked against the current
        // list size, so a row whose message was removed opens nothing.
        holder.itemView.setOnLongClickListener(v -> {

            int adapterPosition =
                    holder.getBindingAdapterPosition();

            if (
                    adapterPosition != RecyclerView.NO_POSITION &&
                    adapterPosition < messageList.size()
            ) {
                Message selectedMessage =
                        messageList.get(adapterPosition);

                showMessageActions(
                        selectedMessage
                );
            }

            // Returning true consumes the long press, so no click handler on the row fires
            // afterwards.
            return true;
        });
    }

    /**
     * The dialog item index drives every action, so the actions array must stay aligned with the
     * click handler's branches: 0 quick reaction, 1 to 6 the six reactions, 7 reply, 8 copy, 9
     * forward, 10 delete for me, 11 delete for everyone, 12 report.
     */
    private void showMessageActions(Message message) {

        if (message == null) {
            return;
        }

        final String customQuickReaction =
                getSelectedQuickReaction();

        // A null or blank stored reaction falls back to the thumbs-up.
        final String actualQuickReaction =
                customQuickReaction == null ||
                customQuickReaction.trim().isEmpty()
                        ? "👍"
                        : customQuickReaction;

        // Entry i here matches dialog item i + 1; for example, item 2 ("❤️ Love") saves
        // normalReactions[1].
        String[] normalReactions = new String[] {
                "👍",
                "❤️",
                "😂",
                "😮",
                "😢",
                "😡"
        };

        String[] actions = new String[] {
                actualQuickReaction + " Quick reaction",

                "👍 Like",
                "❤️ Love",
                "😂 Haha",
                "😮 Wow",
                "😢 Sad",
                "😡 Angry",

                "↩ Reply",
                "Copy message",
                "Forward",
                "Delete for me",
                "Delete for Everyone",
                "Report"
        };

        new AlertDialog.Builder(context)
                .setTitle("Message options")
                .setItems(actions, (dialog, which) -> {

                    if (which == 0) {

                        saveReaction(
                                message,
                                actualQuickReaction
                        );

                    } else if (which >= 1 && which <= 6) {

                        saveReaction(
                                message,
                                normalReactions[which - 1]
                        );

                    } else if (which == 7) {

                        // With no reply listener set, the choice only shows a toast and nothing
                        // else happens.
                        if (onReplyListener != null) {
                            onReplyListener.onReply(message);
                        } else {
                            Toast.makeText(
                                    context,
                                    "Reply is not connected yet",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                    } else if (which == 8) {

                        copyMessage(message);

                    } else if (which == 9) {

                        forwardMessage(message);

                    } else if (which == 10) {

                        deleteForMe(message);

                    } else if (which == 11) {

                        deleteForEveryone(message);

                    } else if (which == 12) {

                        reportMessage(message);
                    }
                })
                .show();
    }

    /**
     * Writes the emoji under messages/<conversationId>/<messageId>/reactions/<currentUserId>, so
     * each user holds at most one reaction per message and picking another overwrites it.
     */
    private void saveReaction(
            Message message,
            String reaction
    ) {

        // Returns silently when the user id or message id is missing or blank, since neither could
        // form a valid path.
        if (
                currentUserId == null ||
                currentUserId.trim().isEmpty() ||
                message.messageId == null ||
                message.messageId.trim().isEmpty()
        ) {
            return;
        }

        String otherUserId;

        // The other participant is the receiver when the current user sent the message, otherwise
        // the sender.
        if (currentUserId.equals(message.senderId)) {
            otherUserId = message.receiverId;
        } else {
            otherUserId = message.senderId;
        }

        if (
                otherUserId == null ||
                otherUserId.trim().isEmpty()
        ) {
            Toast.makeText(
                    context,
                    "Cannot identify this conversation",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        String conversationId;

        // Ordering the two ids with compareTo makes both participants build the same id: users
        // "u2" and "u1" both get "u1_u2".
        if (currentUserId.compareTo(otherUserId) < 0) {
            conversationId =
                    currentUserId + "_" + otherUserId;
        } else {
            conversationId =
                    otherUserId + "_" + currentUserId;
        }

        // The listeners run once the server accepts or rejects the write; the success toast echoes
        // the saved emoji.
        FirebaseDatabase
                .getInstance(
                        "https://messenger-db.example/"
                )
                .getReference("messages")
                .child(conversationId)
                .child(message.messageId)
                .child("reactions")
                .child(currentUserId)
                .setValue(reaction)
                .addOnSuccessListener(unused -> {

                    Toast.makeText(
                            context,
                            "Reaction added " + reaction,
                            Toast.LENGTH_SHORT
                    ).show();
                })
                .addOnFailureListener(e -> {

                    Toast.makeText(
                            context,
                            "Reaction failed: " + e.getMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                });
    }

    /**
     * Only the text field is copied; image, video and voice messages with no text get a toast
     * instead.
     */
    private void copyMessage(Message message) {

        String messageText =
                message.text == null
                        ? ""
                        : message.text;

        if (messageText.isEmpty()) {
            Toast.makeText(
                    context,
                    "This message has no copyable text",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // When no clipboard service comes back, the method returns quietly without a toast.
        ClipboardManager clipboardManager =
                (ClipboardManager)
                        context.getSystemService(
                                Context.CLIPBOARD_SERVICE
                        );

        if (clipboardManager == null) {
            return;
        }

        // The label only describes the clip; the message text is what gets pasted.
        ClipData clipData =
                ClipData.newPlainText(
                        "Bondi message",
                        messageText
                );

        clipboardManager.setPrimaryClip(
                clipData
        );

        Toast.makeText(
                context,
                "Message copied",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Uses the same participant choice and sorted-id rule as saveReaction and returns
     * messages/<conversationId>/<messageId>. It returns null when the message, its id, the current
     * user or the other participant is missing, and callers treat null as incomplete data.
     */
    private DatabaseReference getMessageReference(
            Message message
    ) {

        if (
                message == null ||
                message.messageId == null ||
                currentUserId == null
        ) {
            return null;
        }

        String otherUserId;

        if (currentUserId.equals(message.senderId)) {
            otherUserId = message.receiverId;
        } else {
            otherUserId = message.senderId;
        }

        if (
                otherUserId == null ||
                otherUserId.trim().isEmpty()
        ) {
            return null;
        }

        String conversationId;

        if (currentUserId.compareTo(otherUserId) < 0) {
            conversationId =
                    currentUserId + "_" + otherUserId;
        } else {
            conversationId =
                    otherUserId + "_" + currentUserId;
        }

        return FirebaseDatabase
                .getInstance(
                        "https://messenger-db.example/"
                )
                .getReference("messages")
                .child(conversationId)
                .child(message.messageId);
    }

    /**
     * After the user confirms, sets deletedFor/<currentUserId> to true on the message instead of
     * removing it, then drops the row locally once the write succeeds.
     */
    private void deleteForMe(
            Message message
    ) {

        DatabaseReference messageReference =
                getMessageReference(message);

        if (messageReference == null) {
            Toast.makeText(
                    context,
                    "Message information is incomplete",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The database write happens only when the user confirms; Cancel dismisses the dialog
        // without any change.
        new AlertDialog.Builder(context)
                .setTitle("Delete for me?")
                .setMessage(
                        "This message will be hidden only in your chat."
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setPositiveButton(
                        "Delete",
                        (dialog, which) ->

                messageReference
                        .child("deletedFor")
                        .child(currentUserId)
                        .setValue(true)
                        .addOnSuccessListener(unused -> {

                            // The message is searched by messageId rather than by position,
                            // because the list may have shifted while the dialog and the write
                            // were pending. The loop runs from the end and stops at the first
                            // match, so only one entry is removed.
                            for (
                                    int i = messageList.size() - 1;
                                    i >= 0;
                                    i--
                            ) {
                                Message item =
                                        messageList.get(i);

                                if (
                                        item != null &&
                                        message.messageId.equals(
                                                item.messageId
                                        )
                                ) {
                                    messageList.remove(i);

                                    // Called after the removal, so RecyclerView sees a list that
                                    // is already one item shorter.
                                    notifyItemRemoved(i);

                                    break;
                                }
                            }

                            Toast.makeText(
                                    context,
                                    "Deleted for you",
                                    Toast.LENGTH_SHORT
                            ).show();
                        })
                        .addOnFailureListener(e -> {

                            Toast.makeText(
                                    context,
                                    "Delete failed: " + e.getMessage(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        })
                )
                .show();
    }

    /**
     * Shares the text, or the media URL when the text is blank, through the system share sheet;
     * nothing is written to the database here.
     */
    private void forwardMessage(
            Message message
    ) {

        String forwardText =
                message.text == null
                        ? ""
                        : message.text;

        // Example: a voice message with null text forwards its mediaUrl string.
        if (forwardText.trim().isEmpty()) {
            forwardText =
                    message.mediaUrl == null
                            ? ""
                            : message.mediaUrl;
        }

        if (forwardText.trim().isEmpty()) {
            Toast.makeText(
                    context,
                    "This message cannot be forwarded",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        Intent intent =
                new Intent(
                        Intent.ACTION_SEND
                );

        intent.setType(
                "text/plain"
        );

        intent.putExtra(
                Intent.EXTRA_TEXT,
                forwardText
        );

        // Any exception from startActivity, such as ActivityNotFoundException, ends in a toast
        // instead of a crash.
        try {
            context.startActivity(
                    Intent.createChooser(
                            intent,
                            "Forward message"
                    )
            );
        } catch (Exception exception) {
            Toast.makeText(
                    context,
                    "Unable to forward message",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Creates a pending report at messageReports/<pushId> under the database root, holding the
     * reporter, message, sender, conversation id and creation time; returns silently when the
     * message path cannot be built.
     */
    private void reportMessage(
            Message message
    ) {

        DatabaseReference messageReference =
                getMessageReference(message);

        if (messageReference == null) {
            return;
        }

        DatabaseReference reportsReference =
                messageReference
                        .getRoot()
                        .child("messageReports");

        // push().getKey() generates a unique, time-ordered key on the device; nothing is written
        // until setValue below.
        String reportId =
                reportsReference
                        .push()
                        .getKey();

        if (reportId == null) {
            return;
        }

        Map<String, Object> reportData =
                new HashMap<>();

        reportData.put(
                "reporterId",
                currentUserId
        );

        reportData.put(
                "messageId",
                message.messageId
        );

        reportData.put(
                "senderId",
                message.senderId
        );

        // The parent of messages/<conversationId>/<messageId> is the conversation node, so its key
        // is the conversation id.
        reportData.put(
                "conversationId",
                messageReference.getParent() == null
                        ? ""
                        : messageReference.getParent().getKey()
        );

        // createdAt comes from the device clock, not a server timestamp.
        reportData.put(
                "createdAt",
                System.currentTimeMillis()
        );

        reportData.put(
                "status",
                "pending"
        );

        messageReference
                .getRoot()
                .child("messageReports")
                .child(reportId)
                .setValue(reportData)
                .addOnSuccessListener(unused -> {

                    Toast.makeText(
                            context,
                            "Report submitted",
                            Toast.LENGTH_SHORT
                    ).show();
                })
                .addOnFailureListener(e -> {

                    Toast.makeText(
                            context,
                            "Report failed: " + e.getMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                });
    }

    /**
     * Removes the whole message node for both participants. It is allowed only when the current
     * user is the sender, so the other participant is always receiverId.
     */
    private void deleteForEveryone(Message message) {

        if (
                message == null ||
                currentUserId == null ||
                !currentUserId.equals(message.senderId)
        ) {
            Toast.makeText(
                    context,
                    "Only the sender can delete this message for everyone",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // The conversation id is rebuilt from receiverId with the same sorted order that
        // getMessageReference uses, giving the same path for a sent message.
        if (
                message.messageId == null ||
                message.receiverId == null
        ) {
            Toast.makeText(
                    context,
                    "Message information is incomplete",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("Delete for Everyone?")
                .setMessage(
                        "This message will be removed from both sides of the conversation."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> {

                    String conversationId;

                    if (
                            currentUserId.compareTo(
                                    message.receiverId
                            ) < 0
                    ) {
                        conversationId =
                                currentUserId +
                                "_" +
                                message.receiverId;
                    } else {
                        conversationId =
                                message.receiverId +
                                "_" +
                                currentUserId;
                    }

                    // removeValue deletes the node and everything under it, including reactions
                    // and deletedFor marks; the local list is left unchanged here.
                    FirebaseDatabase
                            .getInstance(
                                    "https://messenger-db.example/"
                            )
                            .getReference("messages")
                            .child(conversationId)
                            .child(message.messageId)
                            .removeValue()
                            .addOnSuccessListener(unused -> {

                                Toast.makeText(
                                        context,
                                        "Message deleted for everyone",
                                        Toast.LENGTH_SHORT
                                ).show();
                            })
                            .addOnFailureListener(e -> {

                                Toast.makeText(
                                        context,
                                        "Delete failed: "
                                                + e.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            });
                })
                .show();
    }

    /**
     * Resolves a stored media URL to a short-lived signed URL, either from the cache when the
     * entry is fresh or from the backend on mediaDownloadExecutor, then hands it to Glide on the
     * main thread.
     */
    private void loadSignedImage(
            String mediaUrl,
            ImageView imageView
    ) {

        if (
                mediaUrl == null ||
                mediaUrl.trim().isEmpty()
        ) {
            return;
        }

        String finalMediaUrl =
                mediaUrl.trim();

        String cachedSignedUrl =
                getCachedSignedMediaUrl(
                        finalMediaUrl
                );

        // A fresh cache hit loads right inside the bind, so scrolling back to a recent image needs
        // no signed-URL request.
        if (cachedSignedUrl != null) {
            loadImageIfStillBound(
                    finalMediaUrl,
                    cachedSignedUrl,
                    imageView
            );

            return;
        }

        mediaDownloadExecutor.execute(() -> {

            try {
                String signedUrl =
                        getSignedDownloadUrl(
                                finalMediaUrl
                        );

                // Caching happens on the executor thread, which is why the cache maps are guarded
                // by synchronized blocks.
                cacheSignedMediaUrl(
                        finalMediaUrl,
                        signedUrl
                );

                // The tag check and the Glide call run on the main thread, so the result is posted
                // back through mainHandler.
                mainHandler.post(() -> {

                    loadImageIfStillBound(
                            finalMediaUrl,
                            signedUrl,
                            imageView
                    );
                });

            } catch (Exception e) {

                mainHandler.post(() -> {

                    // Failures reach the user as a long toast with the exception message, or
                    // "Unknown error" when it has none.
                    showAudioError(
                            "Image load error: " +
                            getSafeError(e)
                    );
                });
            }
        });
    }

    /**
     * Follows the same flow as loadSignedImage but finishes in loadVideoThumbnailIfStillBound,
     * which decodes a video frame instead of an image.
     */
    private void loadSignedVideoThumbnail(
            String mediaUrl,
            ImageView imageView
    ) {

        if (
                mediaUrl == null ||
                mediaUrl.trim().isEmpty()
        ) {
            return;
        }

        String finalMediaUrl =
                mediaUrl.trim();

        String cachedSignedUrl =
                getCachedSignedMediaUrl(
                        finalMediaUrl
                );

        if (cachedSignedUrl != null) {
            loadVideoThumbnailIfStillBound(
                    finalMediaUrl,
                    cachedSignedUrl,
                    imageView
            );

            return;
        }

        mediaDownloadExecutor.execute(() -> {

            try {
                String signedUrl =
                        getSignedDownloadUrl(
                                finalMediaUrl
                        );

                cacheSignedMediaUrl(
                        finalMediaUrl,
                        signedUrl
                );

                mainHandler.post(() -> {

                    loadVideoThumbnailIfStillBound(
                            finalMediaUrl,
                            signedUrl,
                            imageView
                    );
                });

            } catch (Exception e) {

                mainHandler.post(() -> {

                    showAudioError(
                            "Video preview error: " +
                            getSafeError(e)
                    );
                });
            }
        });
    }

    /**
     * Loads only when every argument is present and the ImageView's tag still equals the requested
     * media URL.
     */
    private void loadImageIfStillBound(
            String originalMediaUrl,
            String signedMediaUrl,
            ImageView imageView
    ) {

        if (
                imageView == null ||
                originalMediaUrl == null ||
                signedMediaUrl == null ||
                originalMediaUrl.trim().isEmpty() ||
                signedMediaUrl.trim().isEmpty()
        ) {
            return;
        }

        Object tag =
                imageView.getTag();

        // The view may have been rebound to another message meanwhile
        if (
                !(tag instanceof String) ||
                !originalMediaUrl.equals(tag)
        ) {
            return;
        }

        // Clearing any earlier Glide request on this view first stops an older, slower load from
        // landing after this one.
        Glide.with(imageView)
                .clear(imageView);

        // fitCenter keeps the whole image visible; if loading fails, the view shows the system
        // report-image icon.
        Glide.with(imageView)
                .asDrawable()
                .load(signedMediaUrl)
                .apply(
                        new RequestOptions()
                                .fitCenter()
                                .dontAnimate()
                                .error(
                                        android.R.drawable
                                                .ic_menu_report_image
                                )
                )
                .into(imageView);
    }

    /**
     * Applies the same tag check, then asks Glide for the frame at time 0 of the video, cropped to
     * fill the view.
     */
    private void loadVideoThumbnailIfStillBound(
            String originalMediaUrl,
            String signedMediaUrl,
            ImageView imageView
    ) {

        Object tag =
                imageView.getTag();

        if (
                !(tag instanceof String) ||
                !originalMediaUrl.equals(tag)
        ) {
            return;
        }

        Glide.with(imageView)
                .asBitmap()
                .load(signedMediaUrl)
                .apply(
                        new RequestOptions()
                                .frame(0L)
                                .centerCrop()
                )
                .into(imageView);
    }

    /**
     * Returns null for a missing or expired entry and removes it from both maps in that case, so
     * expired entries are pruned only when they are looked up.
     */
    private String getCachedSignedMediaUrl(
            String mediaUrl
    ) {

        synchronized (signedMediaUrlCache) {

            String cachedUrl =
                    signedMediaUrlCache.get(
                            mediaUrl
                    );

            Long expiresAt =
                    signedMediaUrlExpiry.get(
                            mediaUrl
                    );

            // Example: an entry stored at t = 1,000,000 ms expires at 1,240,000; a lookup at
            // exactly 1,240,000 already misses, because the test is >=.
            if (
                    cachedUrl == null ||
                    expiresAt == null ||
                    System.currentTimeMillis() >= expiresAt
            ) {
                signedMediaUrlCache.remove(
                        mediaUrl
                );

                signedMediaUrlExpiry.remove(
                        mediaUrl
                );

                return null;
            }

            return cachedUrl;
        }
    }

    /**
     * Null or blank signed URLs are never stored, so the next bind asks the backend again.
     */
    private void cacheSignedMediaUrl(
            String mediaUrl,
            String signedUrl
    ) {

        if (
                signedUrl == null ||
                signedUrl.trim().isEmpty()
        ) {
            return;
        }

        synchronized (signedMediaUrlCache) {

            signedMediaUrlCache.put(
                    mediaUrl,
                    signedUrl
            );

            signedMediaUrlExpiry.put(
                    mediaUrl,
                    System.currentTimeMillis() +
                    SIGNED_MEDIA_CACHE_MS
            );
        }
    }

    /**
     * A blocking network call that must run off the main thread. It posts {"key": mediaKey} as
     * JSON to the URL from ServerSetting.url and returns the downloadUrl field of a successful
     * response.
     */
    private String getSignedDownloadUrl(
            String s3Url
    ) throws IOException, JSONException {

        String mediaKey =
                getChatMediaKey(
                        s3Url
                );

        // Rejects a null or blank key before any request is built, so an empty key is never sent.
        if (
                mediaKey == null ||
                mediaKey.trim().isEmpty()
        ) {
            throw new IOException(
                    "Invalid chat media URL"
            );
        }

        MediaType jsonMediaType =
                MediaType.parse(
                        "application/json; charset=utf-8"
                );

        JSONObject payloadObject =
                new JSONObject();

        payloadObject.put(
                "key",
                mediaKey
        );

        RequestBody requestBody =
                RequestBody.create(
                        jsonMediaType,
                        payloadObject.toString()
                );

        Request requestObject =
                new Request.Builder()
                        .url(
                                ServerSetting.url("http://203.0.113.10:3002/api/chat-media/download")
                        )
                        .post(
                                requestBody
                        )
                        .addHeader(
                                "Content-Type",
                                "application/json"
                        )
                        .build();

        // try-with-resources closes the response, releasing its connection, both on the return and
        // on every throw.
        try (
                Response responseObject =
                        audioHttpClient.newCall(
                                requestObject
                        ).execute()
        ) {
            // Three failure cases each raise IOException: a status outside 2xx, a missing body,
            // and a JSON body whose success flag is false or absent. In the last case the server's
            // message text is used when present.
            if (!responseObject.isSuccessful()) {
                throw new IOException(
                        "Signed URL API HTTP "
                                + responseObject.code()
                );
            }

            if (responseObject.body() == null) {
                throw new IOException(
                        "Empty signed URL response"
                );
            }

            // The whole body is read into a string; a body that is not JSON makes the JSONObject
            // constructor throw JSONException to the caller.
            String responseText =
                    responseObject.body().string();

            JSONObject responseJsonObject =
                    new JSONObject(
                            responseText
                    );

            if (
                    !responseJsonObject.optBoolean(
                            "success",
                            false
                    )
            ) {
                throw new IOException(
                        responseJsonObject.optString(
                                "message",
                                "Could not create signed URL"
                        )
                );
            }

            String downloadUrl =
                    responseJsonObject.optString(
                            "downloadUrl",
                            ""
                    );

            if (
                    downloadUrl.trim().isEmpty()
            ) {
                throw new IOException(
                        "Signed download URL is empty"
                );
            }

            return downloadUrl;
        }
    }

    private String getChatMediaKey(
            String s3Url
    ) throws IOException {

        if (
                s3Url == null ||
                s3Url.trim().isEmpty()
        ) {
            throw new IOException(
                    "Media URL is empty"
            );
        }

        String cleanUrl =
                s3Url.trim();

        // Bare keys are not parsed as URIs; only a query part after "?" is cut off.
        if (cleanUrl.startsWith("chat-media/")) {

            int queryIndex =
                    cleanUrl.indexOf("?");

            if (queryIndex >= 0) {
                cleanUrl =
                        cleanUrl.substring(
                                0,
                                queryIndex
                        );
            }

            validateChatMediaKey(
                    cleanUrl
            );

            return cleanUrl;
        }

        try {
            // URI.getPath returns the decoded path without query or fragment; a string with no
            // path, or one that fails to parse, ends in IOException.
            URI uriObject =
                    new URI(
                            cleanUrl
                    );

            String path =
                    uriObject.getPath();

            if (
                    path == null ||
                    path.trim().isEmpty()
            ) {
                throw new IOException(
                        "Invalid media URL path"
                );
            }

            // The loop strips every leading slash, so a path such as "//chat-media/x" also becomes
            // "chat-media/x".
            while (path.startsWith("/")) {
                path =
                        path.substring(1);
            }

            validateChatMediaKey(
                    path
            );

            return path;

        } catch (URISyntaxException exception) {
            throw new IOException(
                    "Invalid media URL",
                    exception
            );
        }
    }

    /**
     * Accepts only keys that start with chat-media/ and contain neither ".." nor a backslash, so a
     * key cannot climb out of that prefix.
     */
    private void validateChatMediaKey(
            String mediaKey
    ) throws IOException {

        if (
                mediaKey == null ||
                !mediaKey.startsWith("chat-media/") ||
                mediaKey.contains("..") ||
                mediaKey.contains("\\")
        ) {
            throw new IOException(
                    "Invalid chat media key"
            );
        }
    }

    /**
     * Gives toasts a non-empty reason: a null exception, a null message or a blank message all
     * become "Unknown error".
     */
    private String getSafeError(
            Exception exception
    ) {

        if (
                exception == null ||
                exception.getMessage() == null ||
                exception.getMessage()
                        .trim()
                        .isEmpty()
        ) {
            return "Unknown error";
        }

        return exception.getMessage();
    }

    /**
     * Bumping the session first makes every pending download or prepare callback see a stale id
     * and return. Resetting downloadingPosition lets the same row start a fresh download on the
     * next tap.
     */
    public void stopAudioPlayback() {
        voicePlaybackSession++;
        downloadingPosition = -1;
        stopCurrentAudio();
    }

    /**
     * Alias of stopAudioPlayback with the same effect.
     */
    public void stopVoicePlayback() {
        stopAudioPlayback();
    }

    /**
     * Final teardown. Both executors are shut down and cannot be restarted, so no media or voice
     * may be loaded afterwards; shutdownNow interrupts running tasks, and dropping pending
     * main-thread callbacks keeps them from touching views.
     */
    public void releaseAdapterResources() {
        stopAudioPlayback();

        mainHandler.removeCallbacksAndMessages(
                null
        );

        audioDownloadExecutor.shutdownNow();
        mediaDownloadExecutor.shutdownNow();

        synchronized (signedMediaUrlCache) {
            signedMediaUrlCache.clear();
            signedMediaUrlExpiry.clear();
        }
    }

    /**
     * Handles a play-button tap. It toggles pause and resume for the row already loaded; otherwise
     * it starts a new session and either plays a cached file directly or downloads the file first.
     */
    private void playVoiceMessage(
            Message message,
            int position,
            ImageButton playButton
    ) {

        if (
                message == null ||
                message.mediaUrl == null ||
                message.mediaUrl.trim().isEmpty()
        ) {
            showAudioError(
                    "Voice URL not available"
            );

            return;
        }

        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Same row with a live player: pause or resume in place, without a new session. If the
        // player throws here, it is torn down and the tap falls through to a fresh start.
        if (
                playingPosition == position &&
                audioPlayer != null
        ) {
            try {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();

                    playButton.setImageResource(
                            android.R.drawable.ic_media_play
                    );

                } else {
                    audioPlayer.start();

                    playButton.setImageResource(
                            android.R.drawable.ic_media_pause
                    );
                }

                activeVoicePlayButton =
                        playButton;

                return;

            } catch (Exception ignored) {
                stopCurrentAudio();
            }
        }

        // The new id is taken before stopCurrentAudio, so callbacks from the previous session are
        // already stale when the old player is released.
        long sessionId =
                ++voicePlaybackSession;

        stopCurrentAudio();

        activeVoicePlayButton =
                playButton;

        // The icon stays on play until the prepared listener switches it to pause.
        playButton.setImageResource(
                android.R.drawable.ic_media_play
        );

        // No second download is queued for a row already downloading; the earlier download now
        // carries an older session id, so its result will be discarded.
        if (downloadingPosition == position) {
            return;
        }

        File localFile =
                getLocalAudioFile(
                        message.mediaUrl
                );

        // A cached file is reused without any network call, but only when it exists and is
        // non-empty.
        if (
                localFile.exists() &&
                localFile.length() > 0
        ) {
            if (sessionId != voicePlaybackSession) {
                return;
            }

            prepareAndPlayLocalAudio(
                    localFile,
                    position,
                    playButton,
                    sessionId
            );

            return;
        }

        downloadingPosition =
                position;

        // The button is greyed and disabled for the download. The posted callback restores it for
        // the current session; after a session change, stopCurrentAudio restores whichever button
        // was active.
        playButton.setEnabled(false);
        playButton.setAlpha(0.5f);

        audioDownloadExecutor.execute(() -> {

            // getLocalAudioFile depends only on the URL, so this path matches the one checked on
            // the main thread.
            File outputFile =
                    getLocalAudioFile(
                            message.mediaUrl
                    );

            try {
                downloadAudioFile(
                        message.mediaUrl,
                        outputFile
                );

                mainHandler.post(() -> {

                    // A stale result clears downloadingPosition only while it still names this
                    // row, leaving the state of a newer session alone.
                    if (
                            sessionId !=
                            voicePlaybackSession
                    ) {
                        if (downloadingPosition == position) {
                            downloadingPosition = -1;
                        }
                        return;
                    }

                    downloadingPosition =
                            -1;

                    playButton.setEnabled(true);
                    playButton.setAlpha(1f);

                    if (
                            outputFile.exists() &&
                            outputFile.length() > 0
                    ) {
                        prepareAndPlayLocalAudio(
                                outputFile,
                                position,
                                playButton,
                                sessionId
                        );

                    } else {
                        showAudioError(
                                "Voice file is empty"
                        );
                    }
                });

            } catch (Exception e) {
                // The partial file is deleted so the exists-and-non-empty check never plays a
                // truncated download later.
                try {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                } catch (Exception ignored) {
                }

                mainHandler.post(() -> {

                    if (
                            sessionId !=
                            voicePlaybackSession
                    ) {
                        if (downloadingPosition == position) {
                            downloadingPosition = -1;
                        }
                        return;
                    }

                    downloadingPosition =
                            -1;

                    playButton.setEnabled(true);
                    playButton.setAlpha(1f);

                    String reason =
                            e.getMessage();

                    if (
                            reason == null ||
                            reason.trim().isEmpty()
                    ) {
                        reason =
                                "Voice download failed";
                    }

                    showAudioError(
                            "Voice download error: " + reason
                    );
                });
            }
        });
    }

    /**
     * Names the cache file after the hex form of the URL's hashCode, so the same URL always maps
     * to the same file; for example, a hash of -1 gives "voice_ffffffff.m4a".
     */
    private File getLocalAudioFile(
            String mediaUrl
    ) {

        String fileName =
                "voice_"
                        + Integer.toHexString(
                        mediaUrl.hashCode()
                )
                        + ".m4a";

        return new File(
                context.getCacheDir(),
                fileName
        );
    }

    /**
     * Makes two blocking requests on the calling thread: the same signed-URL request as
     * getSignedDownloadUrl, then a GET to that signed URL whose body is streamed into outputFile
     * in 8 KB chunks. Signed URLs obtained here are not put into the media cache.
     */
    private void downloadAudioFile(
            String s3Url,
            File outputFile
    ) throws IOException, JSONException {

        String mediaKey =
                getChatMediaKey(
                        s3Url
                );

        if (
                mediaKey == null ||
                mediaKey.trim().isEmpty()
        ) {
            throw new IOException(
                    "Invalid chat media URL"
            );
        }

        MediaType jsonMediaType =
                MediaType.parse(
                        "application/json; charset=utf-8"
                );

        JSONObject payloadObject =
                new JSONObject();

        try {
            payloadObject.put(
                    "key",
                    mediaKey
            );

        } catch (Exception exception) {
            throw new IOException(
                    "Could not create download request",
                    exception
            );
        }

        RequestBody requestBody =
                RequestBody.create(
                        jsonMediaType,
                        payloadObject.toString()
                );

        Request signedUrlRequest =
                new Request.Builder()
                        .url(
                                ServerSetting.url("http://203.0.113.10:3002/api/chat-media/download")
                        )
                        .post(
                                requestBody
                        )
                        .addHeader(
                                "Content-Type",
                                "application/json"
                        )
                        .build();

        String signedDownloadUrl;

        try (
                Response signedUrlResponse =
                        audioHttpClient.newCall(
                                signedUrlRequest
                        ).execute()
        ) {
            if (!signedUrlResponse.isSuccessful()) {
                throw new IOException(
                        "Signed URL API HTTP "
                                + signedUrlResponse.code()
                );
            }

            if (
                    signedUrlResponse.body() == null
            ) {
                throw new IOException(
                        "Empty signed URL response"
                );
            }

            String signedUrlBody =
                    signedUrlResponse.body().string();

            JSONObject signedUrlObject =
                    new JSONObject(
                            signedUrlBody
                    );

            if (
                    !signedUrlObject.optBoolean(
                            "success",
                            false
                    )
            ) {
                String apiMessage =
                        signedUrlObject.optString(
                                "message",
                                "Could not create signed URL"
                        );

                throw new IOException(
                        apiMessage
                );
            }

            signedDownloadUrl =
                    signedUrlObject.optString(
                            "downloadUrl",
                            ""
                    );

            if (
                    signedDownloadUrl == null ||
                    signedDownloadUrl.trim().isEmpty()
            ) {
                throw new IOException(
                        "Signed download URL is empty"
                );
            }
        }

        // The second request uses the signed URL exactly as returned, with no body and no extra
        // headers.
        Request s3DownloadRequest =
                new Request.Builder()
                        .url(
                                signedDownloadUrl
                        )
                        .get()
                        .build();

        try (
                Response response =
                        audioHttpClient.newCall(
                                s3DownloadRequest
                        ).execute()
        ) {
            if (!response.isSuccessful()) {
                throw new IOException(
                        "S3 HTTP "
                                + response.code()
                );
            }

            if (response.body() == null) {
                throw new IOException(
                        "Empty voice response"
                );
            }

            // mkdirs returns false when the folder already exists, for instance when it was made
            // at the same moment elsewhere, so exists is checked again before failing.
            File parentFolder =
                    outputFile.getParentFile();

            if (parentFolder != null) {
                boolean folderReady =
                        parentFolder.exists() ||
                                parentFolder.mkdirs() ||
                                parentFolder.exists();

                if (!folderReady) {
                    throw new IOException(
                            "Could not create cache directory"
                    );
                }
            }

            // Opening FileOutputStream truncates any earlier file. Both streams close even when a
            // read throws, and the caller then deletes the partial file.
            try (
                    InputStream inputStream =
                            response.body().byteStream();

                    FileOutputStream outputStream =
                            new FileOutputStream(
                                    outputFile
                            )
            ) {
                byte[] buffer =
                        new byte[8192];

                int bytesRead;

                while (
                        (bytesRead =
                                inputStream.read(
                                        buffer
                                )
                        ) != -1
                ) {
                    outputStream.write(
                            buffer,
                            0,
                            bytesRead
                    );
                }

                outputStream.flush();
            }
        }
    }

    /**
     * Builds a fresh MediaPlayer for the file and prepares it asynchronously. playingPosition is
     * set as soon as prepareAsync is called, before playback actually starts.
     */
    private void prepareAndPlayLocalAudio(
            File audioFile,
            int position,
            ImageButton playButton,
            long sessionId
    ) {
        // Rechecked here because this call may come from a download result posted after the
        // session changed.
        if (sessionId != voicePlaybackSession) {
            return;
        }

        stopCurrentAudio();

        try {
            audioPlayer =
                    new MediaPlayer();

            // USAGE_MEDIA with CONTENT_TYPE_SPEECH plays voice notes through the media stream as
            // speech content.
            audioPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(
                                    AudioAttributes
                                            .USAGE_MEDIA
                            )
                            .setContentType(
                                    AudioAttributes
                                            .CONTENT_TYPE_SPEECH
                            )
                            .build()
            );

            audioPlayer.setDataSource(
                    audioFile.getAbsolutePath()
            );

            audioPlayer.setOnPreparedListener(
                    mediaPlayer -> {
                        // If a newer session began while this player was preparing, it is stopped
                        // and released without touching the shared playback fields.
                        if (sessionId != voicePlaybackSession) {
                            try {
                                mediaPlayer.stop();
                            } catch (Exception ignored) {
                            }

                            try {
                                mediaPlayer.release();
                            } catch (Exception ignored) {
                            }

                            return;
                        }

                        try {
                            mediaPlayer.start();

                            playingPosition =
                                    position;

                            activeVoicePlayButton =
                                    playButton;

                            playButton.setEnabled(true);
                            playButton.setAlpha(1f);

                            playButton.setImageResource(
                                    android.R.drawable.ic_media_pause
                            );

                        } catch (Exception e) {

                            playButton.setImageResource(
                                    android.R.drawable.ic_media_play
                            );

                            stopCurrentAudio();

                            showAudioError(
                                    "Unable to start voice"
                            );
                        }
                    }
            );

            // When playback ends, the icon resets and the player is released, so replaying the
            // same row goes through a new prepare.
            audioPlayer.setOnCompletionListener(
                    mediaPlayer -> {

                        if (
                                activeVoicePlayButton != null
                        ) {
                            activeVoicePlayButton.setImageResource(
                                    android.R.drawable.ic_media_play
                            );
                        }

                        stopCurrentAudio();
                    }
            );

            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards.
            audioPlayer.setOnErrorListener(
                    (mediaPlayer, what, extra) -> {

                        if (
                                activeVoicePlayButton != null
                        ) {
                            activeVoicePlayButton.setImageResource(
                                    android.R.drawable.ic_media_play
                            );
                        }

                        stopCurrentAudio();

                        showAudioError(
                                "Voice playback error: "
                                        + what
                                        + "/"
                                        + extra
                        );

                        return true;
                    }
            );

            audioPlayer.prepareAsync();

            playingPosition =
                    position;

        } catch (Exception e) {
            // Covers failures thrown while building the player, such as setDataSource on an
            // unreadable file; the player is released and the reason shown.
            stopCurrentAudio();

            String reason =
                    e.getMessage();

            if (
                    reason == null ||
                    reason.trim().isEmpty()
            ) {
                reason =
                        "Unable to open voice file";
            }

            showAudioError(
                    "Voice playback error: " + reason
            );
        }
    }

    /**
     * Also used for image and video preview errors. Any exception from building or showing the
     * toast is swallowed.
     */
    private void showAudioError(
            String message
    ) {
        try {
            Toast.makeText(
                    context,
                    message,
                    Toast.LENGTH_LONG
            ).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the active button and releases the player without touching voicePlaybackSession, so
     * it does not cancel pending callbacks by itself; stopAudioPlayback bumps the session for
     * that.
     */
    private void stopCurrentAudio() {

        if (
                activeVoicePlayButton != null
        ) {
            try {
                activeVoicePlayButton.setImageResource(
                        android.R.drawable.ic_media_play
                );

                activeVoicePlayButton.setEnabled(true);
                activeVoicePlayButton.setAlpha(1f);

            } catch (Exception ignored) {
            }
        }

        // Each step has its own guard, so a player in a state where stop or reset throws still
        // gets released and set to null.
        if (audioPlayer != null) {
            try {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
            } catch (Exception ignored) {
            }

            try {
                audioPlayer.reset();
            } catch (Exception ignored) {
            }

            try {
                audioPlayer.release();
            } catch (Exception ignored) {
            }

            audioPlayer =
                    null;
        }

        playingPosition =
                -1;

        activeVoicePlayButton =
                null;
    }

    /**
     * Example: 0 or a negative timestamp gives an empty string; any other value gives a 12-hour
     * time such as "03:07 PM" in an English locale, in the device time zone.
     */
    private String formatTime(
            long timestamp
    ) {

        if (timestamp <= 0) {
            return "";
        }

        SimpleDateFormat formatter =
                new SimpleDateFormat(
                        "hh:mm a",
                        Locale.getDefault()
                );

        return formatter.format(
                new Date(timestamp)
        );
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, matching the early return in onBindViewHolder.
        if (messageList == null) {
            return 0;
        }

        return messageList.size();
    }

    /**
     * Stops playback only when the recycled holder's position equals playingPosition; otherwise
     * audio keeps playing while its row is off screen.
     */
    @Override
    public void onViewRecycled(
            @NonNull MessageViewHolder holder
    ) {
        super.onViewRecycled(
                holder
        );

        if (
                holder.getBindingAdapterPosition() ==
                playingPosition
        ) {
            stopCurrentAudio();
        }

        holder.messageImage.setOnClickListener(
                null
        );

        holder.audioPlayButton.setOnClickListener(
                null
        );
    }

    /**
     * Cancels pending voice sessions and stops audio but leaves the executors running;
     * releaseAdapterResources is the full teardown.
     */
    @Override
    public void onDetachedFromRecyclerView(
            @NonNull RecyclerView recyclerView
    ) {
        stopAudioPlayback();

        super.onDetachedFromRecyclerView(
                recyclerView
        );
    }

    /**
     * Looks up every view once per inflated row. findViewById returns null for an id missing from
     * the inflated layout, and bubble is the one view onBindViewHolder tests for that.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        FrameLayout container;
        View bubble;

        TextView messageText;
        TextView messageTime;

        FrameLayout mediaContainer;
        ImageView messageImage;
        ImageView videoIcon;

        LinearLayout voiceContainer;
        ImageButton audioPlayButton;
        TextView audioLabel;

        MessageViewHolder(
                @NonNull View itemView
        ) {
            super(itemView);

            container =
                    itemView.findViewById(
                            R.id.messageContainer
                    );

            bubble =
                    itemView.findViewById(
                            R.id.bubble
                    );

            messageText =
                    itemView.findViewById(
                            R.id.messageText
                    );

            messageTime =
                    itemView.findViewById(
                            R.id.messageTime
                    );

            mediaContainer =
                    itemView.findViewById(
                            R.id.mediaContainer
                    );

            messageImage =
                    itemView.findViewById(
                            R.id.messageImage
                    );

            videoIcon =
                    itemView.findViewById(
                            R.id.videoIcon
                    );

            voiceContainer =
                    itemView.findViewById(
                            R.id.voiceContainer
                    );

            audioPlayButton =
                    itemView.findViewById(
                            R.id.audioPlayButton
                    );

            audioLabel =
                    itemView.findViewById(
                            R.id.audioLabel
                    );
        }
    }
}
