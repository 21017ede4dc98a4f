/*
 * Supplies a default CoordinatorLayout behavior: each call returns a new
 * CustomSnackBarBehaviorMain.
 */
package com.cyteria.home.companion.presentation;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cyteria.home.companion.presentation.customsnackbar.CustomSnackBarBehaviorMain;

public interface BehaviorProvider {

    default CoordinatorLayout.Behavior createBehavior() {
        return new CustomSnackBarBehaviorMain();
    }

}
