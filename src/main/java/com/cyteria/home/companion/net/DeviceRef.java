/*
 * Carries one device identifier, mapped to the JSON key deviceId, with a getter but no setter.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

public class DeviceRef
{
    @SerializedName("deviceId")
    private String deviceId;

    public String getDeviceId()
    {
        return deviceId;
    }
}
