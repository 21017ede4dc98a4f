/*
 * Creates LoginViewModel instances from four dependencies fixed at construction, so every model it
 * builds shares the same repository, tracker, session and settings objects.
 */
package com.cyteria.home.companion.presentation.auth.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.settings.CompanionSettings;

public class LoginViewModelFactory implements ViewModelProvider.Factory {
    private final AuthRepository authRepository;
    private final AnalyticsTracker analytics;
    private final SessionRepository session;
    private final CompanionSettings preferences;

    public LoginViewModelFactory(final AuthRepository authRepository,
                                 final AnalyticsTracker analytics,
                                 final SessionRepository session,
                                 final CompanionSettings preferences
    ) {
        // The assignment order differs from the parameter order, but each field receives its
        // matching argument.
        this.authRepository = authRepository;
        this.session = session;
        this.analytics = analytics;
        this.preferences = preferences;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(final Class<T> aClass) {
        // isAssignableFrom accepts LoginViewModel or any supertype, so create(ViewModel.class)
        // also yields a LoginViewModel. Other classes throw IllegalArgumentException.
        if (aClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(authRepository, analytics, session, preferences);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
