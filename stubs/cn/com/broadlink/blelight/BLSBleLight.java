// Stand-in for the BLE-light SDK (a device SDK that can't be had). It keeps the SDK's device table,
// addresses, groups, control key and panel bindings for real; the radio and the lights are
// stood in for by the lights put in range with putInRange.
package cn.com.broadlink.blelight;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import cn.com.broadlink.blelight.bean.BLEDeviceInfo;
import cn.com.broadlink.blelight.interfaces.OnDevScanCallback;
import cn.com.broadlink.blelight.interfaces.OnHeartBeatCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BLSBleLight {
    private static final Map<String, BLEDeviceInfo> devices = new LinkedHashMap<>();
    private static final Map<String, BLEDeviceInfo> inRange = new LinkedHashMap<>();
    private static final Map<String, BLEDeviceInfo> found = new HashMap<>();
    private static final Map<String, Integer> panelBindings = new HashMap<>();
    private static OnDevScanCallback devScanCallback;
    private static OnHeartBeatCallback heartBeatCallback;
    private static boolean receiving;
    private static String controlKey;
    private static int statusVersion;

    /** Stand-in only: puts a light in radio range, where it answers discovery. */
    public static void putInRange(String did, String name, int type, String key, int high, int cnt) {
        BLEDeviceInfo light = new BLEDeviceInfo();
        light.did = did;
        light.name = name;
        light.type = type;
        light.key = key;
        light.high = high;
        light.cnt = cnt;
        inRange.put(did, light);
    }

    public static void setOnDevScanCallback(OnDevScanCallback callback) {
        devScanCallback = callback;
    }

    public static void setOnHeartBeatCallback(OnHeartBeatCallback callback) {
        heartBeatCallback = callback;
    }

    /** Whether Bluetooth is there and on. */
    public static boolean checkPermission() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean startBleReceiveService() {
        receiving = true;
        return true;
    }

    public static boolean stopBleReceiveService() {
        receiving = false;
        return true;
    }

    public static void stopBleReceiveServiceDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(BLSBleLight::stopBleReceiveService, 1000);
    }

    /** Nothing in this stand-in configures a gateway, so there is nothing to stop. */
    public static void stopGatewayConfig() {
    }

    /** Each light in range answers; its answer is received while the receive service runs. */
    public static boolean sendStartDiscoverPackage() {
        for (BLEDeviceInfo light : inRange.values()) {
            if (receiving) {
                found.put(light.did, light);
                if (devScanCallback != null) {
                    devScanCallback.onDevScan(light);
                }
            }
        }
        return true;
    }

    /** Gives a light that answered discovery its address and group. */
    public static boolean sendDiscResWithDevice(BLEDeviceInfo device) {
        BLEDeviceInfo light = found.get(device.did);
        if (light == null) {
            return false;
        }
        light.addr = device.addr;
        light.groupId = device.groupId;
        return true;
    }

    public static int generateOneDeviceAddr() {
        int addr = 1;
        while (deviceWithAddr(addr) != null) {
            addr++;
        }
        return addr;
    }

    public static boolean addDevice(BLEDeviceInfo device) {
        devices.put(device.did, device);
        return true;
    }

    public static List<BLEDeviceInfo> queryDevicesWithGroupId(int groupId) {
        List<BLEDeviceInfo> result = new ArrayList<>();
        for (BLEDeviceInfo device : devices.values()) {
            if (device.groupId == groupId) {
                result.add(device);
            }
        }
        return result;
    }

    /** The stored device with this did, or null. */
    public static BLEDeviceInfo queryDeviceInfoWithDid(String did) {
        return devices.get(did);
    }

    public static boolean setGroupAddrWithDevice(int addr, int groupAddr) {
        BLEDeviceInfo device = deviceWithAddr(addr);
        if (device == null) {
            return false;
        }
        device.groupId = groupAddr;
        return true;
    }

    public static boolean removeDevice(String did) {
        return devices.remove(did) != null;
    }

    public static void removeAllDevice() {
        devices.clear();
    }

    public static boolean setBLEControlKey(String key) {
        controlKey = key;
        return key != null;
    }

    /** Two hex bytes: power (01 on, 00 off) and lightness. */
    public static String generateLightCommandWithState(boolean pwr, int lightness) {
        return String.format("%02X%02X", pwr ? 1 : 0, lightness);
    }

    /** Sends the command to the stored device at addr, which answers with a heartbeat. */
    public static boolean controlWithDevice(int addr, String command) {
        BLEDeviceInfo device = deviceWithAddr(addr);
        if (device == null) {
            return false;
        }
        if (heartBeatCallback != null) {
            heartBeatCallback.onHeartBeat(addr, device.groupId, ++statusVersion);
        }
        return true;
    }

    /** Binds button number of the stored panel at addr to the group fixedGroupId. */
    public static boolean supperPanelBindWithAddr(int addr, int number, int fixedGroupId, int kind) {
        if (deviceWithAddr(addr) == null) {
            return false;
        }
        panelBindings.put(addr + "/" + number, fixedGroupId);
        return true;
    }

    private static BLEDeviceInfo deviceWithAddr(int addr) {
        for (BLEDeviceInfo device : devices.values()) {
            if (device.addr == addr) {
                return device;
            }
        }
        return null;
    }
}
