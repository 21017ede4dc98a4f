/*
 * Supplies RoomLearningViewModel instances that share one DeviceStateManager, for
 * ViewModelProviders.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceStateManager;

public class RoomLearningViewModelFactory implements ViewModelProvider.Factory {
    private final DeviceStateManager deviceStateManager;

    public RoomLearningViewModelFactory(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not checked, so this factory only suits requests for
        // RoomLearningViewModel; the unchecked cast hides a mismatch until the caller uses the
        // result.
        return (T) new RoomLearningViewModel(deviceStateManager);
    }
}
