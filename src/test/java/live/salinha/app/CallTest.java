/*
 * Checks call audio through callStart, callStop, mediaMode, audioOutputs and setAudioOutput,
 * called as the page calls them. device builds an AudioDeviceInfo of a given type and writes its
 * id into the nested mPort.mHandle.mId field, which getId then returns. offer makes those devices
 * the shadow AudioManager's available communication devices. It also returns the manager, so tests
 * read the mode and the chosen device.
 */
package live.salinha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class CallTest extends DeviceTest {

    // A device that the phone offers for calls, with its id.
    static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mPort"), "mHandle"), "mId", id);
        return d;
    }

    AudioManager offer(AudioDeviceInfo... devices) {
        AudioManager am = app.getSystemService(AudioManager.class);
        shadowOf(am).setAvailableCommunicationDevices(List.of(devices));
        return am;
    }

    @Test
    public void callStartRunsTheServiceOnTheSpeakerAndCallStopStopsIt() throws Exception {
        // An earpiece and a speaker are offered and no speaker option is given, and the speaker
        // (id 2) is chosen.
        AudioManager am = offer(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
        data(d.call("callStart", "{\"title\":\"Na salinha\",\"text\":\"com Ana\"}"));
        assertTrue(CallService.running);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(2, am.getCommunicationDevice().getId());
        // services maps each running started service by class name, and the foreground
        // notification is read from that instance.
        Notification n = shadowOf((CallService) d.services.get(CallService.class.getName()).get()).getLastForegroundNotification();
        assertEquals("Na salinha", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com Ana", n.extras.getString(Notification.EXTRA_TEXT));

        data(d.call("callStop", "{}"));
        assertFalse(CallService.running);
        // After callStop, Device holds no running started service, because the stop destroyed
        // CallService.
        assertTrue(d.services.isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void callStartKeepsAHeadsetOrTakesTheSavedOutput() throws Exception {
        AudioManager am = offer(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
        data(d.call("callStart", "{}"));
        // With a wired headset offered, callStart leaves the communication device unset rather
        // than choosing the speaker.
        assertNull(am.getCommunicationDevice());
        data(d.call("callStop", "{}"));
        // id 2 is saved outside a call. The device is then cleared and the offer changed, so the
        // next callStart shows the saved id wins even with speaker false.
        data(d.call("setAudioOutput", "{\"id\":2}"));
        am.clearCommunicationDevice();
        offer(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
        data(d.call("callStart", "{\"speaker\":false}"));
        assertEquals(2, am.getCommunicationDevice().getId());
    }

    @Test
    public void mediaModeGivesCommunicationModeBackOnlyDuringACall() throws Exception {
        AudioManager am = offer(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
        // Outside a call, off leaves the mode normal. Inside one, on drops to normal and off
        // brings communication mode back.
        data(d.call("mediaMode", "{\"on\":false}"));
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        data(d.call("callStart", "{}"));
        data(d.call("mediaMode", "{\"on\":true}"));
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        data(d.call("mediaMode", "{\"on\":false}"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        data(d.call("callStop", "{}"));
    }

    @Test
    public void audioOutputsListsTheDevicesAndSetAudioOutputSavesAndApplies() throws Exception {
        AudioManager am = offer(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_TELEPHONY, 4),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
        // ok is true for an offered id and false for 9, which no offered device has.
        assertTrue(data(d.call("setAudioOutput", "{\"id\":2}")).getBoolean("ok"));
        assertEquals(2, am.getCommunicationDevice().getId());
        JSONObject r = data(d.call("audioOutputs", "{}"));
        assertEquals(2, r.getInt("current"));
        JSONArray list = r.getJSONArray("list");
        // Three devices are offered but only two are listed, because the telephony device (id 4)
        // is left out. The earpiece comes first with its display name.
        assertEquals(2, list.length());
        assertEquals("📱 Fone do celular (de ligação)", list.getJSONObject(0).getString("name"));
        assertEquals(2, list.getJSONObject(1).getInt("id"));
        assertEquals("🔊 Alto-falante", list.getJSONObject(1).getString("name"));
        assertFalse(data(d.call("setAudioOutput", "{\"id\":9}")).getBoolean("ok"));
    }
}
