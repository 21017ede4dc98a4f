/*
 * Lists devices in a RecyclerView, one row per DeviceWithStatus, binding only the device name into
 * each row. The list starts empty and is replaced wholesale through setDevices.
 */
package com.cyteria.home.companion.presentation.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.cache.DeviceWithStatus;

import java.util.ArrayList;
import java.util.List;

public class ExpiryAdapter extends RecyclerView.Adapter<ExpiryAdapter.ExpiryViewHolder> {
    /**
     * setDevices swaps this reference without notifying the view, so the caller must trigger a
     * rebind; the expiry fragment does this by setting the adapter again.
     */
    private List<DeviceWithStatus> devices;

    public ExpiryAdapter() {
        devices = new ArrayList<>();
    }

    @NonNull
    @Override
    public ExpiryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expiry_device_item, parent, false);
        return new ExpiryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ExpiryViewHolder holder, int position) {
        final DeviceWithStatus device = devices.get(position);
        // A device that has not reported a status yet is a null placeholder in the status map.
        holder.deviceName.setText(device != null ? device.getDevice().getName() : null);
    }

    public void setDevices(List<DeviceWithStatus> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows; setDevices must not be given null, since the size is read
        // here.
        return devices.size();
    }

    /**
     * Caches the row's views so binding does not search the layout each time.
     */
    public class ExpiryViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceName;
        private final TextView daysLeft;

        public ExpiryViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.deviceName);
            daysLeft = itemView.findViewById(R.id.daysLeft);
        }
    }
}
