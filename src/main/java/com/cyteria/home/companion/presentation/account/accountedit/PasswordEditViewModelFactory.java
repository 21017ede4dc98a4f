/*
 * Builds PasswordEditViewModel from a tracker, the account repository and the auth repository.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;

public class PasswordEditViewModelFactory implements ViewModelProvider.Factory {
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.account.AuthRepository profileRepository;
    private AuthRepository userRepository;

    public PasswordEditViewModelFactory(AnalyticsTracker tracker, com.cyteria.home.companion.account.AuthRepository repository, AuthRepository userRepository) {
        this.tracker = tracker;
        this.profileRepository = repository;
        this.userRepository = userRepository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {

        // Accepts PasswordEditViewModel or a supertype such as ViewModel; any other class throws
        // IllegalArgumentException, and this check covers the unchecked cast below.
        if (modelClass.isAssignableFrom(PasswordEditViewModel.class)) {
            return (T) new PasswordEditViewModel(this.tracker, this.profileRepository, this.userRepository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");

    }
}
