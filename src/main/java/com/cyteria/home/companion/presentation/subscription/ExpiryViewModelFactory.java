/*
 * Supplies ExpiryViewModel instances that share one DeviceStatusMerger.
 */
package com.cyteria.home.companion.presentation.subscription;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceStatusMerger;

public class ExpiryViewModelFactory implements ViewModelProvider.Factory {
    private final DeviceStatusMerger deviceStatusMerger;

    public ExpiryViewModelFactory(DeviceStatusMerger deviceStatusMerger) {
        this.deviceStatusMerger = deviceStatusMerger;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // True when modelClass is ExpiryViewModel or one of its supertypes, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(ExpiryViewModel.class)) {
            return (T) new ExpiryViewModel(deviceStatusMerger);
        }
        // Any other class is refused rather than given an instance of the wrong type.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
