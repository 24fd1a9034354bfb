// Stand-in for the BLE-light SDK's device record (the SDK can't be had).
package cn.com.broadlink.blelight.bean;

public class BLEDeviceInfo {
    public String did;
    public String name;
    public int type;
    public String key;
    public int high;
    public int cnt;
    public int addr;
    public int groupId;
}
