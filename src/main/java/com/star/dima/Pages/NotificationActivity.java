/*
 * Builds the notification screen around one NotificationController. The adapter gets the
 * controller and a click handler, then the controller's notifications. A tap first marks the
 * notification read through the controller. An "episode" type then opens Serverpages with the
 * episode's extras, and any other type opens ShowMoviePage with the stored movie.
 */
package com.star.dima.Pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.star.dima.Adapter.NotificationAdapter;
import com.star.dima.Model.EpisodeHomeModel;
import com.star.dima.Model.NotificationData;
import com.star.dima.R;
import com.star.dima.ViewModels.NotificationController;
import com.star.dima.baseUrl;

/**
 * Lists the saved notifications; a tap marks one read and opens its movie, show or episode.
 */
public class NotificationActivity extends AppCompatActivity {
    private NotificationController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        controller = new NotificationController(this);
        findViewById(R.id.backch).setOnClickListener(v -> finish());

        NotificationAdapter adapter = new NotificationAdapter();
        adapter.setNotificationController(controller);
        adapter.setOnNotificationClickListener(this::openNotification);
        RecyclerView notificationsRv = findViewById(R.id.notifications_rv);
        notificationsRv.setAdapter(adapter);
        // The list is set last, after the controller and click listener are in place, so rows
        // bound from it can use both.
        adapter.setNotifications(controller.getNotifications());
    }

    private void openNotification(NotificationData notification, int position) {
        controller.markAsRead(notification.getId());
        // Any type other than "episode", including null, is treated as a movie or show.
        if ("episode".equals(notification.getType())) {
            // The same extras EpisodeHomeAdapter sends
            EpisodeHomeModel episode = notification.getEpisodeModel();
            startActivity(new Intent(this, Serverpages.class)
                    .putExtra("title", episode.getSerie())
                    .putExtra("id", String.valueOf(episode.getId()))
                    .putExtra("type", episode.getType())
                    .putExtra("Current_List_Position", String.valueOf(0))
                    .putExtra("se", "S" + episode.getTemporada() + "E" + episode.getEpisodio()));
        } else {
            // As in SliderAdapter, the movie travels through this static field and not as an
            // extra, so it is set before startActivity.
            baseUrl.movieINFO = notification.getMovieModel();
            startActivity(new Intent(this, ShowMoviePage.class));
        }
    }
}
