/*
 * Gson-mapped device record whose display name falls back to the room type.
 */
package com.cyteria.home.companion.cache;

import com.google.gson.annotations.SerializedName;
import com.cyteria.home.companion.presentation.device.DeviceType;

public class DeviceInfo {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("name")
    private String name;

    @SerializedName("imageUri")
    private String imageUri;

    @SerializedName("roomType")
    private int roomType;

    public String getDeviceId() {
        return deviceId;
    }


    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public int getRoomType() {
        return roomType;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getDisplayName() {
        // A stored name wins. Without one, roomType indexes DeviceType.values(), so it must be a
        // valid ordinal: 0 gives the first constant's name, and an out-of-range value throws.
        return name == null ? DeviceType.values()[roomType].name() : name;
    }
}
