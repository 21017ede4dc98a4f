package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a device group (home) update; the group id travels in the path, not here.
 */
public class DeviceGroupUpdate {
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("comments")
    private String comments;

    public DeviceGroupUpdate(String name, String address, String comments) {
        this.name = name;
        this.address = address;
        this.comments = comments;
    }
}
