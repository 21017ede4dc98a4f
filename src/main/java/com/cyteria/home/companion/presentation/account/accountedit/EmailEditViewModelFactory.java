/*
 * Builds EmailEditViewModel with its analytics tracker, the auth repository and the account
 * repository.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;

public class EmailEditViewModelFactory implements ViewModelProvider.Factory {
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.auth.AuthRepository userRepository;
    private com.cyteria.home.companion.account.AuthRepository profileRepository;

    public EmailEditViewModelFactory(AnalyticsTracker tracker,
                                     com.cyteria.home.companion.auth.AuthRepository userRepository,
                                     com.cyteria.home.companion.account.AuthRepository profileRepository) {

        this.tracker = tracker;
        this.userRepository = userRepository;
        this.profileRepository = profileRepository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {

        // isAssignableFrom passes when the requested class is EmailEditViewModel or a supertype
        // such as ViewModel; any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(EmailEditViewModel.class)) {
            // The unchecked cast holds because the check above guarantees T accepts this instance.
            return (T) new EmailEditViewModel(this.tracker, this.userRepository, this.profileRepository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");

    }
}
