package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

/**
 * Field names follow the JSON keys given in SerializedName; the empty constructor is kept for
 * deserializers.
 */
public class DeviceInfo {
    @SerializedName("resolution")
    private String resolution;
    @SerializedName("deviceId")
    private String deviceId;

    public DeviceInfo() {
    }

    public DeviceInfo(String deviceId, String resolution) {
        this.deviceId = deviceId;
        this.resolution = resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getResolution() {
        return resolution;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
