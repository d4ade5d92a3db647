/*
 * Builds a NotificationChannel from an id, a display name and an importance level in one static
 * call.
 */
package app.novel.ui;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
