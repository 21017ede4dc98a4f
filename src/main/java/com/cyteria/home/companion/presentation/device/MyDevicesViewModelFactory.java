package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceStatusMerger;

/**
 * Builds MyDevicesViewModel with the given merger; any other ViewModel class is rejected.
 */
public class MyDevicesViewModelFactory implements ViewModelProvider.Factory {
    private final DeviceStatusMerger repository;

    public MyDevicesViewModelFactory(DeviceStatusMerger repository) {
        this.repository = repository;
    }


    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype of MyDevicesViewModel, which is then returned as
        // that type.
        if (modelClass.isAssignableFrom(MyDevicesViewModel.class)) {
            return (T) new MyDevicesViewModel(repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
