/*
 * Bridges Dart code on bls_channel to the static BLSBleLight SDK in both directions. Dart calls
 * enter onMethodCall, which reads named arguments per method name, calls the SDK and replies.
 * Devices cross the channel as maps with the keys did, name, type, addr, groupId and key, which
 * convertMapToDeviceInfo turns into BLEDeviceInfo objects. In the other direction, scan and
 * heartbeat listeners registered on attach turn SDK events into maps and push them to Dart on the
 * main thread. The channel and context are set on attach, and detach clears the handler and both
 * SDK listeners.
 */
package cn.milalor.house;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.bean.BLEDeviceInfo;
import cn.com.broadlink.blelight.interfaces.OnDevScanCallback;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLSPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Set on attach. It receives Dart calls and also carries scan and heartbeat events back to
     * Dart.
     */
    private MethodChannel channel;
    /**
     * This is the application context from the binding, not an activity, which is why
     * openNativeActivity adds a new-task flag.
     */
    private Context context;
    private OnDevScanCallback devScanCallback;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "bls_channel");
        channel.setMethodCallHandler(this);
        // Both SDK listeners are registered as soon as the plugin attaches, before any Dart call
        // arrives.
        initCallbacks();
        initHeartCallBacks();
    }

    private void initHeartCallBacks(){
        BLSBleLight.setOnHeartBeatCallback((addr, groupId, statusVersion) -> {
            try {
                Map<String, Object> deviceMap = new HashMap<>();
                // Each heartbeat becomes a map with the keys addr, groupId and version, sent to
                // Dart as onDeviceHeartBeat.
                deviceMap.put("addr", addr);
                deviceMap.put("groupId", groupId);
                deviceMap.put("version", statusVersion);
                Log.d("BLSPlugin","setOnHeartBeatCallback");
                // Posting to the main looper moves invokeMethod onto the main thread, which
                // Flutter requires for channel calls whatever thread the SDK calls back on.
                new Handler(Looper.getMainLooper()).post(() -> {
                    channel.invokeMethod("onDeviceHeartBeat", deviceMap);
                });
            } catch (Exception e) {
                // An exception while building the map is printed and that event is dropped instead
                // of propagating into the SDK callback.
                e.printStackTrace();
            }
        });
    }

    private void initCallbacks() {
        BLSBleLight.setOnDevScanCallback(device -> {
            try {
                Map<String, Object> deviceMap = new HashMap<>();
                // Scan events carry did, name, type, key, high and cnt, but not the addr and
                // groupId that the query replies include.
                deviceMap.put("did", device.did);
                deviceMap.put("name", device.name);
                deviceMap.put("type", device.type);
                deviceMap.put("key", device.key);
                deviceMap.put("high", device.high);
                deviceMap.put("cnt", device.cnt);
                // 使用主线程调用
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The check runs on the main thread when the posted task executes, not when
                    // the SDK delivers the event.
                    if (channel != null) {
                        channel.invokeMethod("onDeviceScan", deviceMap);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // After detach, no Dart calls are handled and no scan or heartbeat events arrive from the SDK.
        channel.setMethodCallHandler(null);
        BLSBleLight.setOnDevScanCallback(null);
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Each case replies once through result, and an unknown method name falls through to
        // notImplemented.
        switch (call.method) {
            case "start":
                // The reply is the string "true", not a boolean, so Dart receives a String here.
                result.success("true");
                break;
            case "initSDK": {
                String appId = call.argument("appId");

                result.success(true);
                break;
            }

            case "controlWithDevice": {

                // Values read into int are unboxed. A missing key throws NullPointerException, and
                // a Dart int beyond 32 bits arrives as Long and throws ClassCastException.
                int devAddr = call.argument("devAddr");
                String command = call.argument("command");

                boolean controlResult = BLSBleLight.controlWithDevice(devAddr, command);
                result.success(controlResult);
                break;
            }

            case "generateLightCommandWithState": {
                // Unboxing to boolean means pwr must be present and sent as a Dart bool.
                boolean pwr = call.argument("pwr");
                int lightness = call.argument("lightness");


                String lightCommand = BLSBleLight.generateLightCommandWithState(pwr, lightness);
                result.success(lightCommand);
                break;
            }

            case "supperPanelBindWithAddr": {
                int addr = call.argument("addr");
                int number = call.argument("number");
                int kind = call.argument("kind");
                int fixedGroupId = call.argument("fixedGroupId");
                String command = call.argument("command");

                // The SDK argument order differs from the reading order: fixedGroupId is passed
                // third and kind fourth.
                boolean bindResult = BLSBleLight.supperPanelBindWithAddr(addr,number,fixedGroupId,kind);
                result.success(bindResult);
                break;
            }

            case "setRemoteControlServer": {
                String host = call.argument("host");
                String license = call.argument("license");

                result.success(true);
                break;
            }

            case "sendDiscResWithDevice": {
                // The whole argument map is treated as one device map and converted field by
                // field.
                BLEDeviceInfo device = convertMapToDeviceInfo(call.arguments());
                boolean discResult = BLSBleLight.sendDiscResWithDevice(device);
                Log.d("BLSPlugin","sendDiscResWithDevice:" + discResult);
                // The second log line prints whether the converted device is null, not its
                // contents.
                Log.d("BLSPlugin", "sendDiscResWithDevicedata:" + (device == null));
                result.success(discResult);
                break;
            }

            case "addDevice": {
                // addDevice takes the same flat device map as sendDiscResWithDevice.
                BLEDeviceInfo device = convertMapToDeviceInfo(call.arguments());
                boolean addResult = BLSBleLight.addDevice(device);
                result.success(addResult);
                break;
            }

            case "stopBleReceiveService": {
                boolean stopResult = BLSBleLight.stopBleReceiveService();
                result.success(stopResult);
                break;
            }

            case "generateOneDeviceAddr": {
                try {
                    // Any exception from the SDK becomes a successful reply of 1, so Dart sees no
                    // error from this call.
                    int addrResult = BLSBleLight.generateOneDeviceAddr();
                    result.success(addrResult);
                }catch (Exception e){
                    result.success(1);
                }
                break;
            }

            case "startBleReceiveService": {
                boolean startResult = BLSBleLight.startBleReceiveService();
                result.success(startResult);
                break;
            }

            case "checkBluetoothStatus":
                // The SDK's permission check is what Dart receives as the Bluetooth status.
                boolean permission = BLSBleLight.checkPermission();
                result.success(permission);
                break;
            case "resetAddr": {
                String did = call.argument("did");
                int newAddr = call.argument("newAddr");
                result.success(true);
                break;
            }

            case "queryDevicesWithGroupId": {
                int groupId = call.argument("groupId");

                List<BLEDeviceInfo> devices = BLSBleLight.queryDevicesWithGroupId(groupId);
                List<Map<String, Object>> devicesList = new ArrayList<>();
                // Each device is flattened to the keys convertMapToDeviceInfo reads back, so a map
                // from this list can be passed straight to addDevice, or nested as deviceInfo for
                // setGroupAddr.
                for (BLEDeviceInfo device : devices) {
                    Map<String, Object> deviceMap = new HashMap<>();
                    deviceMap.put("did", device.did);
                    deviceMap.put("name", device.name);
                    deviceMap.put("type", device.type);
                    deviceMap.put("addr", device.addr);
                    deviceMap.put("groupId", device.groupId);
                    deviceMap.put("key", device.key);
                    devicesList.add(deviceMap);
                }

                Log.d("BLSPlugin","queryDevicesWithGroupId:" + devices.toArray());
                result.success(devicesList);
                break;
            }

            case "setGroupAddr": {
                // This case expects a nested deviceInfo map plus a top-level groupId, and uses
                // only addr from the nested map. For example, {deviceInfo: {addr: 5, ...},
                // groupId: 2} calls setGroupAddrWithDevice(5, 2).
                Map<String, Object> arguments = (Map<String, Object>) call.arguments;
                Map<String, Object> deviceInfoMap = (Map<String, Object>) arguments.get("deviceInfo");
                int groupAddr = call.argument("groupId");


                boolean success = BLSBleLight.setGroupAddrWithDevice(convertMapToDeviceInfo(deviceInfoMap).addr,groupAddr);
                result.success(success);
                break;
            }

            case "queryDeviceInfoWithDid": {
                String did = call.argument("did");

                // The reply uses the same six keys as queryDevicesWithGroupId, so Dart can parse
                // both replies the same way.
                BLEDeviceInfo deviceInfo =  BLSBleLight.queryDeviceInfoWithDid(did);
                Map<String, Object> deviceMap = new HashMap<>();
                deviceMap.put("did", deviceInfo.did);
                deviceMap.put("name", deviceInfo.name);
                deviceMap.put("type", deviceInfo.type);
                deviceMap.put("addr", deviceInfo.addr);
                deviceMap.put("groupId", deviceInfo.groupId);
                deviceMap.put("key", deviceInfo.key);

                result.success(deviceMap);
                break;
            }

            case "setBLEControlKey": {
                String controlKey = call.argument("key");


                boolean success = BLSBleLight.setBLEControlKey(controlKey);
                result.success(success);
                break;
            }

            case "removeDevice": {
                String did = call.argument("did");

                boolean success =
                        BLSBleLight.removeDevice(did);
                result.success(success);
                break;
            }

            case "removeAllDevice": {
                // The reply is true once the SDK call returns, without a status from the SDK.
                BLSBleLight.removeAllDevice();
                result.success(true);
                break;
            }

            case "setOnDevScanCallback": {
                Log.d(this.toString(),"setOnDevScanCallback");
                result.success(true);
                break;
            }

            case "setOnHeartBeatCallback": {


                result.success(true);
                break;
            }

            case "startBLEDeviceConfig": {
                result.success(true);
                break;

            }

            case "callNull": {
                // Dart's "callNull" stops the receive service and gateway configuration before the
                // reply of true.
                stopBleReceiveAndGatewayConfig();
                result.success(true);
                break;
            }

            case "sendStartDiscoverPackage": {
                // Dart receives the SDK's own boolean result for sending the discover package.
                boolean success = BLSBleLight.sendStartDiscoverPackage();
                result.success(success);
                break;
            }

            case "activity": {
                // This opens BLSActivity, whose engine answers "pay" on bls_channel.
                openNativeActivity();
                result.success(true);
                break;
            }

            default:
                result.notImplemented();
        }
    }

    private void openNativeActivity() {
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity
        // context such as the application context stored on attach.
        context.startActivity(new Intent(context, BLSActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void stopBleReceiveAndGatewayConfig(){

        // There are three stops in a fixed order: the receive service, its delayed stop, then
        // gateway configuration.
        BLSBleLight.stopBleReceiveService();

        BLSBleLight.stopBleReceiveServiceDelay();
        BLSBleLight.stopGatewayConfig();
    }

    /**
     * 将Map转换为BLEDeviceInfo
     */
    private BLEDeviceInfo convertMapToDeviceInfo(Map<String, Object> deviceMap) {
        // Values are cast to String or Integer, so a Dart int beyond 32 bits arrives as Long and
        // throws ClassCastException. A key absent from the map yields null.
        BLEDeviceInfo deviceInfo = new BLEDeviceInfo();
        deviceInfo.did = (String) deviceMap.get("did");
        deviceInfo.name = (String) deviceMap.get("name");
        deviceInfo.type = (Integer) deviceMap.get("type");
        deviceInfo.addr = (Integer) deviceMap.get("addr");
        deviceInfo.key = (String) deviceMap.get("key");
        deviceInfo.groupId = (Integer) deviceMap.get("groupId");
        return deviceInfo;
    }


}
