/*
 * Holds the CompanionSettings supplied by LegalViewModelFactory; EulaFragment reads it through
 * getRepository to record EULA acceptance.
 */
package com.cyteria.home.companion.presentation.legal;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.settings.CompanionSettings;

public class LegalViewModel extends ViewModel {
    private final CompanionSettings repository;

    public LegalViewModel(CompanionSettings repository) {
        this.repository = repository;
    }

    public CompanionSettings getRepository() {
        return repository;
    }

}
