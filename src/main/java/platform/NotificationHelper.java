package platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification channel of the foreground tunnel notification, created once.
 */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "mango_vpn";
    private static NotificationChannel channel;

    public static synchronized void ensureInit() {
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, "芒果加速器", NotificationManager.IMPORTANCE_LOW);
        }
    }
    public static synchronized NotificationChannel channel() {
        return channel;
    }
    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
