/*
 * Describes a location by name, address and free-text comments, plus a group id mapped from the
 * JSON key groupId. The constructor and setters cover only name, address and comments, and groupId
 * has no setter, so an object built in code keeps groupId null unless it is filled from JSON.
 * Serializable, so instances can go through Java serialization.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("comments")
    private String comments;

    public LocationInfo(String name, String address, String comments) {
        this.name = name;
        this.address = address;
        this.comments = comments;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getComments() {
        return comments;
    }
}
