/*
 * Builds the FallHistoryViewModel of the event details screen from the repository, analytics
 * tracker and auth store it is given.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.cache.DeviceRepository;

/**
 * Builds the FallHistoryViewModel of the fall event details screen.
 */
public class HistoryController extends ViewModelProvider.NewInstanceFactory {

    private final DeviceRepository repository;

    private final AnalyticsTracker analytics;
    private final AuthRepository authStore;

    public HistoryController(DeviceRepository repository, AnalyticsTracker analytics, AuthRepository authStore) {
        this.repository = repository;
        this.analytics = analytics;
        this.authStore = authStore;
    }

    /**
     * Every call returns a new FallHistoryViewModel, whatever class is asked for, so the cast
     * holds only when that class is requested.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new FallHistoryViewModel(repository, analytics, authStore);
    }
}
