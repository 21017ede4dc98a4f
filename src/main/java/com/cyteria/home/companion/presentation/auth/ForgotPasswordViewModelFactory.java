/*
 * Builds ForgotPasswordViewModel instances from the analytics tracker and AuthRepository given at
 * construction, so every instance shares those two dependencies.
 */
package com.cyteria.home.companion.presentation.auth;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.analytics.AnalyticsTracker;

public class ForgotPasswordViewModelFactory implements ViewModelProvider.Factory {
    private AnalyticsTracker analytics;
    private AuthRepository repository;

    public ForgotPasswordViewModelFactory(final AnalyticsTracker analytics, final AuthRepository repository) {
        this.analytics = analytics;
        this.repository = repository;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(final Class<T> aClass) {
        // isAssignableFrom also accepts supertypes, so create(ViewModel.class) returns a
        // ForgotPasswordViewModel. Any unrelated class throws.
        if (aClass.isAssignableFrom(ForgotPasswordViewModel.class)) {
            //noinspection unchecked
            return (T) new ForgotPasswordViewModel(analytics, repository);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
