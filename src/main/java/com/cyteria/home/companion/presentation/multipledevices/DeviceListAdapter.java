/*
 * RecyclerView adapter that draws one row per DeviceWithStatus: a name, a type icon and a status
 * badge whose text, colors and icon depend on the status string. setDevices stores the caller's
 * list object itself, so later changes to that list show up after a notify call. Rows whose status
 * is anything but "monitoring" are clickable and report the tapped device and its status to the
 * OnDeviceSelectedListener. findSingleUnmonitoredDevice scans the same list for the case where
 * exactly one device is neither monitoring nor learning.
 */
package com.cyteria.home.companion.presentation.multipledevices;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.device.DeviceType;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * Receives the Room and DeviceStatus of a tapped openable row.
     */
    interface OnDeviceSelectedListener {

        void onDeviceSelected(Room device, DeviceStatus deviceStatus);
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final View dividerView;
        private final View statusContainer;
        private final TextView nameText;
        private final TextView statusText;
        private final ImageView monitoringIcon;
        private final ImageView deviceImage;
        private final View clickArea;
        private final View arrowIcon;

        DeviceViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.name);
            deviceImage = (ImageView) view.findViewById(R.id.imageViewDevice);
            statusText = (TextView) view.findViewById(R.id.status);
            monitoringIcon = (ImageView) view.findViewById(R.id.monitoringIndication);
            clickArea = view.findViewById(R.id.view);
            statusContainer = view.findViewById(R.id.viewContainer);
            arrowIcon = view.findViewById(R.id.arrow);
            dividerView = view.findViewById(R.id.divider);
        }
    }

    private OnDeviceSelectedListener listener;

    private List<DeviceWithStatus> devices;

    public DeviceListAdapter(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Clears a row whose item, device or status is missing. The texts and status icon are emptied,
     * the row no longer opens anything, and any pending Glide load into the image is cancelled so
     * a late result cannot land on the recycled row. The avatar drawable is then shown.
     */
    private void resetHolder(DeviceViewHolder deviceViewHolder) {
        deviceViewHolder.nameText.setText(null);
        deviceViewHolder.statusText.setText(null);
        deviceViewHolder.monitoringIcon.setImageDrawable(null);
        deviceViewHolder.arrowIcon.setVisibility(View.GONE);
        deviceViewHolder.clickArea.setOnClickListener(null);
        deviceViewHolder.clickArea.setEnabled(false);

        Glide.with(deviceViewHolder.itemView.getContext()).clear(deviceViewHolder.deviceImage);
        deviceViewHolder.deviceImage.setImageResource(R.drawable.avatar);
    }

    /**
     * Applies the badge text, colors and icon, and makes the status icon visible every time.
     */
    private void bindStatus(DeviceViewHolder deviceViewHolder, String status, int textColor, int backgroundColor, int statusIcon) {
        deviceViewHolder.monitoringIcon.setVisibility(View.VISIBLE);

        deviceViewHolder.statusText.setText(status);
        deviceViewHolder.statusText.setTextColor(textColor);
        deviceViewHolder.statusContainer.setBackgroundColor(backgroundColor);
        deviceViewHolder.monitoringIcon.setImageResource(statusIcon);
    }

    /**
     * Every status except exactly "monitoring" opens a detail screen, including "learning",
     * "error" and unrecognized strings.
     */
    private boolean isOpenable(String status) {
        return !status.equals("monitoring");
    }

    /**
     * Returns the device of the only entry whose status is neither "monitoring" nor "learning", or
     * null when there is no such entry or more than one. For example, monitoring, error, learning
     * gives the error entry's device. Error, disconnected gives null, because the second match
     * returns at once. Entries with a null status are skipped.
     */
    public Room findSingleUnmonitoredDevice() {
        if (devices != null && !devices.isEmpty()) {
            Room device = null;

            for (DeviceWithStatus deviceWithStatus : devices) {
                if (deviceWithStatus != null && deviceWithStatus.getStatus() != null &&
                        !"monitoring".equals(deviceWithStatus.getStatus().getStatus())
                        && !"learning".equals(deviceWithStatus.getStatus().getStatus())) {
                    if (device != null) {
                        return null;
                    } else if (deviceWithStatus.getDevice() != null) {
                        device = deviceWithStatus.getDevice();
                    }
                }
            }

            return device;
        }

        return null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @NonNull
    public DeviceViewHolder newViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_devices_item, parent, false);

        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((DeviceViewHolder) viewHolder, position);
    }

    /**
     * Binds the row at the given position. The room type is used as an index into
     * DeviceType.values(), so it must be a valid ordinal. A row whose status string is null keeps
     * its name and icon but gets no badge, arrow or click setup.
     */
    public void bindItem(@NonNull final DeviceViewHolder holder, final int position) {
        final DeviceWithStatus item = devices.get(position);
        if (item != null && item.getStatus() != null && item.getDevice() != null) {
            Room device = item.getDevice();
            holder.nameText.setText(device.getName());

            DeviceType deviceType = DeviceType.values()[device.getRoomType()];
            holder.deviceImage.setImageResource(deviceType.getIconResId());

            if (item.getStatus().getStatus() != null) {
                String status = item.getStatus().getStatus();

                holder.statusText.setText(status);

                final boolean openable = isOpenable(status);
                holder.arrowIcon.setVisibility(openable ? View.VISIBLE : View.GONE);

                if (openable) {
                    // The device and status both come from the item bound here, so a tap opens
                    // the device the row shows.
                    holder.clickArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Room device = item.getDevice();
                            if (listener != null) {
                                listener.onDeviceSelected(device, item.getStatus());
                            }
                        }
                    });
                } else {
                    holder.clickArea.setOnClickListener(null);
                }

                // Disabling the area as well stops monitoring rows from reacting to taps.
                holder.clickArea.setEnabled(openable);

                // Only the last row's divider is made transparent.
                if (position == devices.size() - 1) {
                    holder.dividerView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    holder.dividerView.setBackgroundResource(R.color.divider);
                }

                String currentStatusText;
                int currentStatusTextColor;
                int currentStatusColor;
                int statusIcon;

                // "disconnected" and "error" share the not-monitoring badge, "learning" gets its
                // own, and every other string, known or not, is drawn as monitoring. The raw
                // status text set above is replaced by this localized label in bindStatus.
                switch (status) {
                    case "disconnected":
                    case "error":
                        currentStatusText = holder.itemView.getContext().getString(R.string.home_status_not_monitoring);
                        currentStatusTextColor = Color.parseColor("#e3194a");
                        currentStatusColor = Color.parseColor("#1Ae3194a");
                        statusIcon = R.drawable.not_monitoring_indication;
                        break;
                    case "learning":
                        currentStatusText = holder.itemView.getContext().getString(R.string.home_status_learning);
                        currentStatusTextColor = Color.parseColor("#f9ad28");
                        currentStatusColor = Color.parseColor("#fef7e9");
                        statusIcon = R.drawable.room_learning_indication;
                        break;
                    default:
                        currentStatusText = holder.itemView.getContext().getString(R.string.home_status_monitoring);
                        currentStatusTextColor = Color.parseColor("#3975ce");
                        currentStatusColor = Color.parseColor("#FFFFFF");
                        statusIcon = R.drawable.monitoring_indication;
                }

                bindStatus(holder, currentStatusText, currentStatusTextColor, currentStatusColor, statusIcon);
            }
        } else {
            resetHolder(holder);
        }
    }

    public void setDevices(List<DeviceWithStatus> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        // Returns zero until setDevices has been called.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The ids are positions, so the same id refers to a different device once the list
        // changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 when the list has more than four items and 0 otherwise, the same value for
        // every row.
        return getItemCount() > 4 ? 1 : 0;
    }
}
