/*
 * Hosts one WebView per session inside a SurfaceControlViewHost and hands the resulting
 * SurfacePackage to a bound client. A client binds, then sends MSG_OPEN with a replyTo Messenger,
 * a "host" token, a display id, a size and an "init" JSON. It then drives the session with
 * MSG_RESIZE, MSG_JS and MSG_CLOSE. Replies go back as MSG_SURFACE once, then as MSG_EVENT
 * carrying JSON strings that the page reports or the service produces. A new MSG_OPEN closes the
 * previous session first, so at most one WebView, host and client are held at a time.
 */
package live.salinha.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Display;
import android.view.SurfaceControlViewHost;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

// Renderiza o iframe do YouTube num SurfaceControlViewHost e devolve a
// SurfacePackage ao cliente que enviou MSG_OPEN.
public class YtService extends Service {
    /**
     * Codes 1 to 4 arrive from the client; codes 10 and 11 are sent back to it.
     */
    static final int MSG_OPEN = 1, MSG_RESIZE = 2, MSG_JS = 3, MSG_CLOSE = 4;
    static final int MSG_SURFACE = 10, MSG_EVENT = 11;
    static final String PAGE = "https://watchroom.example/ytframe";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incoming messages run on the main looper, so web, host and client are only touched from the
     * main thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private WebView web;
    private SurfaceControlViewHost host;
    private Messenger client;

    @Override public void onCreate() {
        super.onCreate();
        // The suffix must be set before any WebView exists in the process; if one already does,
        // the call throws and the error is ignored.
        try { WebView.setDataDirectorySuffix("yt"); } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return messenger.getBinder(); }

    /**
     * Always returns true; any exception is turned into a "dead" event for the current client.
     */
    private boolean handle(Message m) {
        try {
            switch (m.what) {
                case MSG_OPEN -> open(m);
                case MSG_RESIZE -> { if (host != null && Build.VERSION.SDK_INT >= 30)
                        host.relayout(Math.max(1, m.arg1), Math.max(1, m.arg2)); }
                case MSG_JS -> { if (web != null) web.evaluateJavascript(m.getData().getString("js", ""), null); }
                case MSG_CLOSE -> close();
            }
        } catch (Exception e) { event("{\"t\":\"dead\"}"); }
        return true;
    }

    private void open(Message m) {
        // Below API 30 the message is ignored and no surface is ever sent.
        if (Build.VERSION.SDK_INT < 30) return;
        close();
        client = m.replyTo;
        Bundle d = m.getData();
        IBinder token = d.getBinder("host");
        Display display = getSystemService(DisplayManager.class)
                .getDisplay(d.getInt("display", Display.DEFAULT_DISPLAY));
        // An unknown display id yields null, so the default display is used instead.
        if (display == null) display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Context ctx = createDisplayContext(display);

        web = new WebView(ctx);
        web.setBackgroundColor(Color.BLACK);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " SalinhaYt/1");
        // Without web message listener support the page cannot report back, so the client only
        // gets "dead" and no surface.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            event("{\"t\":\"dead\"}"); return;
        }
        // The "SalinhaYt" object is injected only for pages from this origin; messages from
        // subframes or without string data are dropped.
        WebViewCompat.addWebMessageListener(web, "SalinhaYt",
                Collections.singleton("https://watchroom.example"),
                (view, message, sourceOrigin, isMainFrame, reply) -> {
                    if (!isMainFrame || message.getData() == null) return;
                    onBridge(message.getData());
                });
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // A YouTube video link is not loaded; it is reported as an "open" event instead. Other
            // links load only if allowedHost accepts them.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String id = ytId(u);
                if (id != null) { event("{\"t\":\"open\",\"id\":\"" + id + "\"}"); return true; }
                return !allowedHost(u);
            }
        });

        host = new SurfaceControlViewHost(ctx, display, token);
        int w = Math.max(1, d.getInt("w", 1)), h = Math.max(1, d.getInt("h", 1));
        host.setView(web, w, h);
        // The init JSON travels URL-encoded in the fragment, defaulting to "{}".
        web.loadUrl(PAGE + "#" + Uri.encode(d.getString("init", "{}")));

        Message out = Message.obtain(null, MSG_SURFACE);
        Bundle payload = new Bundle();
        payload.putParcelable("pkg", host.getSurfacePackage());
        out.setData(payload);
        // A failed send is ignored, so a dead client simply never receives the surface.
        try { client.send(out); } catch (Exception ignored) {}
    }

    static boolean hostIs(String h, String domain) {
        // The leading dot stops look-alikes: "m.youtube.com" matches "youtube.com",
        // "notyoutube.com" does not.
        return h.equals(domain) || h.endsWith("." + domain);
    }

    static boolean allowedHost(Uri u) {
        // Only https URLs are allowed, and only without user info; a null URL is rejected.
        if (u == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getUserInfo() != null) return false;
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        return h.equals("watchroom.example") || hostIs(h, "youtube.com")
                || hostIs(h, "youtube-nocookie.com") || hostIs(h, "google.com") || hostIs(h, "googlevideo.com");
    }

    static String ytId(Uri u) {
        try {
            if (!"https".equalsIgnoreCase(u.getScheme()) && !"http".equalsIgnoreCase(u.getScheme())) return null;
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
            String p = u.getPath() == null ? "" : u.getPath();
            String id = null;
            // Every slash is removed, so "/a/b" becomes "ab". Anything that is not 11 characters
            // long then fails the check below.
            if (h.equals("youtu.be")) id = p.replace("/", "");
            else if (hostIs(h, "youtube.com")) {
                if (p.startsWith("/watch")) id = u.getQueryParameter("v");
                else if (p.startsWith("/shorts/")) id = p.substring(8);
            }
            // The id must be exactly 11 letters, digits, underscores or hyphens, so it holds no
            // quote or backslash and can be placed into the "open" event's JSON without escaping.
            if (id != null && id.matches("[\\w-]{11}")) return id;
        } catch (Exception ignored) {}
        // Any parse failure or rejected id ends up here as null.
        return null;
    }

    private void event(String json) {
        // Events raised before any MSG_OPEN, or with no replyTo, are dropped.
        if (client == null) return;
        Message out = Message.obtain(null, MSG_EVENT);
        Bundle d = new Bundle();
        d.putString("m", json);
        out.setData(d);
        try { client.send(out); } catch (Exception ignored) {}
    }

    private void onBridge(String json) {
        // Page messages over 20000 characters are dropped unread.
        if (json.length() > 20000) return;
        try {
            JSONObject o = new JSONObject(json);
            String t = o.optString("t");
            // matches() needs the whole string to match, so "tickx" is rejected. Accepted messages
            // are forwarded unchanged.
            if (!t.matches("tick|ready|state|error|tap|open")) return;
            if (t.equals("open") && !o.optString("id").matches("[\\w-]{11}")) return;
        } catch (Exception ignored) { return; }
        event(json);
    }

    private void close() {
        // The fields are cleared right away, so later MSG_RESIZE or MSG_JS do nothing until the
        // next open.
        if (host != null && Build.VERSION.SDK_INT >= 30) { try { host.release(); } catch (Exception ignored) {} }
        host = null;
        WebView w = web;
        web = null;
        // The WebView is blanked and destroyed in a later main-looper task, after the current
        // message is done.
        if (w != null) main.post(() -> { try { w.loadUrl("about:blank"); w.destroy(); } catch (Exception ignored) {} });
    }

    @Override public void onDestroy() { close(); super.onDestroy(); }
}
