/*
 * Turns each posted email into a password-reset request against the AuthRepository and exposes the
 * outcome as one LiveData. Through switchMap, every requestPasswordReset swaps the active source
 * for a fresh repository LiveData. Each result passing through is logged as an analytics event
 * before it reaches observers.
 */
package com.cyteria.home.companion.presentation.auth;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.EventBuilder;

public class ForgotPasswordViewModel extends ViewModel {
    private AnalyticsTracker analytics;
    private AuthRepository repository;
    private LiveData<AuthResult2> result;
    private MutableLiveData<String> emailTrigger;

    public ForgotPasswordViewModel(final AnalyticsTracker analytics, final AuthRepository repository) {
        this.analytics = analytics;
        this.repository = repository;
        emailTrigger = new MutableLiveData<>();
        // switchMap needs emailTrigger to exist already. While nothing observes result, a posted
        // email starts no request.
        result = Transformations.switchMap(emailTrigger, this::startPasswordReset);
    }

    /**
     * Logs the email with every result, success or failure, and returns the result unchanged so
     * the map passes it on.
     */
    private AuthResult2 logResetResult(final String email, final AuthResult2 result) {
        final EventBuilder builder = new EventBuilder();

        builder.setName("onUserForgotPassword");
        builder.putParam("extraUserEmail", email);

        analytics.logEvent(builder.build());

        return result;
    }

    private LiveData startPasswordReset(final String email) {
        final LiveData<AuthResult2> authResult = repository.sendPasswordResetEmail(email);

        return Transformations.map(authResult, result -> logResetResult(email, result));
    }

    public LiveData<AuthResult2> getResult() {
        return result;
    }

    /**
     * postValue hands the email to the main thread. If several posts arrive before that thread
     * runs, only the last one is delivered.
     */
    public void requestPasswordReset(@NonNull final String email) {
        emailTrigger.postValue(email);
    }
}
