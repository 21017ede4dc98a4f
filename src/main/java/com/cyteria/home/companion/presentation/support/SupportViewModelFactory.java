/*
 * Holds the dependencies of SupportViewModel and builds a new one each time the framework asks
 * this factory for a model. create ignores the requested class and always returns a
 * SupportViewModel, so its unchecked cast only holds when SupportViewModel is requested, as
 * SupportFragment does. Every call passes the same DiagnosticInfo instance, so all view models
 * made here share one diagnostics map.
 */
package com.cyteria.home.companion.presentation.support;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.feedback.DiagnosticInfo;
import com.cyteria.home.companion.net.CompanionApi;

public class SupportViewModelFactory extends ViewModelProvider.NewInstanceFactory {


    private final DiagnosticInfo supportData;
    private AnalyticsTracker analytics;
    private CompanionApi ticketService;
    private AuthRepository userRepository;
    private DeviceRepository deviceRepository;
    private com.cyteria.home.companion.account.AuthRepository accountRepository;
    private final DeviceStatusMerger statusMerger;

    public SupportViewModelFactory(DiagnosticInfo supportData,
                                   CompanionApi ticketService,
                                   AuthRepository userRepository,
                                   DeviceRepository deviceRepository,
                                   com.cyteria.home.companion.account.AuthRepository accountRepository,
                                   AnalyticsTracker analytics,
                                   DeviceStatusMerger statusMerger) {

        this.ticketService = ticketService;
        this.analytics = analytics;
        this.userRepository = userRepository;
        this.deviceRepository = deviceRepository;
        this.accountRepository = accountRepository;
        this.supportData  = supportData;
        this.statusMerger = statusMerger;
    }


    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Two AuthRepository types are passed: the auth one supplies the session uid and token,
        // and the account one loads profiles.
        return (T) new SupportViewModel(supportData, ticketService, userRepository, deviceRepository, accountRepository, analytics, statusMerger);
    }
}
