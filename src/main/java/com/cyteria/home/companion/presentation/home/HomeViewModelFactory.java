package com.cyteria.home.companion.presentation.home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStateManager;

/**
 * Builds HomeViewModel regardless of the requested class; the cast fails at the use site if any
 * other class is asked for.
 */
public class HomeViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private DeviceRepository service;
    private DeviceStateManager repository;

    public HomeViewModelFactory(DeviceRepository service, DeviceStateManager repository) {
        this.service = service;
        this.repository = repository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Argument order differs from this constructor: the state manager comes first.
        return (T) new HomeViewModel(repository, service);
    }

}
