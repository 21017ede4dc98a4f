/*
 * Builds IntroLoadingViewModel around the repository given at construction; create ignores
 * modelClass and casts unchecked, so it fits only requests for IntroLoadingViewModel.
 */
package com.cyteria.home.companion.presentation.introloading;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.DeviceRepository;

public class IntroLoadingViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private DeviceRepository repository;

    public IntroLoadingViewModelFactory(DeviceRepository repository) {
        this.repository = repository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new IntroLoadingViewModel(repository);
    }
}
