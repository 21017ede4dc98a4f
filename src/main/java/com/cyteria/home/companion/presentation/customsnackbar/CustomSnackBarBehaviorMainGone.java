package com.cyteria.home.companion.presentation.customsnackbar;

import android.view.View;

/**
 * Adjusts layout height; snackbars of any type other than 2 are hidden.
 */
public class CustomSnackBarBehaviorMainGone extends CustomSnackBarBehaviorMain {


    @Override
    protected int visibilityForType(@CustomSnackbar.CustomSnackbarType int type) {
        // Type 2 is the only type kept visible; any other snackbar is set to GONE.
        return type == 2 ? View.VISIBLE : View.GONE;
    }

    @Override
    protected int computeHeight(int height, @CustomSnackbar.CustomSnackbarType int type) {
        // Hidden types reserve no space, so the placeholder stays at 0 for them.
        return type != 2 ? 0 : height;
    }
}
