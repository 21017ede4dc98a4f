/*
 * Describes one fall event with its start and end times, status, type, simulation and learning
 * flags and call duration, on top of the device id and resolution it inherits from DeviceInfo.
 * Each field is mapped to a JSON key, but only a few have getters. copy() builds a new FallEvent
 * carrying every field, inherited ones included.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FallEvent extends DeviceInfo implements Serializable {
    @SerializedName("eventId")
    private String eventId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("timestampStr")
    private String timestampStr;
    @SerializedName("status")
    private String status;
    @SerializedName("type")
    private String type;
    @SerializedName("endTimestamp")
    private long endTimestamp;
    @SerializedName("endTimestampStr")
    private String endTimestampStr;
    @SerializedName("isSimulated")
    private boolean isSimulated;
    @SerializedName("isLearning")
    private boolean isLearning;
    @SerializedName("callDuration")
    private int callDuration;

    public String getEventId() {
        return eventId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    public boolean isLearning() {
        return isLearning;
    }

    public int getCallDuration() {
        return callDuration;
    }

    /**
     * Fields are primitives or immutable Strings, so assigning them is enough; the inherited
     * fields go through DeviceInfo's setters because they are private there.
     */
    public FallEvent copy() {
        FallEvent result = new FallEvent();
        result.eventId = eventId;
        result.timestamp = timestamp;
        result.timestampStr = timestampStr;
        result.status = status;
        result.type = type;
        result.endTimestamp = endTimestamp;
        result.endTimestampStr = endTimestampStr;
        result.isSimulated = isSimulated;
        result.isLearning = isLearning;
        result.callDuration = callDuration;
        result.setResolution(getResolution());
        result.setDeviceId(getDeviceId());
        return result;
    }
}
