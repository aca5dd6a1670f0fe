/*
 * Checks login: login opens a browser page whose fragment carries a 64-hex-digit challenge. The
 * session cookie is set only once that same challenge is approved through SignIn. Then
 * MainActivity is brought to the front and the web app's origin is reloaded.
 */
package live.salinha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import live.salinha.stubs.SignIn;

import org.junit.Test;

public class LoginTest extends DeviceTest {

    @Test
    public void loginSetsTheSessionOnlyForTheApprovedChallenge() throws Exception {
        try (SignIn signIn = new SignIn()) {
            String id = d.send("login", "{}");
            assertTrue(d.until(() -> !d.activities.isEmpty()));
            String page = d.activities.remove(0).getDataString();
            assertTrue(page, page.matches("https://webapp\\.example/#desktop=[0-9a-f]{64}&app=android"));
            // A challenge other than the page's is approved first. After the wait and a run, no
            // reply and no cookie must appear.
            signIn.approve("0".repeat(64));
            Thread.sleep(3000);
            d.run();
            assertTrue(d.replies.isEmpty());
            assertNull(CookieManager.getInstance().getCookie("https://webapp.example"));

            // The WebView is moved to a blank page first, so the later check sees the load that
            // login caused.
            d.webView().loadUrl("about:blank");
            // The page's challenge is cut from its URL, between the first = and the &.
            signIn.approve(page.substring(page.indexOf('=') + 1, page.indexOf('&')));
            assertTrue(data(d.reply(id)).getBoolean("ok"));
            assertTrue(CookieManager.getInstance().getCookie("https://webapp.example").startsWith("salinha_sid="));
            Intent home = d.activities.get(0);
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            assertEquals("https://webapp.example", shadowOf(d.webView()).getLastLoadedUrl());
        }
    }
}
