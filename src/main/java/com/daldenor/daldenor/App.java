/*
 * Registers, at process start, the two notification channels that the visual and audio foreground
 * services post to, and holds the notification titles and texts those services show. Channels
 * exist only from Android O on, so older versions skip the registration.
 */
package com.daldenor.daldenor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class App extends Application {
    public static final String NOTIFICATION_TITLE_VISUAL = "Subliminal Flash";
    public static final String NOTIFICATION_TEXT_VISUAL = "Visual subliminal messages are running";
    public static final String NOTIFICATION_TITLE_AUDIO = "Subliminal Flash";
    public static final String NOTIFICATION_TEXT_AUDIO = "Audio subliminal messages are running";
    /**
     * Channel ids passed to NotificationCompat.Builder; they must equal the ids registered below
     * for the notifications to use these channels.
     */
    public static final String CHANNEL_ID_VISUAL_SERVICE = "exampleServiceVisualChanel234";
    public static final String CHANNEL_ID_AUDIO_SERVICE = "exampleServiceAudioChanel234";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceVisualChannel = new NotificationChannel(
                    CHANNEL_ID_VISUAL_SERVICE,
                    "Subliminal Visual Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationChannel serviceAudioChannel = new NotificationChannel(
                    CHANNEL_ID_AUDIO_SERVICE,
                    "Subliminal Audio Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            // Both channels use default importance. Creating a channel whose id already exists is
            // allowed, so this can run at every process start.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceVisualChannel);
            manager.createNotificationChannel(serviceAudioChannel);

        }
    }
}
