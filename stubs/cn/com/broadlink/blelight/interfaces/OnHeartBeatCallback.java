// Stand-in for the BLE-light SDK's heartbeat callback: a light's address, group and status version.
package cn.com.broadlink.blelight.interfaces;

public interface OnHeartBeatCallback {
    void onHeartBeat(int addr, int groupId, int statusVersion);
}
