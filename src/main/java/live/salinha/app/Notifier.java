/*
 * Posts the app's notifications on a channel named after their kind. For kind "call", show adds a
 * full-screen intent and accept and decline actions. Each is a PendingIntent back into
 * MainActivity that carries the action, the caller id and the nick as extras. builder creates the
 * channel on API 26 and later, and makes a tap open MainActivity. A call always takes CALL_ID, so
 * a new call replaces the last one and cancelCall removes it. Other notifications take rising ids
 * from nextId.
 */
package live.salinha.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;

import java.util.Map;

public class Notifier {
    static final String EXTRA_ACTION = "callAction";
    static final int CALL_ID = 1;
    /**
     * Starts at 3, above CALL_ID (1) and CallService.NOTIFICATION_ID (2), so an ordinary
     * notification never replaces either of them.
     */
    private static int nextId = 3;

    // data is what a push brought (from, nick), or null. A null kind takes the "geral" channel. Kind
    // "call" rings as a call, with a full-screen intent and accept/decline actions.
    static void show(Context c, String title, String body, String kind, Map<String, String> data) {
        boolean call = "call".equals(kind);
        NotificationCompat.Builder b = builder(c, kind == null ? "geral" : kind,
                call ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT)
                .setContentTitle(title).setContentText(body).setAutoCancel(true);
        int id;
        if (call) {
            String from = data == null ? null : data.get("from"), nick = data == null ? null : data.get("nick");
            b.setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(open(c, 1, null, from, nick), true)
                    .addAction(0, "Atender", open(c, 2, "accept", from, nick))
                    .addAction(0, "Recusar", open(c, 3, "decline", from, nick));
            id = CALL_ID;
        } else id = nextId++;
        NotificationManagerCompat.from(c).notify(id, b.build());
    }

    // A notification on the given channel, with the small icon, that opens MainActivity.
    static NotificationCompat.Builder builder(Context c, String channel, int importance) {
        if (Build.VERSION.SDK_INT >= 26) c.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(channel, channel, importance));
        return new NotificationCompat.Builder(c, channel).setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(open(c, 0, null, null, null));
    }

    private static PendingIntent open(Context c, int request, String action, String from, String nick) {
        // With SINGLE_TOP and MainActivity already on top, the intent goes to its onNewIntent
        // rather than to a new instance.
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null) {
            int id;
            // A missing or non-numeric from, such as null or "abc", becomes id 0.
            try { id = Integer.parseInt(from); } catch (NumberFormatException e) { id = 0; }
            i.putExtra(EXTRA_ACTION, action).putExtra("from", id).putExtra("nick", nick);
        }
        return PendingIntentCompat.getActivity(c, request, i, PendingIntent.FLAG_UPDATE_CURRENT, false);
    }

    static void cancelCall(Context c) { NotificationManagerCompat.from(c).cancel(CALL_ID); }
}
