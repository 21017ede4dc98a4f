package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.ResponseCache;

/**
 * Builds DeviceDetailsViewModel for a ViewModelProvider, giving it the analytics tracker, device
 * repository, response cache and auth repository that are passed in here. Each call to create
 * makes a new instance, and the provider keeps one instance per owner.
 */
public class DeviceDetailsViewModelFactory implements ViewModelProvider.Factory {
	private AnalyticsTracker analytics;
	private final DeviceRepository deviceRepository;
	private final ResponseCache session;
	private AuthRepository repository;

	public DeviceDetailsViewModelFactory(final AnalyticsTracker analytics, final DeviceRepository deviceRepository, final ResponseCache session, AuthRepository repository) {
		this.analytics = analytics;
		this.deviceRepository = deviceRepository;
		this.session = session;
		this.repository = repository;
	}

	@NonNull
	@Override
	public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
		// Only DeviceDetailsViewModel or a supertype of it is accepted; any other class throws
		// IllegalArgumentException, which makes the unchecked cast below hold.
		if (!modelClass.isAssignableFrom(DeviceDetailsViewModel.class)) {
			throw new IllegalArgumentException("Unknown ViewModel class");
		}

		return (T) new DeviceDetailsViewModel(analytics, deviceRepository, session, repository);
	}
}
