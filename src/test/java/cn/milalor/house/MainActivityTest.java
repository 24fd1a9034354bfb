package cn.milalor.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import cn.com.broadlink.blelight.BLSBleLight;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.MissingPluginException;
import io.flutter.plugin.common.BinaryMessenger.PlatformException;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Launches the app from its launcher intent, as the host does, and calls it as the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;
    /**
     * Calls the app invokes toward Dart on "bls_channel", in arrival order; tests read them by
     * index and clear them between phases.
     */
    private final List<MethodCall> events = new ArrayList<>();

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.milalor.house");
        // Checks that the manifest's launcher intent targets MainActivity; with no launcher,
        // getLaunchIntentForPackage gives null and this line fails with a NullPointerException.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener("bls_channel", events::add);
        // BLSBleLight's device table is static and outlives each activity, so it is emptied before
        // every test; lights put in range and lights found by discovery are not cleared by this
        // call.
        dart("removeAllDevice", null);
    }

    private Object dart(String method, Object arguments) {
        Object answer = messenger.invokeFromDart("bls_channel", method, arguments);
        // Runs the main-looper tasks that are already due, so work the call posted reaches events
        // before the test asserts; a task delayed to a later time stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private void addDevice(String did, int addr, int groupId) {
        dart("addDevice", Map.of("did", did, "name", "lamp", "type", 7, "addr", addr, "key", "k", "groupId", groupId));
    }

    @Test
    public void startAttachesPluginAndVersionChannel() {
        // start answers the string "true", not a Boolean as the acknowledged calls below do.
        assertEquals("true", dart("start", null));
        assertEquals(Map.of("hash", "09f44d0", "branch", "feature/market"),
                messenger.invokeFromDart("cn.milalor.house/version", "getGitInfo", null));
        // getGitInfo answering shows that a handler is set on the version channel, so this
        // MissingPluginException can only come from that handler calling notImplemented.
        assertThrows(MissingPluginException.class,
                () -> messenger.invokeFromDart("cn.milalor.house/version", "getVersion", null));
    }

    @Test
    public void acknowledgedCallsAnswerTrue() {
        for (String method : List.of("setOnDevScanCallback", "setOnHeartBeatCallback", "startBLEDeviceConfig")) {
            assertEquals(true, dart(method, null));
        }
        assertEquals(true, dart("initSDK", Map.of("appId", "a")));
        assertEquals(true, dart("setRemoteControlServer", Map.of("host", "h", "license", "l")));
        assertEquals(true, dart("resetAddr", Map.of("did", "d", "newAddr", 4)));
    }

    @Test
    public void bluetoothStatusFollowsTheAdapter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(true, dart("checkBluetoothStatus", null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, dart("checkBluetoothStatus", null));
    }

    @Test
    public void discoveryReportsLightsWhileReceiving() {
        BLSBleLight.putInRange("d1", "lamp", 7, "k", 1, 3);
        dart("startBleReceiveService", null);
        assertEquals(true, dart("sendStartDiscoverPackage", null));
        // The scan event carries the light's fields from putInRange but no addr or groupId.
        assertEquals("onDeviceScan", events.get(0).method);
        assertEquals(Map.of("did", "d1", "name", "lamp", "type", 7, "key", "k", "high", 1, "cnt", 3),
                events.get(0).arguments);
        // Answers true only because d1 was found by the discovery above.
        assertEquals(true, dart("sendDiscResWithDevice",
                Map.of("did", "d1", "name", "lamp", "type", 7, "addr", 5, "key", "k", "groupId", 2)));

        events.clear();
        dart("stopBleReceiveService", null);
        dart("sendStartDiscoverPackage", null);
        dart("startBleReceiveService", null);
        // The service is receiving again, so the empty events after the next discovery show that
        // callNull keeps scan results from reaching Dart.
        assertEquals(true, dart("callNull", null));
        dart("sendStartDiscoverPackage", null);
        assertEquals(List.of(), events);
    }

    @Test
    public void deviceListKeepsDevicesAndGroups() {
        assertEquals(1, dart("generateOneDeviceAddr", null));
        addDevice("d1", 1, 2);
        assertEquals(2, dart("generateOneDeviceAddr", null));
        // The nested deviceInfo names d1 by its addr 1; the outer groupId 3 is the new group that
        // the query below finds.
        assertEquals(true, dart("setGroupAddr",
                Map.of("deviceInfo", Map.of("did", "d1", "type", 7, "addr", 1, "groupId", 2), "groupId", 3)));
        assertEquals(List.of(Map.of("did", "d1", "name", "lamp", "type", 7, "addr", 1, "groupId", 3, "key", "k")),
                dart("queryDevicesWithGroupId", Map.of("groupId", 3)));
        assertEquals("d1", ((Map<?, ?>) dart("queryDeviceInfoWithDid", Map.of("did", "d1"))).get("did"));
        assertEquals(true, dart("removeDevice", Map.of("did", "d1")));
        // A did that is no longer stored answers with an error, not a null map.
        assertThrows(PlatformException.class, () -> dart("queryDeviceInfoWithDid", Map.of("did", "d1")));
    }

    @Test
    public void controlSendsCommandAndHeartBeatReachesDart() {
        addDevice("d1", 4, 2);
        assertEquals(true, dart("setBLEControlKey", Map.of("key", "secret")));
        String command = (String) dart("generateLightCommandWithState", Map.of("pwr", true, "lightness", 80));
        assertEquals("0150", command);
        assertEquals(true, dart("controlWithDevice", Map.of("devAddr", 4, "command", command)));
        assertEquals("onDeviceHeartBeat", events.get(0).method);
        // The heartbeat repeats the address and group of the stored device at address 4.
        assertEquals(4, (int) events.get(0).argument("addr"));
        assertEquals(2, (int) events.get(0).argument("groupId"));
        assertTrue(events.get(0).<Integer>argument("version") > 0);
        // No stored device has address 9, so nothing is sent and no heartbeat follows.
        assertEquals(false, dart("controlWithDevice", Map.of("devAddr", 9, "command", command)));
    }

    @Test
    public void superPanelBindsStoredPanelOnly() {
        addDevice("panel", 6, 0);
        Map<String, Object> bind = Map.of("addr", 6, "number", 1, "kind", 2, "fixedGroupId", 3, "command", "01");
        assertEquals(true, dart("supperPanelBindWithAddr", bind));
        dart("removeAllDevice", null);
        // With the table emptied, address 6 names no stored device and the bind fails.
        assertEquals(false, dart("supperPanelBindWithAddr", bind));
    }

    @Test
    public void errorsAnswerTheDartSide() {
        assertThrows(MissingPluginException.class, () -> dart("noSuchMethod", null));
        PlatformException error = assertThrows(PlatformException.class,
                () -> dart("controlWithDevice", Map.of("command", "0150")));
        // "error" is the code invokeFromDart gives when the handler throws.
        assertEquals("error", error.code);
    }

    @Test
    public void activityOpensBLSActivityThatAnswersPay() {
        assertEquals(true, dart("activity", null));
        // Robolectric records the started activity instead of launching it, so the test builds
        // BLSActivity from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BLSActivity.class.getName(), started.getComponent().getClassName());
        // BLSActivity has its own engine and messenger, separate from MainActivity's.
        BinaryMessenger screen = Robolectric.buildActivity(BLSActivity.class, started).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
        assertEquals(Map.of("success", "success", "message", "message"),
                screen.invokeFromDart("bls_channel", "pay", Map.of("orderId", "o1", "amount", 9.5)));
        // Without amount, pay answers INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", assertThrows(PlatformException.class,
                () -> screen.invokeFromDart("bls_channel", "pay", Map.of("orderId", "o1"))).code);
        // bls_channel on this screen handles pay but not MainActivity's start.
        assertThrows(MissingPluginException.class, () -> screen.invokeFromDart("bls_channel", "start", null));
    }

    @Test
    public void destroyDetachesPlugin() {
        // Destroying runs FlutterActivity.onDestroy, which destroys the engine and so detaches
        // every plugin.
        controller.destroy();
        assertThrows(MissingPluginException.class, () -> dart("start", null));
        // Driving the SDK directly, with receiving on and a light in range, still sends nothing to
        // Dart, so the detached plugin no longer forwards scan results.
        BLSBleLight.putInRange("d1", "lamp", 7, "k", 1, 3);
        BLSBleLight.startBleReceiveService();
        BLSBleLight.sendStartDiscoverPackage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
    }
}
