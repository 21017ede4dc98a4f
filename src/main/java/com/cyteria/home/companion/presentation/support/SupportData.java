/*
 * Holds one emission of the support screen state: either a load error, or the device list together
 * with the user profile; each constructor fills only its own fields and leaves the others null.
 */
package com.cyteria.home.companion.presentation.support;

import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.cache.DeviceWithStatus;

import java.util.List;

public class SupportData {


    private Throwable error;
    private List<DeviceWithStatus> items;
    private UserProfile userInfo;

    public SupportData(Throwable error) {
        this.error = error;
    }


    public SupportData(List<DeviceWithStatus> items, UserProfile userInfo) {
        this.items = items;
        this.userInfo = userInfo;
    }

    public List<DeviceWithStatus> getItems() {
        return items;
    }

    public UserProfile getUserInfo() {
        return userInfo;
    }

    public Throwable getError() {
        return error;
    }



}
