/*
 * Supplies a spinner's rows from a ResultList and picks a device or user layout for each entry,
 * depending on whether it carries a UserProfile payload. getView builds the closed spinner's row
 * through createItemView, which shows a device's name, id and Glide-loaded picture, or a user's
 * name. getDropDownView shows a name only. setItems must run before indexOfDevice or getItemAt
 * reads the list.
 */
package com.cyteria.home.companion.presentation.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.ResultList;
import com.cyteria.home.companion.presentation.ResultEntry;
import com.cyteria.home.companion.account.UserProfile;

/**
 * Spinner adapter that mixes device entries (a ResultEntry with no payload) and user entries (a
 * ResultEntry with a UserProfile payload).
 */
public class DeviceSpinnerAdapter extends BaseAdapter {

    private final Context context;

    // View type 0 is a device entry, view type 1 a user entry
    private boolean hasUserAt(int position) {
        // Returns false for a null or empty list, so an empty adapter reports one view type.
        // Otherwise the position must be in range.
        return items != null && !items.isEmpty() && items.get(position).getPayload() != null;
    }

    /**
     * Glide caches both source and transformed images on disk, and shows the account drawable
     * while loading and on failure.
     */
    private RequestOptions imageOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
            .placeholder(R.drawable.my_account)
            .error(R.drawable.my_account);

    public DeviceSpinnerAdapter(@NonNull Context context) {
        this.context = context;
    }

    private ResultList items;

    /**
     * Scans every entry with device.equals, so device must not be null. The last match wins, and
     * -1 means no match.
     */
    public int indexOfDevice(Room device) {

        int selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (device.equals(items.get(i).getInfo())) {
                selectedIndex = i;
            }
        }

        return selectedIndex;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {

        int itemType = getItemViewType(position);

        // A non-null convertView is reused as it is. Only a null one is inflated, using the layout
        // for this position's type.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    itemType == 0 ? R.layout.spinner_device_item : R.layout.spinner_my_app_item,
                    parent,
                    false
            );
        }

        ResultEntry currentItem = items.get(position);
        Room room = currentItem.getInfo();

        if (itemType == 0) {
            TextView nameView = convertView.findViewById(R.id.deviceName);
            nameView.setText(room.getName());

            TextView deviceNum = convertView.findViewById(R.id.deviceId);
            // The id is formatted into the device_id_indication string resource.
            deviceNum.setText(context.getString(R.string.device_id_indication, room.getId()));

            // A device with no image uri shows the placeholder, not what a recycled view showed.
            ImageView imgView = convertView.findViewById(R.id.img);
            if (room.getImageUri() != null) {
                String imgUri = room.getImageUri();
                Glide.with(convertView.getContext())
                        .load(imgUri)
                        .apply(imageOptions)
                        .into(imgView);
            } else {
                Glide.with(convertView.getContext()).clear(imgView);
                imgView.setImageResource(R.drawable.my_account);
            }
        } else {
            TextView nameView = convertView.findViewById(R.id.userName);
            // Type 1 means getItemViewType found a non-null payload, so userProfile is set here.
            UserProfile userProfile = currentItem.getPayload();
            nameView.setText(userProfile.getName());
        }

        return convertView;
    }

    public ResultEntry getItemAt(int position) {
        return items.get(position);
    }

    public void setItems(ResultList items) {
        // Stores the reference without calling notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0L;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        int itemType = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    itemType == 0 ? R.layout.spinner_drop_down_item : R.layout.spinner_drop_down_my_app,
                    parent,
                    false
            );
        }

        ResultEntry currentItem = items.get(position);
        if (itemType == 0) {
            Room room = currentItem.getInfo();
            TextView deviceName = convertView.findViewById(R.id.text1);
            deviceName.setText(room.getName());
        } else {
            UserProfile userProfile = currentItem.getPayload();
            TextView nameView = convertView.findViewById(R.id.text1);
            // In the drop-down, user rows show the name formatted through spinner_drop_down_text.
            nameView.setText(context.getString(R.string.spinner_drop_down_text, userProfile.getName()));
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return hasUserAt(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Only the first entry decides: 2 when it carries a user payload, otherwise 1.
        return hasUserAt(0) ? 2 : 1;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
