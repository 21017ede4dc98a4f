/*
 * Supplies ViewModelProvider with TokenViewModel instances built from this factory's repository
 * and analytics tracker. No user is passed here, so each view model still needs setUser
 * afterwards.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceRepository;

public class TokenViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final DeviceRepository repository;

    private final AnalyticsTracker analytics;

    public TokenViewModelFactory(DeviceRepository repository, AnalyticsTracker analytics) {
        this.repository = repository;
        this.analytics = analytics;
    }

    /**
     * Each call builds a new TokenViewModel whatever modelClass is.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new TokenViewModel(repository, analytics);
    }
}
