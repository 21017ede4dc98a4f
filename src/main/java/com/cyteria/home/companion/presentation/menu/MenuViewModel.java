/*
 * Holds the analytics tracker and the current UserSession for the menu screen across configuration
 * changes; the user stays null until setUser is called.
 */
package com.cyteria.home.companion.presentation.menu;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;

public class MenuViewModel extends ViewModel {
    private AnalyticsTracker tracker;
    private UserSession user;

    public MenuViewModel(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public void setUser(UserSession user) {
        this.user = user;
    }

    public UserSession getUser() {
        return user;
    }
}
