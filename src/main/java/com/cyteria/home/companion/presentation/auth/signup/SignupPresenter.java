/*
 * A ViewModelProvider factory that holds the auth, analytics, session and settings dependencies
 * and passes them into each SignUpViewModel it builds. The fragment gets it from the application
 * and hands it to ViewModelProviders.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.settings.CompanionSettings;

public class SignupPresenter implements ViewModelProvider.Factory {

    private final AuthRepository authRepository;
    private final AnalyticsTracker analyticsTracker;
    private final SessionRepository sessionRepository;
    private final CompanionSettings appSettings;

    public SignupPresenter(AuthRepository authRepository,
                           AnalyticsTracker analyticsTracker,
                           SessionRepository sessionRepository,
                           CompanionSettings settings) {
        this.authRepository = authRepository;
        this.analyticsTracker = analyticsTracker;
        this.sessionRepository = sessionRepository;
        this.appSettings = settings;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts SignUpViewModel or any supertype of it, such as ViewModel itself, and returns a
        // new instance through an unchecked cast. Any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(SignUpViewModel.class)) {
            return (T) new SignUpViewModel(authRepository, analyticsTracker, sessionRepository, appSettings);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
