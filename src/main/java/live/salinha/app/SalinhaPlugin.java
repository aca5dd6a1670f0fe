/*
 * A Capacitor plugin that lets the web page inside the app reach Android features: app info,
 * opening links, the push token, notification and battery settings, call audio routing, immersive
 * mode, a player surface drawn by a bound service, and a login that runs in the browser. Static
 * entry points reach the live plugin through the static instance set in load, so code outside the
 * plugin can push events to the page. Settings go to one preferences file: the push token under
 * "fcm" and the chosen audio output under "out". For the player, ytOpen creates the view, places
 * it and binds the service. The connection callback then sends the open message. The service
 * replies through a Messenger with a surface package and player events. ytRect moves the surface,
 * and ytClose or destroy tears it all down.
 */
package live.salinha.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.Window;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Registers the plugin under the name the page calls it by. The alias "notifications" maps to
 * POST_NOTIFICATIONS and is the name getPermissionState and requestPermissionForAlias use below.
 */
@CapacitorPlugin(
        name = "Salinha",
        permissions = {@Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})}
)
public class SalinhaPlugin extends Plugin {

    // Set in load and read by the static offerCall and saveToken. While it is null, those methods
    // still store their data but send no live event.
    private static SalinhaPlugin instance;
    @Override
    public void load() { instance = this; }

    // ytBound is true only after bindService returned true. ytService is non-null only between
    // onServiceConnected and a disconnect or shutdown.
    private boolean ytBound;
    private android.os.Messenger ytService;
    private SurfaceView ytView;
    // Last pixel size given to the surface, sent in every open message. Both start at 1, so that
    // message never carries a zero size.
    private int ytW = 1, ytH = 1;

    // Stores the action as pending and also sends it live. A page that was not listening yet can
    // still fetch it later with takeCallAction. It shares the class lock with takePending, so the
    // object and its timestamp are written and read together.
    static synchronized void offerCall(String action, int from, String nick) {
        JSObject o = new JSObject();
        o.put("action", action); o.put("from", from); o.put("nick", nick);
        pendingCall = o; pendingAt = System.currentTimeMillis();
        SalinhaPlugin p = instance;
        if (p != null) p.notifyListeners("callAction", o);
    }

    // One-shot: the pending action is cleared even when it has expired. For example, an offer at 0
    // s taken at 44 s is returned, but one taken at 46 s gives null and is gone.
    private static synchronized JSObject takePending() {
        JSObject o = pendingCall;
        pendingCall = null;
        return (o != null && System.currentTimeMillis() - pendingAt <= 45_000) ? o : null;
    }

    @PluginMethod
    public void takeCallAction(PluginCall call) {
        JSObject o = takePending();
        // An empty object rather than nothing, so the page always receives an object and checks
        // for its keys.
        call.resolve(o != null ? o : new JSObject());
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            r.put("versionName", pi.versionName);
            // From API 28 the long version code is read and cast to int, which keeps its low 32
            // bits. Older releases use the plain versionCode field.
            r.put("versionCode", Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) {
            // Any lookup failure still resolves, with "?" and 0 as the version.
            r.put("versionName", "?");
            r.put("versionCode", 0);
        }
        r.put("android", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://")) { call.reject("endereço inválido"); return; }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the activity start from the plugin's context, which need not be an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { getContext().startActivity(i); call.resolve(); }
        catch (Exception e) { call.reject("sem navegador"); }
    }

    // Persists the token, then sends a "pushToken" event if the plugin is loaded. It is static so
    // a caller holding only a Context can use it.
    static void saveToken(Context c, String token) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("fcm", token).apply();
        SalinhaPlugin p = instance;
        if (p != null) { JSObject o = new JSObject(); o.put("token", token); p.notifyListeners("pushToken", o); }
    }

    @PluginMethod
    public void pushToken(PluginCall call) {
        JSObject r = new JSObject();
        // With no Firebase app initialised, the call resolves with an empty object and no token
        // key.
        if (FirebaseApp.getApps(getContext()).isEmpty()) { call.resolve(r); return; }
        // Read before the async request so it can serve as a fallback when that request fails or
        // throws.
        String saved = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("fcm", null);
        try {
            // Each branch resolves exactly once. On success the new token is also saved and sent
            // as an event through saveToken. On failure the last saved token is returned, if there
            // is one.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) { saveToken(getContext(), t.getResult()); r.put("token", t.getResult()); }
                else if (saved != null) r.put("token", saved);
                call.resolve(r);
            });
        } catch (Exception e) {
            if (saved != null) r.put("token", saved);
            call.resolve(r);
        }
    }

    @PluginMethod
    public void permissions(PluginCall call) {
        Context c = getContext();
        JSObject r = new JSObject();
        r.put("notifications", NotificationManagerCompat.from(c).areNotificationsEnabled());
        // Before API 34 there is no per-app full-screen switch, so the value is always true there.
        r.put("fullScreen", Build.VERSION.SDK_INT >= 34
                ? c.getSystemService(android.app.NotificationManager.class).canUseFullScreenIntent() : true);
        PowerManager pm = c.getSystemService(PowerManager.class);
        // True means the app is still under battery optimisation. It is false when PowerManager is
        // unavailable.
        r.put("batteryOptimized", pm != null && !pm.isIgnoringBatteryOptimizations(c.getPackageName()));
        call.resolve(r);
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // The runtime permission exists only from API 33. The answer comes back in
        // notificationsResult, whose name is passed here as a string.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationsResult");
        } else {
            // Without a permission to ask for, or with it already granted, notifications may still
            // be off at app level. In that case the settings screen opens. The call resolves
            // without a "granted" field.
            if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) openAppNotificationSettings();
            call.resolve();
        }
    }

    @PermissionCallback
    private void notificationsResult(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(r);
    }

    private void openAppNotificationSettings() {
        // The settings action and the package extra are given as literal strings, not platform
        // constants.
        Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        i.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        // From API 34 this opens the full-screen-intent page for this package. On older releases,
        // or if starting it throws, the app notification settings open instead.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } else {
                openAppNotificationSettings();
            }
        } catch (Exception e) { openAppNotificationSettings(); }
        call.resolve();
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // Tries the direct request dialog for this package first. If starting it throws, the
        // general battery optimisation list opens instead.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void notice(PluginCall call) {
        // A system notification is shown only while MainActivity.visible is false. The call
        // resolves either way.
        if (!MainActivity.visible) {
            Notifier.show(getContext(), call.getString("title", "Salinha"), call.getString("body", ""),
                    call.getString("kind", null), null);
        }
        call.resolve();
    }

    @PluginMethod
    public void callStart(PluginCall call) {
        try {
            CallService.start(getContext(), call.getString("title", "Na salinha"), call.getString("text", ""));
            int out = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("out", -1);
            if (out != -1) applyAudioOutput(out);
            else if (call.getBoolean("speaker", true)) speakerUnlessHeadset();
        } catch (Exception e) { }
        call.resolve();
    }

    // From API 31 this scans the communication devices. If any wired, USB, SCO or BLE headset is
    // present, routing is left alone; otherwise the built-in speaker is picked. Older releases
    // check the headset, SCO and A2DP flags instead.
    private void speakerUnlessHeadset() {
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= 31) {
            boolean personal = false; AudioDeviceInfo speaker = null;
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET) personal = true;
                if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) speaker = d;
            }
            // If no built-in speaker is listed, routing is left unchanged.
            if (!personal && speaker != null) am.setCommunicationDevice(speaker);
        } else if (!am.isWiredHeadsetOn() && !am.isBluetoothScoOn() && !am.isBluetoothA2dpOn()) {
            am.setSpeakerphoneOn(true);
        }
    }

    @PluginMethod
    public void callStop(PluginCall call) {
        // Clears the routing but keeps the saved "out" choice, so the next callStart applies it
        // again.
        CallService.stop(getContext());
        resetAudioOutput();
        call.resolve();
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Returns a label for output types the page may offer, and null for any other type.
    // audioOutputs skips devices that get null.
    private static String deviceName(AudioDeviceInfo d) {
        switch (d.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "📱 Fone do celular (de ligação)";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "🔊 Alto-falante";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "🎧 Fone com fio";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "🎧 Bluetooth" + (d.getProductName() != null ? " · " + d.getProductName() : "");
            case AudioDeviceInfo.TYPE_USB_DEVICE: case AudioDeviceInfo.TYPE_USB_HEADSET: return "🎧 Fone USB";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "🎧 Bluetooth" + (d.getProductName() != null ? " · " + d.getProductName() : "");
            default: return null;
        }
    }

    // From API 31 the ids are AudioDeviceInfo ids, which the page must send back to
    // setAudioOutput. Older releases offer the fixed ids 1 for the speaker and 2 for the earpiece.
    // "current" appears only when a choice has been saved.
    @PluginMethod
    public void audioOutputs(PluginCall call) {
        AudioManager am = audio();
        JSArray list = new JSArray();
        JSObject r = new JSObject();
        if (Build.VERSION.SDK_INT >= 31) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                String name = deviceName(d);
                if (name == null) continue;
                JSObject o = new JSObject(); o.put("id", d.getId()); o.put("name", name);
                list.put(o);
            }
            int saved = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("out", -1);
            if (saved != -1) r.put("current", saved);
        } else {
            JSObject se = new JSObject(); se.put("id", 1); se.put("name", "🔊 Alto-falante");
            JSObject ea = new JSObject(); ea.put("id", 2); ea.put("name", "📱 Fone do celular (de ligação)");
            list.put(se); list.put(ea);
            int saved = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("out", -1);
            if (saved != -1) r.put("current", saved);
        }
        r.put("list", list);
        call.resolve(r);
    }

    @PluginMethod
    public void setAudioOutput(PluginCall call) {
        // -1 (also the default) means automatic. The id is saved before it is applied, so it stays
        // stored even when applying returns false.
        int id = call.getInt("id", -1);
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("out", id).apply();
        JSObject r = new JSObject(); r.put("ok", applyAudioOutput(id));
        call.resolve(r);
    }

    // From API 31, -1 clears the routing. Any other id is looked up among the devices available
    // now, and if it is absent the result is false. On older releases id 1 turns the speakerphone
    // on, while 2 and -1 turn it off, and the result is always true.
    private boolean applyAudioOutput(int id) {
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= 31) {
            if (id == -1) { am.clearCommunicationDevice(); return true; }
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                if (d.getId() == id) return am.setCommunicationDevice(d);
            return false;
        } else { if (id == -1) { am.setSpeakerphoneOn(false); return true; } am.setSpeakerphoneOn(id == 1); return true; }
    }

    @PluginMethod
    public void mediaMode(PluginCall call) {
        // on=true switches to normal mode. on=false restores communication mode only while
        // CallService.running is set, then reapplies routing with the same priority as callStart.
        boolean media = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            AudioManager a = audio();
            if (media) {
                a.setMode(AudioManager.MODE_NORMAL);
            } else if (CallService.running) {
                a.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int out = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("out", -1);
                if (out != -1) applyAudioOutput(out);
                else speakerUnlessHeadset();
            }
        } catch (Exception e) { }
        call.resolve();
    }

    // The window changes run on the UI thread. The call resolves inside that runnable, so the page
    // waits until they are applied. Without an activity, the call resolves at once.
    @PluginMethod
    public void immersive(PluginCall call) {
        boolean full = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity a = getActivity();
        if (a == null) { call.resolve(); return; }
        a.runOnUiThread(() -> {
            try {
                Window w = a.getWindow();
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
                if (full) {
                    c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    c.hide(WindowInsetsCompat.Type.systemBars());
                    // Hides the bars until the user swipes and locks the screen to sensor-driven
                    // landscape. The else branch restores the bars and frees the orientation.
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    c.show(WindowInsetsCompat.Type.systemBars());
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } catch (Exception e) { }
            call.resolve();
        });
    }

    // respostas do YtService: MSG_SURFACE = superfície pronta, MSG_EVENT = evento do player
    private final android.os.Messenger ytIn = new android.os.Messenger(new android.os.Handler(
            android.os.Looper.getMainLooper(), m -> {
        // Surface packages exist only from API 30. A package that arrives after the view was
        // closed is ignored.
        if (m.what == YtService.MSG_SURFACE && Build.VERSION.SDK_INT >= 30) {
            if (ytView != null) { android.view.SurfaceControlViewHost.SurfacePackage p = m.getData().getParcelable("pkg");
                if (p != null) ytView.setChildSurfacePackage(p); }
        } else if (m.what == YtService.MSG_EVENT) {
            // The service's JSON text is passed through unchanged under "m", with "{}" when it is
            // absent.
            JSObject o = new JSObject(); o.put("m", m.getData().getString("m", "{}")); notifyListeners("ytEvent", o);
        }
        return true;
    }));
    // The open message is sent as soon as the service connects. A disconnect clears the messenger
    // and sends a {"t":"dead"} event, so the page learns the player is gone.
    private final android.content.ServiceConnection ytConn = new android.content.ServiceConnection() {
        @Override public void onServiceConnected(android.content.ComponentName n, android.os.IBinder b) {
            ytService = new android.os.Messenger(b); ytSendOpen();
        }
        @Override public void onServiceDisconnected(android.content.ComponentName n) {
            ytService = null;
            JSObject o = new JSObject(); o.put("m", "{\"t\":\"dead\"}"); notifyListeners("ytEvent", o);
        }
    };
    // The last init JSON from ytOpen, kept so the open message can be rebuilt after a bind
    // completes.
    private String ytInit;
    // Factor from the page's dp units to pixels, used by ytPlace for both size and offset.
    private float density() { return getContext().getResources().getDisplayMetrics().density; }

    @PluginMethod
    public void ytSupported(PluginCall call) {
        // Uses the same API 30 threshold that ytOpen enforces.
        JSObject r = new JSObject(); r.put("ok", Build.VERSION.SDK_INT >= 30); call.resolve(r);
    }

    @PluginMethod
    public void ytOpen(PluginCall call) {
        if (Build.VERSION.SDK_INT < 30) { call.reject("android antigo"); return; }
        ytInit = call.getString("init", "{}");
        // x, y, w and h are in dp, relative to the WebView. A missing size defaults to 1 by 1.
        double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0), w = call.getDouble("w", 1.0), h = call.getDouble("h", 1.0);
        Activity a = getActivity();
        a.runOnUiThread(() -> {
            try {
                // The view is created once and reused. It starts at 1×1, so ytPlace sees a real
                // size change on first placement. Z-order on top with a translucent format lets it
                // draw above the WebView.
                if (ytView == null) {
                    ytView = new SurfaceView(a); ytView.setZOrderOnTop(true);
                    ytView.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                    ((android.view.ViewGroup) a.findViewById(android.R.id.content)).addView(ytView, new android.widget.FrameLayout.LayoutParams(1, 1));
                }
                // Placed before binding or sending, so ytW and ytH already hold the new size when
                // the open message is built.
                ytPlace(x, y, w, h, true);
                // The first open binds, and onServiceConnected then sends the open message. Later
                // opens resend it directly. If bindService returns false, ytBound stays false and
                // the next ytOpen tries again.
                if (!ytBound) {
                    ytBound = getContext().bindService(new Intent(getContext(), YtService.class), ytConn, Context.BIND_AUTO_CREATE);
                } else ytSendOpen();
            } catch (Exception e) { call.reject("falhou"); return; }
            call.resolve();
        });
    }

    // Sends MSG_OPEN with the host token, display id, current pixel size and init JSON. replyTo
    // lets the service answer with MSG_SURFACE/MSG_EVENT. State is checked again inside the post,
    // since a close may run in between.
    private void ytSendOpen() {
        if (ytService == null || ytView == null) return;
        ytView.post(() -> {
            try {
                if (Build.VERSION.SDK_INT < 30 || ytView == null || ytService == null) return;
                android.os.Message m = android.os.Message.obtain(null, YtService.MSG_OPEN);
                // The host token links the remote surface to this view's window. Before the view
                // is attached there is no display, so the default display id is used.
                Bundle b = new Bundle(); b.putBinder("host", ytView.getHostToken());
                b.putInt("display", ytView.getDisplay() != null ? ytView.getDisplay().getDisplayId() : android.view.Display.DEFAULT_DISPLAY);
                b.putInt("w", ytW); b.putInt("h", ytH); b.putString("init", ytInit != null ? ytInit : "{}");
                m.setData(b); m.replyTo = ytIn; ytService.send(m);
            } catch (Exception e) { }
        });
    }

    private void ytPlace(double x, double y, double w, double h, boolean visible) {
        if (ytView == null) return;
        android.webkit.WebView wv = getBridge().getWebView();
        android.view.ViewGroup root = getActivity().findViewById(android.R.id.content);
        int[] wxy = new int[2], rxy = new int[2];
        wv.getLocationInWindow(wxy); root.getLocationInWindow(rxy);
        float d = density();
        // Converts dp to pixels and clamps to at least 1. For example, w=100.4 at density 2.5
        // gives round(251.0)=251 px, and w=0 gives 1.
        int pw = Math.max(1, (int) Math.round(w * d)), ph = Math.max(1, (int) Math.round(h * d));
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) ytView.getLayoutParams();
        // Only a real size change relayouts the view and sends MSG_RESIZE with the pixel size in
        // arg1/arg2. ytW/ytH keep it for the next open message.
        if (lp.width != pw || lp.height != ph) {
            lp.width = pw; lp.height = ph; ytView.setLayoutParams(lp);
            ytW = pw; ytH = ph;
            // Sent only while connected. Otherwise the new size reaches the service in the next
            // open message through ytW and ytH.
            if (ytService != null) try { ytService.send(android.os.Message.obtain(null, YtService.MSG_RESIZE, pw, ph)); } catch (Exception ignored) {}
        }
        // invisível: a superfície é deslocada para fora da tela
        ytView.setTranslationX(visible ? (wxy[0] - rxy[0]) + Math.round(x * d) : -100000f);
        // The offset is the WebView's window position minus the content root's, plus the scaled x
        // or y. For example, WebView at y=100, root at y=24, y=20 dp and density 2.5 give 76 + 50
        // = 126 px.
        ytView.setTranslationY(visible ? (wxy[1] - rxy[1]) + Math.round(y * d) : -100000f);
    }

    @PluginMethod
    public void ytRect(PluginCall call) {
        // Same defaults as ytOpen, and visible defaults to true. The call resolves after placement
        // even if placement throws.
        double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0), w = call.getDouble("w", 1.0), h = call.getDouble("h", 1.0);
        boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", true));
        getActivity().runOnUiThread(() -> { try { ytPlace(x, y, w, h, visible); } catch (Exception ignored) {} call.resolve(); });
    }

    @PluginMethod
    public void ytJs(PluginCall call) {
        // While the service is not connected, the script is dropped and the call still resolves.
        if (ytService != null) {
            android.os.Message m = android.os.Message.obtain(null, YtService.MSG_JS);
            Bundle b = new Bundle(); b.putString("js", call.getString("js", ""));
            m.setData(b);
            try { ytService.send(m); } catch (Exception ignored) {}
        }
        call.resolve();
    }

    @PluginMethod
    public void ytClose(PluginCall call) { ytShutdown(); call.resolve(); }

    // MSG_CLOSE is sent before the view is removed and the service unbound. Both of those run on the
    // UI thread.
    private void ytShutdown() {
        if (ytService != null) { try { ytService.send(android.os.Message.obtain(null, YtService.MSG_CLOSE)); } catch (Exception ignored) {} }
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> {
            // Once ytView is null, posted open messages and late surface packages return without
            // effect. This is why ytSendOpen and the handler check it again.
            if (ytView != null) {
                android.view.ViewGroup p = (android.view.ViewGroup) ytView.getParent();
                if (p != null) p.removeView(ytView);
                ytView = null;
            }
            // Clearing ytBound and ytService lets a later ytOpen bind afresh rather than sending
            // to a dead messenger.
            if (ytBound) { try { getContext().unbindService(ytConn); } catch (Exception ignored) {} ytBound = false; ytService = null; }
        });
    }

    // Tears the player down before the base class handles destroy, so the view and binding do not
    // outlive the plugin.
    @Override protected void handleOnDestroy() { ytShutdown(); super.handleOnDestroy(); }

    // Sends the same MSG_JS script message as ytJs to pause playback, then reports appState
    // inactive.
    @Override protected void handleOnPause() {
        super.handleOnPause();
        if (ytService != null) {
            android.os.Message m = android.os.Message.obtain(null, YtService.MSG_JS);
            Bundle b = new Bundle(); b.putString("js", "window.ytCmd&&ytCmd('pauseVideo')");
            m.setData(b);
            try { ytService.send(m); } catch (Exception ignored) {}
        }
        // Sent on every pause, whether or not a player is open.
        JSObject o = new JSObject(); o.put("active", false); notifyListeners("appState", o);
    }
    @Override protected void handleOnResume() {
        super.handleOnResume();
        // Only reports the state. Playback paused in handleOnPause is not resumed here.
        JSObject o = new JSObject(); o.put("active", true); notifyListeners("appState", o);
    }

    // links do YouTube não são carregados no WebView: a página recebe o id do vídeo
    @Override public Boolean shouldOverrideLoad(Uri url) {
        // Returning null leaves the load to Capacitor's default handling, and true stops it. Any
        // exception from the id parser also yields null.
        try {
            String id = YtService.ytId(url);
            if (id == null) return null;
            JSObject o = new JSObject(); o.put("id", id); notifyListeners("ytOpen", o);
            return true;
        } catch (Exception e) { return null; }
    }

    private void resetAudioOutput() {
        // Only API 31 and later have a communication device to clear. On older releases the
        // speakerphone state stays as it is.
        if (Build.VERSION.SDK_INT >= 31) { try { audio().clearCommunicationDevice(); } catch (Exception ignored) {} }
    }

    @PluginMethod
    public void login(PluginCall call) {
        // 32 random bytes become a 64-character hex verifier. The challenge is the hex SHA-256 of
        // that verifier's ASCII bytes. Only the challenge goes into the browser URL; the verifier
        // stays in the app and is posted while polling.
        byte[] rnd = new byte[32];
        new SecureRandom().nextBytes(rnd);
        String verifier = hex(rnd);
        String challenge;
        try {
            challenge = hex(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { call.reject("sem sha256"); return; }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://webapp.example/#desktop=" + challenge + "&app=android"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { getContext().startActivity(i); } catch (Exception e) { call.reject("sem navegador"); return; }
        // Keep-alive lets the polling thread resolve the call later. pollLogin releases it on both
        // exits.
        call.setKeepAlive(true);
        new Thread(() -> pollLogin(call, verifier)).start();
    }

    // Two lowercase hex digits per byte. For a Byte, %x formats the unsigned value, so -1 becomes
    // "ff" and 10 becomes "0a".
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // consulta o servidor até a sessão aparecer; então injeta o cookie no WebView e recarrega
    private void pollLogin(PluginCall call, String verifier) {
        // 150 rounds of a 2 s sleep come to about 5 minutes, plus up to 20 s of timeouts per
        // request. An interrupt ends the loop and resolves with ok=false.
        for (int i = 0; i < 150; i++) { // ~5 min
            try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
            // getJson returns null on a non-200 status or any error, so a failed poll just waits
            // for the next round.
            org.json.JSONObject r = getJson("https://webapp.example/api/desktop/claim", verifier);
            if (r != null && r.has("token")) {
                String sid = r.optString("token");
                // Defaults to 60 × 86400 = 5,184,000 seconds, which is 60 days, when the server
                // sends no maxAge.
                long age = r.optLong("maxAge", 60 * 86400);
                // Cookie, activity and bridge work run on the main thread, not on the polling
                // thread.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    CookieManager cm = CookieManager.getInstance();
                    cm.setCookie("https://webapp.example",
                            "salinha_sid=" + sid + "; Path=/; Max-Age=" + age + "; Secure; HttpOnly; SameSite=Lax");
                    // flush writes the cookie to storage before the reload below reads it.
                    cm.flush();
                    Activity a = getActivity();
                    if (a != null) {
                        Intent home = new Intent(a, MainActivity.class);
                        // REORDER_TO_FRONT brings an existing MainActivity back in front of the
                        // browser instead of stacking a new one.
                        home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        a.startActivity(home);
                    }
                    // Resolves, releases the kept-alive call, then reloads so the page loads with
                    // the new session cookie.
                    JSObject o = new JSObject(); o.put("ok", true); call.resolve(o); call.release(getBridge());
                    getBridge().reload();
                });
                return;
            }
        }
        // Reached after the attempts run out or an interrupt: the call resolves with ok=false and
        // is released.
        JSObject o = new JSObject(); o.put("ok", false); call.resolve(o); call.release(getBridge());
    }

    // A null postVerifier makes a plain GET. Otherwise the request is a POST with the JSON body
    // {"verifier": ...}. Each phase times out after 10 s. A non-200 status, a read failure or bad
    // JSON returns null, and the connection is always disconnected.
    private static org.json.JSONObject getJson(String url, String postVerifier) {
        HttpURLConnection uc = null;
        try {
            uc = (HttpURLConnection) new URL(url).openConnection();
            uc.setConnectTimeout(10000);
            uc.setReadTimeout(10000);
            if (postVerifier != null) {
                uc.setRequestMethod("POST");
                uc.setDoOutput(true);
                uc.setRequestProperty("Content-Type", "application/json");
                byte[] body = new org.json.JSONObject().put("verifier", postVerifier)
                        .toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = uc.getOutputStream()) { os.write(body); }
            }
            if (uc.getResponseCode() != 200) return null;
            try (InputStream in = uc.getInputStream()) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] c = new byte[4096];
                // read returns -1 at end of stream, which ends the loop. Every chunk before that
                // is appended.
                for (int n; (n = in.read(c)) > 0; ) buf.write(c, 0, n);
                return new org.json.JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) { return null; }
        finally { if (uc != null) uc.disconnect(); }
    }

    // Written by offerCall and read by takePending, both under the class lock. pendingAt is the
    // offer time in milliseconds that the 45 s limit is measured from.
    private static JSObject pendingCall;
    private static long pendingAt;
    // Name of the one preferences file, holding both the "fcm" token and the "out" audio choice.
    private static final String PREFS = "salinha";
}
