/*
 * Runs a scripted session that prints every answer and event instead of asserting: call() catches
 * RuntimeExceptions, so a failure such as MissingPluginException prints as the answer and the run
 * goes on. launch() builds whichever activity an intent names, and listenAsDart points messenger
 * at that activity's engine, so each call goes to the activity attached last. Values flow between
 * calls: the generated address and light command feed the later device record and control call.
 */
package cn.milalor.house;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.com.broadlink.blelight.BLSBleLight;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * The README's start: Robolectric, as the host, launches the app from its manifest's launcher
 * intent; this class, as the Dart side, sends a short run of calls and prints each answer and each
 * event that the app sends back, opens BLSActivity and pays on it, then destroys MainActivity.
 * Run with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private BinaryMessenger messenger;

    /**
     * Returns the exception itself on failure, prints the line, then idles the main looper so
     * posted work runs before the next call.
     */
    private Object call(String channel, String method, Object arguments) {
        Object answer;
        try {
            answer = messenger.invokeFromDart(channel, method, arguments);
        } catch (RuntimeException e) {
            answer = e;
        }
        System.out.println(channel + " " + method + " " + arguments + " -> " + answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * Loads the class named in the intent's component, so the same code launches MainActivity from
     * the launcher intent and BLSActivity from a started intent; a class that is not an Activity
     * fails asSubclass with ClassCastException.
     */
    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private void listenAsDart(ActivityController<? extends Activity> launched) {
        System.out.println("launched " + launched.get().getClass().getSimpleName());
        // The cast requires the launched activity to extend FlutterActivity.
        messenger = ((FlutterActivity) launched.get()).getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Each engine has its own messenger, so setting this listener on BLSActivity's messenger
        // leaves MainActivity's listener in place on its own.
        messenger.setDartListener("bls_channel", event ->
                System.out.println("event to Dart: " + event.method + " " + event.arguments));
    }

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> main = launch(RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("cn.milalor.house"));
        listenAsDart(main);

        call("cn.milalor.house/version", "getGitInfo", null);
        call("bls_channel", "start", null);
        // Only lights in range when sendStartDiscoverPackage runs, with the receive service on,
        // answer discovery.
        BLSBleLight.putInRange("a4c1380f0001", "Desk lamp", 1, "k1", 1, 1);
        BLSBleLight.putInRange("a4c1380f0002", "Hall light", 2, "k2", 1, 1);
        call("bls_channel", "startBleReceiveService", null);
        call("bls_channel", "sendStartDiscoverPackage", null);
        // The address printed here is reused for the device record and the control call; if the
        // call failed, addr holds the exception object.
        Object addr = call("bls_channel", "generateOneDeviceAddr", null);
        Map<String, Object> device = Map.of("did", "a4c1380f0001", "name", "Desk lamp", "type", 1,
                "key", "k1", "addr", addr, "groupId", 1);
        // Answers discovery with the address before the device is stored, so controlWithDevice
        // then finds a stored device at addr.
        call("bls_channel", "sendDiscResWithDevice", device);
        call("bls_channel", "addDevice", device);
        call("bls_channel", "queryDevicesWithGroupId", Map.of("groupId", 1));
        Object command = call("bls_channel", "generateLightCommandWithState", Map.of("pwr", true, "lightness", 60));
        call("bls_channel", "controlWithDevice", Map.of("devAddr", addr, "command", command));
        call("bls_channel", "activity", null);

        // Kept because listenAsDart is about to rebind messenger to BLSActivity's engine.
        BinaryMessenger mainMessenger = messenger;
        // The activity call only recorded a started intent; it is launched here.
        listenAsDart(launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        call("bls_channel", "pay", Map.of("orderId", "20261216-0001", "amount", 99.5));

        main.destroy();
        System.out.println("MainActivity destroyed");
        // Back on MainActivity's messenger after destroy, start prints a MissingPluginException as
        // its answer.
        messenger = mainMessenger;
        call("bls_channel", "start", null);
    }
}
