/*
 * Builds HomeViewModel instances wired to the repository and state manager given at construction.
 */
package com.cyteria.home.companion.presentation.home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStateManager;

public class HomeViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private DeviceRepository deviceRepository;
    private DeviceStateManager stateManager;

    public HomeViewModelFactory(DeviceRepository deviceRepository, DeviceStateManager stateManager) {
        this.deviceRepository = deviceRepository;
        this.stateManager = stateManager;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Returns a HomeViewModel whatever class is asked for; the cast to T is unchecked.
        return (T) new HomeViewModel(stateManager, deviceRepository);
    }

}
