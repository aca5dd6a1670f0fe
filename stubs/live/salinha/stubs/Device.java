// A plain stand-in for the device around the app, for the start command and the tests. Robolectric
// plays Android; this plays what it records but does not do: a WebView installed, with the
// renderer's stand-in (org.chromium.support_lib_glue); the app's started services run and bound
// ones created; the page's calls sent through Capacitor's JavaScript bridge as the page sends
// them; links tapped in a page; and what the device shows, for whoever watches it.
package live.salinha.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import live.salinha.app.MainActivity;

import org.chromium.support_lib_glue.ScriptedWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class Device {
    public static final String APP_ORIGIN = "https://webapp.example", PLAYER_ORIGIN = "https://watchroom.example";

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    public final ActivityController<MainActivity> controller;
    /** What the page got back (answers and events), not yet taken by reply. */
    public final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    /** The activities that the app started, in order. */
    public final List<Intent> activities = new CopyOnWriteArrayList<>();
    /** The app's running started services, by class name. */
    public final Map<String, ServiceController<?>> services = new HashMap<>();
    /** Gets a line for each activity or service started and each notification posted. */
    public Consumer<String> show = s -> {};
    private int callbackId, notifications;

    public Device() {
        System.setProperty("robolectric.bindRealServices", "true");
        SupportLibReflectionUtil.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        run();
    }

    public WebView webView() { return controller.get().getBridge().getWebView(); }

    /** The YouTube player's WebView, once YtService has one. */
    public WebView player() {
        for (SupportLibReflectionUtil.Listener l : SupportLibReflectionUtil.listeners)
            if (l.name().equals("SalinhaYt")) return l.view();
        return null;
    }

    /** Sends a call of the plugin as the page does, and returns its callback id. */
    public String send(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Salinha")
                .put("methodName", method).put("options", new JSONObject(options));
        SupportLibReflectionUtil.post(webView(), "androidBridge", m.toString(), APP_ORIGIN, true, this::replied);
        return id;
    }

    private void replied(String json) {
        try { replies.add(new JSONObject(json)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Runs the device until done, and once more for what the app did on the way there, for about 10 s
     * of real time (Robolectric's clock stands still); false if it never was done.
     */
    public boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            run();
            if (done.getAsBoolean()) { run(); return true; }
        }
        return false;
    }

    /** Runs the device until the page gets something for this callback id, and takes it; null if nothing came. */
    public JSONObject reply(String id) throws Exception {
        JSONObject[] got = {null};
        until(() -> {
            for (JSONObject r : replies) if (id.equals(r.optString("callbackId"))) { replies.remove(r); got[0] = r; return true; }
            return false;
        });
        return got[0];
    }

    public JSONObject call(String method, String options) throws Exception { return reply(send(method, options)); }

    /** Adds a listener for the page's event once the plugin has it, and returns its callback id, under which the events come. */
    public String listen(String event) throws Exception {
        String id = send("addListener", "{\"eventName\":\"" + event + "\"}");
        Object plugin = controller.get().getBridge().getPlugin("Salinha").getInstance();
        until(() -> ReflectionHelpers.callInstanceMethod(plugin, "hasListeners", ReflectionHelpers.ClassParameter.from(String.class, event)));
        return id;
    }

    /** A message from the YouTube player page to the player's listener. */
    public boolean fromPlayer(String json, String origin, boolean mainFrame) {
        return SupportLibReflectionUtil.post(player(), "SalinhaYt", json, origin, mainFrame, r -> {});
    }

    /** A link tapped in a page: the page's WebViewClient decides, and a load that it does not cancel goes on. */
    public boolean tap(WebView view, String url) {
        WebResourceRequest r = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        boolean cancelled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, r);
        if (!cancelled) view.loadUrl(url);
        run();
        return cancelled;
    }

    /** Runs what is due on the main thread, the services that the app started or stopped, and shows what came. */
    public void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // Capacitor answers through evaluateJavascript until the page's first message gave it a reply proxy.
        List<String> scripts = ((ScriptedWebView) Shadow.extract(webView())).scripts;
        for (String s : scripts) {
            scripts.remove(s);
            if (s.startsWith(FROM_NATIVE)) replied(s.substring(FROM_NATIVE.length(), s.length() - 1));
        }
        // Robolectric also records a bound service as started, and runs bound services itself.
        Map<?, ?> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (bound.containsKey(i.getComponent())) continue;
            ServiceController<?> s = services.get(name);
            try {
                if (s == null) services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), i).create());
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            s.withIntent(i).startCommand(0, 1);
            show.accept("service started: " + name);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<?> s = services.remove(i.getComponent().getClassName());
            if (s != null) { s.destroy(); show.accept("service stopped: " + i.getComponent().getClassName()); }
        }
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            activities.add(i);
            show.accept("activity started: " + i.getAction() + " " + (i.getData() != null ? i.getData() : i.getComponent()));
        }
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Notification n = posted.get(notifications);
            show.accept("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
