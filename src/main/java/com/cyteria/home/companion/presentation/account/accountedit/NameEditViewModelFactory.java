/*
 * Builds NameEditViewModel from a tracker, the account repository and the auth repository, passed
 * in the order its constructor expects.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;

public class NameEditViewModelFactory implements ViewModelProvider.Factory {
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.account.AuthRepository profileRepository;
    private AuthRepository userRepository;

    public NameEditViewModelFactory(AnalyticsTracker tracker, com.cyteria.home.companion.account.AuthRepository repository, AuthRepository userRepository) {
        this.tracker = tracker;
        this.profileRepository = repository;
        this.userRepository = userRepository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {

        // Accepts NameEditViewModel or a supertype such as ViewModel; any other class throws
        // IllegalArgumentException, and this check covers the unchecked cast.
        if (modelClass.isAssignableFrom(NameEditViewModel.class)) {
            return (T) new NameEditViewModel(this.tracker, this.profileRepository, this.userRepository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");

    }
}
