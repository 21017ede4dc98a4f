/*
 * Models a room with an id, a name, an image URI and a numeric room type, each mapped to a JSON
 * key. Equality and hashing use only the raw name and id, so the image URI and room type never
 * affect them, and setImageUri leaves a room's place in a hash set unchanged.
 */
package com.cyteria.home.companion.net;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.cyteria.home.companion.presentation.device.DeviceType;

import java.io.Serializable;

public class Room implements Serializable
{
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("imageUri")
    private String imageUri;
    @SerializedName("roomType")
    private int roomType;

    public Room(String name, String id)
    {
        this.name = name;
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setImageUri(String imageUri)
    {
        this.imageUri = imageUri;
    }

    public String getName()
    {
        // An unnamed room falls back to a DeviceType constant: roomType 2 gives the name of the
        // third constant.
        return name == null ? DeviceType.values()[roomType].name() : name;
    }

    public String getImageUri()
    {
        return imageUri;
    }

    public int getRoomType()
    {
        return roomType;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Room room = (Room) o;

        if (name != null ? !name.equals(room.name) : room.name != null) return false;
        return id != null ? id.equals(room.id) : room.id == null;
    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString()
    {
        // Uses the raw field, without getName()'s room-type fallback.
        return name;
    }
}
