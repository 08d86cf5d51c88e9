package br.com.dorrodor.king.downloader.utils;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class MediaStyleHelper {
    /**
     * Get a notification builder filled from the session's current metadata.
     *
     * @param context a <code>Context</code> that could be the one used by the MediaSession passed in.
     * @param mediaSession the session to take the metadata from.
     * @return the builder to make notifications with.  Don't forget to set your icon!
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
        // Assumes the session already has metadata; without it the description lookup can fail.
        MediaControllerCompat controller = mediaSession.getController();
        MediaDescriptionCompat description = controller.getMetadata().getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // title, subtitle, description, large icon, session activity, stop intent on delete, high priority
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder;
    }
}
