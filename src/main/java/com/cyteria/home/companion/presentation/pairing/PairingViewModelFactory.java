/*
 * Carries the seven dependencies PairingViewModel needs and passes them to its constructor
 * whenever a ViewModelProvider asks for a new instance.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.UserResultCache;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.ItemCache;
import com.cyteria.home.companion.cache.ThrottledRequester;

public class PairingViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    /**
     * Shared by every ViewModel this factory creates, so all of them pair through, and read
     * requested ids from, the same requester.
     */
    private ThrottledRequester throttledRequester;
    /**
     * Account-level repository for loading and updating the caregiver profile, separate from the
     * session AuthRepository below.
     */
    private AuthRepository accountRepository;
    private AnalyticsTracker analyticsTracker;
    /**
     * Session repository, which supplies the signed-in user and sign-out.
     */
    private com.cyteria.home.companion.auth.AuthRepository authRepository;
    private ItemCache itemCache;
    private DeviceCache deviceCache;
    private UserResultCache userResultCache;

    /**
     * accountRepository comes first here, while the PairingViewModel constructor takes
     * throttledRequester first; create() passes them in that constructor's order.
     */
    public PairingViewModelFactory(AuthRepository accountRepository, ThrottledRequester throttledRequester, AnalyticsTracker analyticsTracker, com.cyteria.home.companion.auth.AuthRepository authRepository,
                                   ItemCache itemCache, DeviceCache deviceCache, UserResultCache userResultCache) {
        this.accountRepository = accountRepository;
        this.throttledRequester = throttledRequester;
        this.analyticsTracker = analyticsTracker;
        this.authRepository = authRepository;
        this.itemCache = itemCache;
        this.deviceCache = deviceCache;
        this.userResultCache = userResultCache;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not checked, so this factory serves PairingViewModel only.
        return (T) new PairingViewModel(throttledRequester, accountRepository, analyticsTracker, authRepository, itemCache, deviceCache, userResultCache);
    }
}
