// Part of the renderer's stand-in (see SupportLibReflectionUtil): a WebView that keeps every script
// evaluated in it, where Robolectric's keeps only the last. robolectric.properties registers it.
package org.chromium.support_lib_glue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {
    /** The scripts not yet taken, in order. */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
