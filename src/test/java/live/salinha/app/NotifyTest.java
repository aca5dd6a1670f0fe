/*
 * Checks notifications and push. posted reads every notification the shadow NotificationManager
 * holds. The tests show that notice and pushes post only while MainActivity is stopped. Tapping
 * Atender on a call push reaches the page's callAction listener and clears the call notification.
 * A new token reaches both the page's listener and pushToken.
 */
package live.salinha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class NotifyTest extends DeviceTest {

    List<Notification> posted() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    @Test
    public void noticePostsANotificationOnlyWhileTheActivityIsNotVisible() throws Exception {
        data(d.call("notice", "{\"title\":\"Oi\",\"body\":\"Ana entrou\"}"));
        assertTrue(posted().isEmpty());
        // Pause and stop run onStop, which clears MainActivity.visible, so the second notice
        // posts.
        d.controller.pause().stop();
        data(d.call("notice", "{\"title\":\"Oi\",\"body\":\"Ana entrou\"}"));
        assertEquals(1, posted().size());
        assertEquals("Ana entrou", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aCallPushAcceptedReachesThePageAndTakeCallActionOnce() throws Exception {
        String id = d.listen("callAction");
        d.controller.pause().stop();
        // The push sets no from, so the call intents carry from 0.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage.Builder("fcm")
                .addData("title", "Ana está chamando").addData("kind", "call").addData("nick", "Ana").build());
        Notification n = posted().get(0);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Atender", n.actions[0].title.toString());
        // The Atender action's saved intent is delivered as a new intent. callAction then cancels
        // the call notification and hands the action to the plugin.
        d.controller.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).start().resume();
        JSONObject action = data(d.reply(id));
        assertEquals("accept", action.getString("action"));
        assertEquals("Ana", action.getString("nick"));
        assertTrue(posted().isEmpty());
        // takeCallAction answers the pending action once, and a second call answers without an
        // action.
        assertEquals(action.toString(), data(d.call("takeCallAction", "{}")).toString());
        assertFalse(data(d.call("takeCallAction", "{}")).has("action"));
    }

    @Test
    public void aNewTokenIsSavedAndSentAndPushTokenNeedsAFirebaseApp() throws Exception {
        // Until a FirebaseApp exists, pushToken answers with no token.
        assertFalse(data(d.call("pushToken", "{}")).has("token"));
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("key").setProjectId("salinha").build());
        String id = d.listen("pushToken");
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", data(d.reply(id)).getString("token"));
        assertEquals("token-1", data(d.call("pushToken", "{}")).getString("token"));
    }
}
