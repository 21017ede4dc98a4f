package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Top bar shown in the main screen's CoordinatorLayout. The bar view carries its type as an
 * Integer tag, which the snackbar behaviours read.
 */
public class CustomSnackbar {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomSnackbarType {
    }

    /**
     * The bar's view; behaviours react only to dependencies of this class.
     */
    public static class SnackbarLayout extends FrameLayout {

        public SnackbarLayout(Context context) {
            super(context);
        }

        public SnackbarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
