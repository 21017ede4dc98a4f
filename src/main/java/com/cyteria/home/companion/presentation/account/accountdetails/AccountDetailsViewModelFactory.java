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

/**
 * Builds AccountDetailsViewModel with its repositories and caches; any other class is rejected.
 */
public class AccountDetailsViewModelFactory implements ViewModelProvider.Factory {
    private AuthRepository userDetailsSource;
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.auth.AuthRepository userRepository;
    private SessionRepository authRepository;
    private ItemCache userCache;
    private DeviceCache sessionCache;
    private UserResultCache syncedProfileId;

    public AccountDetailsViewModelFactory(AnalyticsTracker tracker,
                                          com.cyteria.home.companion.auth.AuthRepository userRepository,
                                          AuthRepository userDetailsSource,
                                          SessionRepository authRepository,
                                          ItemCache userCache,
                                          DeviceCache sessionCache,
                                          UserResultCache syncedProfileId
    ) {

        this.tracker = tracker;
        this.userDetailsSource = userDetailsSource;
        this.userRepository = userRepository;
        this.userCache = userCache;
        this.sessionCache = sessionCache;
        this.syncedProfileId = syncedProfileId;
        this.authRepository = authRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClazz) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself, still returning an
        // AccountDetailsViewModel.
        if (modelClazz.isAssignableFrom(AccountDetailsViewModel.class)) {
            return (T) new AccountDetailsViewModel(tracker,
                    userRepository,
                    userDetailsSource,
                    authRepository,
                    userCache,
                    sessionCache,
                    syncedProfileId);
        }
        // Reached for any class this factory cannot produce.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
