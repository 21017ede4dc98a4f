/*
 * Gson-mapped body holding one Base64 image string, sent by the caregiver image upload call.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

public class ImageUpload {
    @SerializedName("imageBase64")
    private String imageBase64;

    public ImageUpload(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
