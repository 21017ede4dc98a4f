/*
 * Builds CallViewModel instances for ViewModelProvider. Every view model it creates is handed the
 * same repository, analytics tracker and auth repository that were given to this factory.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.cache.DeviceRepository;

public class CallViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final DeviceRepository repository;

    private final AnalyticsTracker analytics;
    private final AuthRepository authStore;

    public CallViewModelFactory(DeviceRepository repository, AnalyticsTracker analytics, AuthRepository authStore) {
        this.repository = repository;
        this.analytics = analytics;
        this.authStore = authStore;
    }

    /**
     * modelClass is not read. Each call returns a new CallViewModel, cast unchecked to whatever T
     * the caller asked for.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new CallViewModel(repository, analytics,authStore);
    }
}
