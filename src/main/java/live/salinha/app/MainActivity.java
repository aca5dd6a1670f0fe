package live.salinha.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // True while the activity is visible. notice and push messages post a notification only while
    // it is false.
    static boolean visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(SalinhaPlugin.class);
        super.onCreate(savedInstanceState);
        callAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        callAction(intent);
    }

    @Override
    public void onStart() { super.onStart(); visible = true; }

    @Override
    public void onStop() { visible = false; super.onStop(); }

    // An accept or decline tapped on a call notification goes to the plugin, and the call
    // notification goes away.
    private void callAction(Intent i) {
        String action = i.getStringExtra(Notifier.EXTRA_ACTION);
        if (action == null) return;
        Notifier.cancelCall(this);
        SalinhaPlugin.offerCall(action, i.getIntExtra("from", 0), i.getStringExtra("nick"));
    }
}
