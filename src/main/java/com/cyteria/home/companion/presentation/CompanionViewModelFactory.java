/*
 * Creates CompanionViewModel instances for ViewModelProvider. Every dependency is received once in
 * the constructor and stored in a field. The same instances are then passed to each view model
 * that create builds, so all such view models share the repositories, caches and merger.
 */
package com.cyteria.home.companion.presentation;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStateManager;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.ItemCache;
import com.cyteria.home.companion.cache.ResultHolder;
import com.cyteria.home.companion.cache.ThrottledRequester;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.settings.CompanionSettings;

public class CompanionViewModelFactory implements ViewModelProvider.Factory {

    private SessionRepository sessionManager;
    /**
     * Two different AuthRepository types are held: this field uses the auth package type, named in
     * full, and userRepo uses the imported account package type.
     */
    private com.cyteria.home.companion.auth.AuthRepository authRepo;
    private AuthRepository userRepo;
    private DeviceRepository devicesRepo;
    private AnalyticsTracker tracker;
    private ThrottledRequester dataRepo;
    private DeviceStateManager stateStore;
    private ItemCache cache;
    private DeviceCache deviceCache;
    private DeviceStatusMerger statusMerger;
    private ResultHolder userResultHolder;

    public CompanionViewModelFactory(AnalyticsTracker tracker, com.cyteria.home.companion.auth.AuthRepository repository,
                                     AuthRepository userRepo, DeviceRepository devicesRepo,
                                     CompanionSettings settings, SessionRepository sessionManager,
                                     ThrottledRequester dataRepo, DeviceStateManager stateStore,
                                     ItemCache cache, DeviceCache deviceCache,
                                     DeviceStatusMerger statusMerger, ResultHolder userResultHolder) {
        this.tracker = tracker;
        this.authRepo = repository;
        this.userRepo = userRepo;
        this.devicesRepo = devicesRepo;
        this.sessionManager = sessionManager;
        this.dataRepo = dataRepo;
        this.stateStore = stateStore;
        this.cache = cache;
        this.deviceCache = deviceCache;
        this.statusMerger = statusMerger;
        this.userResultHolder = userResultHolder;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts CompanionViewModel.class and also any supertype such as
        // ViewModel.class. Any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(CompanionViewModel.class)) {
            // The arguments are reordered to match the view model's constructor. The two
            // AuthRepository types differ, so swapping authRepo and userRepo would fail to compile
            // rather than mix them up silently.
            return (T) new CompanionViewModel(tracker, userRepo, devicesRepo, authRepo, sessionManager,
                    dataRepo, stateStore, cache, deviceCache, statusMerger, userResultHolder);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
