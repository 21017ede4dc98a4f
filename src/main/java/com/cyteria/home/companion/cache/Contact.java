/*
 * Describes one contact with a name, phone number and priority, plus a uid and a type, mapped to
 * JSON keys of the same names through Gson and Serializable for Java serialization.
 */
package com.cyteria.home.companion.cache;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Contact implements Serializable {

    @SerializedName("uid")
    private String uid;
    @SerializedName("name")
    private String name;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("priority")
    private int priority;
    @SerializedName("type")
    private int type;

    /**
     * The constructor leaves uid null and type 0, and there is no setter for either, so in the
     * shown code they get values only when Gson fills them from JSON.
     */
    public Contact(String name, String phoneNumber, int priority) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUid() {
        return uid;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return this.type;
    }
}
