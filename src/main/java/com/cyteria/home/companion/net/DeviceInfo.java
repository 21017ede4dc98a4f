package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Field names follow the JSON keys given in SerializedName; the empty constructor is kept for
 * deserializers. Serializable, so a FallEvent passed as an extra keeps its device and resolution.
 */
public class DeviceInfo implements Serializable {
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
