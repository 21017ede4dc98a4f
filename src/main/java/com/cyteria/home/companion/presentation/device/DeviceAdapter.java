/*
 * Fills a list with one row per DeviceWithStatus, showing the device's name, a formatted id and an
 * icon chosen by its room type. setDevices swaps in the list, and getView reads it for each row.
 * Rows are recycled, so every bind either fills all three views or blanks them. A tap passes the
 * row's Room to the DeviceSelectListener, and only the first tap on this adapter is passed on.
 */
package com.cyteria.home.companion.presentation.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.net.Room;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    private List<DeviceWithStatus> devices;
    private DeviceSelectListener listener;
    private RequestOptions glideOptions;

    public DeviceAdapter(DeviceSelectListener listener) {
        this.listener = listener;
        glideOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar);
    }

    public void setDevices(List<DeviceWithStatus> deviceList) {
        // Only the reference is kept and no refresh is triggered here, so the caller must call
        // notifyDataSetChanged after replacing or changing the list.
        this.devices = deviceList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not asked for rows before setDevices has been
        // called.
        return (devices != null) ? devices.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext()) ;
            // The row is inflated without a parent, so layout params from the row layout's root
            // are not applied.
            convertView = inflater.inflate(R.layout.list_item_device, null);
        }
        final DeviceWithStatus item = devices.get(i);
        // Rows with a missing status or device are blanked, and a tap on them selects nothing.
        if(item == null || item.getStatus() == null || item.getDevice() == null) {
            resetView(convertView);
            convertView.setOnClickListener(null);
        }
        else {
            final Room device = item.getDevice();
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            tv.setText(device.getName());
            tv = (TextView) convertView.findViewById(R.id.id);
            tv.setText(convertView.getContext().getString(R.string.device_id_format, device.getId()));
            ImageView imgView = convertView.findViewById(R.id.img);
            // The room type is used as an index into DeviceType's declared order, so 0 picks the
            // first constant. A value outside 0 to values().length - 1 throws
            // ArrayIndexOutOfBoundsException.
            imgView.setImageResource(DeviceType.values()[device.getRoomType()].getIconResId());
            convertView.setOnClickListener(view -> onItemClicked(device, view));
        }
        return convertView;
    }

    private void onItemClicked(Room item, View convertView) {
        if(listener != null) {
            listener.onDeviceSelected(item);
            // The listener is dropped after the first selection, so later taps on any row of this
            // adapter do nothing.
            listener = null;
        }
    }

    private void resetView(View convertView) {
        TextView tv = (TextView) convertView.findViewById(R.id.name);
        tv.setText(null);
        tv = (TextView) convertView.findViewById(R.id.id);
        tv.setText(null);
        ImageView iv = (ImageView) convertView.findViewById(R.id.img);
        Glide.with(iv.getContext()).clear(iv);

        // Clearing the request first cancels any pending Glide load for this recycled view, so it
        // cannot land after the placeholder. The avatar is then loaded with the disk-cached,
        // center-cropped options.
        Glide.with(iv.getContext()).load(R.drawable.avatar).apply(glideOptions).into(iv);
    }

    interface DeviceSelectListener {
        void onDeviceSelected(Room room);
    }
}
