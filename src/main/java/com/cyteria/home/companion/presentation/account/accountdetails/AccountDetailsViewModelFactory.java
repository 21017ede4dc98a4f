/*
 * Supplies AccountDetailsViewModel to ViewModelProvider. The constructor stores the seven
 * collaborators, and create passes them to each new instance in the order the view model's
 * constructor expects; note that the stored order differs from the parameter order, so keep the
 * names matched when adding one. Requests for any class the check rejects end in an exception.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.UserResultCache;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.ItemCache;

public class AccountDetailsViewModelFactory implements ViewModelProvider.Factory {
    private AuthRepository userDetailsSource;
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.auth.AuthRepository userRepository;
    private SessionRepository sessionRepository;
    private ItemCache userCache;
    private DeviceCache deviceCache;
    private UserResultCache userResultCache;

    public AccountDetailsViewModelFactory(AnalyticsTracker tracker,
                                          com.cyteria.home.companion.auth.AuthRepository userRepository,
                                          AuthRepository userDetailsSource,
                                          SessionRepository sessionRepository,
                                          ItemCache userCache,
                                          DeviceCache deviceCache,
                                          UserResultCache userResultCache
    ) {

        this.tracker = tracker;
        this.userDetailsSource = userDetailsSource;
        this.userRepository = userRepository;
        this.userCache = userCache;
        this.deviceCache = deviceCache;
        this.userResultCache = userResultCache;
        this.sessionRepository = sessionRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClazz) {
        // isAssignableFrom accepts AccountDetailsViewModel or a supertype of it;
        // create(ViewModel.class) passes, while an unrelated view model class falls through to the
        // exception. The unchecked cast holds because T is then a supertype of the returned type.
        if (modelClazz.isAssignableFrom(AccountDetailsViewModel.class)) {
            return (T) new AccountDetailsViewModel(tracker,
                    userRepository,
                    userDetailsSource,
                    sessionRepository,
                    userCache,
                    deviceCache,
                    userResultCache);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
