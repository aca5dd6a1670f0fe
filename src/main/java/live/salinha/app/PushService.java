package live.salinha.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Firebase Messaging's entry point: a renewed token is saved and sent to the page, and a message
// is shown as a notification while MainActivity is not visible, as notice does.
public class PushService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) { SalinhaPlugin.saveToken(this, token); }

    @Override public void onMessageReceived(RemoteMessage message) {
        if (MainActivity.visible) return;
        Map<String, String> d = message.getData();
        String title = d.get("title"), body = d.get("body");
        Notifier.show(this, title != null ? title : "Salinha", body != null ? body : "", d.get("kind"), d);
    }
}
