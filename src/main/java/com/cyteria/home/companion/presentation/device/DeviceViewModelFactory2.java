package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceStatusMerger;

/**
 * Builds DeviceViewModel2 with the given merger; any other ViewModel class is rejected.
 */
public class DeviceViewModelFactory2 implements ViewModelProvider.Factory {
    private final DeviceStatusMerger repository;

    public DeviceViewModelFactory2(DeviceStatusMerger repository) {
        this.repository = repository;
    }


    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype of DeviceViewModel2, which is then returned as
        // that type.
        if (modelClass.isAssignableFrom(DeviceViewModel2.class)) {
            return (T) new DeviceViewModel2(repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
