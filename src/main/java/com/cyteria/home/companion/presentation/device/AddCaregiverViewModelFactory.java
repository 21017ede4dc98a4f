package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.ResponseCache;

/**
 * Builds AddCaregiverViewModel for a ViewModelProvider, giving it the analytics tracker, device
 * repository, response cache and auth repository that are passed in here. Each call to create
 * makes a new instance, and the provider keeps one instance per owner.
 */
public class AddCaregiverViewModelFactory implements ViewModelProvider.Factory {
	private AnalyticsTracker analytics;
	private final DeviceRepository deviceRepository;
	private final ResponseCache responseCache;
	private AuthRepository repository;

	public AddCaregiverViewModelFactory(final AnalyticsTracker analytics, final DeviceRepository deviceRepository, final ResponseCache responseCache, AuthRepository repository) {
		this.analytics = analytics;
		this.deviceRepository = deviceRepository;
		this.responseCache = responseCache;
		this.repository = repository;
	}

	@NonNull
	@Override
	public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
		// Only AddCaregiverViewModel or a supertype of it is accepted; any other class throws
		// IllegalArgumentException, which makes the unchecked cast below hold.
		if (!modelClass.isAssignableFrom(AddCaregiverViewModel.class)) {
			throw new IllegalArgumentException("Unknown ViewModel class");
		}

		return (T) new AddCaregiverViewModel(analytics, deviceRepository, responseCache, repository);
	}
}
