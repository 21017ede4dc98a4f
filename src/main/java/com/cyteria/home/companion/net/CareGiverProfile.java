/*
 * Gson-mapped body used to update a caregiver's entry for one device. The name, id and a Base64
 * image string are fixed at construction, and only the name and id can be read back.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

public class CareGiverProfile {
    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    @SerializedName("imageBase64")
    private String imageBase64;

    public CareGiverProfile(String name, String id, String imageBase64) {
        this.name = name;
        this.id = id;
        this.imageBase64 = imageBase64;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
