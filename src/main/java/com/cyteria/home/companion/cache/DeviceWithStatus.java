/*
 * Pairs a Room with the last DeviceStatus posted for it in the merged status map; the status may
 * be null when a poller posted none.
 */
package com.cyteria.home.companion.cache;

import com.cyteria.home.companion.net.Room;

public class DeviceWithStatus {
    private DeviceStatus status;
    private Room device;

    public DeviceWithStatus(DeviceStatus status, Room device) {
        this.status = status;
        this.device = device;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public Room getDevice() {
        return device;
    }
}
