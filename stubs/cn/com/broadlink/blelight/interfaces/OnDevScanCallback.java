// Stand-in for the BLE-light SDK's scan callback: a light that answered discovery.
package cn.com.broadlink.blelight.interfaces;

import cn.com.broadlink.blelight.bean.BLEDeviceInfo;

public interface OnDevScanCallback {
    void onDevScan(BLEDeviceInfo device);
}
