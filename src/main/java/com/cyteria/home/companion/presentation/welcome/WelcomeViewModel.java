/*
 * ViewModel that keeps the CompanionSettings it is given at construction and returns that same
 * instance; WelcomeViewModelFactory builds it.
 */
package com.cyteria.home.companion.presentation.welcome;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.settings.CompanionSettings;

public class WelcomeViewModel extends ViewModel {

    private final CompanionSettings repository;

    public WelcomeViewModel(CompanionSettings repository) {
        this.repository = repository;
    }

    public CompanionSettings getRepository() {
        return repository;
    }
}
