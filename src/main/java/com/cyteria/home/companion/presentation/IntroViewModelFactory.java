/*
 * Creates IntroViewModel for a ViewModelProvider. Of the six dependencies it is constructed with,
 * only the tracker and the settings reach the model.
 */
package com.cyteria.home.companion.presentation;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.settings.CompanionSettings;

public class IntroViewModelFactory implements ViewModelProvider.Factory {
    private AnalyticsTracker tracker;
    private AuthRepository repository;
    private com.cyteria.home.companion.account.AuthRepository networkClient;
    private DeviceRepository deviceStore;
    private CompanionSettings session;
    private SessionRepository userStore;

    public IntroViewModelFactory(AnalyticsTracker tracker, AuthRepository repository, com.cyteria.home.companion.account.AuthRepository networkClient,
            DeviceRepository deviceStore, CompanionSettings session, SessionRepository userStore) {
        this.tracker = tracker;
        this.repository = repository;
        this.networkClient = networkClient;
        this.deviceStore = deviceStore;
        this.session = session;
        this.userStore = userStore;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts IntroViewModel or any supertype, so a request for ViewModel
        // itself also gets an IntroViewModel. A subclass or an unrelated class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(IntroViewModel.class)) {
            return (T) new IntroViewModel(tracker, session);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
