/*
 * Checks the plugin methods that work on the device outside calls. Each is called as the page
 * would call it through Device, and data fails unless the reply reports success. d.activities
 * records, in order, each activity the app started, so tests read intents by index.
 */
package live.salinha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowInsets;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends DeviceTest {

    @Test
    public void startsAndInfoAnswersTheManifestVersionAndApiLevel() throws Exception {
        // DeviceTest's setup has already started MainActivity, so onStart has set visible.
        assertTrue(MainActivity.visible);
        JSONObject r = data(d.call("info", "{}"));
        assertEquals("1.0", r.getString("versionName"));
        assertEquals(1, r.getInt("versionCode"));
        assertEquals(35, r.getInt("android"));
    }

    @Test
    public void openUrlHandsOnlyHttpsToTheBrowser() throws Exception {
        data(d.call("openUrl", "{\"url\":\"https://webapp.example/ajuda\"}"));
        Intent i = d.activities.get(0);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://webapp.example/ajuda", i.getDataString());
        // The http address fails, and since the count stays at 1, no browser intent was started
        // for it.
        JSONObject r = d.call("openUrl", "{\"url\":\"http://webapp.example\"}");
        assertFalse(r.getBoolean("success"));
        assertEquals("endereço inválido", r.getJSONObject("error").getString("message"));
        assertEquals(1, d.activities.size());
    }

    @Test
    public void permissionsAnswersTheDeviceState() throws Exception {
        JSONObject r = data(d.call("permissions", "{}"));
        assertTrue(r.getBoolean("notifications"));
        // batteryOptimized stays true until the package is exempt from battery optimizations. The
        // shadow changes below turn both answers to false.
        assertTrue(r.getBoolean("batteryOptimized"));
        assertFalse(r.getBoolean("fullScreen"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        r = data(d.call("permissions", "{}"));
        assertFalse(r.getBoolean("notifications"));
        assertFalse(r.getBoolean("batteryOptimized"));
    }

    @Test
    public void requestNotificationsAnswersTheGrantAndSettingsOpenTheirScreens() throws Exception {
        // send returns the callback id at once. The reply comes only after the permission result
        // is delivered below.
        String id = d.send("requestNotifications", "{}");
        assertTrue(d.until(() -> !d.activities.isEmpty()));
        String[] asked = d.activities.remove(0).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // The grant goes back through the activity's onRequestPermissionsResult, with the request
        // code Robolectric recorded for the permission request.
        d.controller.get().onRequestPermissionsResult(shadowOf(d.controller.get()).getNextStartedActivityForResult().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(data(d.reply(id)).getBoolean("granted"));

        data(d.call("openFullScreenSettings", "{}"));
        data(d.call("openBatterySettings", "{}"));
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, d.activities.get(0).getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, d.activities.get(1).getAction());
        // The battery screen is pointed at this app through a package: URI.
        assertEquals("package:live.salinha.app", d.activities.get(1).getDataString());
    }

    @Test
    public void immersiveHidesTheBarsInLandscapeAndOffRestoresBoth() throws Exception {
        MainActivity a = d.controller.get();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        data(d.call("immersive", "{\"on\":true}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Masked with bars, 0 means the status and navigation bars were both asked to hide. After
        // off, the masked value equals bars, so both show again.
        assertEquals(0, a.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        data(d.call("immersive", "{\"on\":false}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        assertEquals(bars, a.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    }

    @Test
    public void pauseAndResumeSendAppState() throws Exception {
        // Every appState event arrives under the one callback id, so each reply takes the next one
        // in order.
        String id = d.listen("appState");
        d.controller.pause();
        assertFalse(data(d.reply(id)).getBoolean("active"));
        d.controller.resume();
        assertTrue(data(d.reply(id)).getBoolean("active"));
    }
}
