/*
 * Creates HouseViewModel with the application, analytics tracker and both repositories given to
 * its constructor.
 */
package com.cyteria.home.companion.presentation.house;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.LiveDataCache;

public class HouseViewModelFactory implements ViewModelProvider.Factory {

    private final AnalyticsTracker analytics;
    private final DeviceRepository houseRepository;

    private LiveDataCache homeRepository;
    private Application application;

    public HouseViewModelFactory(Application application, AnalyticsTracker analytics, DeviceRepository houseRepository, LiveDataCache homeRepository) {
        this.analytics = analytics;
        this.houseRepository = houseRepository;
        this.homeRepository = homeRepository;
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts HouseViewModel or any supertype of it; every other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(HouseViewModel.class)) {
            return (T) new HouseViewModel(application, analytics, houseRepository, homeRepository);

        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
