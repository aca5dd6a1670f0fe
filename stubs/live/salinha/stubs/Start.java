// The start command (see the README): Robolectric starts MainActivity as Android does, on the
// Device stand-in, and this plays the page from the calls file named by -Dcalls, a line each:
//   method {json options}             a call of the plugin, through Capacitor's bridge
//   addListener {"eventName":"..."}   the page listens to an event
//   player {json}                     a message from the YouTube player page
//   tap URL, playerTap URL            a link tapped in the app page, in the player
// It prints each answer and event and what the device shows, and plays the signed-in browser when
// the app opens the sign-in address, with the stand-in for the sign-in (SignIn).
package live.salinha.stubs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern SIGN_IN = Pattern.compile("https://webapp\\.example/#desktop=(\\w+)");

    @Test
    public void start() throws Exception {
        try (SignIn signIn = new SignIn()) {
            Device d = new Device();
            d.show = s -> {
                System.out.println("device: " + s);
                Matcher m = SIGN_IN.matcher(s);
                if (m.find()) signIn.approve(m.group(1));
            };
            Map<String, String> events = new HashMap<>();
            for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] p = line.trim().split(" ", 2);
                String arg = p.length > 1 ? p[1] : "{}";
                switch (p[0]) {
                    case "player" -> d.fromPlayer(arg, Device.PLAYER_ORIGIN, true);
                    case "tap" -> System.out.println("load cancelled: " + d.tap(d.webView(), arg));
                    case "playerTap" -> System.out.println("load cancelled: " + d.tap(d.player(), arg));
                    case "addListener" -> {
                        String event = new JSONObject(arg).getString("eventName");
                        events.put(d.listen(event), event);
                    }
                    default -> {
                        JSONObject r = d.reply(d.send(p[0], arg));
                        System.out.println(p[0] + ": " + (r == null ? "no answer" : !r.optBoolean("success")
                                ? "error " + r.opt("error") : r.has("data") ? r.get("data") : "ok"));
                    }
                }
                d.run();
                Thread.sleep(100);
                d.run();
                for (JSONObject r : d.replies) {
                    String event = events.get(r.optString("callbackId"));
                    if (event != null) { d.replies.remove(r); System.out.println("event " + event + ": " + r.optJSONObject("data")); }
                }
            }
        }
    }
}
