/*
 * Gson-mapped reply of the caregiver endpoints, holding a caregiver's profile under "details" and
 * a list of Room entries under "pairedDevices". Only the profile can be read. Equality and hashing
 * use both fields and treat null safely, so two instances are equal when both lists and both
 * profiles are equal or both null.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;
import com.cyteria.home.companion.account.UserProfile;

import java.util.List;

public class CareGiverInfo {
    @SerializedName("pairedDevices")
    private List<Room> pairedDevices;

    @SerializedName("details")
    private UserProfile details;

    public UserProfile getDetails() {
        return details;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CareGiverInfo that = (CareGiverInfo) o;

        if (pairedDevices != null ? !pairedDevices.equals(that.pairedDevices) : that.pairedDevices != null)
            return false;
        return details != null ? details.equals(that.details) : that.details == null;
    }

    @Override
    public int hashCode() {
        int result = pairedDevices != null ? pairedDevices.hashCode() : 0;
        result = 31 * result + (details != null ? details.hashCode() : 0);
        return result;
    }
}
