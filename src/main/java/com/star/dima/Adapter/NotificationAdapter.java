/*
 * Shows NotificationData items in a RecyclerView. Each item's type becomes a fixed Arabic heading
 * plus a detail line, and its image is loaded with Glide. The hosting screen supplies the list
 * through setNotifications, an optional NotificationController and an optional click listener.
 * onBindViewHolder asks the controller whether an id is read and picks the row background from the
 * answer. A tap hands the item and its position to the listener and then asks for that row to be
 * rebound, so its background is chosen again from the controller's read state.
 */
package com.star.dima.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.star.dima.Model.NotificationData;
import com.star.dima.Pages.ShowMoviePage;
import com.star.dima.R;
import com.star.dima.ViewModels.NotificationController;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Starts as an empty list, so getItemCount returns 0 before the first setNotifications call.
     */
    private List<NotificationData> notifications = new ArrayList<>();
    private OnNotificationClickListener listener;
    /**
     * Optional; while it is null, every row gets the bg5 background, the same as an unread item.
     */
    private NotificationController controller;

    public void setNotificationController(NotificationController controller) {
        this.controller = controller;
    }

    /**
     * Receives the item and its adapter position as they are at tap time, not at bind time.
     */
    public interface OnNotificationClickListener {
        void onNotificationClick(NotificationData notification, int position);
    }

    /**
     * Keeps the caller's list by reference, so it must be non-null because getItemCount calls size
     * on it; notifyDataSetChanged then rebinds every visible row.
     */
    public void setNotifications(List<NotificationData> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NotificationAdapter.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationAdapter.NotificationViewHolder holder, int position) {
        NotificationData notification = notifications.get(position);
        holder.bind(notification);
        // Read rows get background_dialog_black and all others get bg5. Both branches set a colour
        // because a recycled view would otherwise keep the previous row's background.
        if (controller != null && controller.isRead(notification.getId())) {
            holder.itemView.setBackgroundResource(R.color.background_dialog_black);
        } else {
            holder.itemView.setBackgroundResource(R.color.bg5);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView notification_image;
        private final TextView titleTextView;
        private final TextView messageTextView;

        NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            notification_image = itemView.findViewById(R.id.notification_image);
            titleTextView = itemView.findViewById(R.id.notification_title);
            messageTextView = itemView.findViewById(R.id.notification_type);
            // Set once per holder, so the position is looked up on every tap. NO_POSITION or a
            // missing listener makes the tap do nothing.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    NotificationData notification = notifications.get(position);
                    listener.onNotificationClick(notification, position);
                    // This bg5 is temporary: notifyItemChanged rebinds the row, and
                    // onBindViewHolder chooses the colour again from controller.isRead. If the
                    // listener marks the item read, the row ends up with the read colour.
                    itemView.setBackgroundResource(R.color.bg5);
                    notifyItemChanged(position);
                }
            });
        }

        void bind(NotificationData notification) {
            String title = "", message = "";
            // Only movie, tvshow and episode fill the texts, and any other type leaves both empty;
            // the switch needs a non-null type.
            switch (notification.getType()) {
                case "movie":
                    title = "فيلم جديد";
                    message = notification.getMovieModel().getTitle().getRendered();
                    break;
                case "tvshow":
                    title = "مسلسل جديد";
                    message = notification.getMovieModel().getTitle().getRendered();
                    break;
                case "episode":
                    title = "حلقة جديدة";
                    // Example: serie X, temporada 2 and episodio 5 give "X - S2 E5".
                    message = notification.getEpisodeModel().getSerie() + " - S" +
                            notification.getEpisodeModel().getTemporada() + " E" +
                            notification.getEpisodeModel().getEpisodio();
                    break;
            }
            // The image URL passes through ShowMoviePage.checkAndModifyLink before Glide loads it
            // into the row's image view.
            Glide.with(itemView.getContext())
                    .load(ShowMoviePage.checkAndModifyLink(notification.getImageUrl()))
                    .into(notification_image);
            titleTextView.setText(title);
            messageTextView.setText(message);
        }
    }
}
