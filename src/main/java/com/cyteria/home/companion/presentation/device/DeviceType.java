package com.cyteria.home.companion.presentation.device;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cyteria.home.companion.R;

/**
 * The room a device watches. The ordinal is the server's roomType, and the constant's name is
 * shown as the device name when the device has none.
 */
public enum DeviceType {
    BEDROOM(R.drawable.room_icon_bedroom, R.drawable.room_image_bedroom, R.string.room_type_bedroom),
    LIVING_ROOM(R.drawable.room_icon_living_room, R.drawable.room_image_living_room, R.string.room_type_living_room),
    BATHROOM(R.drawable.room_icon_bathroom, R.drawable.room_image_bathroom, R.string.room_type_bathroom);

    private final int iconResId;
    private final int imageResId;
    private final int label;

    DeviceType(@DrawableRes int iconResId, @DrawableRes int imageResId, @StringRes int label) {
        this.iconResId = iconResId;
        this.imageResId = imageResId;
        this.label = label;
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }

    @DrawableRes
    public int getImageResId() {
        return imageResId;
    }

    @StringRes
    public int getLabel() {
        return label;
    }
}
