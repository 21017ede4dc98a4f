package com.cyteria.home.companion.cache;

import java.io.Serializable;

/**
 * One device-status push: its type ("status" or "unpair"), the device, its status and the time
 * (epoch ms as text). Serializable so it can travel in an Intent extra.
 */
public class DeviceStatusItem implements Serializable {
    private final String type;
    private final String deviceId;
    private final String status;
    private final String timestamp;
    private final String deviceName;

    public DeviceStatusItem(String type, String deviceId, String status, String timestamp, String deviceName) {
        this.type = type;
        this.deviceId = deviceId;
        this.status = status;
        this.timestamp = timestamp;
        this.deviceName = deviceName;
    }

    public String getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
