/*
 * Holds one device status string and its timestamp in milliseconds, read from the JSON keys status
 * and timestamp through Gson; DeviceStateManager rewrites the status in place.
 */
package com.cyteria.home.companion.cache;

import com.google.gson.annotations.SerializedName;

public class DeviceStatus {
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("status")
    private String status;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
