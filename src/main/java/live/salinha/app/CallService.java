/*
 * Runs a voice call as a foreground service. start passes the notification's title and text as
 * intent extras. onCreate sets running and puts audio in communication mode. onStartCommand raises
 * the service to the foreground with an ongoing low-importance notification on the "chamada"
 * channel. onDestroy clears running and puts audio back in normal mode. running is volatile, so a
 * read on another thread sees the latest value.
 */
package live.salinha.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

// The foreground service of a voice call. While it runs, the audio is in communication mode.
public class CallService extends Service {
    static final int NOTIFICATION_ID = 2;
    static volatile boolean running;

    static void start(Context c, String title, String text) {
        ContextCompat.startForegroundService(c, new Intent(c, CallService.class).putExtra("title", title).putExtra("text", text));
    }

    static void stop(Context c) { c.stopService(new Intent(c, CallService.class)); }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        ServiceCompat.startForeground(this, NOTIFICATION_ID,
                Notifier.builder(this, "chamada", NotificationManager.IMPORTANCE_LOW).setOngoing(true)
                        .setContentTitle(i.getStringExtra("title")).setContentText(i.getStringExtra("text")).build(),
                Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        // If the system kills the service, it is not recreated, so a call comes back only through
        // a new start.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        audio().setMode(AudioManager.MODE_NORMAL);
        super.onDestroy();
    }

    private AudioManager audio() { return (AudioManager) getSystemService(Context.AUDIO_SERVICE); }

    @Override public IBinder onBind(Intent i) { return null; }
}
