package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceRepository;

/**
 * Factory for creating {@link EmergencyContactsViewModel} instances.
 * 
 * <p>This factory is responsible for injecting the necessary repository and analytics 
 * dependencies into the ViewModel to manage emergency contact settings.</p>
 */
public class EmergencyContactsViewModelFactory implements ViewModelProvider.Factory {

    private final DeviceRepository repository;
    private AnalyticsTracker analytics;

    /**
     * Constructs a new factory for the emergency contacts ViewModel.
     * 
     * @param analytics  The analytics tracker for event logging.
     * @param repository The repository used to sync emergency contacts with the backend.
     */
    public EmergencyContactsViewModelFactory(AnalyticsTracker analytics, DeviceRepository repository) {

        this.analytics = analytics;
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

        // Also matches ViewModel supertypes, just as DeviceViewModelFactory does.
        if (modelClass.isAssignableFrom(EmergencyContactsViewModel.class)) {
            //noinspection unchecked
            return (T) new EmergencyContactsViewModel(analytics, repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
