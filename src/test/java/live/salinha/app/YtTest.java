/*
 * Checks the embedded YouTube player. open listens for ytEvent, calls ytOpen with an init JSON and
 * a size, and waits until the player WebView exists. view finds the SurfaceView that ytOpen adds
 * to the activity's content view, or null once it is gone. The tests cover the loaded URL, which
 * player messages reach the page, script, resizing, closing, link handling and pausing.
 */
package live.salinha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import live.salinha.stubs.Device;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class YtTest extends DeviceTest {
    String events;
    WebView player;

    void open() throws Exception {
        events = d.listen("ytEvent");
        // init is a JSON string inside the options JSON, so its quotes are escaped at two levels.
        data(d.call("ytOpen", "{\"init\":\"{\\\"v\\\":\\\"abc\\\"}\",\"w\":320,\"h\":180}"));
        assertTrue(d.until(() -> d.player() != null));
        player = d.player();
    }

    SurfaceView view() {
        ViewGroup content = d.controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof SurfaceView v) return v;
        return null;
    }

    @Test
    public void ytOpenShowsThePlayerPageWithItsInit() throws Exception {
        assertTrue(data(d.call("ytSupported", "{}")).getBoolean("ok"));
        open();
        // The init JSON travels percent-encoded in the URL fragment of the player page.
        assertEquals("https://watchroom.example/ytframe#%7B%22v%22%3A%22abc%22%7D", shadowOf(player).getLastLoadedUrl());
        assertTrue(d.until(() -> ReflectionHelpers.getField(view(), "mSurfacePackage") != null));
    }

    @Test
    public void onlyTheSixPlayerMessageTypesFromTheMainFrameReachThePage() throws Exception {
        open();
        // An unknown type, a message from outside the main frame and an open with a short id are
        // all dropped. The first event the page gets is therefore the later main-frame state 2.
        assertTrue(d.fromPlayer("{\"t\":\"bogus\"}", Device.PLAYER_ORIGIN, true));
        d.fromPlayer("{\"t\":\"state\",\"s\":1}", Device.PLAYER_ORIGIN, false);
        d.fromPlayer("{\"t\":\"open\",\"id\":\"short\"}", Device.PLAYER_ORIGIN, true);
        d.fromPlayer("{\"t\":\"state\",\"s\":2}", Device.PLAYER_ORIGIN, true);
        assertEquals("{\"t\":\"state\",\"s\":2}", data(d.reply(events)).getString("m"));
    }

    @Test
    public void ytJsRunsInThePlayerYtRectResizesAndYtCloseReleases() throws Exception {
        open();
        data(d.call("ytJs", "{\"js\":\"ytCmd('playVideo')\"}"));
        d.run();
        assertEquals("ytCmd('playVideo')", shadowOf(player).getLastEvaluatedJavascript());
        data(d.call("ytRect", "{\"x\":10,\"y\":20,\"w\":640,\"h\":360}"));
        d.run();
        WindowManager.LayoutParams size = ReflectionHelpers.getField(player.getViewRootImpl(), "mWindowAttributes");
        assertEquals(640, size.width);
        assertEquals(360, size.height);
        assertEquals(10f, view().getTranslationX(), 0f);
        // width is set to 1 by hand. A second ytRect with the same size leaves it at 1, so the
        // window is resized only when the size differs, while a new x still moves the view.
        size.width = 1;
        data(d.call("ytRect", "{\"x\":30,\"y\":20,\"w\":640,\"h\":360}"));
        d.run();
        assertEquals(1, size.width);
        assertEquals(30f, view().getTranslationX(), 0f);
        data(d.call("ytClose", "{}"));
        d.run();
        assertNull(view());
        assertEquals("about:blank", shadowOf(player).getLastLoadedUrl());
        // ytClose removes the view, blanks the player page and unbinds the player's service
        // connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void youtubeLinksOpenAsEventsAndThePlayerBlocksOtherHosts() throws Exception {
        open();
        String ytOpen = d.listen("ytOpen");
        // tap is true when the page's WebViewClient cancels the load. A youtu.be link in the
        // player becomes an open event with its video id, other hosts are cancelled too, and the
        // embed URL loads.
        assertTrue(d.tap(player, "https://youtu.be/dQw4w9WgXcQ"));
        assertEquals("{\"t\":\"open\",\"id\":\"dQw4w9WgXcQ\"}", data(d.reply(events)).getString("m"));
        assertTrue(d.tap(player, "https://notyoutube.com/watch?v=dQw4w9WgXcQ"));
        assertFalse(d.tap(player, "https://www.youtube.com/embed/dQw4w9WgXcQ"));
        // In the app's own WebView a shorts link becomes a ytOpen event, while the app's own
        // origin loads normally.
        assertTrue(d.tap(d.webView(), "https://m.youtube.com/shorts/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", data(d.reply(ytOpen)).getString("id"));
        assertFalse(d.tap(d.webView(), "https://webapp.example/sala"));
    }

    @Test
    public void pausingTheAppPausesThePlayer() throws Exception {
        open();
        d.controller.pause();
        d.run();
        // The pause script checks that window.ytCmd exists before calling it.
        assertEquals("window.ytCmd&&ytCmd('pauseVideo')", shadowOf(player).getLastEvaluatedJavascript());
    }
}
