package live.salinha.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import live.salinha.stubs.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app started on the device stand-in, with the page's calls going through Capacitor's bridge.
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    Device d;
    Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        d = new Device();
    }

    // The app closes, and with it the player and its service.
    @After
    public void close() {
        d.controller.pause().stop().destroy();
        d.run();
    }

    // What a successful call answered.
    static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }
}
