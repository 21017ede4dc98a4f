/*
 * Holds the analytics tracker and settings that IntroActivity reads for screen logging and
 * first-screen routing. It has no no-argument constructor, so it has to be built through a
 * factory.
 */
package com.cyteria.home.companion.presentation;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.settings.CompanionSettings;

public class IntroViewModel extends ViewModel {
    private AnalyticsTracker tracker;
    private CompanionSettings session;

    public IntroViewModel(AnalyticsTracker tracker, CompanionSettings session) {
        this.tracker = tracker;
        this.session = session;
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public CompanionSettings getSession() {
        return session;
    }
}
