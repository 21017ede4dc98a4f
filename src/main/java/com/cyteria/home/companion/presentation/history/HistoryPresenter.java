/*
 * Builds the HistoryViewModel of the fall history tab, handing it the repository, analytics
 * tracker, auth store, status merger and history cache. The application supplies this factory to
 * HistoryFragment, whose ViewModelProvider keeps one view model per fragment.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.HistoryCache;

/**
 * Builds the HistoryViewModel of the fall history tab.
 */
public class HistoryPresenter extends ViewModelProvider.NewInstanceFactory {

    private final DeviceRepository repository;
    private final AnalyticsTracker analytics;
    private final AuthRepository authStore;
    private final DeviceStatusMerger statusMerger;
    private final HistoryCache historyCache;

    public HistoryPresenter(DeviceRepository repository, AnalyticsTracker analytics, AuthRepository authStore,
                            DeviceStatusMerger statusMerger, HistoryCache historyCache) {
        this.repository = repository;
        this.analytics = analytics;
        this.authStore = authStore;
        this.statusMerger = statusMerger;
        this.historyCache = historyCache;
    }

    /**
     * Every call returns a new HistoryViewModel, whatever class is asked for, so the cast holds
     * only when that class is requested.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new HistoryViewModel(repository, analytics, authStore, statusMerger, historyCache);
    }
}
