/*
 * Binds MessengerActivity.ChatUser entries to item_messenger_user rows. Each row shows a name,
 * either a green dot with "Active now" or grey offline text with a relative last-seen time, and a
 * circular photo loaded by Glide. The adapter reads the list it was given rather than a copy, so
 * the owning activity edits that list and calls notifyDataSetChanged. Row taps pass the bound user
 * to the OnUserClickListener.
 */
package com.lanvarex.bondi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessengerUserAdapter extends RecyclerView.Adapter<MessengerUserAdapter.UserViewHolder> {

    public interface OnUserClickListener {
        void onUserClick(MessengerActivity.ChatUser user);
    }

    private final Context context;
    private final List<MessengerActivity.ChatUser> users;
    private final OnUserClickListener listener;

    public MessengerUserAdapter(
            Context context,
            List<MessengerActivity.ChatUser> users,
            OnUserClickListener listener
    ) {
        this.context = context;
        // Reads the caller's list live, so changes appear only after a notify call.
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_messenger_user, parent, false);

        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        MessengerActivity.ChatUser user = users.get(position);

        String displayName = user.name;

        // A blank name falls back to the same default the activity uses.
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = "Bondi User";
        }

        holder.nameText.setText(displayName);

        if (user.online) {
            // The online dot may be absent from the row layout.
            if (holder.onlineDot != null) {
                holder.onlineDot.setVisibility(View.VISIBLE);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(Color.rgb(30, 190, 70));

                holder.onlineDot.setBackground(drawable);
            }

            holder.statusText.setText("● Active now");
            holder.statusText.setTextColor(Color.rgb(30, 180, 70));
        } else {
            if (holder.onlineDot != null) {
                // Recycled rows must hide the dot explicitly, or an offline user could show a dot
                // left over from an earlier online user.
                holder.onlineDot.setVisibility(View.GONE);
            }

            String lastSeenText = formatLastSeen(user.lastSeen);

            if (lastSeenText.isEmpty()) {
                holder.statusText.setText("● Offline");
            } else {
                holder.statusText.setText("● Offline • " + lastSeenText);
            }

            holder.statusText.setTextColor(Color.rgb(110, 110, 110));
        }

        if (user.profilePhoto != null && !user.profilePhoto.trim().isEmpty()) {
            Glide.with(context)
                    .load(user.profilePhoto)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .circleCrop()
                    .into(holder.profileImage);
        } else {
            // Clearing cancels any pending load on this recycled ImageView, so an earlier user's
            // photo cannot arrive later and replace the placeholder.
            Glide.with(context).clear(holder.profileImage);
            holder.profileImage.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // The listener is reset on every bind so that a recycled row reports its current user.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUserClick(user);
            }
        });
    }

    /**
     * Returns "" for 0 or a negative value, meaning unknown. For example, 150,000 ms ago gives
     * 150000/60000 = 2, so "2 mins ago"; 90 minutes ago gives "1 hr ago"; 25 hours ago falls
     * through to a day, month and time in the device's default locale.
     */
    private String formatLastSeen(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }

        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        // A timestamp ahead of the device clock counts as zero elapsed time and reads "just now".
        if (diff < 0) {
            diff = 0;
        }

        long oneMinute = 60L * 1000L;
        long oneHour = 60L * oneMinute;
        long oneDay = 24L * oneHour;

        if (diff < oneMinute) {
            return "just now";
        }

        if (diff < oneHour) {
            long minutes = diff / oneMinute;

            if (minutes == 1) {
                return "1 min ago";
            }

            return minutes + " mins ago";
        }

        if (diff < oneDay) {
            long hours = diff / oneHour;

            if (hours == 1) {
                return "1 hr ago";
            }

            return hours + " hrs ago";
        }

        SimpleDateFormat format = new SimpleDateFormat("dd MMM, h:mm a", Locale.getDefault());
        return format.format(new Date(timestamp));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        View onlineDot;
        TextView nameText;
        TextView statusText;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.userProfileImage);
            onlineDot = itemView.findViewById(R.id.onlineDot);
            nameText = itemView.findViewById(R.id.userName);
            statusText = itemView.findViewById(R.id.userStatus);
        }
    }
}
