// A plain stand-in for the WebView renderer's side of androidx.webkit: the glue that a device's
// WebView APK ships and androidx.webkit finds through reflection. Robolectric's WebView runs no
// page and has no such glue. This one reports WEB_MESSAGE_LISTENER, keeps each listener that
// addWebMessageListener registers, and lets a caller post a message to it as a page would.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class SupportLibReflectionUtil {

    /** A listener as addWebMessageListener registered it. */
    public record Listener(WebView view, String name, String[] originRules, InvocationHandler handler) {}

    public static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Makes the WebView provider's class loader, where androidx.webkit looks for this class, this one's. */
    public static void install() {
        listeners.clear();
        Object deep = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", Proxy.newProxyInstance(
                SupportLibReflectionUtil.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, a) -> m.getName().equals("getWebViewClassLoader")
                        ? SupportLibReflectionUtil.class.getClassLoader() : m.invoke(deep, a)));
    }

    // Called by androidx.webkit.
    public static InvocationHandler createWebViewProviderFactory() {
        return (p, m, a) -> switch (m.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> (InvocationHandler) (p2, m2, a2) -> {
                if (m2.getName().equals("addWebMessageListener"))
                    listeners.add(new Listener((WebView) a[0], (String) a2[0], (String[]) a2[1], (InvocationHandler) a2[2]));
                return null;
            };
            default -> null;
        };
    }

    /**
     * Posts data, as a page of this origin in the main frame or a subframe would, to each listener
     * of this name in this view whose rules allow the origin. What a listener replies goes to
     * replies. Returns whether a listener got it.
     */
    public static boolean post(WebView view, String name, String data, String origin, boolean mainFrame, Consumer<String> replies) {
        boolean got = false;
        for (Listener l : listeners) {
            if (l.view() != view || !l.name().equals(name) || !allows(l.originRules(), origin)) continue;
            InvocationHandler message = (p, m, a) -> switch (m.getName()) {
                case "getData" -> data;
                case "getPorts" -> new InvocationHandler[0];
                default -> null;
            };
            InvocationHandler reply = (p, m, a) -> switch (m.getName()) {
                case "getOrCreatePeer" -> ((Callable<?>) a[0]).call();
                case "postMessage" -> { replies.accept((String) a[0]); yield null; }
                default -> null;
            };
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, l.handler())
                    .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
            got = true;
        }
        return got;
    }

    // A rule is "*", an origin, or an origin whose host starts with "*." for its subdomains.
    private static boolean allows(String[] rules, String origin) {
        for (String r : rules)
            if (r.equals("*") || origin.matches(Pattern.quote(r).replace("*", "\\E[^/]+\\Q"))) return true;
        return false;
    }
}
